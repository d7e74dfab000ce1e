// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class BosListF7Utils {
    /** The pick list of an entity's records, opened modal, answering the callback. */
    public static ListShowParameter createListShowParameter(String entity, boolean multiSelect, CloseCallBack callBack) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(callBack);
        return p;
    }
}
