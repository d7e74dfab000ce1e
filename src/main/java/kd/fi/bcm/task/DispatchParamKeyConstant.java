/*
 * Holds the string keys for the properties of the dispatch parameter bill and its related forms,
 * followed by permission entity codes, each paired with the permission item ids listed beneath it.
 * Every key is a plain string constant, so a caller reading or writing a property gets exactly the
 * literal shown. Most values are the constant name in lower case, but several are not: scene maps
 * to "scenario", createAutoAdjust to "createautoadjustap", and commonPaperSelected,
 * investTempSelected and invSheetPaperSelected each carry an "is" prefix. For those keys, use the
 * value and not the Java name when matching a property. The PERMISSION_ITEM values are opaque ids,
 * so copy them exactly rather than deriving them. Keys that end in "flex" name floating tabs,
 * while the "group" keys name option groups.
 */
package kd.fi.bcm.task;

/**
 * <p>
 *      分发参数单据类型属性key
 * <pre>
 *     1.增加属性请注意不要写错
 * </pre>
 */
public class DispatchParamKeyConstant {

    /** 分发类型 **/
    public static final String dispatchtype = "dispatchtype";

    /** 模型*/
    public static final String model = "model";

    /** 年 */
    public static final String year = "year";

    /** 期间 */
    public static final String period = "period";

    /** 场景 */
    public static final String scene = "scenario";

    /** 合并主体或报表*/
    public static final String entity = "entity";

    /** 币种 */
    public static final String currency = "currency";

    /** 合并组织*/
    public static final String mergeentity = "mergeentity";

    /** 流程 */
    public static final String process = "process";

    /** 名称 */
    public static final String name = "name";

    /** 备注 */
    public static final String remark = "remark";

    /** 数据类型 **/
    public static final String resulttype = "resulttype";

    /** 发送方式*/
    public static final String sendtype = "sendtype";

    /** 接收人 */
    public static final String receiver = "receiver";

    /** 数采选择状态 **/
    public static final String collectstatus = "collectstatus";

    /** 流程状态 */
    public static final String mergeflowstatus = "mergeflowstatus";

    /** 舒适币别 */
    public static final String comfortablecurrency = "comfortablecurrency";

    /** 合并方式 */
    public static final String caltype = "caltype";

    /**重算范围 */
    public static final String calrange = "calrange";

    /** 静态持股汇总 */
    public static final String staticStock = "staticstock";

    /** 动态持股汇总 */
    public static final String dynamicStock = "dynamicstock";

    /** 自动生成抵销分录 */
    public static final String createAutoAdjust = "createautoadjustap";

    /** 抵消逻辑过滤条件 */
    public static final String orgScope = "orgscope";

    /** 生成调整分录 */
    public static final String createAdjust =  "createadjust";

    /** 生成抵销分录 */
    public static final String createElim = "createelim";

    /** 选择公共底稿*/
    public static final String commonPaperSelected = "iscommonpaperselected";

    /** 是否选择投资模板 */
    public static final String investTempSelected = "isinvesttempselected";

    /** 选择投资底单*/
    public static final String invSheetPaperSelected = "isinvsheetpaperselected";

    /** 选择公共底稿时传参 */
    public static final String commonPapers = "commonpapers";

    /** 投资模板 */
    public static final String investedTemplates = "investedtemplates";

 /** 模型下传 **/
    /** 源场景*/
    public static final String srcScenario = "srcscenario";

    /** 年偏移 */
    public static final String yearoffset = "yearoffset";

    /** 期间偏移 */
    public static final String periodoffset = "periodoffset";

    /** 生效区间 */
    public static final String effectiverange = "effectiverange";

    /**
     * Key for the mergeset property, kept among the keys listed under the model down-pass heading,
     * after effectiverange; its value is the name itself in lower case.
     */
    public static final String mergeset = "mergeset";

    /** 模型集合*/
    public static final String mergeNode = "mergenode";

    /** 合并架构 */
    public static final String mergeStruct = "mergestruct";

    /** 复制所有合并体系 */
    public static final String copyAllStruct = "copyallstruct";

    /** 分录 - 投资关系*/
    public static final String investRef = "investref";

    /** 动静态类型 */
    public static final String dynamicType = "dynamictype";

    /**
     * Key for the mergeparam property; the separate mergeparamflex key below names the floating
     * tab for the merge step, so the two must not be confused.
     */
    public static final String mergeparam = "mergeparam";

    /** 底稿模板 */
    public static final String template = "template";

    /** 是否终态 */
    public static final String isscheme = "isscheme";

    /** 合并范围组 */
    public static final String mergescopegroup = "mergescopegroup";
    /** 是否完整 */
    public static final String mergeradiogroup = "mergeradiogroup";
    /** 是否生成抵消分录 */
    public static final String ecradiogroup = "ecradiogroup";
    /** 是否生成调整分录 */
    public static final String pcradiogroup = "pcradiogroup";
    /** 是否更新检查结果 */
    public static final String chkradiogroup = "chkradiogroup";
    /** 本币折算 下权重计数及内部抵销 */
    public static final String rightoffsetgroup = "rightoffsetgroup";
    /** 公共底稿组 */
    public static String commonpapergroup = "commonpapergroup";
    /** 投资单据组 */
    public static String intrgroup = "intrgroup";
    /** 股东权益变动表组 */
    public static final String shareadjustgroup = "shareadjustgroup";
    /** 执行方式 */
    public static final String executeorder = "executeorder";
    /** 合并前清账 */
    public static final String cleardata = "cleardata";
    /** 重新上次执行期间报表 */
    public static final String reexecute = "reexecute";
    /** 立即推送 */
    public static final String datapushscheme = "datapushscheme";
    /** 操作类型 */
    public static final String optype = "optype";
    /** 执行前状态 */
    public static final String laststatus = "laststatus";
    /**  不导出分录 */
    public static final String notexportparamflex = "notexportparamflex";
    /**  导出分录 */
    public static final String exportparamflex = "exportparamflex";
    /**  执行前状态 */
    public static final String laststatusflex = "laststatusflex";
    /** 【合并】浮动页签 */
    public static final String mergeparamflex = "mergeparamflex";
    /** 【流程状态下发】浮动页签 */
    public static final String mergeflowstatusflex = "mergeflowstatusflex";
    /** 【复制投资关系】浮动页签 */
    public static final String copyinvestflex = "copyinvestflex";
    /** 【持股比例计算】浮动页签 */
    public static final String shareholdcalflex = "shareholdcalflex";


    /** 智能体-执行计划单据id*/
    public  static final String dispatchparamid = "dispatchparamid";

    /**
     * Key "planid", kept beside dispatchparamid under the agent heading; like the other keys, its
     * value is exactly the constant name.
     */
    public  static final String planid = "planid";
    /** 期间权限实体编码*/
    public static final String PERMISSION_ENTITY_PERIOD = "bcm_periodsetting";
    /** 打开期间 **/
    public static final String PERMISSION_ITEM_OPEN_PERIOD = "13X5X/B5GMEL";
    /** 关闭期间 **/
    public static final String PERMISSION_ITEM_CLOSE_PERIOD = "13X5Z+VF3JD+";

    /** 数采权限实体编码 */
    public static final String PERMISSION_ENTITY_DATA_INTEGRATION = "bcm_isschemecollectlist2";
    /** 数据采集执行 **/
    public static final String PERMISSION_ITEM_EXECUTE_INTEGRATION = "1T8/1A25NK8=";

    /** 合并控制权限实体编码 */
    public static final String PERMISSION_ENTITY_MERGE_CONTROL = "bcm_mergecontrol";
    /** 合并控制 **/
    public static final String PERMISSION_ITEM_MERGE_CONTROL = "13X5UC=DY6XF";

    /** 规则表权限实体编码 */
    public static final String PERMISSION_ENTITY_RULE_COMPUTE = "bcm_form_list";
    /** 规则表事件强规则试算 **/
    public static final String PERMISSION_ITEM_RULE_COMPUTE = "4730fc9f000025ae";

    /** 合并控制-流程催办 **/
    public static final String PERMISSION_MERGE_REMINDER = "3FF9H6J6N0BV";

    /** 任务汇总-流程催办 **/
    public static final String PERMISSION_TASK_REMINDER = "3FF9W4YPC2K8";

    /** 报表权限实体编码 */
    public static final String PERMISSION_ENTITY_REPORT_LIST = "bcm_report_list";
    /** 报表完成 **/
    public static final String PERMISSION_REPORT_COMPLETE = "4730fc9f000021ae";
    /** 报表上报 **/
    public static final String PERMISSION_REPORT_COMMIT = "4730fc9f000023ae";

    /** 任务调度执行记录 */
    public static final String PERMISSION_ENTITY_TASKRECORD_LIST = "bcm_taskrecordlist";
    /** 任务记录 新增 **/
    public static final String PERMISSION_NEW = "47156aff000000ac";

    /** 增加功能所需要的子页面参数key  子页面参数为json格式
     * 样例数据：[{"subPageCode":"子页面标识","title":"子页面自定义标题","id":"子页面标识","formPlugin":"处理子页面插件类","formType":"1","formTitleKey":"子页面标题关联属性key","rowIdKey":"rowId"}]
     * **/
    public static final String subPageConfig = "subpageconfig";

    /**
     *  提醒类型
     */
    public static final String REMINDER_TYPE = "remindertype";

    /**
     *  模板
     */
    public static final String tasktemplate = "tasktemplate";

    /**
     *  通知开关
     */
    public static final String noticeswitch = "noticeswitch";

    /**
     *  通知内容
     */
    public static final String noticecontent = "noticecontent";

    /**
     *  提醒渠道
     */
    public static final String channel = "channel";

    /**
     *  权限分类
     */
    public static final String permclass = "permclass";

    /**
     *  分析维度
     */
    public static final String parsedim = "parsedim";

}
