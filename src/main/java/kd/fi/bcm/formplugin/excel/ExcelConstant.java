/*
 * Holds the request keys used by the Excel web API plugin, together with lists of method names
 * that skip model permission checks.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.Arrays;
import java.util.List;

public class ExcelConstant {
    private ExcelConstant(){}

    public final static String METHOD_NAME = "method";
    public final static String PARAM = "param";

    public final static String IS_GZIP = "isGzip";
    public static final String APP_ID = "AppId";

    /**
     * ExcelPlugin.checkCMModelPerm returns early for these method names, before reading any model
     * id.
     */
    protected static final List<String> CHECK_CM_MODEL_WHITELIST = Arrays.asList(
            "getEpmServerVersion",
            "getModelList",
            "getUserInfo",
            "checkLicense",
            "checkDataSetLicense",
            "getEpmDataModels");

    protected static final List<String> CHECK_FIDM_MODEL_WHITELIST = Arrays.asList(
            "getModels",
            "getCharts",
            "getGlobalLongId",
            "checkLicense"
    );
}
