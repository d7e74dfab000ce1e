package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * A named scheme of a model: a member chosen per dimension (scheme details), kept as one row.
 */
public abstract class AbstractScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long model;
    protected String number;
    protected String name;
    protected OrmLocaleValue localeName;
    protected boolean issys;
    protected String useOrg;
    protected int seq;
    protected Map<String, SimpleIDNumberTreeNode> schemeDetails = new HashMap<>(16);

    public long getModel() {
        return model;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public OrmLocaleValue getLocaleName() {
        return localeName;
    }

    public boolean isIssys() {
        return issys;
    }

    public String getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(String useOrg) {
        this.useOrg = useOrg;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Dimension number to the stored row of the chosen member.
     */
    public Map<String, DynamicObject> getSchemeDetails() {
        return ReportDataScheme.convertIDNumberTreeNode2Dyna(schemeDetails);
    }

    /**
     * Dimension number to the chosen member.
     */
    public Map<String, SimpleIDNumberTreeNode> getTreeNodeSchemeDetails() {
        return schemeDetails;
    }

    public void setSchemeDetails(Map<String, SimpleIDNumberTreeNode> schemeDetails) {
        this.schemeDetails = schemeDetails;
    }

    /**
     * The row that keeps the scheme.
     */
    public abstract DynamicObject toDy(SchemeContext context);
}
