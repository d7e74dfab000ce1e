/*
 * Shows the templates of one model as a vertical list of draggable text rows, lets the user
 * reorder them by drag and drop or by sorting on number, and saves each row's position back as the
 * template sequence. The model id comes in as a show parameter. modelChange queries the templates,
 * filterVersionTemplate keeps one row per number and caches every id per number, and bindEntry
 * builds the page of rows. customEvent reorders the stored page on each drop. OK saves through
 * templateSequenceOrderSave. Cancel first asks whether to save if the row order differs from the
 * loaded order.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class TemplateListOrderPopupPlugin extends AbstractBaseListPlugin implements DynamicPage {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only buttons are registered here; drag and drop reaches the plugin as a custom "drop"
        // event in customEvent.
        this.addClickListeners("btnok", "btncancel", "btn_asc", "btn_desc");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id stays a string here; the asc and desc buttons read the same parameter again
        // to reload.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");

        this.getModel().setValue("model", modelId);
        // The header text matches the "number | name" text that bindEntry writes into each row.
        this.getModel().setValue("textfield", ResManager.loadKDString("编码 | 名称", "TemplateListOrderPopupPlugin_2", "fi-bcm-formplugin", new Object[0]));
        this.getView().setEnable(false, new String[]{"model"});
        this.modelChange(modelId);
    }

    private boolean isFromWp() {
        // A parent form of "bcm_paperlist" switches both the query filter and the log text to the
        // workpaper variant.
        return "bcm_paperlist".equals(this.getView().getFormShowParameter().getParentFormId());
    }

    private void modelChange(String modelid) {
        // The model id is also cached in the page cache under the same key as the show parameter.
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        Long modelId = LongUtil.toLong(modelid);
        QFilter qFilter = new QFilter("model", "=", modelId);
        boolean fromWp = this.isFromWp();

        if (fromWp) {
            // Workpaper templates are restricted to workpaper types in the merge workpaper
            // catalog; report templates instead get the common types plus the permission filter.
            qFilter.and("templatetype", "in", TemplateTypeEnum.getWPTypes());
            qFilter.and("templatecatalog.number", "=", TemplateCatalogEnum.MERGE_WP.getNumber());
        } else {
            // 报表
            qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
            TemplatePermCrossUtil.dealTemplatePermClassFilter(modelId, qFilter, false);
        }

        // The order string is the current BTNORDERBY, so the initial load sorts by sequence and
        // the sort buttons re-query by number.
        DynamicObjectCollection templateCollection = QueryServiceHelper.query("bcm_templateentity", "id,number,name,sequence,versionnumber", qFilter.toArray(), this.getBTNORDERBY());
        // An empty result binds nothing, so the page in the view may stay null and click then
        // shows the no-data tip.
        if (!templateCollection.isEmpty()) {

            DynamicObject[] templates = this.filterVersionTemplate(templateCollection.toArray(new DynamicObject[0]));

            this.bindEntry(templates);
        }
    }

    private void bindEntry(final DynamicObject[] templates) {
        // All row values are written between beginInit and endInit, and updateView then refreshes
        // the form.
        this.getModel().beginInit();
        if (templates.length > 0) {
            final Page page = new Page();
            final Area area = new Area(PANEL);

            String sign = "";
            LocaleString width = new LocaleString("90%");
            Long seq = 0L;
            TextEditElement textEditElement;

            for (int j = 0; j < templates.length; j++) {
                // Each row's sign is "sign_" plus the template id. The same sign is rebuilt in the
                // second loop to fill the value, and customEvent uses it to find dragged rows.
                sign = "sign_" + templates[j].getString("id");
                textEditElement = this.createTextEditElement(templates[j].getString("number"), sign.toLowerCase(), width, 1, seq);
                // seq keeps the 1-based load position; templateChangedSeq compares it with the
                // current position to detect a reorder.
                textEditElement.addUserObject("seq", j + 1);
                textEditElement.addUserObject("template_number_id", templates[j].getLong("id"));
                textEditElement.addUserObject("template_number", templates[j].getString("number"));
                area.addElement(textEditElement);
            }
            page.addArea(area);
            // The page is stored in the view before it is rendered, so later drops and clicks read
            // this same Page via getPage.
            setPage(this.getView(), page);
            page.updatePage(this.getView());
            page.setChangeable(true);
            // Rows become draggable and droppable only after updatePage has rendered their
            // controls.
            this.setDraggable(page);
            for (int j = 0; j < templates.length; j++) {
                sign = "sign_" + templates[j].getString("id");
                StringBuilder stringBuffer = new StringBuilder();
                stringBuffer.append(templates[j].getString("number")).append(" | ").append(templates[j].getString("name"));
                // The visible text is "number | name", for example "T01 | Balance sheet".
                this.getModel().setValue(sign, stringBuffer.toString());
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    private void setDraggable(final Page page) {
        // Drag and drop must be re-enabled on every element control after each page update, which
        // is why customEvent calls this again.
        page.getAreaList().forEach(a -> a.getElementListList().forEach(e -> {

            this.getView().getControl(e.getSign()).setDroppable(true);
            this.getView().getControl(e.getSign()).setDraggable(true);
        }));
    }

    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle, long seq) {
        // The template number becomes the element name, and the label is hidden so each row shows
        // only its text.
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setFieldStyle(1);
        textEditElement.setShowLabel(false);
        textEditElement.setHeight(new LocaleString("30px"));
        textEditElement.setLabelWidth(new LocaleString("0%"));
        textEditElement.setFieldTextAlign("left");
        textEditElement.setLock("new");
        return textEditElement;
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        final String name = e.getEventName();
        if ("drop".equals(name)) {
            final String eventArgs = e.getEventArgs();
            final Page page = getPage(this.getView());

            // The page is re-rendered and stored back only when rebuildPage reports a change.
            boolean rebuildPageState = this.rebuildPage(page, eventArgs);
            if (rebuildPageState) {
                page.updatePage(this.getView());
                setPage(this.getView(), page);
                this.setDraggable(page);
            }
        }
    }

    private boolean rebuildPage(final Page page, final String command) {
        // After translation, msg[0] is the sign of the drop target and msg[1] is the sign of the
        // dragged row.
        final String[] msg = DragUtil.translateMessage(command);
        final PageBasicInfo target = page.seaechSign(msg[0]);
        final Element source = (Element) (Object) page.seaechSign(msg[1]);
        final String dropSign = source.getSign();
        final Area sourceArea = source.getArea();
        final Area targetArea = ((Element) (Object) target).getArea();

        Element dropElement;
        // The target index is taken before removal, so the dragged row lands at the target's old
        // slot. For example, with [X,Y,Z], dragging Z onto X gives i=0 and then [Z,X,Y]. Dragging
        // X onto Z gives i=2, then [Y,Z] after removal, and [Y,Z,X] after insertion.
        int i = targetArea.getElementListList().indexOf(target);

        dropElement = source;
        // The row is removed from both the target and the source area so that it appears only once
        // after insertion.
        targetArea.removeElememt(dropSign);
        sourceArea.removeElememt(dropSign);
        dropElement.setArea(targetArea);
        targetArea.getElementListList().add(i, dropElement);
        return true;
    }

    /**
     * Default order for the first load: by stored sequence, with number breaking ties.
     */
    private static String ORDERBY_STR = "sequence asc,number asc";
    private static String BTNORDERBY_ASC = "number asc,sequence asc";
    private static String BTNORDERBY_DESC = "number desc,sequence desc";
    /**
     * Per-instance order used by modelChange; the asc and desc buttons replace it before
     * reloading.
     */
    private String BTNORDERBY = ORDERBY_STR;
    /**
     * Page cache key for the JSON map from template number to all ids that share it.
     */
    private static String NUMBER_LIST = "numberlist";
    /**
     * Sign of the single area that holds all rows; click and confirmCallBack look it up with
     * seaechSign.
     */
    private static String PANEL = "datapanel";

    public String getBTNORDERBY() {
        return BTNORDERBY;
    }

    public void setBTNORDERBY(String btnorderby) {
        BTNORDERBY = btnorderby;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control evtSource = (Control) evt.getSource();
        final String key = evtSource.getKey();

        // A failed validator stops every button, cancel included.
        if (!validator()) { return; }

        final Page page = getPage(this.getView());

        // With no page or no area, the only action taken is to close on cancel; OK and the sort
        // buttons just show the tip.
        if (page == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
            if ("btncancel".equals(key)) {
                this.getView().close();
            }
            return;
        }

        final Area area = (Area) page.seaechSign(PANEL);
        if (area == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
            if ("btncancel".equals(key)) {
                this.getView().close();
            }
            return;
        }

        final List<Element> elementList = area.getElementListList();
        switch (key) {
            case "btnok":
                this.btnOKEvent(elementList);
                break;
            case "btncancel": {
                // templateChangedSeq returns true only when the order is unchanged, so a moved row
                // leads to the save prompt, which is answered in confirmCallBack.
                if (!this.templateChangedSeq(elementList)) {
                    this.getView().showConfirm(ResManager.loadKDString("模板顺序已变更，是否保存？", "MultiViewTemplateProcess_69", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_save", this));
                } else {
                    this.getView().close();
                }
            }
            break;
            case "btn_asc": {
                // Sorting re-queries and rebuilds the whole page, so drags made before it are
                // discarded and each row's seq restarts from the new order.
                this.setBTNORDERBY(BTNORDERBY_ASC);
                this.modelChange((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                break;
            }
            case "btn_desc": {
                this.setBTNORDERBY(BTNORDERBY_DESC);
                this.modelChange((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                break;
            }
        }

    }

    private void btnOKEvent(List<Element> elementList) {
        // An empty list saves nothing and leaves the popup open.
        if (elementList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The save happens before logging and before true is returned to the parent.
        this.templateSequenceOrderSave(elementList);

        OPDescMultiLangEnumBridge opDescMultiLangEnumBridge = null;

        if (this.isFromWp()) {//如果来源为底稿
            opDescMultiLangEnumBridge = new OPDescMultiLangEnumBridge(
                    "工作底稿模板排序 %1$s%2$s",
                    "TemplateListOrderPopupPlugin_4",
                    "fi-bcm-formplugin",
                    new String[]{OpItemEnum.SAVE.getName(), ResultStatusEnum.SUCCESS.getName()});
        } else {
            opDescMultiLangEnumBridge = new OPDescMultiLangEnumBridge(
                    "报表模板排序 %1$s%2$s",
                    "TemplateListOrderPopupPlugin_3",
                    "fi-bcm-formplugin",
                    new String[]{OpItemEnum.SAVE.getName(), ResultStatusEnum.SUCCESS.getName()});

        }
        this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
                OpItemEnum.SAVE.getMultiLangEnumBridge(), "save"), opDescMultiLangEnumBridge);

        // Returning true tells the parent form that the sequences were saved.
        this.getView().setReturnData(true);
        this.getView().returnDataToParent(true);
        this.getView().close();

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        final String key = e.getCallBackId();
        if ("exit_save".equals(key)) {
            // Yes saves the same way as OK but writes no operation log; any other answer closes
            // without saving.
            if (MessageBoxResult.Yes == e.getResult()) {
                final Page page = getPage(this.getView());
                final Area area = (Area) page.seaechSign(PANEL);
                final List<Element> elementList = area.getElementListList();
                if (elementList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有任何数据，不需要保存。", "TemplateListOrderPopupPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    this.getView().close();
                    return;
                }

                this.templateSequenceOrderSave(elementList);

                this.getView().setReturnData(true);
                this.getView().returnDataToParent(true);
                this.getView().close();

            } else {
                this.getView().close();
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        // Only the model field triggers a reload, using the id of the selected model object.
        if (key.equals("model")) {
            final DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
            if (modelDyn != null) {
                this.modelChange(modelDyn.getString("id"));
            }
        }
    }

    private DynamicObject[] filterVersionTemplate(DynamicObject[] templates) {
        // stringListMap collects every id per number, and dyCollections keeps one template per
        // number in first-seen order.
        final Map<String, List<Long>> stringListMap = new HashMap<>(templates.length);
        final Map<String, DynamicObject> dyCollections = new LinkedHashMap<>(templates.length);

        for (DynamicObject dynamicObject : templates) {
            List<Long> ids = new ArrayList<>(8);
            final String number = dynamicObject.getString("number");
            // A later row replaces the kept one when its versionnumber is equal or higher. For
            // example, A(id 1, v1), A(id 2, v2) and B(id 3, v1) keep A id 2 and B id 3.
            if (!dyCollections.containsKey(number)
                    || dyCollections.get(number).getInt("versionnumber") <= dynamicObject.getInt("versionnumber")) {
                dyCollections.put(number, dynamicObject);
            }
            // For the same input the id map becomes {A:[1,2], B:[3]}, so a save can move every
            // version of A together.
            if (stringListMap.containsKey(number)) {
                stringListMap.get(number).add(Long.valueOf(dynamicObject.getLong("id")));
            } else {
                ids.add(Long.valueOf(dynamicObject.getLong("id")));
                stringListMap.put(number, ids);
            }
        }
        if (!dyCollections.isEmpty()) {
            templates = dyCollections.values().toArray(new DynamicObject[0]);
        }
        if (!stringListMap.isEmpty()) {
            // The map is cached as JSON because templateSequenceOrderSave runs in a later request
            // and reads it back from the page cache.
            this.getPageCache().put(NUMBER_LIST, JSONObject.toJSONString(stringListMap));
        }

        return templates;
    }

    private void templateSequenceOrderSave(final List<Element> elementList) {
        DynamicObject entity = null;

        String stringListMap = this.getPageCache().get(NUMBER_LIST);
        // The cached JSON is read back as a plain map keyed by template number.
        Map<String, Object> hashMap = (Map) SerializationUtils.fromJsonString(stringListMap, HashMap.class);
        List<DynamicObject> notVersionTemplate = new ArrayList<>(hashMap.size());

        Map<String, String> sequenceById = new HashMap<>(elementList.size());

        for (int i = 0; i < elementList.size(); i++) {
            entity = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
            Element obj = elementList.get(i);
            Long templateId = Long.valueOf(obj.getUserObject("template_number_id").toString());
            // Sequence is the 1-based position in the current row order, not the seq stored at
            // load time.
            int sequence = i + 1;
            String number = obj.getUserObject("template_number").toString();

            sequenceById.put(Long.toString(templateId), Integer.toString(sequence));

            // A number with more than one id gets the same sequence on every version. For example,
            // with rows [B, A] and A→[1,2], id 3 gets sequence 1 and ids 1 and 2 get sequence 2.
            if (hashMap.containsKey(number) && hashMap.get(number) instanceof List && ((List) hashMap.get(number)).size() > 1) {
                for (Long id : (List<Long>) (List) hashMap.get(number)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                    dynamicObject.set("id", id);
                    dynamicObject.set("sequence", Integer.valueOf(sequence));
                    notVersionTemplate.add(dynamicObject);
                }
            } else {
                entity.set("id", templateId);
                entity.set("sequence", Integer.valueOf(sequence));
                notVersionTemplate.add(entity);
            }
        }


        OperateOption op = OperateOption.create();
        // The updateModifyDate option is set to "false" on this update.
        op.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.update(notVersionTemplate.toArray(new DynamicObject[notVersionTemplate.size()]), op);

        List<Long> ids = notVersionTemplate.stream()
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        // Cached template models are cleared for every id that was updated, including the extra
        // versions.
        TemplateServiceHelper.removeTemplateModelCacheByIds(this.getModelId(), ids.toArray());
        // The id-to-sequence strings are also written into the page cache.
        this.getPageCache().put(sequenceById);

    }

    /**
     * Returns true only when each row still carries seq equal to its index plus one. For example,
     * after swapping the first two rows, index 0 holds seq 2 and the method returns false.
     */
    private boolean templateChangedSeq(List<Element> elementList) {

        for (int i = 0; i < elementList.size(); i++) {
            if (Long.parseLong(elementList.get(i).getUserObject("seq").toString()) != i + 1) {
                return false;
            }
        }

        return true;
    }


}
