package kd.fi.bcm.business.adjust.inputReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.sdk.epm.cm.adjust.model.node.SimpleDimMemberNode;

/**
 * A dimension member an entry line's input resolved to: id, number, name, whether it is a detail
 * member, its storage type, the member's properties (drcrdirect, Currency, ...), and how the editor
 * shows it (number, name, or "name|number").
 */
public class DimMemberNode extends SimpleDimMemberNode {

    private static final long serialVersionUID = 1L;

    private String dimNumber;

    private StorageTypeEnum storageType;

    private boolean showName = true;

    private boolean showNumber = true;

    private final Map<String, Object> properties = new HashMap<>(8);

    public DimMemberNode(Long id, String name, String number) {
        setId(id);
        setName(name);
        setNumber(number);
    }

    /** The node of a member of the dimension, with the member's properties. */
    public static DimMemberNode of(String dimNumber, IDNumberTreeNode member) {
        DimMemberNode node = new DimMemberNode(member.getId(), member.getName(), member.getNumber());
        node.dimNumber = dimNumber;
        node.setLeaf(member.isLeaf());
        node.setStorageType(member.getStorageType());
        for (String key : new String[]{"drcrdirect", "datatype", "iscaltype", "datasource", "isexchangerate", "isparticipmerge", "olaporg"}) {
            Object value = member.getProperty(key);
            if (value != null) {
                node.properties.put(key, value);
            }
        }
        if (member.getCurrency() != null) {
            // an org's EC (its currency) and PC (its parent's currency, its own below a parent without one)
            IDNumberTreeNode parent = member.getParent();
            node.properties.put("Currency", member.getCurrency());
            node.properties.put("cvtcurrency", parent != null && parent.getCurrency() != null ? parent.getCurrency() : member.getCurrency());
        }
        return node;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public boolean isShowName() {
        return showName;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    /**
     * The member an input of this member stands for in the dimension: a parent member of a dimension
     * that redirects stands for its detail member (see AdjustDimRedirectHelper), any other for itself.
     */
    public DimMemberNode getRedirectMemberNode(long modelId, String dimNum) {
        if (isLeaf() || !AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
            return this;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode target = AdjustDimRedirectHelper.getRedirectChild(BcmThreadCache.findNodeById(modelNumber, dimNum, getId()));
        if (target == IDNumberTreeNode.NotFoundTreeNode) {
            return this;
        }
        DimMemberNode node = of(dimNum, target);
        node.setShowName(showName);
        node.setShowNumber(showNumber);
        return node;
    }

    /** As the editor shows the member: its number, its name, or "name|number". */
    @Override
    public String toString() {
        if (showNumber && !showName) {
            return getNumber();
        }
        if (showName && !showNumber) {
            return getName();
        }
        return getName() + "|" + getNumber();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DimMemberNode && Objects.equals(getId(), ((DimMemberNode) o).getId())
                && Objects.equals(getNumber(), ((DimMemberNode) o).getNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getNumber());
    }
}
