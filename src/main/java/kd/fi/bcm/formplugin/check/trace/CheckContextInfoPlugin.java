/*
 * Gives a view of the check context for a chosen entity. On Query it decodes the serialized
 * checkParam passed by the caller and swaps in the selected entity. It then builds a CheckContext
 * and shows it, without its large template objects, as JSON in one code editor, with the template
 * map as JSON in a second editor. Changing the entity clears both panes. Two more buttons, visible
 * only in debug mode, run the template upgrade services for the current model.
 */
package kd.fi.bcm.formplugin.check.trace;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.upgrade.CheckLayoutBalanceUpgradeService;
import kd.fi.bcm.business.upgrade.CheckTmplDataSortRuleUpgradeService;
import kd.fi.bcm.business.upgrade.CheckTmplDiffTypeUpgradeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.check.CheckBalanceProcessPlugin;

/**
 * 检查上下文信息查看插件
 */
public class CheckContextInfoPlugin extends AbstractBaseFormPlugin {
    /**
     * The logger is obtained for CheckBalanceProcessPlugin's class rather than this one, so
     * entries carry that class's name.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckBalanceProcessPlugin.class);
    /**
     * Keys of the fields set up as single-member F7 pickers; only "entity" is registered, by the
     * constructor.
     */
    private final Map<String, String> dimKeys = new HashMap<>();

    public CheckContextInfoPlugin() {
        dimKeys.put("entity", "entity");
    }

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Each key is mapped to SingleF7TypeEnum.COMMON before the pickers are initialised.
        asMapF7toType(new ArrayList<>(dimKeys.keySet()), SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_query", "btn_updatetmpl", "btn_updatetmplrule");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if (key.equals("btn_query")) {
            Object entity = getModel().getValue("entity");
            // Query does nothing until an entity has been chosen.
            if (entity != null)
                refreshInfo();
        } else if (key.equals("btn_updatetmpl")) {
            // Both upgrade services run for the same model id, diff type and layout first and then
            // layout balance.
            CheckTmplDiffTypeUpgradeService.updateCheckTmplDiffTypeAndLayout(getModelId());
            CheckLayoutBalanceUpgradeService.updateCheckLayoutBalance(getModelId());
            this.getView().showSuccessNotification("update success!");
        } else if (key.equals("btn_updatetmplrule")) {
            CheckTmplDataSortRuleUpgradeService.updateCheckTmplDataSortRule(getModelId());
            CheckTmplDataSortRuleUpgradeService.updateCheckTmplLayoutForRule(getModelId());
            this.getView().showSuccessNotification("update success!");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The checkParam parameter is a string of serialized bytes that is decoded back into a
        // CheckParam.
        CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        if (checkparam != null) {
            // p1 of each Pair holds the id, as refreshInfo also builds the entity Pair as (id,
            // number).
            this.getPageCache().put("KEY_MODEL_ID", checkparam.getModel().p1 + "");
            getModel().setValue("entity", checkparam.getEntity().p1);
        }
        // The upgrade buttons are shown only when DebugServiceHelper reports debug mode.
        this.getView().setVisible(DebugServiceHelper.isDebugModel(), "btn_updatetmpl", "btn_updatetmplrule");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Both panes are cleared so that output built for the previous entity is not shown against
        // the new one.
        if ("entity".equals(e.getProperty().getName())) {
            CodeEdit codeEditAp = this.getControl("codeeditap");
            codeEditAp.setText("");
            CodeEdit lblTip1 = this.getControl("codeeditap1");
            lblTip1.setText("");
        }
    }

    private void refreshInfo() {
        // 取校验的基础上下文入参和主数据
        try {
            // The parameter is decoded afresh on each query, so an entity swapped in here is not
            // kept for the next query.
            CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
            // 取检查参数信息
            if (checkparam != null) {
                // 设置实体为当前选择的实体
                Object entity = getModel().getValue("entity");
                if (entity != null) {
                    DynamicObject entityDy = (DynamicObject) entity;
                    // The chosen entity replaces the one in the parameter, as a Pair of its id and
                    // number.
                    checkparam.setEntity(Pair.onePair(entityDy.getLong("id"), entityDy.getString("number")));
                }

                // 第一步：取checkparam，生成Checkcontext
                CheckContext ctx = new CheckContext(checkparam);
                // 第二步，取模板对象
                Map<String, List<CheckTmpl>> checkTmplMap = ctx.getCheckTmplMap();
                // 先清空上下文中的大对象
                ctx.putProperty("TmplCellMemberRangeMap", null);
                // The template map was already read into a local, so clearing it here removes it
                // only from the context JSON while it is still shown in the second pane.
                ctx.putProperty("TmplSingleMemberRangeMap", null);
                ctx.setCheckTmplMap(null);

                // 显示当前的check上下文，不含主数据
                CodeEdit codeeditap = getControl("codeeditap");
                // Pretty printing, keeping null-valued fields and formatting dates make the
                // context readable in the editor.
                codeeditap.setText(ObjectSerialUtil.toJson(ctx, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));

                // When there is no template map, the second pane keeps whatever it showed before.
                if (checkTmplMap != null) {
                    // 第三步，显示模板对象。
                    CodeEdit lblTip1 = getControl("codeeditap1");
                    lblTip1.setText(ObjectSerialUtil.toJson(checkTmplMap, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
                }
            }

        } catch (Exception e) {
            // Failures are logged with their stack trace and shown to the user; the panes keep
            // their previous content.
            logger.error(e.toString(), e);
            this.getView().showErrorNotification(e.toString());
        }
    }
}
