package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the batch making of automatic elimination entries covers: the org scope (1 the selected org
 * alone, else the org with its orgs below) and the templates to make entries from.
 */
public class AdjustBatchCreateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private int scope = 1;
    private List<Long> templateIds = new ArrayList<>(4);

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public List<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(List<Long> templateIds) {
        this.templateIds = templateIds;
    }
}
