package kd.fi.bcm.formplugin.database;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;

/**
 * A field that picks one member of a dimension of a model (member entity, e.g. bcm_icmembertree); in an
 * entry (entryKey) the picked member goes to the entry's current row.
 */
public class DimSingleBasedataedit extends BasedataEdit {

    protected String f7title;

    protected long modelId;

    protected String entity;

    protected String f7Name;

    protected String entryKey;

    protected String editSearchProp;

    protected Map<String, Object> customData;

    public String getF7title() {
        return f7title;
    }

    public void setF7title(String f7title) {
        this.f7title = f7title;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getF7Name() {
        return f7Name;
    }

    public void setF7Name(String f7Name) {
        this.f7Name = f7Name;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /** The row the pick is for: the entry's current row, -1 for a field of the page. */
    protected int currentRow() {
        return entryKey == null || model == null ? -1 : model.getEntryCurrentRowIndex(entryKey);
    }

    /** The picked member (its id, a picked row or the member) goes to the field. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        if (data == null) {
            return;
        }
        Object value = data;
        if (data instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
            if (rows.isEmpty()) {
                return;
            }
            value = rows.get(0).getPrimaryKeyValue();
        } else if (data instanceof DynamicObject) {
            DynamicObject picked = (DynamicObject) data;
            value = picked.get("memberid") != null ? picked.get("memberid") : picked.getPkValue();
        }
        String field = f7Name == null ? getFieldKey() : f7Name;
        int row = currentRow();
        if (row >= 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value);
        }
    }
}
