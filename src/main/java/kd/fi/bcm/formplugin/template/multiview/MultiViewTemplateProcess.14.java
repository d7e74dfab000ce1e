package kd.fi.bcm.formplugin.template.multiview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.fs.util.StringUtils;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SpreadSelectTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);


    /**
     * 报表应用下隐藏审计线索、组织、过程维度的F7
     */
    private void hideRptAppCtrl(String dimNum, String f7Key, ApplicationTypeEnum appType) {
        // Applies only under the RPT application and only to the audit trail, entity and process
        // dimensions.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView()) &&
                ( DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) ||
                        DimTypesEnum.ENTITY.getNumber().equals(dimNum) ||
                        DimTypesEnum.PROCESS.getNumber().equals(dimNum))) {
            this.getView().setVisible(false, new String[]{f7Key});
        }
    }


    private void bindViewPointDimCtrlMapping() {
        MainEntityType mainEntityType = getModel().getDataEntityType();

        DataEntityPropertyCollection props = mainEntityType.getProperties();
        getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            // Keys already present are skipped, so binding twice adds no duplicate fields.
            if(!props.containsKey(f7Key)){
                // Same intercompany rule as addF7Items, so layout and entity stay in step.
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
                    return;
                }
                if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
                DataEntityUtils.addBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, getModel(), getView());
            }

        });

    }

    private void bindPageDimCtrlMapping() {
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        getTemplateModel().getPageDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            if(!props.containsKey(f7Key)){
                DataEntityUtils.addMultiBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, getModel(), getView());
                if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
            }
        });
        getTemplateModel().getPagePropEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            if(!props.containsKey(f7Key)){
                // Page property values come from bcm_definedpropertyvalue, but the formula
                // scenario F7 still uses the dimension's member entity.
                DataEntityUtils.addMultiBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key, "bcm_definedpropertyvalue", getModel(), getView());
                if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
            }
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Only keys with the "bcm_" prefix get an F7 control here, except the "_id" variants.
        if (ctrlKey.startsWith("bcm_") && !ctrlKey.endsWith("_id")) {
            // 构建页面维度F7
            if (isMultiF7(ctrlKey)) {
                MulBasedataEdit bsEdit = new MulBasedataEdit();
                bsEdit.setKey(ctrlKey);
                bsEdit.setModel(this.getModel());
                bsEdit.setView(this.getView());
                bsEdit.setQFilter(getQFilterByModelID());
                bsEdit.setFieldKey(ctrlKey);
                bsEdit.setDisplayProp("name");
                e.setControl(bsEdit);
            } else { // 其他维度及视角维度
                BasedataEdit bsEdit = new BasedataEdit();
                bsEdit.setKey(ctrlKey);
                bsEdit.setModel(this.getModel());
                bsEdit.setView(this.getView());
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(getQFilterByModelID());
                //公式场景需要在视角维度/页面维度的场景成员中过滤
                if(ctrlKey.endsWith("4formula")){
                    List<Object> ids = new ArrayList<>();
                    getTemplateModel().getViewPointDimensionEntries().forEach(m->{
                        if(DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())){
                            ids.add(Long.valueOf(m.getMember().getId()));
                        }
                    });
                    getTemplateModel().getPageDimensionEntries().forEach(m->{
                        if(DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                            m.getMembers().forEach(n->{
                                ids.add(Long.valueOf(n.getId()));
                            });
                        }
                    });
                    QFilter scenarioFilter = new QFilter("id", "in", ids);
                    qFilters.add(scenarioFilter);
                }
                bsEdit.setQFilters(qFilters);
                bsEdit.setFieldKey(ctrlKey);
                bsEdit.setDisplayProp("name");
                e.setControl(bsEdit);
            }

        }
    }

    /**
     * Page dimension and page property keys are multi-select. Every other "bcm_" key, including
     * "4formula" keys, gets a single-select control.
     */
    private boolean isMultiF7(String ctrlKey) {
        return getTemplateModel().getPageDimensionEntries().stream().anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey)) ||
                getTemplateModel().getPagePropEntries().stream().anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey));
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The dynamic F7 properties are added to this copy, not to the original entity type.
            // Its properties are cached under "mainProp" as they stand when the copy is made.
            MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            getPageCache().put("mainProp", ObjectSerialUtil.toByteSerialized(copy.getProperties()));
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 为维度条目添加F7字段，场景维度另加公式用的F7
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, List<? extends BaseEntry> entries, boolean locked) {
        for (BaseEntry e : entries) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            // Locked entries get a single-select field and the rest get multi-select. Each
            // scenario entry also gets an extra single-select "4formula" field.
            if (locked) {
                BasedataField basedata = new BasedataField();
                basedata.setViewDetail(false);
                f7Field.setField(basedata);
            } else {
                MulBasedataField basedata = new MulBasedataField();
                f7Field.setField(basedata);
            }
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setKey(sugarKey(e.getDimension().getNumber()));
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("right");
            f7Field.setAlignSelf("center");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            f7Field.setLabelDirection("h");
            // 新增、编辑、查看状态均锁定
            f7Field.setLock("new,edit,view");
            pageviewpanel.getItems().add(f7Field);
            if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())){
                EntryFieldAp f7Field4Formula = new EntryFieldAp();
                f7Field4Formula.setName(new LocaleString(e.getDimension().getName()));
                f7Field4Formula.setKey(sugarKey(e.getDimension().getNumber())+"4formula");
                // Cached per scenario entry, so with several scenario entries the last one wins.
                getPageCache().put("scenariof7key",sugarKey(e.getDimension().getNumber()));
                f7Field4Formula.setFieldTextAlign("center");
                f7Field4Formula.setTextAlign("right");
                f7Field4Formula.setAlignSelf("center");
                // Both fields share the same Style instance.
                f7Field4Formula.setStyle(style);
                f7Field4Formula.setLabelDirection("h");
                BasedataField field4Formula = new BasedataField();
                field4Formula.setViewDetail(false);
                f7Field4Formula.setField(field4Formula);
                pageviewpanel.getItems().add(f7Field4Formula);
            }
        }
    }

    private boolean hasInitIcEnt = false;
    private boolean needDisplayIcF7 = true;
    /**
     * Calls checkIcEnt at most once per plugin instance and reuses the result after that.
     */
    private boolean needDisplayIcF7() {
        if (!hasInitIcEnt) {
            needDisplayIcF7 = QueryDimensionServiceHelper.checkIcEnt(getModelId());
            hasInitIcEnt = true;
        }
        return needDisplayIcF7;
    }

    private void sendMsg() {
        String pageId = getPageCache().get("pageId");
        if (pageId == null) {
            // 异常情况，一般不能进入
            return;
        }
        String area = getSpreadSelector().getRect();
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView == null) {
            return;
        }
        IFormView childFormView = mainPageView.getView(pageId);
        if (childFormView == null) {
            return;
        }
        IDataModel imodel = childFormView.getModel();

        // The sequence setting form keeps the area in row 0 of its entry and only writes it when
        // that entry has rows. Other forms take it as a header field.
        if (imodel.getDataEntityType().getName().equals("bcm_template_seqsetting")) {
            DynamicObjectCollection entryentity = imodel.getEntryEntity("entryentity");
            if (!entryentity.isEmpty()) {
                imodel.setValue("area", area, 0);
            }
        } else {
            imodel.setValue("area", area);
        }
        // Pushes the changed child model to the client of that view.
        this.getView().sendFormAction(childFormView);
    }

    private boolean isFromChangeArea = false;

    @Override
    public boolean communicateMsg() {
        // The checks run in a fixed order. The extend-data-model request returns before the area
        // is validated, so it does not need an area.
        String area = (String) this.getFormCustomParam("area");
        // 是模型设计的区域设定
        if (this.getFormCustomParam("extenddatamodel") != null) {
            openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
            this.getPageCache().put("areasetting", "true");
            return true;
        }

        // 从模型设计过来的特有浮动区域
        if (this.getFormCustomParam("analyfloatarea") != null) {
            // Float areas from model design are validated, then added through addAnalyFloatArea. A
            // position without analysis info is a business error.
            if (!checkCell(area)) {
                return false;
            }
            RangeModel selRangeModel = new RangeModel(area);
            PositionInfo ps = this.getMappingFloatPosition(area, true);
            if (ps != null && ps.getAnalyPosInfo() != null) {
                if (addAnalyFloatArea(area, selRangeModel, ps)) return false;
            } else {
                throw new KDBizException(ResManager.loadKDString("所选范围不可设置当前区域的浮动。", "TemplateFloatSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
            return true;
        }

        // 校验单元格名称是否合法
        if (!checkCell(area)) {
            return false;
        }

        // Set before handleAreaSettingEvent runs.
        this.isFromChangeArea = true;
        this.handleAreaSettingEvent();

        if (this.getFormCustomParam("analyarea") != null) {
            openFormPage("bcm_rptdatasourceset", "analyareasource");
        } else {
            openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
        }
        // Only reached once checkCell has accepted the area.
        this.getPageCache().put("areasetting", "true");
        return true;

    }

    /**
     * Returns true when the float is rejected (no analysis float at the position, row or column
     * float not set, or overlap on the left), so the caller answers false. A successful add and a
     * logged exception both return false.
     */
    private boolean addAnalyFloatArea(String area, RangeModel selRangeModel, PositionInfo ps) {
        // Snapshot of the spread model, taken before any check or change here, for
        // getLastOPSpreadManager to read once.
        cacheLastOPSpreadManager();

        RangeModel posRangeModel = new RangeModel(ps.getAreaRange());
        if (!ps.getAnalyPosInfo().isFloat()) {
            return true;
        }
        TemplateUtil.checkAnalyFloatArea(area, this.getSpreadModel(), ps);
        try {
            // 取用于判断浮动的首个单元格坐标
            int firstY_start = ps.getAnalyPosInfo().isDirectHoriz() ? posRangeModel.getY_start() : selRangeModel.getY_start();

            int firstX_start = ps.getAnalyPosInfo().isDirectHoriz() ? selRangeModel.getX_start() : posRangeModel.getX_start();


            CellField cellField = this.getEffectiveSheet().getCell(firstY_start, firstX_start).getCellField(ps);

            // Selection lies to the left: its rows fall inside the position rows and it ends
            // before the position's first column. Example: position C3:F6, selection A4:B5.
            if (selRangeModel.getY_start() >= posRangeModel.getY_start() && selRangeModel.getY_end() <= posRangeModel.getY_end() && selRangeModel.getX_end() < posRangeModel.getX_start()) {//所选范围在左,如果行未浮动返回提示，如果重叠返回提示
                // 判断是否设置了行浮动
                if (!cellField.isRowFloat()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置浮动。", "MultiViewTemplateProcess_126", "fi-bcm-formplugin", new Object[0]));
                    return true;
                } else {
                    // 先判断区域与勾选的区域是否重叠
                    boolean isExitFloatArea = false;
                    List<String> areas = new ArrayList<>(16);
                    for (AnalyFloatAreaInfo floatArea : ps.getAnalyPosInfo().getaFloatAreas()) {
                        areas.add(floatArea.getAreaRange());
                    }

                    // The left overlap only shows a tip and returns true. The top overlap further
                    // down throws instead.
                    if (SpreadAreaUtil.Area_contains_xy(area, areas, SpreadSelectTypeEnum.LEFT_BOTTOM)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该区域和已选择的范围重叠，请重新选择。", "TemplateFloatSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
                        return true;
                    }
                }

                AnalyFloatAreaInfo floatAreaInfo = new AnalyFloatAreaInfo();
                floatAreaInfo.setAreaRange(area);
                floatAreaInfo.setOriAreaRange(area);
                ps.getAnalyPosInfo().setFloat(true);
                ps.getAnalyPosInfo().getaFloatAreas().add(floatAreaInfo);
            } else if (selRangeModel.getX_start() >= posRangeModel.getX_start() && selRangeModel.getX_end() <= posRangeModel.getX_end() && selRangeModel.getY_end() < posRangeModel.getY_start()) {// 所选范围在上，如果列未浮动返回提示，如果重叠则报错

                if (!cellField.isColFloat()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置浮动。", "MultiViewTemplateProcess_126", "fi-bcm-formplugin", new Object[0]));
                    return true;
                } else {
                    // 先判断区域与勾选的区域是否重叠
                    List<String> areas = new ArrayList<>(16);
                    for (AnalyFloatAreaInfo floatArea : ps.getAnalyPosInfo().getaFloatAreas()) {
                        areas.add(floatArea.getAreaRange());
                    }

                    if (SpreadAreaUtil.Area_contains_xy(area, areas, SpreadSelectTypeEnum.RIGHT_TOP)) {
                        throw new KDBizException(ResManager.loadKDString("该区域和已选择的范围重叠，请重新选择。", "TemplateFloatSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    }

                }
                AnalyFloatAreaInfo floatAreaInfo = new AnalyFloatAreaInfo();
                floatAreaInfo.setAreaRange(area);
                floatAreaInfo.setOriAreaRange(area);
                ps.getAnalyPosInfo().setFloat(true);
                ps.getAnalyPosInfo().getaFloatAreas().add(floatAreaInfo);
            }
            // Set only when the try block finishes. A selection that is neither left nor above
            // still reaches here and adds nothing.
            this.getPageCache().put("areasetting", "true");
        } catch (Exception e) {
            log.error(e);
            return false;
        }
        return false;
    }

    /**
     * One-shot read: the cached snapshot is removed after use. Later calls fall back to the
     * current spread model.
     */
    public SpreadManager getLastOPSpreadManager() {
        if (this.getPageCache().get("lastsm") != null) {
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("lastsm"));
            this.getPageCache().remove("lastsm");
            return spreadManager;
        }
        return this.getSpreadModel();
    }

    public void cacheLastOPSpreadManager() {
        this.getPageCache().put("lastsm", JsonSerializerUtil.toJson(this.getSpreadModel()));
    }

    private boolean checkCell(String area) {
        String msg = "";
        // An empty area or one without ':' is rejected before parsing. On every failure
        // "areasetting" is cached as "false".
        if (kd.bos.util.StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "MultiViewTemplateProcess_59", "fi-bcm-formplugin", new Object[0]);
        } else {
            int index = area.indexOf(':');
            if (index == -1) {
                msg = ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]);
            }
        }

        if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            this.getPageCache().put("areasetting", "false");
            return false;
        }

        try {
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            // X is the column and Y is the row, which matches SpreadSelector taking (row, column)
            // pairs below. Example: "B2:D5" gives cc = 3 columns and rc = 4 rows.
            int c = rangeSxy[0], r = rangeSxy[1];
            int cc = rangeExy[0] - rangeSxy[0] + 1;
            int rc = rangeExy[1] - rangeSxy[1] + 1;
            if (cc == 0 || rc == 0) {
                throw new NumberFormatException();
            }
            Map<String, Object> params = new HashMap<>();

            params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
            params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
            SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
            SpreadSelector selector = new SpreadSelector(rangeSxy[1], rangeSxy[0], rangeExy[1], rangeExy[0]);
            setSelector(selector);
            // The selector is kept both on the plugin and serialized in the page cache.
            this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
            return true;
        } catch (IllegalArgumentException e3) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]));
            this.getPageCache().put("areasetting", "false");
            return false;
        }
    }

    private String[] getVisibleCtrlKeys() {
        // Circular templates get btn_circularsetting but no btn_deletearea and no extension
        // buttons.
        if (this.getTemplateModel().getIsCircularDefine()) {
            return new String[]{"btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting",
                    "btn_seqsetting", "btn_circularsetting", "btn_save", "btn_close", "btn_component"};
        } else {
            List<String> list = Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting",
                    "btn_floatsetting", "btn_seqsetting", "btn_deletearea", "btn_save", "btn_close", "btn_component");

            // The three extension buttons are added only when isCM() is true.
            if (isCM()) {
                list.add("btn_extendareasetting");
                list.add("btn_extdatasetting");
                list.add("btn_extdatacalsetting");
            }

            return list.toArray(new String[0]);
        }
    }

}
