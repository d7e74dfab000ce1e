/*
 * Drives a template picker dialog. It limits the stage lookup to the model and scenarios passed in
 * by the opener, and sets control visibility from the readonly and search flags. It reloads the
 * template tree whenever the cycle-table flag or the stage changes, and it keeps those two choices
 * mutually exclusive. Pressing OK turns the checked tree nodes into entries for the parent view
 * and closes the dialog.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TaskTemplateActTplF7Plugin extends TaskTplDistributionPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener beforeF7Select never runs for the stage field, and the stage
        // lookup gets none of the model and scenario filtering below.
        BasedataEdit stage = this.getControl("stage");
        stage.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("stage".equals(key)) {
            Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
            List<Long> sceneIds = (List<Long>) getFormCustomParam("pagememberids");
            QFilter qFilter;
            // With no scenario ids, the filter 1 = 0 matches nothing, so the lookup opens empty
            // instead of unfiltered.
            if (sceneIds != null && !sceneIds.isEmpty()) {
                qFilter = new QFilter("model", "=", modelId).and("scenario", "in", sceneIds);
            } else {
                qFilter = new QFilter("1", "=", 0);
            }
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean readonly = (Boolean) this.getFormCustomParam("readonly");
        //模板分发界面是否展开查询
        Boolean isHideSearch = (Boolean) this.getFormCustomParam("ishideSearch");
        if (isHideSearch != null) {
            this.getView().setVisible(!isHideSearch, "searchap", "imageup", "imagedown");
        }
        this.getView().setVisible(!readonly, "btnok");
        this.getView().setEnable(!readonly, "searchap", "temcatalogtree");
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        List<Long> sceneIds = (List<Long>) this.getFormCustomParam("pagememberids");
        // The stage field is shown only when the helper finds a stage for this model and these
        // scenarios.
        boolean isShowStage = StageServiceHelper.isExistStage(modelId, sceneIds);
        this.getView().setVisible(isShowStage, "stage");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case "btnok":
                this.getView().returnDataToParent(getSelectedTemplate());
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set entry is read, and both handled fields take that single new
        // value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case "iscycletable":
                setTempalteDate2View(getModelId(), false);
                // Checking the cycle-table flag locks the stage field, and unchecking it frees the
                // field again.
                this.getView().setEnable(!((Boolean) newValue).booleanValue(), "stage");
                break;
            case "stage":
                // A chosen stage clears the cycle-table flag and locks it. Clearing the stage
                // unlocks the flag and reloads the tree through the same call the cycle-table
                // branch uses.
                this.getModel().setValue("iscycletable", false);
                this.getView().setEnable(newValue == null, "iscycletable");
                if (newValue != null) {
                    Long stageId = ((DynamicObject) newValue).getLong("id");
                    setTemplateTreeByStage(getModelId(), stageId, false);
                } else {
                    setTempalteDate2View(getModelId(), false);
                }
                break;
            default:
                break;
        }
    }

    private List<Map<String, Object>> getSelectedTemplate() {
        TreeView treeView = this.getControl("temcatalogtree");
        // Each selected node's id is turned into a Long through its string form.
        List<Long> ids = treeView.getTreeState().getSelectedNodes().stream().map(e -> Long.valueOf(e.get("id").toString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection queryResult;
        boolean isCycleTable = isCycletable();
        // The flag picks the source: template rows queried by id, or cycle-table rows from the
        // report helper for the same ids.
        if (!isCycleTable) {
            queryResult = queryTemplate(new QFilter("id", "in", ids));
        } else
            queryResult = TaskReportHelper.getCycleTableList(Long.valueOf(getModelId()), ids, false);
        // A stageId of 0 means no stage was chosen, and every entry then carries 0.
        long stageId = 0;
        DynamicObject stage = (DynamicObject) this.getModel().getValue("stage");
        if (stage != null)
            stageId = stage.getLong("id");
        // Each queried row yields one map, and all maps share the same flag and stage id. For
        // example, two checked templates under stage 5 give two maps, each with stageId 5.
        List<Map<String, Object>> returnData = new ArrayList(queryResult.size());
        for (DynamicObject e : queryResult) {
            Map<String, Object> map = new HashMap(2);
            map.put("id", e.getLong("id"));
            map.put("number", e.getString("number"));
            map.put("iscycletable", isCycleTable);
            map.put("stageId", stageId);
            returnData.add(map);
        }
        return returnData;
    }
}
