package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.common.IRefreshList;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener

{
    private void loadMergeData() {
        String orgid = getPageCache().get("nodeSelected");
        // Nothing is loaded without a selected node or when the user lacks permission on that org.
        if (orgid == null || checkOrgMemberIsNoPerm(orgid)) {
            return;
        }
        DynamicObject orgobj = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
        if (orgobj == null) {
            return;
        }
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (scenario == null || year == null || period == null) {
            return;
        }
        // 按财年期间取组织、上级组织、控制组织的名称
        List<String> orgs = new ArrayList<>();
        orgs.add(orgobj.getString("number"));
        orgs.add(orgobj.getString("parent.number"));
        orgs.add(orgobj.getString("ctrlorg.number"));
        // Org, parent and control org names are resolved as of the selected year and period. A
        // number with no name there yields null.
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(((DynamicObject) orgobj.get("model")).getString("number"), orgs, year.getString("number"), period.getString("number"), scenario.getLong("id"));

        getModel().createNewEntryRow("mergeentry");
        // Row 0 is read back after appending, so the merge entry is expected to hold only this one
        // row.
        DynamicObject entryentity = getModel().getEntryRowEntity("mergeentry", 0);
        entryentity.set("orgid", MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(Long.valueOf(model)), orgobj.getString("number")).getId());
        entryentity.set("orgnumber", orgobj.get("number"));
        entryentity.set("orgname", orgNameByFYAndPeriod.get(orgobj.get("number")));
        entryentity.set("parentorgnumber", orgobj.get("parent.number"));
        entryentity.set("parentorgname", orgNameByFYAndPeriod.get(orgobj.get("parent.number")));
        entryentity.set("ctrlorgnumber", orgobj.get("ctrlorg.number"));
        entryentity.set("ctrlorgname", orgNameByFYAndPeriod.get(orgobj.get("ctrlorg.number")));

        // 未保存过合并设置时数据来源默认为 "1"
        Object mergedatasource = "1";
        QFBuilder qf = new QFBuilder("org", "=", entryentity.getLong("orgid"));
        qf.add("model", "=", LongUtil.toLong(model));
        qf.and("scenario", "=", scenario.getPkValue());
        qf.and("year", "=", year.getPkValue());
        qf.and("period", "=", period.getPkValue());
        DynamicObject mergeobj = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", "org, mergedatasource, modifier, modifytime", qf.toArray());
        if (mergeobj != null) {
            mergedatasource = mergeobj.get("mergedatasource");
            // Modifier and time are filled only from a saved setting.
            entryentity.set("modifier", mergeobj.get("modifier"));
            entryentity.set("modifytime", mergeobj.get("modifytime"));
        }
        entryentity.set("mergedatasource", mergedatasource);
        // The changed-org flag is cleared because the row now mirrors stored data.
        getPageCache().remove("changedOrgMerge");
        getView().updateView("mergeentry");
    }

    private void fillMergeStructInfo() {
        // 清空旧数据
        getModel().deleteEntryData("mergestruct");
        // 查询数据
        HookFunction hookFunction = new HookFunction(
                () -> getView().setEnable(false, "copymergestruct"),
                () -> {},
                (qf, parent) -> qf.add("parent", "=", parent.getLong("id")),
                (parentNumber, orgList) -> null
        );

        Pair<Collection<DynamicObject>, Set<String>> result = this.buildMergeStructInfoDys(
                hookFunction, param -> {
                    List<DynamicObject> allOrgs = param.getAllOrgs();
                    int sz = allOrgs.size();
                    // 合并结构实体标识
                    EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("mergestruct");
                    DynamicObjectCollection resultList = new DynamicObjectCollection(entityType, this);
                    for (int i = 0; i < sz; i++) {
                        // 取值
                        DynamicObject orgDy = allOrgs.get(i);
                        String oNumber = orgDy.getString("number");
                        String oPNumber = orgDy.getString("parent.number");
                        String orgName = param.getOrgNameByFYAndPeriod().get(oNumber);
                        // Saved settings are keyed by parent number and org number. The same org
                        // under another parent is a separate row.
                        String key = oPNumber + "|" + oNumber;
                        boolean hadSave = param.getMcMap().containsKey(key);
                        String yearNum = param.getYear().getString("number");
                        Date firstDate = param.getFirstDate();
                        Date lastDate = param.getLastDate();

                        OrgToStruct orgToStruct = this.getOrgToStruct(yearNum,
                                firstDate, lastDate, orgName, orgDy);

                        // 如果没有保存过并且是无用的 则跳过
                        if (!hadSave && (orgToStruct.getOrgBizChangeType() == null || orgToStruct.getOrgBizChangeType().equals(getCheckTypeForDelete()))) {
                            continue;
                        }
                        // 构建合并组织一行数据
                        DynamicObject rowObj = new DynamicObject(entityType);
                        if (hadSave) {
                            DynamicObject msi = param.getMcMap().get(key);
                            rowObj.set("ismerge", msi.get("ismerge"));
                            rowObj.set("mergemethod", msi.get("mergemethod"));
                            rowObj.set("userdefined1", msi.get("userdefined1"));
                            rowObj.set("userdefined2", msi.get("userdefined2"));
                            rowObj.set("userdefined3", msi.get("userdefined3"));
                        }
                        rowObj.set("mergeorg", orgToStruct.getMergeOrg().getLong("id"));
                        rowObj.set("mergeorgname", orgToStruct.getMergeOrgName());
                        rowObj.set("mergeorgnumber", orgToStruct.getMergeOrgNumber());
                        rowObj.set("orgcurrency", orgToStruct.getOrgCurrency());
                        rowObj.set("orgbizchangetype", orgToStruct.getOrgBizChangeType());
                        rowObj.set("orgbizimpact", orgToStruct.getOrgBizImpact());
                        resultList.add(rowObj);
                    }
                    return resultList;
                });

        // With no rows the grid stays empty, since it was already cleared above.
        if (result.p1.isEmpty()) {
            return;
        }
        Set<String> orgSettings = result.p2;
        // 批量插入分录行
        List<String> properties = Arrays.asList("mergeorgnumber", "mergeorg", "mergeorgname", "orglnumber",
                "orgbizimpact", "orgcurrency", "orgbizchangetype", "ismerge", "mergemethod_id", "userdefined1", "userdefined2", "userdefined3");
        BatchInsertService<DynamicObject> bs = new BatchInsertService<>("mergestruct", properties.toArray(new String[0]));
        List<Integer> rowIndexes = new ArrayList<>();
        // rowIndex follows the order of result.p1, which matches the row order produced by the
        // batch insert. The entry was cleared above, so the first inserted row is row 0.
        AtomicInteger rowIndex = new AtomicInteger(0);
        bs.batchCreateNewEntryRow(getView(), result.p1, mcData -> {
            List<Object> mcRowData = new ArrayList<>(10);
            properties.forEach(p -> mcRowData.add(mcData.get(p)));
            int andIncrement = rowIndex.getAndIncrement();
            // Rows whose org number is in result.p2 are collected for the grey background.
            if (orgSettings.contains(mcData.getString("mergeorgnumber"))) {
                rowIndexes.add(andIncrement);
            }
            return mcRowData.toArray();
        });
        setRowBackcolor(rowIndexes);
    }

    private void setRowBackcolor(List<Integer> rowIndexes) {
        EntryGrid control = (EntryGrid) getControl("mergestruct");
        int[] rows = new int[rowIndexes.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = rowIndexes.get(i);
        }
        control.setRowBackcolor("#e5e5e5", rows);
    }

    public OrgToStruct getOrgToStruct(String yearNum, Date firstDate, Date lastDate, String orgName, DynamicObject org) {
        OrgToStruct orgToStruct = new OrgToStruct();
        orgToStruct.setMergeOrg(org);
        // The period-specific name is preferred, with the org's own name used when it is blank.
        orgToStruct.setMergeOrgName(!StringUtils.isBlank(orgName) ? orgName : org.getString("name"));
        orgToStruct.setMergeOrgNumber(org.getString("number"));
        orgToStruct.setOrgCurrency(org.getString("currency.name"));
       // Only the first change record whose effective range fits the period window is used. With
       // none, the type stays null and fillChangeType supplies the not-yet-effective text.
       org.getDynamicObjectCollection("bizchangerds")
                .stream().filter(e ->
                        EntityVersioningUtil.isSuitableRecord(e.getDate("bizeffdate"), e.getDate("bizexpdate"), firstDate, lastDate)).findFirst().ifPresent(bizrd -> {
                    orgToStruct.setOrgBizChangeType(getBizchangetype(firstDate, lastDate, bizrd, yearNum));
                    orgToStruct.setOrgBizImpact(getBizchangetypeNew(firstDate, lastDate, bizrd, yearNum));
                });
        fillChangeType(orgToStruct);
        return orgToStruct;
    }

    private void fillChangeType(OrgToStruct orgToStruct) {
        String orgBizChangeType = orgToStruct.getOrgBizChangeType();
        if (Objects.isNull(orgBizChangeType)) {
            orgToStruct.setOrgBizChangeType(ResManager.loadKDString("未到生效期", "InvRelationSearchPlugin_60", "fi-bcm-formplugin", new Object[0]));
        }
    }

    public String getBizchangetype(Date firstDate, Date lastDate, DynamicObject bizrd, String yearNum) {
        String bizchangetypetext;
        Boolean result = checkOrgbizchangetype(bizrd);
        Date bizeffdate = bizrd.getDate("bizeffdate");
        // The effective date falls inside the window, both ends inclusive, so the change type's
        // own enum text is shown.
        if (firstDate.getTime() <= bizeffdate.getTime() && lastDate.getTime() >= bizeffdate.getTime()) {
            String modelId = getPageCache().get("KEY_MODEL_ID");
            // 设置处置类型，模型为空时按 0 取
            bizchangetypetext = OrgServiceHelper.getEnumTextByValue(bizrd.getString("changetype"), (Long) Optional.ofNullable(modelId).map(Long::valueOf).orElseGet(() -> 0L));
        } else if (result) {
            // The year range is cached per thread under the year number only, so every model in
            // the same thread shares one entry per year.
            Date[] yearRange = ThreadCache.get("yearRange_" + yearNum, () -> PeriodUtils.calcStartAndEndDate(this.getModelId(), yearNum));
            if (EntityVersioningUtil.isBetweenDateRange(yearRange[0], yearRange[1], bizeffdate)) {
                bizchangetypetext = ResManager.loadKDString("以前期间已处置。", "InvRelationSearchPlugin_31", "fi-bcm-formplugin", new Object[0]);
            } else {
                bizchangetypetext = ResManager.loadKDString("处置且已跨财年", "InvRelationSearchPlugin_32", "fi-bcm-formplugin", new Object[0]);
            }
        } else {
            bizchangetypetext = ResManager.loadKDString("无变更", "InvRelationSearchPlugin_29", "fi-bcm-formplugin", new Object[0]);
        }
        return bizchangetypetext;
    }

    public String getBizchangetypeNew(Date firstDate, Date lastDate, DynamicObject bizrd, String yearNum) {
        Boolean result = checkOrgbizchangetype(bizrd);
        // Impact is "disposal" only for a disposal effective on or before the window's last date.
        // Otherwise it is null.
        if (result && lastDate.getTime() >= bizrd.getDate("bizeffdate").getTime()) {
            return ResManager.loadKDString("处置", "InvRelationSearchPlugin_121", "fi-bcm-formplugin", new Object[0]);
        }
        return null;
    }

    private Boolean checkOrgbizchangetype(DynamicObject bizrd) {
        // 区分切换类型和合并范围中的内置处置类型的code
        Map<String, ChangeTypeModel> invChangeMap = InvestServiceHelper.getInvChangetypeModel(this.getModelId());
        ChangeTypeModel invChangeModel = invChangeMap.get(bizrd.getString("changetype"));
        // 获取变更类型
        String value = invChangeModel == null ? bizrd.getString("changetype") : invChangeModel.getRealChangeType();
        // Only liquidation disposal and same-control disposal count as disposal.
        if (value != null && (value.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || value.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private DynamicObject[] getInvData(QFilter qf) {
        // Exact scenario, year and period are used, not the previous-period form.
        QFilter filter = this.getDimFilter(false);
        if (qf != null) {
            filter.and(qf);
        }

        QFilter[] qfs = new QFilter[]{filter};
        // The sort order by org unit, relation type and sequence fixes the row order in each
        // entry.
        DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_invrelation", "id,shareholder,investeecompany,orgunit,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,invelimtemplate,sharecase,effecttemp.temtype,effecttemp.temp,effecttemp.temp.sheettemplate,effecttemp.isexcept,effecttemp.group,effecttemp.number", qfs, "orgunit,invrelatype,relaseq");

        // 如果股东、被投方名称与维度成员数据中最新名称不一致，清除缓存
        Set<Long> shareholderIds = new HashSet<>(16);
        Set<Long> investeecompanyIds = new HashSet<>(16);
        Arrays.stream(collection).forEach(col -> {
            String shareholderName = col.getString("shareholder.name");
            String investeecompanyName = col.getString("investeecompany.name");
            // Shareholders are resolved by number, while investee companies are resolved by id.
            IDNumberTreeNode shareholderNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.getModelId()), col.getString("shareholder.number"));
            // Members not found in the member tree return the NotFoundTreeNode sentinel and are
            // skipped.
            if (!StringUtils.isEmpty(shareholderName) && shareholderNode != IDNumberTreeNode.NotFoundTreeNode) {
                String shareholderLastestName = shareholderNode.getName();
                if (!shareholderName.equals(shareholderLastestName)) {
                    shareholderIds.add(col.getLong("shareholder.id"));
                }
            }

            IDNumberTreeNode investeecompanyNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), col.getLong("investeecompany.id"));
            if (!StringUtils.isEmpty(investeecompanyName) && investeecompanyNode != IDNumberTreeNode.NotFoundTreeNode) {
                String investeecompanyLastestName = investeecompanyNode.getName();
                if (!investeecompanyName.equals(investeecompanyLastestName)) {
                    investeecompanyIds.add(col.getLong("investeecompany.id"));
                }
            }
        });

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        DynamicObjectType icType = EntityMetadataCache.getDataEntityType("bcm_icmembertree");
        DataEntityCacheManager entityTypeDataManager = new DataEntityCacheManager(entityType);
        DataEntityCacheManager icTypeDataManager = new DataEntityCacheManager(icType);
        // Eviction happens after loading, so the array returned still carries the old names. Only
        // later loads see the new ones.
        entityTypeDataManager.removeByPrimaryKey(new Object[]{shareholderIds});
        icTypeDataManager.removeByPrimaryKey(new Object[]{investeecompanyIds});
        return collection;
    }

    public QFilter getDimFilter(boolean isQueryLastPeriod) {
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");

        QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
        QFilter filter2 = null;
        QFilter filter3 = null;
        QFilter filter4 = null;
        if (scenario != null) {
            filter2 = new QFilter("scenario", "=", scenario.get("id"));
        }

        if (isQueryLastPeriod) {
            if (year != null) {
                filter3 = new QFilter("year.number", "<=", year.getString("number"));
            }

            // The previous-period query compares period numbers as strings, e.g. M_M03 matches
            // M_M01 and M_M02. The first month, quarter or half-year gets no period filter, so the
            // 1 != 1 guard below makes the whole query empty.
            if (period != null && !period.getString("number").equals("M_M01") && !period.getString("number").equals("M_Q1") && !period.getString("number").equals("HF_HF1")) {
                filter4 = new QFilter("period.number", "<", period.getString("number"));
            }
        } else {
            if (year != null) {
                filter3 = new QFilter("year", "=", year.get("id"));
            }

            if (period != null) {
                filter4 = new QFilter("period", "=", period.get("id"));
            }
        }

        filter.and(filter2).and(filter3).and(filter4);
        // 维度不全时不返回任何数据
        if (filter2 == null || filter3 == null || filter4 == null) {
            filter.and("1", "!=", 1);
        }

        return filter;
    }

    private void genEntity(DynamicObject[] collection) {
        // One counter per relation type, indexed by the type number minus one. It is also the next
        // row index for that type's entry. Types must therefore parse to 1..25, matching
        // advconap1..25 and entryentity1..25.
        int[] rowNumbers = new int[25];
        Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(Lists.newArrayList(collection));
        Map<String, InvRelaTypeEnum> type2Enum = Arrays.stream(InvRelaTypeEnum.values()).collect(Collectors.toMap(InvRelaTypeEnum::getType, typeEnum -> typeEnum));
        for (DynamicObject dy : collection) {
            String invRelaType = dy.getString("invrelatype");
            InvRelaTypeEnum invRelaTypeEnum = type2Enum.get(invRelaType);
            if (Objects.isNull(invRelaTypeEnum)) {
                continue;
            }
            this.fillData(invRelaTypeEnum.getType(), dy, rowNumbers, temId2Dy);
        }
        // 设置分录是否展开
        for (int i = 0; i < rowNumbers.length; i++) {
            AdvContainer egX = getControl("advconap" + (i + 1));
            // Panels for types with no rows are collapsed.
            egX.setCollapse(rowNumbers[i] == 0);
            getView().updateView("entryentity" + (i + 1));
        }
    }

    private void fillData(String entryKey, DynamicObject dy, int[] rowNumbers, Map<Object, DynamicObject> temId2Dy) {
        int key = Integer.parseInt(entryKey);
        // The row index is the count before increment, so the row just appended is the one read
        // back. This assumes the entry held no rows when this run started.
        int i = rowNumbers[key - 1];
        rowNumbers[key - 1] += 1;
        getModel().createNewEntryRow("entryentity" + entryKey);
        DynamicObject entryentity = getModel().getEntryRowEntity("entryentity" + entryKey, i);
        entryentity.set("invrelation" + entryKey, dy);
        entryentity.set("shareholder" + entryKey, dy.getDynamicObject("shareholder"));
        entryentity.set("investeecompany" + entryKey, dy.getDynamicObject("investeecompany"));
        // For types above 5, the minority share is derived rather than read, e.g. confirmscale 60
        // gives minconfirmscale 40.
        if (key > 5) {
            // 填充
            entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
            entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
            entryentity.set("minconfirmscale" + entryKey, BigDecimal.valueOf(100).subtract(dy.getBigDecimal("confirmscale")));
        } else if (!InvRelaTypeEnum.INDirectRelaType.getType().equals(entryKey) && !InvRelaTypeEnum.MultiRelaType.getType().equals(entryKey)) {
            if (InvRelaTypeEnum.DirectRelaType.getType().equals(entryKey)) {
                boolean isusedinvrule = dy.getBoolean("isusedinvrule");
                boolean isconfirmed = dy.getBoolean("isconfirmed");
                // These two flags are written to the fields with suffix 2 whatever entryKey is.
                entryentity.set("isusedinvrule" + "2", isusedinvrule);
                entryentity.set("isconfirmed" + "2", isconfirmed);
                entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
                entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
                entryentity.set("confirmscale" + entryKey, dy.getBigDecimal("confirmscale"));
            } else {
                entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
                entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
            }
        } else {
            BigDecimal confirmscale = dy.getBigDecimal("confirmscale");
            entryentity.set("confirmscale" + entryKey, confirmscale);
            entryentity.set("minconfirmscale" + entryKey, dy.getBigDecimal("minconfirmscale"));
            entryentity.set("equvscale" + entryKey, dy.getBigDecimal("equvscale"));
        }

        // 构建模板说明和配置
        Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(dy, temId2Dy, this::findTempByNumberAndGroupId);
        InvRelationSearchHelper.buildShowTxtAndConfig(pair.p1, (showTxt, config, configNumber) -> _lambda$fillData$118(entryentity, entryKey, (String) showTxt, (String) config, (String) configNumber));
        InvRelationSearchHelper.buildShowTxtAndConfigNew(pair.p2, (showTxt, config, configNumber) -> _lambda$fillData$119(entryentity, entryKey, (String) showTxt, (String) config, (String) configNumber));

        // 持股说明
        getView().setVisible(DebugServiceHelper.isDebugInvElim(), "investcase" + entryKey);
        entryentity.set("investcase" + entryKey, dy.get("sharecase"));
    }
}
