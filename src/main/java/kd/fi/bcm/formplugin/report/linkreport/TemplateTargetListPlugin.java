/*
 * Backs a form that lists the template targets recorded for one source and opens the selected
 * target template. When new data is created, the grid is rebuilt from bcm_templatetarget rows
 * whose source equals the show parameter, and the read-only note and trace number are shown.
 * Clicking OK checks permission and requires exactly one selected row. It then merges that row's
 * page and row/column members into the caller's "param" map, resolves relative year and period
 * keywords, looks up member ids, and opens the linked form through FormulaLinkShowForm. The
 * "param" map is written to directly, while a copy keeps the original values for keyword
 * resolution.
 */
package kd.fi.bcm.formplugin.report.linkreport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * 模板目标列表：按来源列出模板目标，并联查选中的目标模板.
 */
public class TemplateTargetListPlugin extends AbstractTemplateBasePlugin {

    /**
     * Both button keys are registered for clicks in initialize, but click acts only on the OK key.
     */
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * Entry grid key, and below it the grid field keys that buildEntry writes and linkQuery reads
     * back by row.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String TARROWCOLNUM = "tarrowcolnum";
    public static final String TARPAGE = "tarpage";
    public static final String TARPAGENUM = "tarpagenum";
    public static final String TARROWCOL = "tarrowcol";
    public static final String TARTYPE = "tartype";
    public static final String TARINDEX = "tarindex";
    public static final String TARCOORDINATE = "tarcoordinate";
    public static final String TARAREA = "tararea";
    public static final String SOURCE = "source";
    public static final String TAR_VERSION = "version";
    public static final String SAVE = "save";

    public static final String OUT = "out";

    /**
     * Registers click listeners so that click receives button events.
     */
    @Override
    public void initialize() {
        super.initialize();
        //添加click监听
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the grid each time new data is created for the form.
        buildEntry();
    }

    private void buildEntry() {
        IDataModel model = getModel();
        // Clears existing rows first, so a rebuild never appends onto old rows.
        model.deleteEntryData(ENTRYENTITY);
        Object source = getView().getFormShowParameter().getCustomParam(SOURCE);

        String note = (String) getView().getFormShowParameter().getCustomParam("note");
        Object value = getView().getFormShowParameter().getCustomParam("value");
        // For example, a 60-character note is shown as its first 50 characters followed by "...",
        // while note_tag keeps the full text. A note of 50 characters or fewer, or null, is set
        // unchanged.
        if (note != null && note.length() > 50) {
            getModel().setValue("note", note.substring(0, 50) + "...");
        } else
            getModel().setValue("note", note);
        // The note and trace number are display-only, filled from the show parameters.
        getView().setEnable(false, "note", "tracenumber");
        getModel().setValue("note_tag", note);
        getModel().setValue("tracenumber", value);
        // Fetches every target whose source field equals the source custom parameter.
        DynamicObjectCollection tars = QueryServiceHelper.query("bcm_templatetarget",
                "coordinate,area,pageinfo,position,type,template,source",
                new QFilter[]{new QFilter(SOURCE, "=", source)});
        // With no targets, the grid stays empty after the deletion above.
        if (CollectionUtil.isEmpty(tars)) {
            return;
        }
        int size = tars.size();
        // One batch call creates as many rows as there are targets, and rows[i] is the grid index
        // paired with tars[i].
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, size);
        for (int i = 0; i < size; i++) {
            int rowNum = rows[i];
            DynamicObject tar = tars.get(i);
            long templateId = tar.getLong("template");
            // A target is filled only if its template id is non-zero and still exists in
            // bcm_templateentity. Otherwise its row receives no values.
            if (templateId != 0 && QueryServiceHelper.exists("bcm_templateentity", templateId)) {
                model.setValue(TARTYPE, tar.getString("type"), rowNum);
                model.setValue("tartemplate", templateId, rowNum);
                model.setValue(TARCOORDINATE, tar.getString("coordinate"), rowNum);
                model.setValue(TARAREA, tar.getString("area"), rowNum);
                model.setValue(TARPAGENUM, tar.getString("pageinfo"), rowNum);
                // Type "1" stores the position as row/column members, and any other type stores it
                // as an index. linkQuery branches on the same "1" test.
                if ("1".equals(tar.getString("type"))) {
                    model.setValue(TARROWCOLNUM, tar.getString("position"), rowNum);
                } else {
                    model.setValue(TARINDEX, tar.getString("position"), rowNum);
                }
                // Fills the version column from the template model loaded by id.
                model.setValue(TAR_VERSION, TemplateServiceHelper.getTemplateModelById(templateId).getVersionNumber(), rowNum);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control that raised the event identifies which button was pressed.
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_BTNOK.equals(key)) {
            linkQuery();
        }
    }


    public void linkQuery() {
        // Permission is checked before any selection is read.
        super.checkPerm(KEY_BTNOK, getView().getEntityId());

        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Proceeds only with exactly one selected row. Zero or several rows produce the "select
        // one record" tip in the else branch.
        if (selectRows.length == 1) {//只能选择一条！
            long model = (long) getView().getFormShowParameter().getCustomParam("model");
            Map<String, String> param = (Map<String, String>) getView().getFormShowParameter().getCustomParam("param");
            //备份一份
            HashMap<String, String> oriParams = new HashMap(16);
            oriParams.putAll(param);
            String modelNum = MemberReader.findModelNumberById(model);
            int selectRow = selectRows[0];
            String pageNums = (String) getModel().getValue("tarpagenum", selectRow);
            String rowcolNums = (String) getModel().getValue(TARROWCOLNUM, selectRow);
            //维度简码到维度编码的映射
            Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
            //页面对应的维度
            HashMap<String, String> pageDimParams = new HashMap(16);
            //按页取数
            if (StringUtils.isNotEmpty(pageNums)) {
                // pageinfo holds entries separated by "!", each "shortNumber|member". For example,
                // "X|M1!Y|M2", where X maps to Entity, writes Entity=M1 into both "param" and
                // pageDimParams. A short number absent from the mapping is skipped entirely.
                String[] split = pageNums.split("!");
                for (String s : split) {
                    String dimNum;
                    String[] dim2num = s.split("\\|");
                    dimNum = dim2num[0];
                    if (dimensionShortNumber2NumberMap.containsKey(dim2num[0])) {
                        dimNum = dimensionShortNumber2NumberMap.get(dim2num[0]);
                        param.put(dimNum, dim2num[1]);
                        pageDimParams.put(dimNum, dim2num[1]);
                    }
                }
            }

            Map<String, Object> linkParam = new HashMap(16);
            String type = (String) getModel().getValue(TARTYPE, selectRow);
            if ("1".equals(type)) {
                if (StringUtils.isNotEmpty(rowcolNums)) {
                    // Row/column entries use the same "!" and "|" format. Entries without exactly
                    // two parts are skipped. Unlike the page loop, a short number with no mapping
                    // is used as the key unchanged.
                    String[] split = rowcolNums.split("!");
                    for (String s : split) {
                        String dimNum;
                        String[] dim2num = s.split("\\|");
                        if (dim2num.length == 2) {
                            dimNum = dim2num[0];
                            if (dimensionShortNumber2NumberMap.containsKey(dim2num[0])) {
                                dimNum = dimensionShortNumber2NumberMap.get(dim2num[0]);
                            }
                            param.put(dimNum, dim2num[1]);
                        }
                    }
                }
                // linkParam holds a reference to "param", so the later puts of tarpage, Year and
                // Period also reach numtomems.
                linkParam.put("numtomems", param);
            } else {  //按指标
                // The index branch asks the linked form to clear, and passes the selected row's
                // index as the target cell.
                linkParam.put("clear", true);
                linkParam.put("numtomems", param);
                linkParam.put("cell", getModel().getValue("tarindex", selectRow));
            }
            param.put("tarpage", pageNums);

            // An empty or unresolved template field shows a tip and stops before any member
            // lookup.
            if (!(getModel().getValue("tartemplate", selectRow) instanceof DynamicObject)) {
                getView().showTipNotification(ResManager.loadKDString("设置的模板不存在。", "TaskRecordListPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            long templateId = ((DynamicObject) getModel().getValue("tartemplate", selectRow)).getLong("id");
            String year = param.get("Year");
            String period = param.get("Period");

            // "CurrentYear" takes the caller's original year. "LastYear" asks PeriodUtils for the
            // year before it and falls back to the original year when none is returned.
            if ("CurrentYear".equals(year)) { //本年
                year = oriParams.get("Year");
            } else if ("LastYear".equals(year)) { //上年
                Optional<String> yearOp = PeriodUtils.getLastYear(modelNum, oriParams.get("Year"));
                if (yearOp.isPresent()) {
                    year = yearOp.get();
                } else {
                    year = oriParams.get("Year");
                }
            }

            // "CurrentPeriod" takes the original period. "LastPeriod" is computed from the already
            // resolved year, and when a year comes back, both year and period are replaced by the
            // returned pair.
            if ("CurrentPeriod".equals(period)) {
                period = oriParams.get("Period");
            } else if ("LastPeriod".equals(period)) {
                String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(modelNum, year, oriParams.get("Period"), true);
                if (yearandperiod[0] != null) {
                    year = yearandperiod[0];
                    period = yearandperiod[1];
                }
            }

            // The resolved values overwrite the keywords in "param", which is passed on as
            // numtomems.
            param.put("Year", year);
            param.put("Period", period);

            String entity;
            // Each dimension's member number comes from the page settings when present, and from
            // the caller's original parameters otherwise. These are read from pageDimParams and
            // oriParams, not from the resolved Year and Period written into "param".
            entity = pageDimParams.containsKey("Entity") ? pageDimParams.get("Entity") : oriParams.get("Entity");
            String scene;
            scene = pageDimParams.containsKey("Scenario") ? pageDimParams.get("Scenario") : oriParams.get("Scenario");
            String yearNum;
            yearNum = pageDimParams.containsKey("Year") ? pageDimParams.get("Year") : oriParams.get("Year");
            String periodNum;
            periodNum = pageDimParams.containsKey("Period") ? pageDimParams.get("Period") : oriParams.get("Period");
            String currency;
            currency = pageDimParams.containsKey("Currency") ? pageDimParams.get("Currency") : oriParams.get("Currency");

            // Number-to-id lookups are made within the model found from the "model" parameter.
            linkParam.put("entity", MemberReader.findEntityMemberByNum(modelNum, entity).getId());
            linkParam.put("scene", MemberReader.findScenaMemberByNum(modelNum, scene).getId());
            linkParam.put("fyear", MemberReader.findFyMemberByNum(modelNum, yearNum).getId());
            linkParam.put("period", MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId());
            linkParam.put("currency", MemberReader.findCurrencyMemberByNum(modelNum, currency).getId());
            linkParam.put("tem", templateId);
            // The matching set holds only the selected template.
            HashSet<Long> matchTemplates = new HashSet<>(16);
            matchTemplates.add(templateId);
            linkParam.put("matchTemplates", matchTemplates);
            linkParam.put("model", model);
            FormulaLinkShowForm formulaLinkShowForm = new FormulaLinkShowForm(getView(), linkParam, true);
            formulaLinkShowForm.showForm();
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "TaskRecordListPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
    }

}
