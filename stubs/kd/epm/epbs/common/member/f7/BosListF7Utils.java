// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;

public class BosListF7Utils {
    /** The pick list of an entity's records, opened modal, answering the callback. */
    public static ListShowParameter createListShowParameter(String entity, boolean multiSelect, CloseCallBack callBack) {
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, multiSelect);
        p.setCloseCallBack(callBack);
        return p;
    }
}
