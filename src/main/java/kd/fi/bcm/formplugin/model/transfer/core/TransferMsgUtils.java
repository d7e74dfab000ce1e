/*
 * Builds the user-facing messages shown while a model is copied, exported or migrated between
 * environments. Each method loads a localized template from ResManager by its own resource key.
 * When the message carries details, the method fills them in with String.format. The class holds
 * no state, and its private constructor stops it from being instantiated.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;

/**
 * 系统提示消息
 *
 */
public class TransferMsgUtils {

    /**
     * Application id passed to every ResManager lookup here, so all keys resolve under the same
     * app.
     */
    private static final String CUR_APP = "fi-bcm-formplugin";

    private TransferMsgUtils() {

    }

    /**
     * Wraps the given error text in the migration-failed template; String.format prints a null
     * errMsg as "null".
     */
    public static String systemError(String errMsg) {
        return String.format(ResManager.loadKDString("体系迁移失败：“%s”。", "TransferMsgUtils_1", CUR_APP, new Object[0]), errMsg);
    }

    public static String loginRemoteFailed() {
        return ResManager.loadKDString("登录远程环境鉴权失败，请检查远程环境第三方应用配置、网络以及登录账号是否正确。", "TransferMsgUtils_2", CUR_APP, new Object[0]);
    }

    public static String uploadFileFailed(String causeMsg) {
        return String.format(ResManager.loadKDString("上传体系文件到目标文件服务器失败：%s。", "TransferMsgUtils_3", CUR_APP, new Object[0]), causeMsg);
    }

    public static String remoteImportModelFailed(String causeMsg) {
        return String.format(ResManager.loadKDString("远程导入体系失败：%s", "TransferMsgUtils_4", CUR_APP, new Object[0]), causeMsg);
    }

    public static String downloadFileFailed(String fileUrl) {
        return String.format(ResManager.loadKDString("下载体系文件到目标服务器失败： %s。", "TransferMsgUtils_5", CUR_APP, new Object[0]), fileUrl);
    }

    /**
     * The positional %1$s still fills the model number correctly if a translation moves it within
     * the sentence.
     */
    public static String existModel(String modelNum) {
        return String.format(ResManager.loadKDString("编码为“%1$s”的体系已经存在。", "TransferMsgUtils_6", CUR_APP, new Object[0]), modelNum);
    }

    /**
     * Both versions are boxed as Doubles and printed through toString, so 1.0 and 2.5 appear as
     * "1.0" and "2.5"; the first fills the import slot and the second the export slot.
     */
    public static String versionGap(double sourceVersion, double targetVersion) {
        return String.format(ResManager.loadKDString("体系导入（%1$s）与导出（%2$s）端版本不一致，请升级补丁。", "TransferMsgUtils_7", CUR_APP, new Object[0]), sourceVersion,
                targetVersion);
    }

    public static String noOlapData() {
        return ResManager.loadKDString("源体系的OLAP数据备份失败。", "TransferMsgUtils_8", CUR_APP, new Object[0]);
    }

    public static String copyModelSuccess() {
        return ResManager.loadKDString("复制体系成功。", "TransferMsgUtils_9", CUR_APP, new Object[0]);
    }

    public static String exportModelSuccess() {
        return ResManager.loadKDString("导出体系成功，请检查浏览器下载目录。", "TransferMsgUtils_10", CUR_APP, new Object[0]);
    }

    public static String transferModelSuccess() {
        return ResManager.loadKDString("迁移体系成功，请在目标环境中检查数据。", "TransferMsgUtils_11", CUR_APP, new Object[0]);
    }

    public static String missCurrency(String currencyNumber) {
        return String.format(ResManager.loadKDString("目标环境中缺少基础数据：币种“ %s”。", "TransferMsgUtils_12", CUR_APP, new Object[0]), currencyNumber);
    }

    /**
     * Joins the names with a comma and newline, so ["a","b"] shows as "a,\nb" inside the quotes;
     * an empty collection leaves the quotes empty.
     */
    public static String missingEntityNames(Collection<String> entities) {
        return String.format(ResManager.loadKDString("体系导入目标环境中缺失部分元数据或导入文件与元数据不一致，请联系运维人员更新环境“%s”。",
                "TransferMsgUtils_15", CUR_APP, new Object[0]),
                String.join(",\n", entities));
    }

    public static String missingEntityProp(String entityName, String propName) {
        return String.format(ResManager.loadKDString("体系导入目标环境中未定义元数据“%1$s”的属性：“%2$s”，请联系运维人员更新环境。",
                "TransferMsgUtils_14", CUR_APP, new Object[0]),
                entityName, propName);
    }
}
