/*
 * Lets the user reorder the inner-trade paper templates of a model by dragging, then saves the new
 * order. On open, the templates the scenario and user may see are queried and grouped, and the
 * page shows one draggable text row per group. Each drop event moves an element within the shared
 * page model, which is re-rendered and stored again. Confirm, or a "Yes" to the save prompt on
 * cancel, writes each row's position as the sequence of every template in that group.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.ReadOrWriteAuthFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections4.CollectionUtils;

public class IntrTmplOrderPlugin extends AbstractBaseListPlugin implements DynamicPage {
    /**
     * Sign of the single area that holds all rows; click and confirmCallBack use it to find the
     * rows after drags.
     */
    private static String PANEL = "datapanel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent form supplies the model id, and it must be set before listCheckTmpl, which
        // filters by getModelId().
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        getModel().setValue("model", modelId);
        listCheckTmpl();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A page is stored only when bindEntry found templates, so with nothing listed both
        // buttons simply close the form.
        if (getPage(getView()) == null && ("btnok".equals(key) || "btncancel".equals(key))) {
            getView().close();
            return;
        }
        Area area = (Area) getPage(getView()).seaechSign(PANEL);
        List<Element> elementList = area.getElementListList();
        // With no rows there is no order to save, so the click is ignored and the form stays open.
        if (CollectionUtils.isEmpty(elementList)) {
            return;
        }
        switch (key) {
            case "btnok":
                updateTmplsOrder(elementList);
                // 返回值返回父页面
                getView().setReturnData(true);
                getView().returnDataToParent(true);
                getView().close();
                break;
            case "btncancel":
                if (checkChangedSeq(elementList)) {
                    getView().showConfirm(ResManager.loadKDString("对账模板顺序已变更，是否保存？", "CheckTmplOrderPlugin_1", "fi-bcm-formplugin", new Object[]{}),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("exit_save", this));
                } else {
                    getView().close();
                }
                break;
        }
    }

    /**
     * Each row carries the 1-based "seq" it was given when built, and that value moves with the
     * row when it is dragged. Any mismatch with the row's current position means the order
     * changed. Example: after swapping the first two rows, index 0 holds seq 2, and since 2 ≠ 1
     * the method returns true.
     */
    private boolean checkChangedSeq(List<Element> elementList) {
        for (int i = 0; i < elementList.size(); i++) {
            if (Long.parseLong(elementList.get(i).getUserObject("seq").toString()) != (i + 1)) {
                return true;
            }
        }
        return false;
    }

    private void listCheckTmpl() {
        Long sceneId = null;
        Object sceneObj = getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID");
        // A missing or zero scenario id becomes null before it is handed to SceneFilter.
        if (sceneObj != null && (LongUtil.toLong(sceneObj) != 0)) {
            sceneId = LongUtil.toLong(sceneObj);
        }
        PaperTmplChainFilter filter = new PaperTmplChainFilter(getModelId(), PaperTemplateTypeEnum.INNERTRADE,true);
        filter.addFilter(new SceneFilter(sceneId));
        filter.addFilter(new ReadOrWriteAuthFilter(getUserId()));
        // Only templates whose ids passed the chained filters are loaded, ordered by sequence,
        // then number, then version number.
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_papertemplate", "id,number,name,group"
                , new QFilter[]{new QFilter("id","in", filter.doFilter(null))}
                , "sequence asc,number asc,versionnumber asc");
        bindEntry(tmpls);
    }

    private void bindEntry(DynamicObjectCollection tmpls) {
        getModel().beginInit();
        // LinkedHashMultimap keeps groups in the order their first template appears in the sorted
        // query, so the rows start in saved-sequence order.
        Multimap<Long, DynamicObject> tmplMaps = LinkedHashMultimap.create();
        for (DynamicObject doc : tmpls) {
            tmplMaps.put(doc.getLong("group"), doc);
        }
        if (tmpls.size() > 0) {
            Page page = new Page();
            Area area = new Area(PANEL);
            String sign = "";
            LocaleString width = new LocaleString("90%");
            int seq = 1;
            for (Long group : tmplMaps.keySet()) {
                Collection<DynamicObject> docs = tmplMaps.get(group);
                // The first template of each group stands for it: its id forms the control sign
                // and its number is the label.
                DynamicObject tmp = docs.iterator().next();
                sign = "sign_" + tmp.getString("id");
                TextEditElement textEditElement = createTextEditElement(tmp.getString("number"), sign.toLowerCase(Locale.ENGLISH), width, 1);
                textEditElement.addUserObject("seq", seq);
                // Every template id in the group is stored comma-joined, so saving can give the
                // whole group one sequence.
                textEditElement.addUserObject("template_number_id", docs.stream().map(e -> String.valueOf(e.getLong("id"))).collect(Collectors.joining(",")));
                textEditElement.addUserObject("template_number", tmp.getString("number"));
                area.addElement(textEditElement);
                seq++;
            }
            page.addArea(area);
            setPage(getView(), page);
            page.updatePage(getView());
            page.setChangeable(true);
            setDraggable(page);
            // Display values ("number | name") are set only after updatePage has rendered the
            // controls with these signs.
            for (Long group : tmplMaps.keySet()) {
                Collection<DynamicObject> docs = tmplMaps.get(group);
                DynamicObject tmpl = docs.iterator().next();
                sign = "sign_" + tmpl.getString("id");
                setValue(sign, tmpl.getString("number") + " | " + tmpl.getString("name"));
            }
        }

        // Field values are set between beginInit and endInit, and updateView then pushes them to
        // the client.
        getModel().endInit();
        getView().updateView();
    }

    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setFieldStyle(1);
        textEditElement.setShowLabel(false);
        textEditElement.setHeight(new LocaleString("30px"));
        textEditElement.setLabelWidth(new LocaleString("0%"));
        textEditElement.setFieldTextAlign("left");
        // All rows share a fixed 30px height, a hidden label with zero label width and
        // left-aligned text.
        textEditElement.setLock("new");
        return textEditElement;
    }

    private void updateTmplsOrder(List<Element> elementList) {
        List<DynamicObject> tmpList = new ArrayList<>(elementList.size());
        for (int i = 0; i < elementList.size(); i++) {
            // The position in the dragged list, not the stored "seq", becomes the new sequence,
            // starting at 1.
            int sequence = i + 1;
            String templateids = elementList.get(i).getUserObject("template_number_id").toString();
            // The joined ids are split back into a set, so a repeated id gets only one update.
            Set<Long> groupTmplIds = Arrays.stream(templateids.split(",")).map(LongUtil::toLong).collect(Collectors.toSet());
            for (Long templateId : groupTmplIds) {
                // Each update object carries only the id and the new sequence.
                DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
                tmpl.set("id", templateId);
                tmpl.set("sequence", sequence);
                tmpList.add(tmpl);
            }
        }
        OperateOption op = OperateOption.create();
        // The save option carries the variables updateModifyDate and currentUserId, both set to
        // "false".
        op.setVariableValue("updateModifyDate", "false");
        op.setVariableValue("currentUserId", "false");
        SaveServiceHelper.update(tmpList.toArray(new DynamicObject[0]), op);
        // 记录操作日志
        OperationLogUtil.writeOperationLog(OpItemEnum.SAVE.getName(), ResManager.loadKDString("保存成功。", "IntrTmplOrderPlugin_1", "fi-bcm-formplugin", new Object[]{}),
                getModelId(), "bcm_intrtmpl_order");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            Page page = getPage(getView());
            // rebuildPage changes the page object in place; it is rendered again and stored so
            // later clicks see the new order.
            boolean rebuildPageState = rebuildPage(page, eventArgs);
            if (rebuildPageState) {
                page.updatePage(getView());
                setPage(getView(), page);
                // Drag and drop flags are applied again to every element control after the page is
                // re-rendered.
                setDraggable(page);
            }
        }
    }

    private boolean rebuildPage(Page page, String command) {


        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        // msg[0] is the sign of the drop target and msg[1] the sign of the dragged element.
        Element source = (Element) (Object) page.seaechSign(msg[1]);
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();

        Area targetArea = ((Element) (Object) target).getArea();
        Element dropElement = source;
        // The index is taken before anything is removed, so the dragged element ends up at the
        // target's old index. Example: in [A,B,C], dropping C on A gives i=0, removal leaves
        // [A,B], and the result is [C,A,B]. Dropping A on C gives i=2, removal leaves [B,C], and
        // the result is [B,C,A].
        int i = targetArea.getElementListList().indexOf(target);
        // The dragged sign is removed from both the target and source areas before it is inserted
        // into the target area.
        targetArea.removeElememt(dropSign);
        sourceArea.removeElememt(dropSign);
        dropElement.setArea(targetArea);
        targetArea.getElementListList().add(i, dropElement);
        return true;

    }

    private void setDraggable(Page page) {
        page.getAreaList().forEach(a -> {
            a.getElementListList().forEach(e -> {
                // Every row is both a drag source and a drop target, so any row can be dropped
                // onto any other.
                getView().getControl(e.getSign()).setDroppable(true);
                getView().getControl(e.getSign()).setDraggable(true);
            });
        });
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("exit_save".equals(key)) {
            // "Yes" saves the current row order and returns true to the parent; any other answer
            // closes without saving.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                Area area = (Area) getPage(getView()).seaechSign(PANEL);
                updateTmplsOrder(area.getElementListList());
                getView().setReturnData(true);
                getView().returnDataToParent(true);
                getView().close();
            } else {
                getView().close();
            }
        }
    }

    private Long getValueId(String keyName) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(keyName);
        Long res = 0L;
        if (obj != null) {
            res = obj.getLong("id");
        }
        return res;
    }


}
