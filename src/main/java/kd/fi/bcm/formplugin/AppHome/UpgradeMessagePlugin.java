/*
 * Shows upgrade-notice images for the user's language in a carousel when the form opens, and lets
 * the user stop seeing notices up to a stored version. afterCreateNewData reads per-version image
 * names from VersionUpgradeInfoModel. It skips what the bcm_userignorversion record for the
 * current user and application says to ignore, then fills the carousel. itemClick handles the
 * "know" toolbar item: if the notips box is ticked, it writes or updates that record before the
 * form closes, and the next opening reads it back.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.VersionUpgradeInfoModel;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * 版本升级扩展插件
 *
 */
public class UpgradeMessagePlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // itemClick only receives clicks from the toolbar registered here.
        this.addItemClickListeners("toolbarap");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("know".equals(evt.getItemKey())) {
            Boolean noNotice = (Boolean) this.getModel().getValue("notips");
            // Boolean.TRUE.equals treats a null checkbox value as not ticked, so no record is
            // written in that case.
            if (Boolean.TRUE.equals(noNotice)) {
                saveRecord(ModelUtil.queryApp(this.getView()).appnum);
            }
            // The form closes whether or not a record was saved.
            this.getView().close();
        }

    }

    /**
     * 保存不提示记录
     *
     * @param appNum 应用编码
     */
    private void saveRecord(String appNum) {
        long currentUserId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user", "=", currentUserId);
        qFilter.and("appnum", "=", appNum);
        // At most one record per user and application is kept: an existing one is loaded and
        // overwritten, otherwise a new one is created.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_userignorversion",
                "id,user,appnum,version",
                qFilter.toArray());
        if (null == dy) {
            dy = BusinessDataServiceHelper.newDynamicObject("bcm_userignorversion");
        }
        dy.set("user", currentUserId);//用户id
        dy.set("appnum", appNum);//应用编码
        Map<String, List<String>> data = VersionUpgradeInfoModel.getInstance().getData("version");
        // 版本号
        if (data == null || data.get("version") == null || data.get("version").size() == 0) {
            // Returns before saving, so no record is created or changed when the version data is
            // missing or empty.
            return;
        }
        // Only the first entry of the version list is stored; afterCreateNewData later compares it
        // with the keys of the language data.
        dy.set("version", data.get("version").get(0));
        SaveServiceHelper.save(new DynamicObject[]{dy});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取当前语言
        Map<String, List<String>> versionDatas = VersionUpgradeInfoModel.getInstance().getData(RequestContext.get().getLang().name());
        // With no data for the current language the carousel is left untouched.
        if (versionDatas == null || versionDatas.isEmpty()) {
            return;
        }
        // 查询人不会提示的版本号
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_userignorversion",
                "id,user,appnum,version",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("appnum", "=", ModelUtil.queryApp(this.getView()).appnum)});
        // 用户不需要提示的版本号
        String ignorVersion = null;
        if (null != dy) {
            ignorVersion = dy.getString("version");
        }
        // 用于盛放需要显示的图片
        List<String> showImages = new ArrayList<>(16);
        for (Map.Entry<String, List<String>> entry : versionDatas.entrySet()) {
            // 获取每个版本的版本号
            String version = entry.getKey();
            // 如果是用户设置的不显示版本号之后的版本数据就不再显示
            if (ObjectUtils.equals(ignorVersion, version)) {
                // The matching version and every entry after it in the map's iteration order are
                // skipped, so only versions met before it contribute images.
                break;
            }
            // 获取版本对应的图片地址
            List<String> images = entry.getValue();
            // 记录新的显示图片地址
            showImages.addAll(images);
        }
        // 获取好对应的图片后加载图片
        MessageCarouselContainer mcc = (MessageCarouselContainer) this.getControl("messagecarouselcontainera");
        List<Map<String, Object>> data = new ArrayList<>(16);
        // With no image to show, setData is not called and the carousel keeps its current content.
        if (!showImages.isEmpty()) {
            // 默认图片存放路径前缀
            String path = "/kingdee/bcm/upgrade/";
            Map<String, Object> propsMap = null;
            Map<String, Object> controlsMap = null;
            // 循环放入图片数据
            for (String showImage : showImages) {
                controlsMap = new HashMap<>(16);
                propsMap = new HashMap<>();
                // Each image name becomes a path under the fixed prefix with a .png suffix; for
                // example, name "a" gives the prefix followed by "a.png".
                propsMap.put("imageKey", path + showImage + ".png");
                // Each carousel item is a map from the child control key imageap1 to its
                // properties, here only imageKey.
                controlsMap.put("imageap1", propsMap);
                data.add(controlsMap);
            }
            mcc.setData(data);
        }
    }
}
