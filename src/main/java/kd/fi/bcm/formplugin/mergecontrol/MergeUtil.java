/*
 * Builds a consolidation target from a cell's dimension-to-member map and starts a task on it.
 * Each public method first calls toFixedItem, which resolves the model, scenario, year, period and
 * entity into a FixedItem. If any member cannot be resolved, toFixedItem shows a tip on the view
 * and returns null, and the caller then stops without starting anything. A calculation is started
 * by saving progress info with the Calculate task type. A one-key merge is started through
 * executeCslInOne. The outcome is reported to the user as a notification on the given view.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;

/**
 * Consolidation steps started from a report or query cell: the cell's scenario, year, period and
 * organisation (dimension number to member number) name the run.
 */
public class MergeUtil {

    private MergeUtil() {
    }

    /**
     * Starts the calculation of the cell's organisation.
     */
    public static void calculateResult(long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {
        // On null the view has already shown the incomplete-member tip, so the method simply
        // returns.
        FixedItem fixedItem = toFixedItem(modelId, dimNumber2MembNumber, view);
        if (fixedItem == null) {
            return;
        }
        // The organisation id is passed both inside the item and as its own argument.
        MergeControlService.getInstance().saveProgressInfo(fixedItem, fixedItem.getEntity().getId(),
                MergeTaskTypeEnum.Calculate.getCode(), false);
        view.showSuccessNotification(ResManager.loadKDString("计算已开始执行。", "MergeUtil_0", "fi-bcm-formplugin"));
    }

    /**
     * Starts the one-key merge of the cell's organisation.
     */
    public static void calcAllMergeResult(long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {
        FixedItem fixedItem = toFixedItem(modelId, dimNumber2MembNumber, view);
        if (fixedItem == null) {
            return;
        }
        // The condition is passed as freshly created, with no choices set on it. A null progress
        // id means no merge progress exists, and the user is asked to rerun smart merge.
        Long progressId = MergeControlService.getInstance().executeCslInOne(fixedItem, new MergeCondition());
        if (progressId == null) {
            view.showTipNotification(ResManager.loadKDString("当前合并进度不存在，请重新执行”智能合并“操作。", "MergeControlListPlugin_7", "fi-bcm-formplugin"));
        } else {
            view.showSuccessNotification(ResManager.loadKDString("一键合并已开始执行。", "MergeUtil_1", "fi-bcm-formplugin"));
        }
    }

    private static FixedItem toFixedItem(long modelId, Map<String, String> dims, IFormView view) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Members are read under the keys "Scenario", "Year", "Period" and "Entity". For example,
        // a map lacking "Entity" leaves nothing to resolve the organisation from.
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelNum, dims.get("Scenario"));
        IDNumberTreeNode year = MemberReader.findFyMemberByNum(modelNum, dims.get("Year"));
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelNum, dims.get("Period"));
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, dims.get("Entity"));
        if (isMissing(scenario) || isMissing(year) || isMissing(period) || isMissing(org)) {
            view.showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin"));
            return null;
        }
        return FixedItem.newOne(SimpleItem.newOne(modelId, modelNum), SimpleItem.newOne(scenario.getId(), scenario.getNumber()),
                SimpleItem.newOne(year.getId(), year.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()),
                SimpleItem.newOne(org.getId(), org.getNumber()));
    }

    /**
     * Both null and the NotFoundTreeNode sentinel count as not found.
     */
    private static boolean isMissing(IDNumberTreeNode node) {
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode;
    }
}
