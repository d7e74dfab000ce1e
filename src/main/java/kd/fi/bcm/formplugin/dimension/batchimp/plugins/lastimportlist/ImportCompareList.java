/*
 * Form plugin that lists earlier dimension import records for one model and opens a comparison
 * form for a clicked row. When new data is created, it reads a JSON record list from the app cache
 * and keeps the records whose modelId matches the form's modelId parameter. It orders them newest
 * first and writes one entry row per record. Clicking a hyperlink in the grid opens the comparison
 * form in a new main tab, passing the row's time and dimension id plus the form's entityName
 * parameter.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist;

import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ImportCompareList extends AbstractBaseFormPlugin implements HyperLinkClickListener {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the grid is what sends hyperlink clicks to hyperLinkClick.
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter is cast to String and must be present, because the filter below calls
        // equals on it.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("modelId");
        // The key is the same fixed string on every call; the record list is read from that key
        // with "Content" appended.
        String historyRecordKey = "dim_import_ret" + 1 + "history";
        String historyListCache = AppCacheServiceHelper.get(historyRecordKey + "Content");
        // With no cached records, the grid stays as it was created.
        if (historyListCache == null) {
            return;
        }
        // Parsed as a set of string maps; each map supplies modelId, time, userId, dimensionName,
        // fileName and dimensionId.
        Set<Map<String, String>> historyRecords = JacksonUtils.fromJson(historyListCache, Set.class);
        // Times are compared as text. For example, "10:01", "10:05" and "09:30" sort to 09:30,
        // 10:01, 10:05, and the reverse below puts 10:05 first.
        List<Map<String, String>> historyRecordList = historyRecords.stream().filter(x -> modelId.equals(x.get("modelId"))).sorted(Comparator.comparing(x -> x.get("time"))).collect(Collectors.toList());
        Collections.reverse(historyRecordList);
        if (historyRecordList.size() > 0) {
            /**
             * 历史版本记录列表初始化
             */
            getModel().getEntryEntity(ENTRY_ENTITY).clear();
            getModel().batchCreateNewEntryRow(ENTRY_ENTITY, historyRecordList.size());
            for (int i = 0; i < historyRecordList.size(); i++) {
                getModel().setValue("user", historyRecordList.get(i).get("userId"), i);
                getModel().setValue("time", historyRecordList.get(i).get("time"), i);
                getModel().setValue("dimension", historyRecordList.get(i).get("dimensionName"), i);
                getModel().setValue("excelname", historyRecordList.get(i).get("fileName"), i);
                getModel().setValue("dimensionid", historyRecordList.get(i).get("dimensionId"), i);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        // The event's row index selects which entry row is shown in detail.
        showDetail(event.getRowIndex());
    }

    private void showDetail(int row) {
        DynamicObject rowObj = getModel().getEntryEntity(ENTRY_ENTITY).get(row);
        IFormView parentView = getView();
        FormShowParameter parameter = new FormShowParameter();
        String entityName = (String) getView().getFormShowParameter().getCustomParam("entityName");
        parameter.setCustomParam("time", rowObj.getString("time"));
        parameter.setCustomParam("entityName", entityName);
        parameter.setCustomParam("dimensionId", rowObj.getString("dimensionId"));
        parameter.setFormId("bcm_dimensioncomp");
        // The parent form and page ids link the opened form to this view, and setMainNewTabPage is
        // applied before showForm opens it.
        parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        parameter.setParentPageId(parentView.getPageId());
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, parameter);
        parentView.showForm(parameter);
    }

}
