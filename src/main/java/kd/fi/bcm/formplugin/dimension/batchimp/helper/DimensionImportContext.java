/*
 * Holds the fixed settings of one dimension-member import run: the chosen model, dimension and
 * property classification, the entity name, the operation type, the application ID, whether the
 * user manages the model, and maps of new member numbers and member permission info. The
 * constructor sets every value once and the getters read them back, while the application checks
 * compare the stored application ID with ApplicationTypeEnum.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class DimensionImportContext {


    public static final int BATCH_SINGLE = 500;
    public static final int BATCH_THRESHOLD = 2000;

    /**
     * Message template with two placeholders: the duplicated number, then how many times it
     * occurs.
     */
    public static final ErrorCode ERROR_DIRTY_DATA = new ErrorCode("dirtyDataError",
            "the same number '%s' occurrence %s times, it should only one. ");


    //应用ID
    private String appId;

    //是否是管理员
    protected final boolean isModelManager;

    //导入操作枚举
    private final ImportOperateType importType;
    //导入的体系 selected
    private final DynamicObject importModel;
    //selected 或则 导入模板
    private final String entityName;

    // 导入的维度
    private final DynamicObject importDimension;

    //导入选择的属性分类
    private final DynamicObject importCslscheme;

    //新成员编码
    private final Map<String, String> newMembNums;

    //成员权限信息
    private final Map<String, Set<String>> ebMembPermInfo;

    /**
     * Stores every argument by reference; the two maps are not copied, so later changes made by
     * the caller or through the getters' maps are seen by every holder of this context.
     */
    public DimensionImportContext(DynamicObject importModel, DynamicObject importDimension, DynamicObject importCslscheme,
                                  String entityName, ImportOperateType importType, String appId, boolean isModelManager,
                                  Map<String, String> newMembNums, Map<String, Set<String>> ebMembPermInfo) {
        this.importModel = importModel;
        this.importDimension = importDimension;
        this.importCslscheme = importCslscheme;
        this.entityName = entityName;
        this.importType = importType;
        this.appId = appId;
        this.isModelManager = isModelManager;
        this.newMembNums = newMembNums;
        this.ebMembPermInfo = ebMembPermInfo;
    }

    public ImportOperateType getImportType() {
        return importType;
    }

    public DynamicObject getImportModel() {
        return importModel;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject getImportDimension() {
        return importDimension;
    }

    public DynamicObject getImportCslscheme() {
        return importCslscheme;
    }

    public boolean isEPMapp(){
        // Leaves the whole classification to ApplicationTypeEnum, passing the stored application
        // ID.
        return ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(appId);
    }

    public boolean isBGMD(){
        // The enum constant's appnum is the receiver of equals, so a null application ID yields
        // false here and in the two checks below instead of throwing.
        return ApplicationTypeEnum.BGMD.appnum.equals(appId);
    }

    public boolean isCM(){
        return ApplicationTypeEnum.CM.appnum.equals(appId);
    }

    public boolean isRpt(){
        return ApplicationTypeEnum.RPT.appnum.equals(appId);
    }

    public boolean isModelManager(){
        return isModelManager;
    }

    public Map<String, String> getNewMembNums() {
        return newMembNums;
    }

    public Map<String, Set<String>> getEbMembPermInfo() {
        return ebMembPermInfo;
    }

    public String getAppId() {
        return appId;
    }
}
