/*
 * Keeps a static map from dispatch operator type code to a triple of display name, config form id
 * and implementing class name. The map is filled from all bcm_dispatchoperator rows when the class
 * initializes. Display names come from DispatchServiceHelper combo items keyed by the same type
 * code. getStrategyNew reads that map and reflectively creates the configured class, accepting it
 * only if it implements ISchedulePlanOperator. getDispatchOperators queries the same rows live and
 * may drop type 24, while the cached map always holds every row.
 */
package kd.fi.bcm.task.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.fi.bcm.business.dispatch.DispatchServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DispatchTypeEnum;

import org.apache.commons.lang3.tuple.Triple;

public class IntelligentScheduleConfigHelper {

    private static final Log logger = LogFactory.getLog(IntelligentScheduleConfigHelper.class);

    public static final String ENTITY_ID = "bcm_dispatchoperator";

    /**
     * Keyed by type code; if two rows share a type, the row read later overwrites the earlier one.
     */
    private static final Map<String, Triple<String/**名称**/,String /**表单id**/, String /**class路径**/>> DISPATCH_TYPE_TO_OPERATOR = new HashMap<>(16);

    static {
        try {
            initAllOperators();
        } catch (Exception e) {
            logger.error("Failed to initialize IntelligentScheduleConfigHelper",e);
            // Rethrowing makes class initialization fail, so later uses of this class in the same
            // loader get NoClassDefFoundError instead of an empty map.
            throw new RuntimeException("Initialization failed",e);
        }
    }

    public static void initAllOperators() {
        List<OperatorConfig> dispatchOperators = getDispatchOperatorsAll();
        for (OperatorConfig operatorConfig : dispatchOperators) {
            // A type with no matching combo item has a null name, which is stored as an empty
            // string rather than null.
            DISPATCH_TYPE_TO_OPERATOR.put(operatorConfig.getNumber(),
                    Triple.of(operatorConfig.getName() == null ? "" : operatorConfig.getName().getLocaleValue(),operatorConfig.getFromId(),operatorConfig.getOperatorClassName()));
        }
    }

    public static ISchedulePlanOperator getStrategyNew(String operatorType) {
        Triple<String, String, String> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        // Returns null both for an unknown type and for a row whose class name is null or empty,
        // so callers must handle null.
        if(triple == null || !StringUtils.isNotEmpty(triple.getRight())){
            return null;
        }
        try {
            Class<?> clazz = Class.forName(triple.getRight());

            // The configured class needs an accessible no-argument constructor; otherwise
            // InstantiationException or IllegalAccessException is wrapped below.
            Object instance = clazz.newInstance();

            if(!(instance instanceof ISchedulePlanOperator)){
                throw new KDBizException(String.format(ResManager.loadKDString("\u8c03\u5ea6\u5904\u7406\u903b\u8f91\u7c7b %1$s \u672a\u5b9e\u73b0\u63a5\u53e3 %2$s","IntelligentScheduleConfigHelper_1", "fi-bcm-formplugin", new Object[0]),triple.getRight(), ISchedulePlanOperator.class.getName()));
            }

            return (ISchedulePlanOperator) instance;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | KDBizException e) {
            logger.error("bcm get ISchedulePlanOperator error:",e);
            // The interface-check exception is rethrown with its own message, while reflection
            // failures are wrapped in a localized message that appends the cause's message.
            if(e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            }
            throw new KDBizException(String.format(ResManager.loadKDString("\u8c03\u5ea6\u5904\u7406\u903b\u8f91\u7c7b\u521d\u59cb\u5316\u5931\u8d25\uff1a%s","IntelligentScheduleConfigHelper_2", "fi-bcm-formplugin", new Object[0]),e.getMessage()));
        }
    }

    /**
     * True for any type that has a row in the cached map, even one with no class name.
     */
    public static boolean isUpdated(String operatorType){
        return DISPATCH_TYPE_TO_OPERATOR.containsKey(operatorType);
    }

    public static String getOperatorName(String operatorType){
        Triple<String, String, String> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        // Types missing from the map fall back to the DispatchTypeEnum name, and to an empty
        // string when the enum has no match either.
        return triple != null ?
                triple.getLeft() :
                Optional.ofNullable(DispatchTypeEnum.getDispatchTypeEnum(operatorType)).map(DispatchTypeEnum::getName)
                        .orElseGet(()->"");
    }

    public static String getConfigFormId(String operatorType){
        Triple<String, String, String> triple = DISPATCH_TYPE_TO_OPERATOR.get(operatorType);
        // Returns null for a type with no cached row.
        return triple == null ? null : triple.getMiddle();
    }

    /**
     * 获取调度项列表，未开启isShowEPMCollectTask参数时过滤掉类型24
     */
    public static List<OperatorConfig> getDispatchOperators(){
        List<OperatorConfig> lists = new ArrayList<>(10);
        List<Pair<String, LocaleString>> combItems = DispatchServiceHelper.getCombItems();
        Map<String, LocaleString> nameMap = new HashMap<>(16);
        for (Pair<String, LocaleString> combItem : combItems) {
            nameMap.put(combItem.p1,combItem.p2);
        }

        // The parameter is read with id 0; when it is false, rows of type 24 are excluded.
        boolean boolParam = ConfigServiceHelper.getBoolParam(Long.valueOf(0L), "isShowEPMCollectTask");
        QFilter qf = null;
        if(!boolParam){
            qf = new QFilter("type","!=","24");
        }

        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_ID, "id,type,form,mulapp,class",qf == null ? null : qf.toArray());
        for (DynamicObject dyn : query) {
            String className = dyn.getString("class");
            // The name stays null when the combo items have no entry for this type.
            lists.add(new OperatorConfig(dyn.getString("type"),nameMap.get(dyn.getString("type")),dyn.getString("form"),dyn.getString("mulapp"),className));
        }

        return lists;
    }

    /**
     * Same as getDispatchOperators but always unfiltered; initAllOperators uses it to fill the
     * cached map.
     */
    public static List<OperatorConfig> getDispatchOperatorsAll(){
        List<OperatorConfig> lists = new ArrayList<>(10);
        List<Pair<String, LocaleString>> combItems = DispatchServiceHelper.getCombItems();
        Map<String, LocaleString> nameMap = new HashMap<>(16);
        for (Pair<String, LocaleString> combItem : combItems) {
            nameMap.put(combItem.p1,combItem.p2);
        }

        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_ID, "id,type,form,mulapp,class",null);
        for (DynamicObject dyn : query) {
            String className = dyn.getString("class");
            lists.add(new OperatorConfig(dyn.getString("type"),nameMap.get(dyn.getString("type")),dyn.getString("form"),dyn.getString("mulapp"),className));
        }

        return lists;
    }
}
