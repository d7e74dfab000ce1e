/*
 * Drives the list page of report-data import log records: it filters the bill list by the selected
 * model and by the optional scenario, year and period, and sorts the newest begin time first.
 * initialize sets up scenario, year and period as leaf-only single-member pickers, while process
 * and currency use the ordinary before-pick listener. When the model changes, the new id is kept
 * in the page cache, the user's choice is saved, and the list is refreshed. Picking the same model
 * again does not refresh, and clearing the model puts back the cached one. The toolbar's
 * "btn_flush" item reloads the list by hand.
 */
package kd.fi.bcm.formplugin.database;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class HBLReportDataImportLogPlugin extends AbstractBaseListPlugin {

    private static final String MODEL_DY = "model";

    private static final String BILLLIST_AP = "billlistap";

    private static final String SCENE_F7 = "scenario";

    private static final String YEAR_F7 = "year";

    private static final String PERIOD_F7 = "period";

    private static final String PROCESS_F7 = "process";

    private static final String CURRENCY_F7 = "currency";

    /**
     * Only these three keys are mapped to LEAF and handed to initSingleMemberF7. Process and
     * currency are not in the set.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(SCENE_F7, YEAR_F7, PERIOD_F7);

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit processF7 = this.getControl(PROCESS_F7);
        processF7.addBeforeF7SelectListener(this);

        BasedataEdit currencyF7 = this.getControl(CURRENCY_F7);
        currencyF7.addBeforeF7SelectListener(this);

    }

    /**
     * 加载完数据包后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Expects the opener to pass a model id under "model". A value of 0 leaves the model field
        // empty.
        long modelId = (long) getView().getFormShowParameter().getCustomParam(MODEL_DY);
        if (modelId != 0) {
            this.getModel().setValue(MODEL_DY, modelId);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        List<QFilter> qFilters = new ArrayList<>(16);
        // Only the model picker is filtered here. Other fields go through the base class only.
        switch (name) {
            case MODEL_DY:
                ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
                QFilter qf = null;
                // CM apps see models of CM report type. RPT apps see models of either PUB or RPT
                // type.
                if (ApplicationTypeEnum.CM == sign) {
                    qf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.CM.getOIndex());
                } else if (ApplicationTypeEnum.RPT == sign) {
                    qf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.PUB.getOIndex()).
                            or(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.RPT.getOIndex()));
                }
                qFilters.add(qf);
                evt.setCustomQFilters(qFilters);
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_flush":
                BillList billList = this.getControl(BILLLIST_AP);
                // Reloads the log list with the filters currently in effect.
                billList.refresh();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name)) {
            modelPropertyChanged();
        }
    }

    private void modelPropertyChanged() {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL_DY);
        if (modelId == null) {
            // A cleared model is set back to the last cached id, so the field does not stay empty
            // once a model has been chosen.
            this.getModel().setValue(MODEL_DY, this.getPageCache().get("KEY_MODEL_ID"));

        } else {
            if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                // The same model as before skips saving and refreshing.
                return;
            }
            getPageCache().put("KEY_MODEL_ID", modelId);
            // Stores the choice before the refresh, so the list is reloaded with the new model.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            BillList billList = this.getControl(BILLLIST_AP);
            billList.refresh();
        }
    }

    /**
     * 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        long modelId = getModelId();
        // With no model selected, no filter or ordering is added, and the base class's filter
        // applies.
        if (modelId == 0) {
            return;
        }
        QFilter qf = new QFilter(MODEL_DY, QCP.equals, modelId);
        Object sceneF7 = this.getModel().getValue(SCENE_F7);
        if (sceneF7 != null) {
            // Each dimension that has been picked adds an equality condition on its id. Empty
            // pickers add no condition.
            qf.and(SCENE_F7, QCP.equals, ((DynamicObject) sceneF7).getLong("id"));
        }
        Object yearF7 = this.getModel().getValue(YEAR_F7);
        if (yearF7 != null) {
            qf.and(YEAR_F7, QCP.equals, ((DynamicObject) yearF7).getLong("id"));
        }
        Object periodF7 = this.getModel().getValue(PERIOD_F7);
        if (periodF7 != null) {
            qf.and(PERIOD_F7, QCP.equals, ((DynamicObject) periodF7).getLong("id"));
        }
        e.getQFilters().add(qf);
        // Newest import logs are listed first, ordered by begin time descending.
        e.setOrderBy("begaintime desc");
    }
}
