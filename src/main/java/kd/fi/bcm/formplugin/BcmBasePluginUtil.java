/*
 * Static helpers shared by the form plugins. propertyChanged clears the period field when a new
 * scenario or year no longer matches it, checking the match with existence queries on the member
 * tree entities. checkPermission picks the permission isolation entity from the deployment flag
 * and the app id before calling the platform permission service. sugarF7Key and
 * isUserDefineDimension build lower-case F7 keys, with user-defined dimensions made unique by
 * their dimension number.
 */
package kd.fi.bcm.formplugin;

import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.common.util.PeriodUtils;

public class BcmBasePluginUtil {

    private static final String FIDM_APP_ID = "2IFNVZ0SS0W4";

    public static final String FAR_APP_ID = "2K++OWYYMS5J";

    public static final Long groupId = 401L;

    /**
     * 属性change监听
     *
     * @param plugin 插件
     * @param e 属性更改事件Args
     */
    public static void propertyChanged(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("scenario".equals(propertyName)) {
            // Runs only when the form has a period property and the period currently holds a
            // record.
            if (plugin.getView().getModel().getDataEntityType().getProperties().containsKey("period")
                    && plugin.getView().getModel().getValue("period") instanceof DynamicObject) {
                Object obj = plugin.getView().getModel().getValue("scenario");
                DynamicObject periodObj = (DynamicObject) plugin.getView().getModel().getValue("period");
                boolean isNeedClean = false;
                // A cleared scenario always clears the period. A scenario that is set is kept only
                // if the scenario tree has a row with this scenario id that lists the period among
                // its sceneperiod values. A non-record scenario value leaves the period as it is.
                if (obj == null) {
                    isNeedClean = true;
                } else if (obj instanceof DynamicObject) {
                    DynamicObject sceneObj = (DynamicObject) plugin.getView().getModel().getValue("scenario");
                    long sceneId = sceneObj.getLong("id");
                    long periodId = periodObj.getLong("id");
                    QFilter idFilter = new QFilter("id", "=", sceneId);
                    QFilter filter = new QFilter("sceneperiod.fbasedataid", "=", periodId);
                    if (!QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[] { idFilter, filter })) {
                        isNeedClean = true;
                    }
                }
                if (isNeedClean) {
                    // The value is set on the data entity, then updateView refreshes the period
                    // field so the client shows it empty.
                    plugin.getView().getModel().getDataEntity().set("period", null);
                    plugin.getView().updateView("period");
                }
            }
        } else if ("year".equals(propertyName) && plugin.getView().getModel().getValue("year") instanceof DynamicObject
                && plugin.getView().getModel().getDataEntityType().getProperties().containsKey("period")
                && plugin.getView().getModel().getValue("period") instanceof DynamicObject) {
            DynamicObject yearObj = (DynamicObject) plugin.getView().getModel().getValue("year");
            DynamicObject periodObj = (DynamicObject) plugin.getView().getModel().getValue("period");
            if (yearObj == null || periodObj == null) {
                return;
            }
            String periodNum = periodObj.getString("number");
            // Only "M_M" periods that PeriodUtils does not treat as standard months are checked
            // against the year; standard months are never cleared here.
            if (periodNum.startsWith("M_M") && !PeriodUtils.isStandardMonthPeriod(periodNum)) {
                long periodId = periodObj.getLong("id");
                String yearNum = yearObj.getString("number");
                // The year number is matched as a substring of useyear. Example: year number "X"
                // gives the pattern "%X%".
                QFilter filter = new QFilter("useyear", "like", "%" + yearNum + "%");
                filter.and(new QFilter("isadjust", "=", "1"));
                filter.or(new QFilter("isadjust", "!=", "1"));
                QFilter idFilter = new QFilter("id", "=", periodId);
                if (!QueryServiceHelper.exists("bcm_periodmembertree", new QFilter[] { filter, idFilter })) {
                    plugin.getView().getModel().getDataEntity().set("period", null);
                    plugin.getView().updateView("period");
                }
            }
        }

    }

    /**
     * 检查当前用户授权模式，并且校验权限
     * @param userId
     * @param dimObjId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static int checkPermission(long userId, long dimObjId, String appId, String entityNum, String permItemId) {
        int is;
        // When the isGalaxySystem setting is "true" (any case), the check runs against "bos_org"
        // with object id 0, and dimObjId is not used.
        String isGalaxySystem = ConfigurationUtil.getString("isGalaxySystem");
        //银河星云为true
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            is = PermissionServiceHelper.checkPermission(userId, "bos_org", 0, appId, entityNum, permItemId);
        } else {
            String permIsoDimType = "bcm_model";
            //指定应用使用 fidm_model 隔离权限
            if (Objects.equals(FIDM_APP_ID, appId) || Objects.equals(FAR_APP_ID, appId)) {
                permIsoDimType = "fidm_model";
            }
            is = PermissionServiceHelper.checkPermission(userId, permIsoDimType, dimObjId, appId, entityNum, permItemId);
        }
        return is;
    }

    /**
     * 用户自定义维度单成员refKey
     * @param memberEntityNumber
     * @param dimNumber
     * @return
     */
    public static String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // Example: ("bcm_userdefinedmembertree", "UD1") gives "bcm_userdefinedmembertree_ud1",
        // while a non-user-defined entity number is only lower-cased.
        String refKey = isUserDefineDimension(memberEntityNumber)
        ? memberEntityNumber + "_" + dimNumber
        : memberEntityNumber;
        //refKey 小写
        return refKey.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 是否是自定义维度
     * @param memberEntityNumber
     * @return
     */
    public static boolean isUserDefineDimension(String memberEntityNumber) {
        // A prefix match, so any entity number that begins with this name also counts as
        // user-defined.
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }
}
