/*
 * Static helpers shared by the log plugins: one tests whether two form numbers both resolve to
 * form metadata, and the other opens a list view of a given bill form as a new main tab of the
 * calling view's app.
 */
package kd.fi.bcm.formplugin.logmanage;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.fi.bcm.common.util.XkMergeUtils;

public class BcmLogOperateUtil {


    /**
     * 判断平台中是否存在两张操作日志表
     */
    public static boolean checkClassification(String webFormNum, String inhFormNum) {
        // A number counts as present only when the lookup in the Form category returns a non-null
        // id; both numbers must be present for the result to be true.
        boolean isExistWebData = MetadataDao.getIdByNumber(webFormNum, MetaCategory.Form) != null;
        boolean isExistVData = MetadataDao.getIdByNumber(inhFormNum, MetaCategory.Form) != null;
        return isExistWebData && isExistVData;
    }

    /**
     * 打开操作日志列表页。
     */
    public static void oppenNewLog(String billFormId, IFormView formView) {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId(billFormId);
        // 列表界面标识
        show.setFormId("bos_list");
        show.setCaption(ResManager.loadKDString("上机操作日志", "BcmLogOperactionListPlugin_4","fi-bcm-formplugin", new Object[0]));
        // The tab target is taken from the calling view's app id and set up before showForm, so
        // the list opens inside that app.
        XkMergeUtils.setMainNewTabPage(formView.getFormShowParameter().getAppId(), formView, show);
        // 界面展示
        formView.showForm(show);
    }
}
