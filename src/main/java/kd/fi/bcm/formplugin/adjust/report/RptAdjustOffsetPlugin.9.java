package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.LookUpDataArgs;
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
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleNewController;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogHelper;
import kd.fi.bcm.formplugin.adjust.provider.AdjustDimensionScopeProvider;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;
import kd.sdk.epm.cm.adjust.util.AdjustPluginExtProxyUtil;

/**
 * 对账调整界面
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    /**
     * Spread lookups pass true for the scope filter's flag only for these dimension numbers. The
     * match is case-sensitive.
     */
    private static final List<String> containShareDims = Arrays.asList(
            "Entity",
            "MyCompany",
            "InternalCompany"
    );

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // 判断下是多维还是运营组织
        Cell header = this.getHeader(args.getC());
        // A cell without a header gets no lookup data.
        if (header == null) {
            return;
        }
        String entitySign = (String) header.getUserObject("entitysign");
        // Any other sign, including null, is handled as a dimension member lookup.
        if ("olaporg".equals(entitySign)) {
            // 运营组织
            olapOrgSpreadF7LookUpData(args, header);
        } else {
            // 维度成员
            dimensionSpreadF7LookUpData(args, header);
        }
    }

    private void olapOrgSpreadF7LookUpData(LookUpDataArgs args, Cell header) {
        if (header == null) {
            return;
        }
        // Only when org structure is ignored may the storage org be chosen on its own. Otherwise a
        // tip is shown and no lookup data is sent.
        if (!this.getAdjustModel().isIgnoreOrgStruct()) {// 是否忽略组织结构
            this.getView().showTipNotification(ResManager.loadKDString("当前分录不支持单独调整入库组织。", "RptAdjustOffsetPlugin_73", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 增加过滤
        QFilter qfilter = new QFilter("parent", "=", this.getAdjustModel().getMergeId());
        // The lookup returns at most 10 rows per request.
        args.setCountEnd(10);
        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "adjustreport", "bcm_entitymembertree", "Entity", args, this.getModelId()
                , qfilter, MemberReader.findFyMemberById(getModelId(), getAdjustModel().getYearId()).getNumber(), this.getAdjustModel().getPeriodId() + "", true
                , this.getAdjustModel().getScenarioId() + "", false);
    }

    private void dimensionSpreadF7LookUpData(LookUpDataArgs args, Cell header) {
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        // Only the header's first dimension drives the lookup.
        String dimNum = ((IDimension) header.getDimensions().get(0)).getNumber();
        String entitysign = (String) header.getUserObject("entitysign");
        QFilter qfilter = AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(this.getCtx(),
                this.getAdjustModel(),
                MemberReader.getDimensionIdByNum(this.getCtx().getModelId(), dimNum), false,
                containShareDims.contains(dimNum),
                qf -> {
                    // 币别排除 DC、EC、PC
                    if ("Currency".equals(dimNum)) {
                        qf.and("number", "not in", new String[]{"DC", "EC", "PC"});
                    }
                    QFilter accountValFilter = getDimMapFilter(dimNum, args.getR(), true);
                    if (accountValFilter != null) {
                        qf.and(accountValFilter);
                    }
                    // 不支持重定向的维度只取明细成员
                    if (!"Entity".equalsIgnoreCase(dimNum) && AdjustDimRedirectHelper.isNoSupportRedirct(dimNum)) {
                        qf.and(new QFilter("isleaf", "=", "1"));
                    }
                    dealSpecialDimensionFilter(dimNum, qf);
                }
        );
        args.setCountEnd(10);
        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "adjustreport", entitysign
                , dimNum, args, this.getModelId(), qfilter
                , MemberReader.findFyMemberById(getModelId(), getAdjustModel().getYearId()).getNumber()
                , this.getAdjustModel().getPeriodId() + "", true, this.getAdjustModel().getScenarioId() + "", !entitysign.equals("bcm_entitymembertree") || !OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess()));
    }

    // 子类实现扩展
    @SDKMark
    protected void dealSpecialDimensionFilter(String dimNum, QFilter filtdetail) {
        JSONObject _ctx = new JSONObject();
        _ctx.put("model", getCtx().getModelId());
        _ctx.put("cslscheme", getCtx().getCslId());
        _ctx.put("process", this.getAdjustModel().getProcess());
        // On the template page only model, scheme and process are passed to the extension.
        // Scenario, year, period and belonging org are left out.
        if (!isAdjustTemplatePage()) {
            _ctx.put("scene", this.getCtx().getScenarioId());
            _ctx.put("year", this.getCtx().getFyId());
            _ctx.put("period", this.getCtx().getPeriodId());
            _ctx.put("belongorglist", this.getAdjustModel().getBelongOrgList());
            _ctx.put("belongorg", this.getAdjustModel().getBelongOrg());
        }
        AdjustPluginExtProxyUtil.processSpcManualSpreadDimensionFilterExt(_ctx, dimNum, filtdetail);
    }

    private void showShareentirySettingTip(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Only an OperationResult is reported. Any other return data is ignored.
        if (returnData instanceof OperationResult) {
            OperationResult handleShare = (OperationResult) returnData;
            // 简单提示
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", this.getView(), null);
        }
    }

    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Nothing opens when no adjustment was returned or when the returned id is the one already
        // shown on this page.
        if (returnData == null || ((Long) returnData).longValue() == this.getAdjustModel().getId()) {
            return;
        }
        new OpenAdjustPage(returnData).openPage();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        super.beforeF7Select(arg0);
        String f7Key = arg0.getProperty().getName();
        if (f7Key.equalsIgnoreCase("templatecatalog")) {
            PermClassCache.cachePermission(getPageCache(),
                    "bcm_templatecatalog",
                    String.valueOf(this.getModelId()));

            QFilter model = new QFilter("model", "=", this.getModelId());
            // Catalogs of type "3" plus the root-level catalogs, i.e. those whose parent id is 0.
            QFilter type = new QFilter("catalogtype", "=", "3")
                    .or("parent.id", "=", 0L);
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            QFilter finalFilters = model.and(type);
            // For a user without root permission on the model, catalogs where the user has no
            // permission or only read permission are excluded, so only writable ones can be
            // picked.
            if (!isAdmin) {
                // 可查看和无权限的数据
                Set<Long> writePermList = PermClassCache.getPermClassIds(this.getModelId(),
                        "bcm_templatecatalog", new DataTypeEnum[]{
                                DataTypeEnum.NO, DataTypeEnum.READ
                        });
                finalFilters.and("id", "not in", writePermList);
            }
            arg0.setCustomQFilters(Collections.singletonList(finalFilters));
        } else {
            if (arg0.getSource() instanceof BasedataEditSingleMemberF7) {
                BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) arg0.getSource();
                // Single-member F7s in the edit panel get the scope filter with both flags set to
                // true. The spread lookup passes false and sets the second flag only for the
                // dimensions in containShareDims.
                arg0.getCustomQFilters().add(AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(getCtx(), this.getAdjustModel(), sf7.getDimId(), true, true, qf -> {
                    dealSpecialDimensionFilter(sf7.getDimNumber(), qf);
                }));
            }
        }
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("mycompany".equals(f7Key)) {
            // 内部单位是默认本单位
            f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }
    }

    /**
     * 获取指定维度按照科目带出来的维度值
     */
    private QFilter getDimMapFilter(String dimNumber, int row, boolean isLookUp) {
        QFilter qFilter = null;
        if ("Account".equals(dimNumber)) {
            // Account gets its filter from the adjustment catalog alone and ignores the row.
            qFilter = AdjustCatalogHelper.getAccountFilterByCatalog(this.getPageCache(), this.getAdjustModel(), isLookUp);
        } else {
            Cell c = this.getHeaderBySignAndRow("bcm_accountmembertree", row);
            if (c != null) {
                UserObject userObject = c.getUserObject();
                Long membid = (Long) userObject.get("membid");
                long modelId = this.getModelId();
                Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(membid, modelId, null);
                Set<Long> memberIds = new HashSet<Long>(16);
                // The result is the union of the members mapped to the row's account and the
                // members allowed by the catalog scope.
                Collection<Long> dimIds = accountDimValMap.get(dimNumber);
                if (dimIds != null) {
                    memberIds.addAll(dimIds);
                }

                memberIds.addAll(getAccountCatalogScopeMemberIds(row, membid, dimNumber));

                // With no members collected, no filter is added, so the lookup stays unrestricted
                // rather than empty.
                if (!memberIds.isEmpty()) {
                    qFilter = new QFilter("id", "in", memberIds);
                }
            }

        }
        return qFilter;
    }

    private Set<Long> getAccountCatalogScopeMemberIds(int row, Long accountId, String dimNum) {
        Set<Long> result = new HashSet<>(16);

        List<Map<String, Set<Long>>> configs = AdjustCatalogHelper.filterConfigByDimMemberId(this.getPageCache(), this.getAdjustModel(), MapInitHelper.ofMap("Account", accountId));

        // Holds the fixed member of every common dimension except the one being looked up. For a
        // duplicate dimension number the first entry wins.
        Map<String, Long> dimMemberMap = this.getAdjustModel().getCommDimensionEntries().stream().filter(comDim -> {
            return comDim.getDimension() != null && comDim.getMember() != null && !comDim.getDimension().getNumber().equals(dimNum);
        }).collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v.getMember().getId(), (v1, v2) -> v1));

        // Members chosen on this spread row replace the common ones for the same dimension. A
        // member id of 0 counts as not filled and leaves the common value in place.
        this.getAdjustModel().getSpreadDimensionEntries().forEach(entry -> {
            if (entry.getDimension() != null && !entry.getDimension().getNumber().equals(dimNum)) {
                Integer index = (Integer) createOrGetIndexMap().get(entry.getDimension().getNumber());
                if (index != null) {
                    Long memberId = LongUtil.toLong(this.getEffectiveSheet().getCell(row, index).getUserObject("membid"));
                    if (memberId != 0L) {
                        dimMemberMap.put(entry.getDimension().getNumber(), memberId);
                    }
                }
            }
        });

        List<Map<String, Set<Long>>> matchConfigs = AdjustCatalogHelper.filterConfigByDimMember(configs, dimMemberMap);
        for (Map<String, Set<Long>> m : matchConfigs) {
            Set<Long> members = m.get(dimNum);
            if (members == null) {
                // If any matching config has no entry for this dimension, the whole catalog scope
                // is dropped and an empty set is returned. Members already gathered from other
                // configs are discarded too.
                return new HashSet<>(16);
            }
            result.addAll(members);
        }

        return result;

    }

    @Override
    protected void afterF7ValueChanged(Cell newCell) {
        // Any F7 change marks the page as modified.
        this.setModifyStatus(true);
    }


    /**
     * 初始化整个视图内容
     */
    private void initPageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            // Only keys starting with "bcm_" are recorded. They are joined by ';' with the
            // trailing separator removed, e.g. "bcm_a_x;bcm_b_y". The cached value is "" when no
            // key matches.
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }


    /**
     * 从调整方案获取默认维度, 初始化第一层的编辑
     */
    private void initDefaultFirstMemberFromModel() {
        boolean isContainEmptyDim = false;
        for (CommDimensionEntry e : this.getAdjustModel().getCommDimensionEntries()) {
            // 本单位和对方单位使用外层的单选界面
            if (DimTypesEnum.ENTITY.getNumber().equals(e.getDimension().getNumber()) || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(this.getAdjustModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            // An empty member marks the panel as incomplete. The advanced container is then left
            // expanded so the unfilled dimensions stay visible.
            if (e.getMember() == null) {
                isContainEmptyDim = true;
                continue;
            }
            IDNumberTreeNode tree = MemberReader.findMemberById(this.getAdjustModel().getModelId(), entityNum, Long.valueOf(e.getMember().getId()));
            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
            memberDyna.set("id", tree.getBaseTreeNode().getId());
            memberDyna.set("number", tree.getNumber());
            memberDyna.set("name", tree.getName());
            this.getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }

        // 表头维度存在隐藏使用默认成员，做一次隐藏维度所在列的单独赋值
        this.getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null && colmun.getDefaultValue() != null) {
                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber());
                IDNumberTreeNode tree = BcmThreadCache.findNodeById(this.getCurModelNumber(), colmun.getDim().getNumber(), LongUtil.toLong(colmun.getDefaultValue()));
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                memberDyna.set("id", tree.getBaseTreeNode().getId());
                memberDyna.set("number", tree.getNumber());
                memberDyna.set("name", tree.getName());
                this.getModel().setValue(sugarF7Key(entityNum, colmun.getDim().getNumber()), memberDyna);
            }
        });


        ((AdvContainer) this.getControl("advconap1")).setCollapse(!isContainEmptyDim);
    }

    private void addF7Items(ContainerAp<Container> pageviewpanel) {
        Map<String, Object> f7KeyValueMap = new HashMap<>(this.getAdjustModel().getCommDimensionEntries().size());
        AdjustOffsetHelper.getLockedF7(this.getAdjustModel().getProcess());
        List<ControlAp<?>> lockedItems = new ArrayList<>();
        for (CommDimensionEntry e : this.getAdjustModel().getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(e.getNumber())) {
                // 合并节点先不用在这里显示
                continue;
            }
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !QueryDimensionServiceHelper.checkIcEnt(this.getAdjustModel().getModelId())) {
                continue;
            }
            EntryFieldAp f7Field = buildF7FieldAp(e.getDimension());
            // 时间维度、场景维度和过程维度要放在后面，默认隐藏
            if ("Period".equals(e.getDimension().getNumber()) || "Year".equals(e.getDimension().getNumber()) || "Scenario".equals(e.getDimension().getNumber()) || "Process".equals(e.getDimension().getNumber())) {
                lockedItems.add(f7Field);
                f7Field.setVisible("");
            } else if ("Currency".equals(e.getDimension().getNumber())) {
                // 锁定币别维度
                f7Field.setLock("RAdj".equalsIgnoreCase(getAdjustModel().getProcess()) ? "" : "new,edit,view");
                pageviewpanel.getItems().add(f7Field);
            } else {
                pageviewpanel.getItems().add(f7Field);
            }
            Dimension dim = this.getCtx().getSctx().getDimensionByNumber(e.getDimension().getNumber());
            if (dim != null) {
                // Maps the dimension number taken from the F7 key to the dimension id. Hidden
                // columns below overwrite the entry for a dimension that appears in both.
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), dim.getId());
            }

        }
        //时间维度和场景维度后面放到一起
        pageviewpanel.getItems().addAll(lockedItems);

        // 补充列头扩展部分， 编辑界面有部分与列头维度一致并加锁，列头默认值Key修改后该处也要同时更新
        this.getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            // Hidden header columns get a locked copy of their F7 field, so the edit panel shows
            // the column default and the user cannot change it.
            if (colmun.isHidden() && colmun.getDim() != null) {
                EntryFieldAp f7FieldCopy = buildF7FieldAp(new kd.fi.bcm.business.template.model.Dimension(colmun.getDim(), DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber())));
                f7FieldCopy.setLock("new,edit,view");
                pageviewpanel.getItems().add(f7FieldCopy);
                Dimension dim = this.getCtx().getSctx().getDimensionByNumber(colmun.getDim().getNumber());
                if (dim != null) {
                    f7KeyValueMap.put(splitDimNumByF7key(f7FieldCopy.getKey()), dim.getId());
                }

            }
        });

        // Stored as JSON in the page cache so it can be read in later requests.
        this.getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));

    }

    private EntryFieldAp buildF7FieldAp(kd.fi.bcm.business.template.model.Dimension dim) {
        EntryFieldAp f7Field = new EntryFieldAp();
        BasedataField basedata = new BasedataField();
        // 不查看基础资料 viewDetail = false
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dim.getName()));
        String f7key = AdjustShowStyleNewController.buildF7Key(dim);
        f7Field.setKey(f7key);
        f7Field.setLabelDirection("v");
        f7Field.setField(basedata);
        f7Field.setQuickAddNew(false);
        f7Field.setFieldTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setTextAlign("left");
        f7Field.setFontSize(12);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("1px");
        margin.setRight("0px");
        margin.setLeft("0px");
        margin.setTop("0px");
        style.setMargin(margin);
        f7Field.setStyle(style);
        // Defaults to false. Subclasses may override it to hide all common F7 fields.
        f7Field.setHidden(isConmmonF7Hidden());
        basedata.setDisplayProp("name,number");
        basedata.setKey(dim.getMemberEntityNumber());
        basedata.setBaseEntityId(dim.getMemberEntityNumber());
        f7Field.setField(basedata);
        // When the user-defined dimension setting reports true, the field is made invisible.
        if ((Boolean) queryUserDefineDimSet(dim.getNumber()).p1) {
            f7Field.setVisible("");
        }
        return f7Field;
    }

    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
        return AdjustmentServiceHelper.getUserDefineDimSet(this.getAdjustModel().getModelId(), dimNum, this.getAdjustModel().getPermClass());
    }

    /**
     * 通用F7是否隐藏
     */
    protected boolean isConmmonF7Hidden() {
        return false;
    }

    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // 不要修改这个规则
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }


    private String splitDimNumByF7key(String f7key) {
        // Returns the text after the last '_', e.g. "bcm_accountmembertree_account" gives
        // "account". A key with no '_' comes back whole, since lastIndexOf returns -1 and
        // substring(0) is the full string.
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }


    @Override
    protected boolean isUserDefineDimension(String memberEntityNumber) {
        // User-defined dimensions are recognised by this entity-number prefix.
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }

    public BigDecimal getZoom() {
        // With a missing or empty "zoomChange" parameter the zoom is 1. Non-numeric text makes the
        // BigDecimal constructor throw NumberFormatException.
        String zoom = (String) this.getView().getFormShowParameter().getCustomParam("zoomChange");
        if (StringUtils.isNotEmpty(zoom)) {
            return new BigDecimal(zoom);
        }
        return BigDecimal.ONE;
    }


    /**
     * 缩放事件触发
     *
     * @param zoomChange 缩放比例
     */
    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // The new zoom is not applied here. It is forwarded as a command to
        // "bcm_adjustoffset_bottom" on "bcm_adjustoffset_entry".
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "zoomChange", zoomChange);
        sendMsg(this.getView(), com);
    }

}
