/*
 * Drives a dialog that sets up an investment sheet template's layout: spread type, show type,
 * relation types, the "relacslscheme" selection, an extension-dimension model, and which float
 * fields are enabled and in what order. afterCreateNewData fills every control from the parent's
 * TemplateModel, and initOrderList stores the float-field row selection in the page cache so
 * afterBindData can re-apply it. confirm validates the inputs and compares them with the
 * template's saved values. It may stop in checkInvLimSheet or in a rebuild confirmation, and
 * confirmCallBack then either finishes the return or restores the template's values.
 * returnDataCollect packs the result map, hands it to the parent and closes the view.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.FloatFeildEnum;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant.SpreadTypeEnum;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant.CatalogEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

public class InvSheetRankPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    /**
     * Resource application id passed to ResManager.loadKDString for localized texts.
     */
    protected static final String CUR_APP = "fi-bcm-formplugin";
    private static final String EXTENDS_MODEL = "extendsmodel";
    private static final String ORDER_LIST = "orderList";
    /**
     * Callback id of the rebuild confirmation raised in confirm and handled in confirmCallBack.
     */
    private static final String PER_OR_SAVE = "perOrSave";
    // 不能进行修改
    private static final String CAN_NOT_CHANGE = "cannotChange";
    /**
     * 浮动项选中行的页面缓存键
     */
    public static final String SELECT_ROWS = "selectRows";
    /**
     * One-element list of localized header texts; initOrderList applies each to the "field" column
     * header of the order grid.
     */
    private final List<String> heardListName = Collections.singletonList(ResManager.loadKDString("浮动项字段", "InvSheetRankPlugin_11", CUR_APP, new Object[0]));


    @Override
    public void afterCreateNewData(EventObject e) {
        // Spread-type combo items are built from every SpreadTypeEnum value, using its description
        // as label and its code as value, before initSpreadType sets the selection.
        super.afterCreateNewData(e);
        ComboEdit spreadType = (ComboEdit) getControl("spreadtype");
        SpreadTypeEnum[] spreadTypeEnums = SpreadTypeEnum.values();
        List<ComboItem> comboItems = new ArrayList<>(spreadTypeEnums.length);
        for (SpreadTypeEnum spreadTypeEnum : spreadTypeEnums) {
            comboItems.add(new ComboItem(new LocaleString(spreadTypeEnum.getDesc()), String.valueOf(spreadTypeEnum.getCode())));
        }

        spreadType.setComboItems(comboItems);

        TemplateModel templateModel = this.getTemplateModel();
        // The template's model id is kept in the page cache under KEY_MODEL_ID for later page
        // requests.
        this.getPageCache().put("KEY_MODEL_ID", templateModel.getModelId() + "");
        // Drops any isNeedRebuild entry from the template model; returnDataCollect always supplies
        // a fresh value when the dialog returns.
        this.getTemplateModel().remove("isNeedRebuild");

        // 显示样式
        if (!StringUtils.isBlank((CharSequence) templateModel.get("showtype"))) {
            this.getModel().setValue("showtype", templateModel.get("showtype"));
        }
        // Each initializer reads the template model; passing null to the two setters makes them
        // fall back to the template's own collections.
        initSpreadType();
        initExtendModels(templateModel);
        initOrderList(templateModel);
        setInvRelationType(null, templateModel);
        setRelationCsl(null, templateModel);
        // The "relacslscheme" field is shown only when the template's process is not a rela
        // process, matching confirm, which requires it only in that case.
        String process = MemberReader.findProcessMemberById(this.getCurModelNumber(), (Long) getTemplateModel().get("process")).getNumber();
        getView().setVisible(!OrgRelaProcessMembPool.isRelaProcess(process), "relacslscheme");
    }

    /**
     * Uses relaCsl when given, otherwise the template's collection; rows whose fbasedataid is null
     * are removed before the value is put on the form, and nothing is set when both are null.
     */
    private void setRelationCsl(DynamicObjectCollection relaCsl, TemplateModel templateModel) {
        DynamicObjectCollection multi = (DynamicObjectCollection) templateModel.get("relacslscheme");
        relaCsl = relaCsl == null ? multi : relaCsl;
        if (relaCsl != null) {
            relaCsl.removeIf(dynamicObject -> Objects.isNull(dynamicObject.get("fbasedataid")));
            this.getModel().setValue("relacslscheme", relaCsl);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm");
        MulBasedataEdit rlt = (MulBasedataEdit) this.getControl("invrelationtype");
        // 对关系类型的过滤采用业务模型，关系定义，内置处理
        rlt.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String process = MemberReader.findProcessMemberById(this.getCurModelNumber(), (Long) getTemplateModel().get("process")).getNumber();
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("model", this.getTemplateModel().getModelId());
            formShowParameter.setCustomParam("process", process);
            QFilter modelFilter = new QFilter("model", "=", this.getTemplateModel().getModelId());
            if (!OrgRelaProcessMembPool.isRelaProcess(process)) {
                // 直接关系 —— 关系定义
                QFilter relationFilter = new QFilter("categorized", "=", CatalogEnum.relation.getCode()).and("number", "=", InvRelaTypeEnum.DirectRelaType.getType());
                // 变动类（附加条件恒不成立）
                QFilter changeTypeFilter = new QFilter("categorized", "=", CatalogEnum.change_type.getCode()).and("1", "=", 2);
                beforeF7SelectEvent.addCustomQFilter(modelFilter.and(relationFilter.or(changeTypeFilter)));
                formShowParameter.setCustomParam("relationFilter", relationFilter.recombine());
                formShowParameter.setCustomParam("changeTypeFilter", changeTypeFilter.recombine());
            } else {
                beforeF7SelectEvent.addCustomQFilter(modelFilter);
            }
        });


        MulBasedataEdit relaCsl = (MulBasedataEdit) this.getControl("relacslscheme");
        relaCsl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The scheme numbered DefaultRateScheme is never offered in the F7 list.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("number", "!=", "DefaultRateScheme"));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_confirm".equals(key)) {
            this.confirm();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Re-selects the rows that initOrderList serialized under SELECT_ROWS, so it depends on
        // that key having been written in afterCreateNewData; the first selected index becomes the
        // focused row.
        EntryGrid orderList = (EntryGrid) this.getView().getControl(ORDER_LIST);
        String selectRowsStr = this.getPageCache().get(SELECT_ROWS);
        List<Integer> selectRows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(selectRowsStr);
        Integer[] rows = selectRows.toArray(new Integer[0]);
        int[] ints = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        if (ints.length > 0) {
            orderList.selectRows(ints, ints[0]);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer to the rebuild prompt returns data, with needRebuild forced to true; a
        // No answer leaves the dialog open with the user's edits.
        if (e.getCallBackId().equals(PER_OR_SAVE) && e.getResult() == MessageBoxResult.Yes) {
            String spreadType = (String) this.getValueOnModel("spreadtype");
            String showType = (String) this.getValueOnModel("showtype");
            MulBasedataDynamicObjectCollection invRelation = (MulBasedataDynamicObjectCollection) this.getValueOnModel("invrelationtype");
            MulBasedataDynamicObjectCollection relaCslscheme = (MulBasedataDynamicObjectCollection) this.getValueOnModel("relacslscheme");
            String account = (String) this.getValueOnModel(EXTENDS_MODEL);
            EntryGrid control = (EntryGrid) this.getView().getControl(ORDER_LIST);
            this.returnDataCollect(spreadType, showType, invRelation, account, true, control, relaCslscheme);
        } else if (e.getCallBackId().equals(CAN_NOT_CHANGE)) {
            TemplateModel templateModel = getTemplateModel();
            Object extendsModel = templateModel.get("extdimid");
            DynamicObjectCollection dfRelationTypes = getDfRelationTypes(templateModel);
            getModel().setValue("invrelationtype", dfRelationTypes);
            getModel().setValue(EXTENDS_MODEL, extendsModel);
            initOrderList(templateModel);
        }
    }

    /**
     * Each KDAssert.assertFalse throws a KDBizException with the supplied localized message when
     * its condition is true, so the first failing check stops the confirm.
     */
    private void confirm() {
        // 预设类型
        String spreadType = (String) this.getValueOnModel("spreadtype");
        KDAssert.assertFalse(StringUtils.isEmpty(spreadType), () -> new KDBizException(getInvSheetRankPlugin6()));
        String showType = (String) this.getValueOnModel("showtype");
        KDAssert.assertFalse(StringUtils.isEmpty(showType), () -> new KDBizException(getInvSheetRankPlugin11()));
        // 持股比例类型
        MulBasedataDynamicObjectCollection invRelation = (MulBasedataDynamicObjectCollection) this.getValueOnModel("invrelationtype");
        KDAssert.assertFalse(invRelation.isEmpty(), () -> new KDBizException(getInvSheetRankPlugin7()));
        // 关联视图
        String process = MemberReader.findProcessMemberById(this.getCurModelNumber(), (Long) getTemplateModel().get("process")).getNumber();
        MulBasedataDynamicObjectCollection relaCslscheme = (MulBasedataDynamicObjectCollection) this.getValueOnModel("relacslscheme");
        // The "relacslscheme" value may be empty only when the process is a rela process, the same
        // case in which the field is hidden.
        KDAssert.assertFalse(!OrgRelaProcessMembPool.isRelaProcess(process) && relaCslscheme.isEmpty(), () -> new KDBizException(ResManager.loadKDString("关联视图不能为空。", "InvSheetRankPlugin_15", CUR_APP, new Object[0])));
        // 拓展维模型
        String extendModel = (String) this.getValueOnModel(EXTENDS_MODEL);
        long extendModelId;
        // A blank or non-numeric extension model value becomes 0, so the next assertion rejects it
        // just like an id that does not exist in bcm_extendsmodel.
        try {
            extendModelId = LongUtil.toLong(extendModel);
        } catch (Throwable t) {
            extendModelId = 0;
        }
        KDAssert.assertFalse(extendModelId == 0 || !QueryServiceHelper.exists("bcm_extendsmodel", extendModelId), () -> new KDBizException(getInvSheetRankPlugin3()));
        // 浮动项顺序
        KDAssert.assertFalse(((EntryGrid) this.getView().getControl(ORDER_LIST)).getSelectRows().length == 0, () -> new KDBizException(getInvSheetRankPlugin4()));
        // 拓展维模型或预设类型与原有配置不一致时需要重新构建底表
        String srcAccount = String.valueOf((Long) getTemplateModel().get("extdimid"));
        String srcSpreadType = (String) getTemplateModel().get("spreadtype");
        DynamicObjectCollection dys = (DynamicObjectCollection) getTemplateModel().get("invrelationtype");
        boolean notChangedRelation = notChangedRelation(dys, invRelation);
        boolean notChangedExtendModel = StringUtils.equals(srcAccount, extendModel);
        boolean notChangedSpreadType = StringUtils.equals(srcSpreadType, spreadType);
        // 如果持股比例类型、拓展维模型和预设类型都没有做变更，那就不必去判断底稿是否已经生成
        if (!(notChangedRelation && notChangedExtendModel && notChangedSpreadType) && !checkInvLimSheet(extendModel, invRelation)) {
            return;
        }
        // A change of relation types alone does not require rebuilding; only the extension model
        // or the spread type does.
        boolean needRebuild = !notChangedExtendModel || !notChangedSpreadType;

        // A null saved spread type means the template has no layout yet, so no confirmation is
        // asked and the data returns directly with needRebuild true.
        if (needRebuild && Objects.nonNull(srcSpreadType)) {
            this.getView().showConfirm(getInvSheetRankPlugin5(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(PER_OR_SAVE));
            return;
        }
        this.returnDataCollect(spreadType, showType, invRelation, extendModel, needRebuild, (EntryGrid) getControl(ORDER_LIST), relaCslscheme);

    }

    /**
     * Builds floatfieldorder from the grid rows in display order: cell 0 holds the row index and
     * cell 5 the field value looked up in FloatFeildEnum. Example: rows with codes A, B, C and
     * selected indexes {0, 2} give {"A":true,"B":false,"C":true}.
     */
    private void returnDataCollect(String spreadType, String showType, MulBasedataDynamicObjectCollection invRelation, String account, boolean needRebuild, EntryGrid control, MulBasedataDynamicObjectCollection relaCslscheme) {
        int[] selectRows = control.getSelectRows();
        List<Integer> selectRowsList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        List<List<Object>> rows = (List<List<Object>>) control.getEntryData().getData().get("rows");
        LinkedHashMap<String, Boolean> orderListMap = new LinkedHashMap<>(16);
        rows.stream().forEach(row -> {
            String number = (String) row.get(5);
            Integer index = (Integer) row.get(0);
            orderListMap.put(FloatFeildEnum.getFloatFeildEnum(number).getCode(), selectRowsList.contains(index));
        });

        Map<String, Object> result = new HashMap<>(4);
        result.put("extdimid", account);
        result.put("spreadtype", spreadType);
        result.put("invrelationtype", invRelation);
        result.put("relacslscheme", relaCslscheme);
        result.put("showtype", showType);
        result.put("floatfieldorder", JSONObject.toJSONString(orderListMap));
        // Tells the parent whether the sheet layout must be rebuilt from these settings.
        result.put("isNeedRebuild", needRebuild);
        this.returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Compares relation types regardless of order and duplicates' position: numbers are sorted and
     * joined with ";". Example: [B, A] and [A, B] both give "A;B" and count as unchanged; a null
     * and an empty collection both give "".
     */
    private boolean notChangedRelation(DynamicObjectCollection srcInvRelation, MulBasedataDynamicObjectCollection invRelation) {
        //取出模板原有的关系类型
        final List<String> srcRelaList = srcInvRelation == null ? Collections.emptyList() : srcInvRelation.stream().map(rela -> rela.getString("fbasedataid.number")).sorted().collect(Collectors.toList());
        final String srcRelaStr = String.join(";", srcRelaList);

        final List<String> relaList = invRelation == null ? Collections.emptyList() : invRelation.stream().map(rela -> rela.getString("fbasedataid.number")).sorted().collect(Collectors.toList());
        final String relaStr = String.join(";", relaList);
        return StringUtils.equals(srcRelaStr, relaStr);
    }

    private void initSpreadType() {
        TemplateModel templateModel = this.getTemplateModel();
        String spreadTypeValue = (String) templateModel.get("spreadtype");
        // A template without a saved spread type defaults to FLOAT_COL.
        spreadTypeValue = spreadTypeValue == null ? SpreadTypeEnum.FLOAT_COL.getCode() : spreadTypeValue;
        this.getModel().setValue("spreadtype", spreadTypeValue);
    }

    private void setInvRelationType(DynamicObjectCollection invRelationType, TemplateModel templateModel) {
        DynamicObjectCollection multi = getDfRelationTypes(templateModel);
        invRelationType = invRelationType == null ? multi : invRelationType;
        if (invRelationType != null) {
            invRelationType.removeIf(dynamicObject -> Objects.isNull(dynamicObject.get("fbasedataid")));
            this.getModel().setValue("invrelationtype", invRelationType);
        }
    }

    /**
     * Loads the extension model choices, then selects the template's extdimid when it is a valid
     * long; otherwise the first choice, or null when the query returned none.
     */
    private void initExtendModels(TemplateModel templateModel) {
        List<ComboItem> accountComboItems = getAccountComboItems();
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(EXTENDS_MODEL);
        comboEdit.setComboItems(accountComboItems);
        Object account = templateModel.get("extdimid");
        if (Objects.nonNull(account) && LongUtil.isvalidLong(account)) {
            this.getModel().setValue(EXTENDS_MODEL, account);
        } else {
            this.getModel().setValue(EXTENDS_MODEL, accountComboItems.stream().findFirst().map(ComboItem::getValue).orElse(null));
        }
    }

    /**
     * Clears the order grid and creates one row per FloatFeildEnum value. With a saved
     * floatfieldorder the rows are filled in the parsed JSON's iteration order and the keys mapped
     * to true are selected; without one, rows follow enum order and only row 0 is selected.
     */
    private void initOrderList(TemplateModel templateModel) {
        String floatFieldOrder = (String) templateModel.get("floatfieldorder");

        this.getModel().deleteEntryData(ORDER_LIST);
        EntryGrid orderList = (EntryGrid) this.getView().getControl(ORDER_LIST);
        // Field cells are disabled below, so users change only which rows are selected, not the
        // field text or code.
        heardListName.stream().forEach(heard -> orderList.setColumnProperty("field", "header", new LocaleString(heard)));

        FloatFeildEnum[] floatFeildEnums = FloatFeildEnum.values();

        this.getModel().batchCreateNewEntryRow(ORDER_LIST, floatFeildEnums.length);
        int row = 0;
        List<Integer> selectRows = new ArrayList<>(16);
        if (!StringUtils.isBlank(floatFieldOrder)) {

            // Each value is cast to Boolean, so a saved order must map field codes to true/false.
            LinkedHashMap<String, Boolean> floatFieldOrderMap = new LinkedHashMap<>(16);
            JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(floatFieldOrder);
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                floatFieldOrderMap.put(k, (Boolean) v);
            }

            // An AtomicInteger serves as the row counter because the lambda cannot modify the
            // local row variable.
            AtomicInteger finalRow = new AtomicInteger(row);
            floatFieldOrderMap.entrySet().forEach(fieldOrder -> {
                String key = fieldOrder.getKey();
                Boolean value = fieldOrder.getValue();
                FloatFeildEnum floatFeildEnum = FloatFeildEnum.getFloatFeildEnum(key);
                this.getModel().setValue("field", floatFeildEnum.getDesc(), finalRow.get());
                this.getModel().setValue("field1", floatFeildEnum.getCode(), finalRow.get());
                this.getView().setEnable(false, finalRow.get(), "field", "field1");
                if (value) {
                    selectRows.add(finalRow.get());
                }
                finalRow.getAndIncrement();
            });
        } else {

            for (FloatFeildEnum value : floatFeildEnums) {
                this.getModel().setValue("field", value.getDesc(), row);
                this.getModel().setValue("field1", value.getCode(), row);
                this.getView().setEnable(false, row, "field", "field1");
                if (row == 0) {
                    selectRows.add(row);
                }
                row++;
            }
        }
        // The selection is stored serialized in the page cache so afterBindData can restore it
        // after the grid is bound.
        this.getPageCache().put(SELECT_ROWS, ObjectSerialUtil.toByteSerialized(selectRows));
        Integer[] rows = selectRows.toArray(new Integer[0]);
        int[] ints = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        if (ints.length > 0) {
            orderList.selectRows(ints, ints[0]);
        }
    }

    /**
     * Returns the template's invrelationtype collection as stored, with no copy or filtering.
     */
    private DynamicObjectCollection getDfRelationTypes(TemplateModel templateModel) {
        return (DynamicObjectCollection) templateModel.get("invrelationtype");
    }

    /**
     * Queries the enabled extension models of the current model whose group type is EQUITY; the
     * label is the name and the value the id as a string.
     */
    private List<ComboItem> getAccountComboItems() {
        List<ComboItem> comboItems = new ArrayList<>();
        QFBuilder filter = new QFBuilder("model", "=", getModelId());
        filter.add("enable", "=", true);
        filter.add("extendsgroup.grouptype", "=", ExtendDimGroupType.EQUITY.getIndex());
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", "id, name", filter.toArray());

        Map<Long, String> id2NameMap = query.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name")));
        // An empty result only shows a tip; the empty list is still returned, and confirm later
        // rejects the missing extension model.
        if (id2NameMap.isEmpty()) {
            this.getView().showTipNotification(getInvSheetRankPlugin8());
        }
        id2NameMap.entrySet()
                .forEach(
                        entry -> comboItems.add(new ComboItem(new LocaleString(entry.getValue()), String.valueOf(entry.getKey()))));
        return comboItems;
    }

    /**
     * Returns false, showing the locations of every generated paper, when the template is saved
     * (id not 0), papers exist for it, and either the relation types or the extension model differ
     * from the saved ones; the OK button triggers the CAN_NOT_CHANGE callback.
     */
    private boolean checkInvLimSheet(String extendsModel, MulBasedataDynamicObjectCollection relationType) {
        TemplateModel templateModel = getTemplateModel();
        MulBasedataDynamicObjectCollection oRelationType = (MulBasedataDynamicObjectCollection) templateModel.get("invrelationtype");
        Object oExtendsModel = templateModel.get("extdimid");
        long templateId = templateModel.getId();

        List<Object> templateIds = Lists.newArrayList(templateId);
        if (templateId != 0L
                && InvElimPaperHelper.isPaperGenerate(templateIds)
                && (relationTypeChanging(relationType, oRelationType) || !LongUtil.toLong(extendsModel).equals(oExtendsModel))) {
            StringJoiner msg = new StringJoiner("\n");
            // Each generated paper adds one line, formatted from its scenario, year, period, org
            // and number, to the message.
            InvElimPaperHelper.getElimSheetLocate(templateIds,
                    (scenario, year, period, org, number) ->
                            msg.add(String.format(getInvSheetRankPlugin10(), scenario, year, period, org, number)));
            this.getView().showConfirm(getInvSheetRankPlugin9(), msg.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(CAN_NOT_CHANGE, this));
            return false;
        }
        return true;
    }

    /**
     * Unlike notChangedRelation, this check compares by position and by the id of each row's
     * referenced base data at property index 1. Example: [1, 2] against [2, 1] counts as changed,
     * and a null against a non-null collection always does.
     */
    private boolean relationTypeChanging(MulBasedataDynamicObjectCollection relationType, MulBasedataDynamicObjectCollection oRelationType) {
        if ((relationType == null) ^ (oRelationType == null)) {
            return Boolean.TRUE;
        }

        boolean sizeEqual = (relationType == null ? 0 : relationType.size()) == (oRelationType == null ? 0 : oRelationType.size());
        if (sizeEqual) {
            // Two null collections are equal; sizes match, so the early return avoids
            // dereferencing null.
            if (relationType == null) {
                return false;
            }
            for (int i = 0; i < relationType.size(); i++) {
                long relationTypeId = relationType.get(i).getDynamicObject(1).getLong("id");
                long oRelationTypeId = oRelationType.get(i).getDynamicObject(1).getLong("id");
                if (relationTypeId != oRelationTypeId) {
                    return Boolean.TRUE;
                }
            }
        }
        return !sizeEqual;
    }

    /**
     * Localized name used as the first placeholder in getInvSheetRankPlugin9's message.
     */
    private String getInvSheetRankPlugin0() {

        return ResManager.loadKDString("拓展维模型", "InvSheetRankPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }


    /**
     * Localized name used as the second placeholder in getInvSheetRankPlugin9's message.
     */
    private String getInvSheetRankPlugin2() {

        return ResManager.loadKDString("持股比例类型", "InvSheetRankPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Message thrown when the extension model is blank, not numeric or not found.
     */
    private String getInvSheetRankPlugin3() {

        return ResManager.loadKDString("拓展维模型不能为空。", "InvSheetRankPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Message thrown when no float-field row is selected.
     */
    private String getInvSheetRankPlugin4() {

        return ResManager.loadKDString("浮动项优先级排序设置不能为空。", "InvSheetRankPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Prompt shown when the extension model or spread type changes on an already configured
     * template.
     */
    private String getInvSheetRankPlugin5() {

        return ResManager.loadKDString("是否确认删除原配置并重新布局？", "InvSheetRankPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Message thrown when spread type is empty.
     */
    private String getInvSheetRankPlugin6() {

        return ResManager.loadKDString("预设类型不能为空。", "InvSheetRankPlugin_6", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Message thrown when show type is empty; note it loads resource key InvSheetRankPlugin_12.
     */
    private String getInvSheetRankPlugin11() {

        return ResManager.loadKDString("显示样式不能为空。", "InvSheetRankPlugin_12", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Message thrown when no relation type is chosen.
     */
    private String getInvSheetRankPlugin7() {

        return ResManager.loadKDString("持股比例类型不能为空。", "InvSheetRankPlugin_7", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Tip shown when the model has no enabled EQUITY extension model; it uses resource key
     * InvSheetRankPlugin_14.
     */
    private String getInvSheetRankPlugin8() {

        return ResManager.loadKDString("获取拓展维信息失败,请到维度界面新增拓展模型后重试。", "InvSheetRankPlugin_14", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Title of the generated-paper message, with the two localized field names filled into its
     * %1$s and %2$s placeholders.
     */
    private String getInvSheetRankPlugin9() {

        return String.format(ResManager.loadKDString("模板已生成底稿，不能修改%1$s和%2$s。", "InvSheetRankPlugin_13",
                "fi-bcm-formplugin", new Object[]{}), getInvSheetRankPlugin0(), getInvSheetRankPlugin2());
    }

    /**
     * Line template with five positional placeholders, filled by checkInvLimSheet with scenario,
     * year, period, org and number.
     */
    private String getInvSheetRankPlugin10() {

        return ResManager.loadKDString("情景%1$s、财年%2$s、期间%3$s、合并节点%4$s、底稿%5$s", "InvSheetRankPlugin_10", "fi-bcm-formplugin", new Object[]{});
    }

}
