package kd.fi.bcm.business.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.util.LongUtil;

/**
 * A common adjustment template (bcm_adjusttemplate) being edited: an entry's header fields, layout
 * and spread kept to start entries from, with its owner org, catalog, balance type and permission
 * class.
 */
public class AdjustTemplateModel extends AdjustModel {

    private static final long serialVersionUID = 1L;

    public static final String TEMPLATE_ENTITY = "bcm_adjusttemplate";

    @Override
    public String getDataEntityNumber() {
        return TEMPLATE_ENTITY;
    }

    /** The org the template is kept for. */
    public long getOwnerOrg() {
        return getMergeId();
    }

    public void setOwnerOrg(long ownerOrg) {
        setMergeId(ownerOrg);
    }

    public Long getTemplateCatalogId() {
        return LongUtil.toLong(get("templatecatalog"));
    }

    public void setTemplateCatalogId(long templateCatalogId) {
        set("templatecatalog", templateCatalogId);
    }

    /** The balance type ("1" balanced, "2" unbalanced), null when none was set. */
    public String getBalanceType() {
        Object type = get("balancetype");
        return type == null ? null : type.toString();
    }

    public void setBalanceType(String balanceType) {
        set("balancetype", balanceType);
    }

    /** The id of the template's permission class, 0 when it has none. */
    @Override
    public Long getPermClass() {
        Object permClass = super.getPermClass();
        return permClass instanceof DynamicObject ? ((DynamicObject) permClass).getLong("id")
                : LongUtil.toLong(permClass);
    }

    public void addCommDimensionEntries(CommDimensionEntry entry) {
        getCommDimensionEntries().add(entry);
    }

    public void addSpreadDimensionEntries(SpreadDimensionEntry entry) {
        getSpreadDimensionEntries().add(entry);
    }
}
