/*
 * Edit form for one bcm_cycletable category record in the model whose id comes from the "model"
 * custom parameter. On new and bound data it fills model, parent and an optional scenario, and for
 * adds a sequence one past the highest sibling. Before save it rejects a number already used in
 * the model. After a successful save it stores the permission class, returns the saved ids to the
 * parent, closes and writes an operation log. The scenario picker shows only leaf members of the
 * model and is locked when CycleTablesServiceHelper reports existing template distributions for
 * the record.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

import org.apache.commons.collections.CollectionUtils;

public class CycleTableEditPlugin extends AbstractBaseFormPlugin implements IOperationLog {

    private final static String MODEL = "model";
    private final static String NUMBER = "number";
    private final static String NAME = "name";
    private final static String PARENT = "parent";
    private final static String SEQUENCE = "sequence";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit permClass = getControl("permclass");
        // Permission classes are filtered by the same model id that getModelId reads from the form
        // parameters.
        PermClassEntityHelper.setPermClassFilter(permClass, Long.valueOf(getModelId()));
        //套表选用场景过滤
        BasedataEdit multitemplate = (BasedataEdit) this.getControl("scenario");
        multitemplate.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every F7 routed to this handler gets the model and leaf-only filter; in the shown code
        // only scenario is registered.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("model", QCP.equals, getModelId()).and(new QFilter("isleaf", QCP.equals, true)));
    }

    private void setBtnEnable() {
        long modelId = getModelId();
        Long id = (Long) this.getModel().getValue("id");
        // Only saved records (non-zero id) are checked, so a new record always keeps scenario
        // editable.
        if (id != 0) {
            boolean exitTmplDisCycleTables = CycleTablesServiceHelper.isExitTmplDisCycleTables(modelId, id);
            this.getView().setEnable(!exitTmplDisCycleTables, "scenario");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The combo items are replaced before the values below are bound.
        dealIsRPT();

        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object parent = map.get(PARENT);
        Object scene = map.get("scenario");
        this.getModel().setValue(MODEL, getModelId());
        if (!ObjectUtils.isEmpty(scene)) {
            this.getModel().setValue("scenario", scene);
        }
        this.getModel().setValue(PARENT, parent);
        // The sequence is recomputed only for "add", so editing an existing category keeps its
        // stored order.
        if ("add".equals(map.get("type"))) {
            int seq = getCurNodeSequence(map.get(PARENT).toString());
            getModel().setValue(SEQUENCE, seq);
        }
        // Clears the changed flag so that these programmatically filled values do not mark the
        // record as modified.
        this.getModel().setDataChanged(false);

        this.setBtnEnable();
    }

    private void dealIsRPT() {
        // 报表任务套表分类——>关联报表任务
        if (isRPT()) {
            ComboEdit belongtask = (ComboEdit) this.getControl("belongtask");
            belongtask.hideTips();
            // The belongtask combo gets exactly two items, with values "0" and "1".
            List<ComboItem> items = new ArrayList(10);
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("无", "CycleTableEditPlugin_3", "fi-bcm-formplugin")), "0"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表任务", "CycleTableEditPlugin_4", "fi-bcm-formplugin")), "1"));
            belongtask.setComboItems(items);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object parent = map.get(PARENT);
        Object scene = map.get("scenario");
        this.getModel().setValue(MODEL, getModelId());
        if (!ObjectUtils.isEmpty(scene)) {
            this.getModel().setValue("scenario", scene);
        }
        this.getModel().setValue(PARENT, parent);
        // Requires a non-null numeric parent parameter; toString and Long.valueOf fail otherwise.
        int seq = getCurNodeSequence(map.get(PARENT).toString());
        getModel().setValue(SEQUENCE, seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Requires the number field to be filled, since toString is called on its value.
            String number = this.getModel().getValue(NUMBER).toString();
            QFilter mqFilter = new QFilter(MODEL, QCP.equals, LongUtil.toLong(getModelId()));
            QFilter nqFilter = new QFilter(NUMBER, QCP.equals, number);
            Long id = (Long) this.getModel().getValue("id");
            // A saved record excludes its own id, so saving it unchanged does not count as a
            // duplicate. Example: record 10 with number A passes unless another record in the
            // model also uses A.
            if (id != 0) {
                nqFilter.and("id", "!=", id);
            }
            boolean exists = QueryServiceHelper.exists(getBizEntityNumber(), new QFilter[]{mqFilter, nqFilter});
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("“编码”已存在。", "CycleTableEditPlugin_1", "fi-bcm-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Validation and ids are read for every operation, but they are used only after a
        // successful Save.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        Object num = this.getModel().getValue(NUMBER);
        Object name = this.getModel().getValue(NAME);

        if (e.getSource() instanceof Save && issuccess) {
            PermClassEntityHelper.savePermClass(this.getModel().getDataEntity(), ConvertUtil.convertObjToLong(getModelId()));
            this.getView().returnDataToParent(ids);
            this.getView().close();
            // Add and modify are told apart only by the "type" parameter, which selects both the
            // operation name and its message format.
            boolean isAdd = "add".equals(this.getView().getFormShowParameter().getCustomParams().get("type"));
            String opName = isAdd ? ResManager.loadKDString("新增套表分类", "CycleTableEditPlugin_2", "fi-bcm-formplugin") : ResManager.loadKDString("修改套表分类", "CycleTableEditPlugin_6", "fi-bcm-formplugin");
            String opDesc = isAdd ? ResManager.loadKDString("%1$s %2$s，新增成功。", "CycleTableEditPlugin_5", "fi-bcm-formplugin") : ResManager.loadKDString("%1$s %2$s，修改成功。", "CycleTableEditPlugin_7", "fi-bcm-formplugin");
            // Number and name were read before the view closed, and each is formatted into the two
            // placeholders.
            OperationLogUtil.writeOperationLog(this.getView(), opName, String.format(opDesc, num.toString(), name.toString()), ConvertUtil.convertObjToLong(getModelId()));
        }
    }


    private int getCurNodeSequence(String parentId) {
        QFilter model = new QFilter("model", QCP.equals, this.getModelId());
        QFilter parent = new QFilter("parent", QCP.equals, Long.valueOf(parentId));
        QFilter[] filters = new QFilter[]{model, parent};
        // Siblings are sorted by sequence descending, so the first row holds the highest value.
        DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), getBizEntityNumber(), "sequence", filters, "sequence desc");
        if (CollectionUtils.isNotEmpty(dcs)) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            // An empty sequence counts as 0, and a non-numeric one makes parseInt throw. Example:
            // siblings 1, 2 and 5 give 6, and no siblings give 1.
            int maxSeq = strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq);
            return maxSeq + 1;
        }
        return 1;
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_cycletable";
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Builds the log entry for this model and entity through OperationLogUtil and tags it with
        // the bcm_cycletable business object before adding it.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, this.getModelId(), this.getBizEntityNumber());
        logInfo.setBizObjID("bcm_cycletable");
        logService.addLog(logInfo);
    }

    @Override
    public long getModelId() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return LongUtil.toLong(map.get(MODEL));
    }
}
