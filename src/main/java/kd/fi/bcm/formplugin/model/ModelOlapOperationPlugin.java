/*
 * Drives a form that copies or clears multidimensional model data. Button clicks gather the
 * per-dimension member scopes chosen in F7 fields into the shared ModelOlapScheme, then a realtime
 * background job runs the copy or clear while a progress form is shown. Dimension picks arrive
 * through closedCallBack, which updates the scheme. In clear-configuration mode it also mirrors
 * the picks into two JSON entries of the parent page cache, which finalSetClearConfig trims on OK.
 * A global cache key per model number marks a running job: batchExcute writes it before dispatch
 * and the task-close callback removes it, and a second start is refused while it is present.
 */
package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多维数据复制与清除操作插件
 */
public class ModelOlapOperationPlugin extends AbstractModelOlapOperation {
    /**
     * Resource project name passed with every localized string lookup in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String BTN_CLEAR ="btn_clear";
    private static final String BTN_OK ="btn_ok";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_CHANGE = "btn_change";
    /**
     * Parent page cache key for the clear configuration as JSON: per dimension number, the picked
     * member list and a description. cacheClearConfig writes it and finalSetClearConfig prunes it.
     */
    private static final String CACHECLEARCONFIG = "cacheClearConfig";
    /**
     * Parent page cache key for a JSON map from dimension number to a map of member id to fill
     * type value.
     */
    private static final String PREDIMENSIONSCOPE = "preDimensionScope";
    /**
     * Prefix of the global cache key, followed by the model number, whose presence marks a copy or
     * clear job as running for that model; the stored value is the scheme number.
     */
    private static final String MODELOLAP_KEY = "MODEL_OLAP_THREAD_";
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ModelOlapOperationPlugin.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The flag is a nullable Boolean custom parameter, and only an explicit true enters
        // clear-configuration mode. There the save, reset, change and clear buttons are hidden and
        // OK hands the selection back to the parent page.
        Boolean isClearData= (Boolean)getView().getFormShowParameter().getCustomParam("isClearData");
        if(isClearData!=null && isClearData){
            getView().setVisible(false, BTN_CLEAR, BTN_RESET, BTN_SAVE, BTN_CHANGE);
            initPassValue();
            hidePreDimension();
        }else{
            //多维复制，不展示确定按钮
            getView().setVisible(false, BTN_OK);
        }

    }

    /**
     *隐藏已设置的维度对应的字段 clear_xx
     */
    private void hidePreDimension() {
        // A dimension already fixed by the caller arrives as its number and its clear_ field is
        // hidden, with the key lowercased to match, e.g. Account gives clear_account.
        String replacedimension  = (String)getView().getFormShowParameter().getCustomParam("replacedimension");
        if(replacedimension!=null){
            getView().setVisible(false, "clear_"+replacedimension.toLowerCase());
        }
        //默认的几个维度隐藏
        getView().setVisible(false, "clear_"+ DimEntityNumEnum.ENTITY.getNumber().toLowerCase());
        getView().setVisible(false, "clear_"+ DimEntityNumEnum.YEAR.getNumber().toLowerCase());
        getView().setVisible(false, "clear_"+ DimEntityNumEnum.PERIOD.getNumber().toLowerCase());
        getView().setVisible(false, "clear_"+ DimEntityNumEnum.SCENARIO.getNumber().toLowerCase());
        getView().setVisible(false, "clear_"+ DimEntityNumEnum.CURRENCY.getNumber().toLowerCase());
        getView().setVisible(false, "clear_"+ DimEntityNumEnum.PROCESS.getNumber().toLowerCase());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key selects the action; btn_copy, btn_clear, btn_save and btn_ok
        // share the scheme-building step below.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtil.equals(key, BTN_CLEAR) ||( StringUtil.equals(key, "btn_copy") || StringUtil.equals(key, BTN_SAVE)) || StringUtil.equals(key, BTN_OK)) {
            if (StringUtil.equals(key, "btn_copy")) {
                // Only copy checks that every from_ and to_ field is filled; the first blank one
                // stops it with a tip before any scheme is built.
                String warningMsg = checkMustInput();
                if (StringUtils.isNotEmpty(warningMsg)) {
                    getView().showTipNotification(warningMsg);
                    return;
                }
            }
            // getMultiF7Param may throw KDBizException for an empty scheme, identical copy sides
            // or a one-sided copy scope, which aborts the click before any dialog or job.
            // Otherwise the resolved scopes are stored on the scheme, whose text is listed in the
            // clear confirmation.
            getModelOlapScheme().setResolveParams(getMultiF7Param());
            String rundetails = getModelOlapScheme().toString();
            switch (key) {
                case BTN_CLEAR:
                    //提示框的回调id必须跟按钮的key一致
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_CLEAR);
                    // The answer arrives in confirmCallBack under the same id, and that is where
                    // the clear job is actually started.
                    getView().showConfirm(ResManager.loadKDString("此操作不可逆，将清除已选成员的所有多维数据，仍要进行？所有已选成员如下：", "ModelOlapOperationPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]) + "\n" + rundetails,
                            MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
                    break;
                case "btn_copy":
                    // 异步执行后台批量复制或清除
                    if (!batchExcute()) {
                        break;
                    }
                    // The operation log entry is written once the job has been dispatched, not
                    // when it finishes; a refused dispatch writes nothing.
                    String number = ((DynamicObject)getModel().getValue("model")).getString("shownumber");
                    String name = ((DynamicObject)getModel().getValue("model")).getString("name");
                    String msg = number + " " + name;
                    OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("复制数据",
                            "ModelOlapOperationPlugin_1", FI_BCM_FORMPLUGIN, "copyData");
                    OPDescMultiLangEnumBridge opDes =  new OPDescMultiLangEnumBridge("“%s”，复制数据成功。",
                            "ModelOlapOperationPlugin_2", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{msg}));
                    writeMultiLangLog(opName, opDes);
                    break;
                case BTN_SAVE:
                    // Storage type "1" is set on the scheme before it is serialized to Base64 for
                    // the save-as form, whose close comes back under "saveTemplate".
                    getModelOlapScheme().setStoragetype("1");
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("bcm_modelolap_record");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCaption(ResManager.loadKDString("方案另存为", "ModelOlapOperationPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                    formShowParameter.setCustomParam("model", getModelId());
                    formShowParameter.setCustomParam("scheme", SerializationUtils.serializeToBase64(getModelOlapScheme()));
                    CloseCallBack closeCallBack = new CloseCallBack(this, "saveTemplate");
                    formShowParameter.setCloseCallBack(closeCallBack);
                    getView().showForm(formShowParameter);
                    break;
                case BTN_OK:
                    // Prunes blank dimensions from the parent's cache before the page closes, so
                    // the parent only keeps dimensions that still have a clear selection.
                    finalSetClearConfig();
                    getView().close();
                default:
                    break;
            }
        }else if (StringUtil.equals(key, BTN_CHANGE)) {
            // Opens the scheme picker. Its close callback uses the button key, so closedCallBack
            // resets the form and reloads the chosen scheme record by the id it returns.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_modelolap_temp");
            formShowParameter.setCaption(isCopy() ? ResManager.loadKDString("体系多维数据复制方案", "ModelOlapOperationPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]) : ResManager.loadKDString("体系多维数据清除方案", "ModelOlapOperationPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
            formShowParameter.setCustomParam("isCopy", isCopy());
            formShowParameter.setCustomParam("isShowLog",false);
            formShowParameter.setCustomParam("model",this.getModelId());
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
        } else if (StringUtil.equals(key, BTN_RESET)) {
            resetForm();
        }
    }

    /**
     * 接口级多维复制：所有必录项不能为空
     *
     * @return error message
     */
    private String checkMustInput() {
        // dims comes from the base class. An empty string is returned when every dimension has
        // both a from_ and a to_ value, and the caller treats that as passing.
        for (String dim : dims) {
            String fromValue = (String) getModel().getValue("from_" + dim.toLowerCase(Locale.ENGLISH));
            if (StringUtils.isEmpty(fromValue)) {
                return ResManager.loadKDString("必录项不能为空。", "", FI_BCM_FORMPLUGIN, new Object[0]);
            }
            String toValue = (String) getModel().getValue("to_" + dim.toLowerCase(Locale.ENGLISH));
            if (StringUtils.isEmpty(toValue)) {
                return ResManager.loadKDString("必录项不能为空。", "", FI_BCM_FORMPLUGIN, new Object[0]);
            }

        }
        return "";
    }

    /**
     * 调整父页面缓存，最终的清除方案设置完后
     */
    private void finalSetClearConfig() {
        // 最终的设置：如果某些维度没有值了，就remove
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        // Reads the selections that cacheClearConfig stored in the parent page cache; a missing
        // entry starts from an empty map, so the write-back below always produces a JSON object.
        String clearConfig = getView().getParentView().getPageCache().get(CACHECLEARCONFIG);
        if(StringUtils.isNotEmpty(clearConfig)){
            cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
        }

        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        String preDimensionScopeStr = getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
        if(StringUtils.isNotEmpty(preDimensionScopeStr)){
            dataMap = JSONObject.parseObject(preDimensionScopeStr, LinkedHashMap.class);
        }
        // A dimension whose clear_ field is now empty loses its entry in both maps; e.g. picking
        // Account and then clearing the field leaves no Account key for the parent.
        for (Dimension dim : getSchemeContext().getDimensions()){
            String value= (String) getModel().getValue("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
            if(StringUtils.isEmpty(value)){
                cacheMap.remove(dim.getNumber());
                dataMap.remove(dim.getNumber());
            }
        }
        // Both maps are written back even when nothing was removed.
        getView().getParentView().getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
        getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Pickers closed without a result return null and are ignored here, so no branch below
        // receives null return data.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // These action ids carry a field key, and the segment after the first underscore is the
        // dimension number, e.g. "from_account" gives "account".
        if (actionId != null && (actionId.startsWith("from_") || actionId.startsWith("to_") || actionId.startsWith("clear_"))) {
            DynamicObjectCollection returnDatas = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            Dimension dim = getSchemeContext().getDimensionByNumber(actionId.split("\\_")[1]);
            DimensionScope dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, returnDatas);
            Boolean isClearData= (Boolean)getView().getFormShowParameter().getCustomParam("isClearData");
            // 做更改map，并且会传给父页面的
            if(isClearData!=null && isClearData){
                cacheClearConfig(dim, returnDatas,  dimensionScope);
            }

            if (isCopy()) {
                // A selection of other than exactly one member is written to both the from_ and
                // the to_ field of the dimension, so source and target carry the same scope.
                if(dimensionScope.size()!=1){ //多对多
                    setDimensionRange("from_"+dim.getNumber().toLowerCase(Locale.ENGLISH),dimensionScope);
                    setDimensionRange("to_"+dim.getNumber().toLowerCase(Locale.ENGLISH),dimensionScope,false);

                } else { //一对多，或者一对一
                    // For a single member, if this side already held a value, the opposite side is
                    // emptied and both fields are re-enabled. A pair filled earlier, possibly
                    // mirrored and disabled, then restarts with only the new side set.
                    DimensionScope oldValue = getDimensionRange(actionId);
                    if (oldValue != null && oldValue.size() >= 1) {
                        if (actionId.startsWith("from_")) {
                            setDimensionRange("to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), null);
                            getView().setEnable(Boolean.TRUE, "to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), "from_" + dim.getNumber().toLowerCase(Locale.ENGLISH));

                        } else {
                            setDimensionRange("from_" + dim.getNumber().toLowerCase(Locale.ENGLISH), null);
                            getView().setEnable(Boolean.TRUE, "to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), "from_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
                        }
                    }
                    setDimensionRange(actionId, dimensionScope);
                }
            } else {
                setDimensionRangeContainNumber(actionId, dimensionScope);
            }
            // After the fields are updated, each picker result re-caches the scheme through
            // cacheModelOlapScheme.
            cacheModelOlapScheme();
        } else if (StringUtil.equals(actionId, BTN_CHANGE)) {
            // 方案更换成功
            resetForm();
            // The scheme picker returns the primary key of a bcm_modelolap_record row, from which
            // a new ModelOlapScheme replaces the current one after the form is reset.
            long pkid = (long) closedCallBackEvent.getReturnData();
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(pkid, "bcm_modelolap_record");
            modelOlapScheme = new ModelOlapScheme(getModelId(), dy);
            cacheModelOlapScheme();
            if (isCopy()) {
                // Scheme details are keyed "0" for sources, "1" for targets and "2" for clear
                // scopes, each mapping dimension to scope. A source with exactly one member takes
                // its target from "1" and stays editable; any other source is mirrored to the
                // target, which is then disabled.
                getSchemeDetails().get("0").forEach((dim, dimscope) -> {
                    setDimensionRange("from_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimscope);
                    boolean isScope = dimscope.size() != 1;
                    setDimensionRange("to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), isScope ? dimscope : getSchemeDetails().get("1").get(dim), isScope);
                    getView().setEnable(!isScope, "to_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
                });
            } else {
                getSchemeDetails().get("2").forEach((dim, dimscope) -> setDimensionRange("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimscope));
            }
        } else if (StringUtil.equals(actionId, "saveTemplate")) {
            if (closedCallBackEvent.getReturnData() != null) {
                getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。", "ModelOlapOperationPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }else if(StringUtil.equals(actionId, "model_olap_task_close_back")){
            //任务动态表单的回调
            taskCallBack(closedCallBackEvent.getReturnData());
            // After the progress form closes, the running marker that batchExcute set for this
            // model is removed, which lets the next copy or clear start, and the scheme field is
            // dropped.
            String modelnumber = ((DynamicObject)getModel().getValue("model")).getString("number");
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(MODELOLAP_KEY + modelnumber);
            modelOlapScheme = null;
        }
    }

    private void taskCallBack(Object returnData) {

        // The job form returns a map whose "taskinfo" entry is a JSON TaskInfo. Any other return
        // value, or a task that has not ended, shows nothing.
        if (returnData == null) return;
        if (returnData instanceof Map) {

            Map<String, Object> result = (Map<String, Object>) returnData;

            if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            //任务已结束
                            String data = taskInfo.getData();
                            // The task data is JSON with success, message and code fields, and
                            // code is read only for clears. Only a success value of exactly
                            // "false" counts as failure, so a missing success field shows the
                            // message as a normal result.
                            JSONObject jsonData = JSON.parseObject(data);
                            String message = jsonData.getString("message");
                            if (Boolean.FALSE.toString().equals(jsonData.getString("success"))) {
                                if (isCopy()) {
                                    //复制
                                    getView().showTipNotification(message);
                                } else {
                                    // Code "500" from a clear carries check results, which get
                                    // their own modal form instead of a one-line tip.
                                    if ("500".equals(jsonData.getString("code"))) {
                                        //清除
                                        showTipView(message);
                                    } else {
                                        getView().showTipNotification(message);
                                    }
                                }

                            } else {
                                // A successful result is shown in a message dialog rather than a
                                // tip.
                                getView().showMessage(message);
                            }
                        }
                    }

            }
        }
    }

    /**
     * 清除操作的检测结果展示
     * @param checkMsg
     */
    private void showTipView(String checkMsg) {
        // Passes the raw check message and a localized heading to the bcm_olapclear_check modal
        // form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_olapclear_check");
        formShowParameter.setCustomParam("checkInfos", checkMsg);
        formShowParameter.setCustomParam("msg",ResManager.loadKDString("无法执行数据清除操作，原因和对应操作路径如下：","ModelOlapOperationPlugin_20",FI_BCM_FORMPLUGIN,new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * 清除方案中维度配置的缓存 {"Entity": {"dimList": [{"id": "1001", "number": "BizRev", "scope": "BizRev"},
     * {"id": "1002", "number": "BizSer", "scope": "BizSer"},
     * {"id": "1003", "number": "BizPro", "scope": "BizPro"}],
     * "dimDescription": "成员维|业务收入,服务收入,产品收入"}}
     * @param dim
     * @param returnDatas
     * @param dimensionScope
     */
    private void cacheClearConfig(Dimension dim, DynamicObjectCollection returnDatas, DimensionScope dimensionScope) {
        // Merges this dimension's picker rows into the parent's clear configuration. An earlier
        // entry under the same dimension number is replaced, while other dimensions keep theirs.
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        String clearConfig = getView().getParentView().getPageCache().get(CACHECLEARCONFIG);
        if(StringUtils.isNotEmpty(clearConfig)){
            cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
        }
        Map<String, Object> innerMap = new HashMap<>();
        innerMap.put("dimList", getDimList(returnDatas));
        innerMap.put("dimDescription",dim.getName() + "|" + dimensionScope.toString());
        cacheMap.put(dim.getNumber(), innerMap);
        getView().getParentView().getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));

        // The member-to-fill-type map is rebuilt from the same rows and written under the second
        // key, so both cache entries change together for this dimension.
        Map<String, Map<Long, Integer>> dataMap = getDataMap(dim.getNumber(), returnDatas);
        getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
    }
    /**
     * 维度成员及其范围，例如：
     *     {
     * 		"Entity": {"1027": 2}
     *    }
     * @param dimtype
     * @param returnDatas
     * @return
     *
     */
    private Map<String, Map<Long, Integer>> getDataMap(String dimtype, DynamicObjectCollection returnDatas) {
        // Existing entries go through turnDataMap, so after the JSON round trip their keys are
        // Long and their values Integer again.
        String dimensionScopeStr = getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        if(StringUtils.isNotEmpty(dimensionScopeStr)){
            dataMap = turnDataMap(dimensionScopeStr);
        }
        Map<Long, Integer> dimMembers= new HashMap<>();
        for(DynamicObject dynamicObject :returnDatas){
            // Each row's mid1 member id maps to its filltypevalue1 integer; a repeated id keeps
            // the last row's value, e.g. rows (1027, 2) give {1027=2}.
            dimMembers.put(Long.parseLong(String.valueOf(dynamicObject.getLong("mid1"))),dynamicObject.getInt("filltypevalue1"));
        }

        // The dimension's previous map is replaced as a whole, not merged.
        dataMap.put(dimtype,dimMembers);
        return dataMap;
    }

    /**
     *  return: {"Account": {"1021": 2},"Scenario": {"1109": 1}}
     *
     * @param dimensionScopeStr
     * @return
     */
    private Map<String, Map<Long, Integer>> turnDataMap(String dimensionScopeStr) {
        getModelOlapScheme().getSchemeDetails();
        // The JSON map's keys and values are normalized by passing each one through String.valueOf
        // and reparsing, e.g. key "1021" becomes 1021L and value 2 becomes Integer 2. A dimension
        // with an empty member map gets no entry, because its outer key is only added inside the
        // inner loop.
        Map<String, Map<Long, Integer>> dataMap = JSONObject.parseObject(dimensionScopeStr, Map.class);

        Map<String, Map<Long, Integer>> newDataMap = new HashMap<>();
        //进行处理下
        Map<Long, Integer> newMapInner  = null;
        for(Map.Entry<String, Map<Long, Integer>> map: dataMap.entrySet()){
            for(Map.Entry<Long, Integer> mapInner: map.getValue().entrySet()){
                //数据做下转换
                newMapInner = newDataMap.computeIfAbsent(map.getKey(),k->new HashMap<>());
                newMapInner.put(Long.parseLong(String.valueOf(mapInner.getKey())),Integer.parseInt(String.valueOf(mapInner.getValue())));
            }

        }
        return newDataMap;
    }

    /**
     * Builds one JSON object per picker row, in row order, with the member id, its number, and its
     * fill type as text under "scope".
     */
    private JSONArray getDimList(DynamicObjectCollection returnDatas) {
        JSONArray ja = new JSONArray();
        JSONObject jo = null;
        for(DynamicObject dynamicObject :returnDatas){
            jo = new JSONObject();
            jo.put("id",dynamicObject.getLong("mid1"));
            jo.put("number",dynamicObject.getString("mnum1"));
            jo.put("scope",dynamicObject.getString("filltypevalue1"));
            ja.add(jo);
        }
        return ja;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the clear confirmation is handled here: any result other than "No" starts the job,
        // and the log entry is written only when dispatch succeeds.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (BTN_CLEAR.equals(callBackId)) {
            if (!"No".equals(messageBoxClosedEvent.getResultValue())) {
                //后台异步执行清除数据
                if (!batchExcute()) {
                    return;
                }
                String number = ((DynamicObject)getModel().getValue("model")).getString("shownumber");
                String name = ((DynamicObject)getModel().getValue("model")).getString("name");
                // 记日志
                String msg = number + " " + name;
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("清除数据",
                        "ModelOlapOperationPlugin_7", FI_BCM_FORMPLUGIN, "clearData");
                OPDescMultiLangEnumBridge opDes =  new OPDescMultiLangEnumBridge("“%s”，清除成功。",
                        "ModelOlapOperationPlugin_8", FI_BCM_FORMPLUGIN, OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{msg}));
                writeMultiLangLog(opName, opDes);
            }
        }
    }

    /**
     * 后台执行多维数据复制或清除操作
     *
     * @return whether the task was dispatched
     */
    private boolean batchExcute() {
        modelOlapScheme = getModelOlapScheme();
        String modelnumber = ((DynamicObject)getModel().getValue("model")).getString("number");
        // The marker is looked up by model number. When it is present, a copy or clear for this
        // model is recorded as running and nothing is dispatched.
        Object ob = GlobalCacheServiceHelper.getCommonCache().getIfPresent(MODELOLAP_KEY + modelnumber);
        if (ob == null) {
            // 分析方案实体的编码通过编码规则生成
            String number = CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime");
            if (number == null) {
                getView().showErrorNotification(ResManager.loadKDString("分析方案实体编码规则为空，请在配置工具中配置该规则。", "ModelOlapOperationPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
            modelOlapScheme.setNumber(number);
            // 记录key，标识是否正在执行多维库操作，要等完成才能下一次操作
            GlobalCacheServiceHelper.getCommonCache().replaceCache(MODELOLAP_KEY + modelnumber, modelOlapScheme.getNumber());
            dispatch(modelOlapScheme,modelnumber);
            return true;
        } else {
            getView().showTipNotification(String.format(ResManager.loadKDString("该体系正在进行多维库数据复制或者清除操作，要等其结束方可操作。", "ModelOlapOperationPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]), modelnumber));
            return false;
        }
    }
    /**
     * 提交后台任务并打开任务进度表单
     *
     * @param modelOlapScheme
     * @param modelnumber
     */
    private void dispatch(ModelOlapScheme modelOlapScheme,String modelnumber) {
        // Job parameters carry the scheme as Base64, the resolved F7 scopes and the dimension
        // numbers as JSON, the caller's operationStatus and the current user id.
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelOlapScheme", SerializationUtils.serializeToBase64(modelOlapScheme));
        params.put("modelnumber", modelnumber);
        params.put("multiparam", SerializationUtils.toJsonString(getMultiF7Param()));
        params.put("operationStatus", getView().getFormShowParameter().getCustomParam("operationStatus"));
        // Dimension numbers are collected into a set, so duplicates collapse.
        params.put("dimensions", SerializationUtils.toJsonString(getSchemeContext().getDimensions().stream().map(x -> x.getNumber()).collect(Collectors.toSet())));
        params.put("creater", RequestContext.get().getCurrUserId());
        JobInfo jobInfo = new JobInfo();
        String appId =  getModel().getDataEntityType().getAppId();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        // The job name places the localized word for copy or clear into the localized task title.
        jobInfo.setName(String.format(ResManager.loadKDString("多维数据%s任务","ModelOlapOperationPlugin_24",FI_BCM_FORMPLUGIN, new Object[0]),isCopy()?ResManager.loadKDString("复制", "ModelOlapOperationListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]):ResManager.loadKDString("清除", "ModelOlapOperationListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0])));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.model.ModelOlapOperationTask");
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());

        // The progress form may run in the background, is tied to this page as parent, and reports
        // back under this action id when closed.
        CloseCallBack closeCallBack = new CloseCallBack(this, "model_olap_task_close_back");
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);//是否可以后台执行
        clientJobInfo.setTimeout(60 * 60);
        clientJobInfo.setParentPageId(getView().getPageId());
        JobForm.dispatch(clientJobInfo, getView());
    }


    /**
     * <维度,维度范围>
     * Multi F7选中的参数 真实的维度号
     *
     * @return 获取参数
     */
    private Map<String, Set<String>> getMultiF7Param() {
        // Result keys look like field keys: from_x and to_x for copy pairs, clear_x for clears,
        // and a bare lowercase dimension number for one-sided copy scopes. Each maps to that
        // scope's resolved member numbers.
        Map<String, Set<String>> result = new HashMap<>();
        boolean isAllEqual = true;
        for (Dimension dimension : getSchemeContext().getDimensions()) {
            if (isCopy()) {
                DimensionScope fromDS = getSchemeDetails().get("0").get(dimension);
                DimensionScope toDS = getSchemeDetails().get("1").get(dimension);
                //源维度和目标维度不应存在一方为空一方有值的场景
                if (fromDS == null ^ toDS == null) {
                    // 只加载有值一方的
                    DimensionScope ds = fromDS == null ? toDS : fromDS;
                    // A one-sided dimension is accepted only when its scope has two or more
                    // members; an empty or single-member scope raises an error naming the
                    // dimension.
                    if (ds.isEmpty() || ds.size() == 1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("源维度和目标维度不应存在一方为空一方有值的场景，请检查维度%s。", "ModelOlapOperationPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]), dimension.getName()));
                    }
                    result.put(dimension.getNumber().toLowerCase(Locale.ENGLISH), ds.getResolveScopes());
                    continue;
                }
                // Past the check above, a null source means both sides are null, so the dimension
                // is not part of the copy.
                if (fromDS == null) {
                    continue;
                }
                // e.g. from {A, B} and to {b, a} count as equal, while to {A, C} does not.
                result.put("from_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), fromDS.getResolveScopes());
                result.put("to_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), toDS.getResolveScopes());
                // The full resolved scope sets of both sides are compared, ignoring case.
                // Dimensions taken through the one-sided branch above never change isAllEqual. So
                // a copy where no dimension has both sides set is rejected below.
                isAllEqual = isAllEqual && toDS.getResolveScopes().size() == fromDS.getResolveScopes().size()
                        && toDS.getResolveScopes().stream().allMatch(t -> fromDS.getResolveScopes().stream().anyMatch(t::equalsIgnoreCase));
            } else {
                String clearKey = "clear_" + dimension.getNumber().toLowerCase(Locale.ENGLISH);
                DimensionScope clearDS = getDimensionRange(clearKey);
                if (clearDS != null) {
                    // The resolved scopes are put into a new set, so the additions below work on
                    // that set alone.
                    Set<String> scopes = new HashSet<>(clearDS.getResolveScopes());
                    // 实体维按关联分组处理
                    if ("Entity".equals(dimension.getNumber())) {
                        DimensionScope processDS = getDimensionRange("clear_" + "Process".toLowerCase(Locale.ENGLISH));
                        // 未选择流程维，只选择实体维 -> 获取关联流程 / 选择了流程维，关联流程存在交集 -> 获取关联流程
                        if (processDS == null || processDS.isEmpty() || CollectionUtils.containsAny(OrgRelaProcessMembPool.getRelaProcessMembPool(), processDS.getResolveScopes())) {
                            // Each picked entity's parent-son number is added; entities that are
                            // not found, or that have no parent, add nothing.
                            for (Long membId : clearDS.getResolveScopeIds()) {
                                IDNumberTreeNode memberNode = MemberReader.findEntityMemberById(getModelId(), membId);
                                if (memberNode != IDNumberTreeNode.NotFoundTreeNode && memberNode.getParent() != null) {
                                    scopes.add(memberNode.getParent_SonNumber());
                                }
                            }
                        }
                    } else if ("Process".equals(dimension.getNumber())) {
                        // 流程维替换为原始成员
                        replaceProcess(scopes);
                    }
                    result.put(clearKey, scopes);
                }
            }
        }
        // The empty-scheme check is skipped when pageFrom is "IsScheme". It runs before the
        // identical-sides check, so an empty copy reports the empty scheme first.
        String pageFrom = (String) getView().getFormShowParameter().getCustomParam("pageFrom");
        if (result.isEmpty() && !"IsScheme".equals(pageFrom)) {
            throw new KDBizException(ResManager.loadKDString("方案不能为空。", "ModelOlapOperationPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        if (isCopy() && isAllEqual) {
            throw new KDBizException(ResManager.loadKDString("源维度和目标维度不能完全相同。", "ModelOlapOperationPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        return result;
    }

    private void replaceProcess(Set<String> process) {
        // Works in place on the given set: EIRpt becomes IRpt and ERAdj becomes RAdj, e.g. {EIRpt,
        // Rpt} turns into {Rpt, IRpt}; a member already present is not duplicated.
        if (CollectionUtils.isNotEmpty(process)) {
            // 替换为原始流程维数据，并且不合并
            if (process.remove("EIRpt")) {
                process.add("IRpt");
            }
            if (process.remove("ERAdj")) {
                process.add("RAdj");
            }
        }
    }

    /**
     * Joins the lists into their Cartesian product with "_" between parts, e.g. [a, b] and [x, y]
     * give a_x, a_y, b_x, b_y; with no lists the result is empty.
     */
    private List<String> descartes(List<String>... lists) {
        List<String> tempList = new ArrayList<>(16);
        for (List<String> list : lists) {
            // The first list is taken as is, not copied. A later empty list empties the running
            // result, and the next list then starts it over.
            if (tempList.isEmpty()) {
                tempList = list;
            } else {
                tempList = tempList.stream()
                        .flatMap(item -> list.stream().map(item2 -> item + "_" + item2))
                        .collect(Collectors.toList());
            }
        }
        return tempList;
    }
}
