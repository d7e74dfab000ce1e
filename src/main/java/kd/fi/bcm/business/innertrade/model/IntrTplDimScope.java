package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;

/**
 * The scope an inner trade template sets on one of its fields: the scope entries of the field (see
 * PaperTemplateDimFieldScopeEntry).
 */
public class IntrTplDimScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<PaperTemplateDimFieldScopeEntry> entries = new ArrayList<>(4);

    public List<PaperTemplateDimFieldScopeEntry> getEntries() {
        return entries;
    }

    /** The enumeration values (bcm_enumvalue.enumvalue) the field's entries allow; empty when the field has none. */
    public List<Object> getEnumList() {
        List<Long> ids = new ArrayList<>(entries.size());
        for (PaperTemplateDimFieldScopeEntry entry : entries) {
            if (entry.getExtendFieldId() != null && entry.getMemberid() != null && entry.getMemberid() != 0L) {
                ids.add(entry.getMemberid());
            }
        }
        List<Object> values = new ArrayList<>(ids.size());
        if (!ids.isEmpty()) {
            QueryServiceHelper.query("bcm_enumvalue", "enumvalue", new QFilter[]{new QFilter("id", "in", ids)}, "dseq")
                    .forEach(row -> values.add(row.getString("enumvalue")));
        }
        return values;
    }
}
