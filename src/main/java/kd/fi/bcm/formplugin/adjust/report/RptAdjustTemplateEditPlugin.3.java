package kd.fi.bcm.formplugin.adjust.report;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.util.DimensionFloatScopeUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimension;

public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {

    /**
     * 构建一个空的调整报表模版model
     */
    public void initEmptyAdjustTemplateModel() {
        BusinessTypeEnum bussEnum = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
        if (bussEnum == null) {
            // The business type drives the Process and Currency defaults below, so an unrecognised
            // type stops initialisation before any entry is added.
            throw new KDBizException(ResManager.loadKDString("业务类型不能为空。", "RptAdjustTemplateEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        RptAdjustTemplateModel temp = this.getRptAdjustTemplateModel();
        SchemeContext dimSctx = new SchemeContext(temp.getModelId());
        String modelNum = MemberReader.findModelNumberById(temp.getModelId());
        dimSctx.getDimensions().forEach((dim) -> {
            Pair<Boolean, String> dimSet = this.queryUserDefineDimSet(dim.getNumber());
            // A dimension goes to the spread rows when it is Account or Entity, or its user
            // setting value is "0", unless it is one of the common dimensions. Every other
            // dimension becomes a panel entry with a fixed member.
            if (("Account".equals(dim.getNumber()) || "Entity".equals(dim.getNumber()) || "0".equals(dimSet.p2)) && !commonDimNumList.contains(dim.getNumber())) {
                temp.getSpreadDimensionEntries().add(AdjustModelUtil.createSpreadEntry(temp, dim.getEntity(), dim.getName(), dim.getSeq(), dim.getDynamicObject()));
            } else {
                Long memId = null;
                switch (dim.getNumber()) {
                    case "Year":
                    case "Scenario":
                    case "Period":
                        //没有成员信息不初始化成员；
                        break;
                    case "Process":
                        memId = MemberReader.findProcessMemberByNum(modelNum, bussEnum.getProcessNumber()).getId();
                        break;
                    case "Currency":
                        // Currency defaults to member DC for the RADJ business type and EC
                        // otherwise. This matches the EC-only filter that getDimQFilter applies
                        // outside the RAdj process.
                        memId = MemberReader.findCurrencyMemberByNum(modelNum, BusinessTypeEnum.RADJ == bussEnum ? "DC" : "EC").getId();
                        break;
                    default:
                        // For all other common dimensions, the user setting value is taken as the
                        // member id.
                        memId = LongUtil.toLong(dimSet.p2);
                        break;
                }
                temp.getCommDimensionEntries().add(AdjustModelUtil.createCommomEntry(temp, dim.getEntity(), dim.getName(), dim.getSeq(), dim.getDynamicObject(), memId));
            }
        });
        // The model is cached only after every dimension has been placed in the spread or common
        // list.
        this.cacheAdjustPaperTemplateModel(temp);
    }

    /**
     * 初始化界面
     */
    protected void initPage() {
        this.initCommonF7();
        this.refreshSpreadData();
    }

    /**
     * 构建公共维度控件
     */
    protected void initCommonF7() {
        // The panel must be built and cached before the mapping reads "f7MapFields", and the
        // properties must exist before default values are set on them.
        this.initPageViewPanel();
        this.bindCtrlMapping();
        this.initDefaultFirstMemberFromModel();
    }

    /**
     * 初始化panel
     */
    private void initPageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap, this.getRptAdjustTemplateModel(),false);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            // Only keys starting with "bcm_" are recorded, joined by ';' with the trailing
            // separator removed. bindCtrlMapping splits this cached string, so this method must
            // run first.
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("f7MapFields", sb.toString());
        this.getView().updateView("fieldsetpanelap");
    }

    /**
     * 增加默认得基础资料控件项
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, RptAdjustTemplateModel amodel, boolean locked) {
        BasedataField basedata = null;
        Map<String, Object> f7KeyValueMap = new HashMap<>(amodel.getCommDimensionEntries().size());
        String process = this.getRptAdjustTemplateModel().getProcess();
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(process);
        for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
            // Merge-node entries are skipped. Intercompany is also skipped when the model has no
            // intercompany entities. initDefaultFirstMemberFromModel applies the same intercompany
            // check so the defaults match the fields built here.
            if ("bcm_mergenode".equals(e.getNumber()) || (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !QueryDimensionServiceHelper.checkIcEnt(this.getRptAdjustTemplateModel().getModelId()))) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            basedata = new BasedataField();
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            // Locking is decided per field. A dimension in the process's locked list locks this
            // field, and the flag is reset after use. Because of that reset, a caller's initial
            // locked=true affects only the first field added.
            if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                locked = true;
            }
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber().toLowerCase()));
            f7Field.setLabelDirection("h");
            f7Field.setField(basedata);
            f7Field.setQuickAddNew(false);
            f7Field.setFieldTextAlign("left");
            f7Field.setAlignSelf("left");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setBottom("10px");
            margin.setRight("0px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            if (locked) {
                f7Field.setLock("new,edit,view");
                locked = false;
            }
            if (queryUserDefineDimSet(e.getDimension().getNumber()).p1) {
                // Dimensions whose user setting flag is true get an empty visibility setting.
                f7Field.setVisible("");
            }
            basedata.setDisplayProp("name,number");
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(basedata);
            // The map key is the lower-cased dimension number and the value is the dimension id.
            f7KeyValueMap.put(e.getDimension().getNumber().toLowerCase(), e.getDimension().getId());
            pageviewpanel.getItems().add(f7Field);
        }
        getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));
    }

    /**
     * 使用原实体类型的副本作为新实体类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The dynamic F7 properties added in bindCtrlMapping go onto this per-page copy, so
            // the original entity type is left unchanged.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 绑定基础资料控件
     */
    private void bindCtrlMapping() {
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            // Properties already on the entity type are skipped, so running the panel setup again
            // adds no duplicates.
            if (!props.containsKey(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity(getControl("fieldsetpanelap"), mainEntityType, field,
                        this.unpackEntityNumber(field), getModel(), this.getView());
            }
        }
    }


    /**
     * 初始化面板维度默认值
     */
    private void initDefaultFirstMemberFromModel() {
        for (CommDimensionEntry e : this.getRptAdjustTemplateModel().getCommDimensionEntries()) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !QueryDimensionServiceHelper.checkIcEnt(this.getRptAdjustTemplateModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() != null) {
                // Scenario, Year and Period never keep a default member in the panel. Their member
                // is cleared here.
                if (Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()).contains(e.getDimension().getNumber())) {
                    e.setMember(null);
                    continue;
                }
                IDNumberTreeNode tree = MemberReader.findMemberById(this.getRptAdjustTemplateModel().getModelId(), entityNum, e.getMember().getId());
                // Only leaf members become panel defaults, and non-leaf members are cleared from
                // the model. Shared nodes are swapped for their base node, except in the entity
                // tree, where the shared node itself is loaded.
                if (tree.isLeaf()) {
                    if (tree.isShare() && !"bcm_entitymembertree".equals(entityNum)) {
                        tree = tree.getBaseTreeNode();
                    }
                    DynamicObject memberDyna = BusinessDataServiceHelper.loadSingle(tree.getId(), entityNum, "id,name,number");
                    this.getModel().setValue(this.sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
                } else {
                    e.setMember(null);
                }
            }
        }
        this.getView().updateView("fieldsetpanelap");
        this.afterCollectError();

    }


    /**
     * 刷新调整报表模版的spread表格
     */
    protected void refreshSpreadData() {
        String sjs = this.getRptAdjustTemplateModel().getSpreadJson();
        String data = this.getRptAdjustTemplateModel().getData();
        // The row limit is the largest of 400, the sheet's row count and the current limit, plus
        // 100. For example, a 250-row sheet with a current limit of 300 gives 500, and a 600-row
        // sheet gives 700. The result is never below 500.
        this.getAdjustSheetHandler().setMaxRow(Math.max(400, Math.max(this.getEffectiveSheet().getMaxRowCount(), this.getAdjustSheetHandler().getMaxRow())) + 100);
        // Stored spread JSON is sent to the client as is. Without it, the JSON is rebuilt from
        // existing data, or an empty model is built when there is no data either.
        if (StringUtils.isEmpty(sjs)) {
            if (StringUtils.isNotEmpty(data)) {
                AdjustModelBuildServiceHelper.refreshPaperSpreadJsonBySpreadModel(this.getAdjustSheetHandler());

            } else {
                AdjustModelBuildServiceHelper.buildPaperEmptySpreadModel(this.getAdjustSheetHandler(), this.getRptAdjustTemplateModel());
            }
        } else {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), this.getSpreadKey(), sjs);
        }
        // The repair and the style refresh run whichever way the spread was loaded.
        AdjustModelBuildServiceHelper.repairPaperHistorySpreadModel(this.getAdjustSheetHandler());
        AdjustStyleBuildServiceHelper.refreshPaperSpreadStyle(this.getAdjustSheetHandler());
        this.getView().updateView("fieldsetpanelap");
    }

    @Override
    public void spreadF7Click(int row, int col) {
        Cell header = getHeader(col);
        // Columns without a header cell have no F7 behaviour.
        if (header == null) {
            return;
        }
        String entitySign = (String) header.getUserObject("entitysign");
        if ("floatscope".equals(entitySign)) {
            Cell floatCell = this.getEffectiveSheet().getCell(row, col);
            //显示查询列表
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_dimension", true);
            lsp.getListFilterParameter().setOrderBy("dseq");
            QFBuilder filter = new QFBuilder("model", "=", this.getModelId());
            // Dimensions already shown in the common panel, and those unsupported for float scope,
            // cannot be chosen as float dimensions.
            filter.and("number", "not in", this.getRptAdjustTemplateModel().getCommDimension().stream().map(DynaEntityObject::getNumber).collect(Collectors.toSet()));
            filter.and("number", "not in", DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_COMMON));
            lsp.getListFilterParameter().setQFilters(filter.toList());
            // Dimensions already in this cell's float scope are preselected.
            Map<String, Long> dimNum2PkMap = (Map<String, Long>) floatCell.getUserObject("floatscope");
            if (dimNum2PkMap != null) {
                lsp.setSelectedRows(dimNum2PkMap.values().toArray());
            }
            lsp.setCaption(ResManager.loadKDString("浮动范围", "RptAdjustTemplateEditPlugin_59", "fi-bcm-formplugin", new Object[0]));
            // The callback id carries the sign and row, e.g. "floatscope|5", so the close handler
            // knows which row to update.
            CloseCallBack closeCallBack = new CloseCallBack(this, String.format("%s|%s", entitySign, row));
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        } else {
            if (!CollectionUtils.isEmpty(header.getDimensions())) {
                SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(this.getModelId());
                String dimNum = ((IDimension) header.getDimensions().get(0)).getNumber();
                String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
                Map<String, Long> oldFloatScope = getRowFloatScope(row);
                // The single-member F7 is used unless the row's float scope already covers this
                // dimension. In that case a multi-select F7 is opened instead.
                if (oldFloatScope == null || !oldFloatScope.containsKey(dimNum)) {
                    //单成员
                    BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), MemberReader.getDimensionIdByNum(this.getModelId(), dimNum), "cellF7", null,
                            true, AdjustDimRedirectHelper.getSingeF7Type(dimNum));
                    f7.setCallBackClassName(this.getClass().getName());
                    f7.setF7title(ResManager.loadKDString("成员选择_%s", "RptAdjustTemplateEditPlugin_15", "fi-bcm-formplugin", new Object[]{dimNum}));
                    f7.setDisplayAllFyOrPeriodMemb(true);
                    f7.setCustomFilter(this.getDimQFilter(row, dimNum, entity));
                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
                        // System variables are offered only for the MyCompany dimension.
                        f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
                    }
                    f7.click();
                } else {
                    //多选成员
                    FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(this.getPageCache(), this.getModelId(), dimNum, null);
                    if (para != null) {
                        //清除pagecache中该维度的旧范围
                        this.getPageCache().remove(dimNum);
                        Cell dimCell = this.getEffectiveSheet().getCell(row, col);
                        DimensionScope dimensionScope = new DimensionScope(Long.toString(this.getModelId()), schemeContext.getDimensionByNumber(dimNum));
                        Map<String, Integer> dimScope = (Map<String, Integer>) dimCell.getUserObject("dimscope");
                        if (dimScope != null) {
                            dimScope.forEach(dimensionScope::addDimeMemRange);
                            this.getPageCache().put(dimNum, SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
                        }
                        para.setCustomParam("sign", dimNum);
                        para.setCustomParam("showScope", "2");
                        // The callback id carries the row and dimension, e.g. "MulTiF7|3|Entity".
                        para.setCloseCallBack(new CloseCallBack(this, String.format("MulTiF7|%s|%s", row, dimNum)));
                        getView().showForm(para);
                    }
                }
            }
        }
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell header = getHeader(args.getC());
        if (header == null) {
            return;
        }
        String entitySign = (String) header.getUserObject("entitysign");
        if (CollectionUtils.isEmpty(header.getDimensions())) {
            if ("floatscope".equals(entitySign)) {
                QFBuilder filter = new QFBuilder("model", "=", this.getModelId());
                filter.and("number", "not in", this.getRptAdjustTemplateModel().getCommDimension().stream().map(DynaEntityObject::getNumber).collect(Collectors.toSet()));
                filter.and("number", "not in", DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_COMMON));
                Map<String, Object> data = new HashMap<>();
                // Each lookup row is sent as [id, number, name] in dseq order, the same order as
                // the floatscope list form. Row and column are included so the client fills the
                // right cell.
                data.put("data", QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", "id,number,name", filter.toArray(), "dseq").stream()
                        .map(imDyn -> Arrays.asList(imDyn.getString("id"), imDyn.getString("number"), imDyn.getString("name")))
                        .collect(Collectors.toList()));
                data.put("r", args.getR());
                data.put("c", args.getC());
                this.getAdjustSheetHandler().getClientViewProxy().invokeControlMethod(getSpreadKey(), "setLookupData", new Object[]{data});
            }
        } else {
            Map<String, Long> floatScopeMap = getRowFloatScope(args.getR());
            String dimNum = ((IDimension) header.getDimensions().get(0)).getNumber();
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
            QFilter filter = getDimQFilter(args.getR(), dimNum, entity);
            // No member filter is passed when the row's float scope covers this dimension.
            SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "adjustreport", entity, dimNum, args,
                    this.getModelId(), floatScopeMap.containsKey(dimNum) ? null : filter, MemberReader.findFyMemberById(this.getModelId(), this.getAdjustModel().getYearId()).getNumber(), this.getAdjustModel().getPeriodId() + "", false, getAdjustModel().getScenarioId() + "", true);
        }
    }

    /**
     * 获取多维浮动的范围
     */
    private Map<String, Long> getRowFloatScope(int row) {
        // When the sheet has no floatscope column, an empty map is returned, meaning no dimension
        // floats.
        Integer floatScopeIndex = (Integer) createOrGetIndexMap().get("floatscope");
        if (floatScopeIndex != null) {
            return (Map<String, Long>) this.getEffectiveSheet().getCell(row, floatScopeIndex).getUserObject("floatscope", new HashMap<>());
        }
        return new HashMap<>();
    }

    private QFilter getDimQFilter(int r, String dimNum, String entityNumber) {
        QFilter detailFilter = new QFilter("model", "=", this.getModelId());
        // The dimension-number condition is added for user-defined members only when a real row
        // index (0 or more) is given.
        if ("bcm_userdefinedmembertree".equals(entityNumber) && r >= 0) {
            detailFilter.and("dimension.number", "=", dimNum);
        }
        if (dimNum.equals("AuditTrail")) {
            detailFilter.and("datasource", "=", "3");
        } else if (dimNum.equals("Currency")) {
            if (!"RAdj".equals(this.getRptAdjustTemplateModel().getProcess())) {
                detailFilter.and("number", "=", "EC");
            }
        } else if ("bcm_accountmembertree".equals(dimNum)) {
            detailFilter.and(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
        }
        // When the row's account dimension yields values, the choice is limited to those member
        // ids.
        List<Long> dimVal = getAccountDimValMapWithRowIndex(r, dimNum);
        if (!dimVal.isEmpty()) {
            detailFilter.and("id", "in", dimVal);
        }
        return detailFilter;
    }
}
