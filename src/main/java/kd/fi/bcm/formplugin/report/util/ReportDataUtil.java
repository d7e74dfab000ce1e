/*
 * Clears the editable cell values of one report instance and saves the emptied report through
 * MDDataHandleService. The instance is identified by a template plus organisation, scenario, year,
 * period and currency members. cleanAllData checks the dimension map and loads the matching
 * bcm_reportentity record, returning early with messages if clearing is not allowed. It then
 * rebuilds a SpreadManager from the stored data or the template layout, fills the filter
 * dimensions, auto-floats and refreshes the data, nulls the clearable cells of the first sheet and
 * saves. setSpreadFilter is also public and builds viewpoint, page and filter dimensions only when
 * the spread has no filter yet.
 */
package kd.fi.bcm.formplugin.report.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class ReportDataUtil {

    /**
     * commonDIm maps a dimension number to a pair whose p1 is the member id and p2 the member
     * number. The caller's dimMap is changed here, because fixFilterMembers adds the entity number
     * when it is absent. A non-empty VerifyResult from checkCanDel is returned as-is, and nothing
     * is saved in that case.
     */
    public static VerifyResult cleanAllData(long tmpId, Map<String, Pair<Long, String>> commonDIm, Map<String, String> dimMap, OlapSourceEnum type) {
        // Must run before the lookups below; a missing key would make the .p1 and .p2 reads fail
        // with a NullPointerException instead of a readable business message.
        checkCommonDim(commonDIm);

        long orgId = commonDIm.get(DimTypesEnum.ENTITY.getNumber()).p1;
        TemplateModel temp = ModelDataProvider.getTemplateModel(tmpId);
        String cube = MemberReader.findModelNumberById(temp.getModelId());
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(temp.getModelId(), orgId);

        DynamicObject[] records = ReportDataUtil.getReportRecord(commonDIm, cube, orgNode, tmpId);
        VerifyResult error = checkCanDel(records,temp);
        if(!error.isEmpty()){
            return error;
        }
        // Built only after checkCanDel passed, so at most one record exists here.
        SpreadManager spreadModel = getSpreadManager(temp, records);

        IRelaMembSupplier<String, String> orgsup = (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNode.getNumber(), temp.getModelId());
        // Unlike the organisation supplier, which takes an id, the period supplier takes the
        // member numbers (p2) of year, period and scenario.
        IRelaMembSupplier<String, String> periodSupplier = (IRelaMembSupplier) new PeriodRelaMembSupplier(cube, commonDIm.get(DimTypesEnum.YEAR.getNumber()).p2,
                commonDIm.get(DimTypesEnum.PERIOD.getNumber()).p2, commonDIm.get(DimTypesEnum.SCENARIO.getNumber()).p2);

        fixFilterMembers(dimMap, temp, spreadModel, orgNode);    //补全组织维度并设置过滤维度
        fixDataToModel(temp, spreadModel, orgNode, cube, orgsup, periodSupplier);//按模板自动浮动并刷新报表数据
        clearModelData(spreadModel);//清空允许清除的单元格值



        // The source type reaches the save only through this thread-cache key, so it is put just
        // before the save and removed right after it.
        ThreadCache.put("mdsave.ose", type);
        VerifyResult vr = MDDataHandleService.save(spreadModel,cube,orgsup,null,periodSupplier,false);
        ThreadCache.remove("mdsave.ose");
        return vr;
    }

    /**
     * Uses the first record's stored "data" JSON when the record exists and the field is
     * non-empty. Otherwise it falls back to the template's rptData, so a report never saved still
     * yields a layout to clear.
     */
    private static SpreadManager getSpreadManager(TemplateModel temp, DynamicObject[] records) {
        SpreadManager spreadModel;
        if(records==null||records.length==0){
            spreadModel = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        }else {
            DynamicObject record = records[0];
            String data = record.getString("data");
            if(StringUtils.isEmpty(data)){
                spreadModel = JsonSerializerUtil.toSpreadManager(temp.getRptData());
            }else{
                spreadModel = JsonSerializerUtil.toSpreadManager(data);
            }
        }
        return spreadModel;
    }

    /**
     * Only checks that all five keys are present, not that their pairs are non-null. Any missing
     * key raises a KDBizException with a localized message.
     */
    private static void checkCommonDim(Map<String, Pair<Long, String>> commonDIm) {
        if (!commonDIm.containsKey(DimTypesEnum.ENTITY.getNumber()) ||
                !commonDIm.containsKey(DimTypesEnum.SCENARIO.getNumber()) ||
                !commonDIm.containsKey(DimTypesEnum.YEAR.getNumber()) ||
                !commonDIm.containsKey(DimTypesEnum.PERIOD.getNumber()) ||
                !commonDIm.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("请补全组织，情景，财年，期间，币种 参数。","ReportDataUtil_1",
                    "fi-bcm-formplugin"));
        }
    }

    /**
     * Collects messages instead of throwing, so several problems can be reported at once. A
     * read-only template always adds a message, even when no record exists. Two or more records
     * give a duplicate message without a status check. A single record must be in WEAVING or BACK
     * status. For example, a read-only template whose one record is in another status yields two
     * messages.
     */
    private static VerifyResult checkCanDel(DynamicObject[] doc, TemplateModel temp) {
        VerifyResult error = new VerifyResult();
        if (temp.getIsOnlyRead()) {
            error.addVerifyMsg(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。",
                    "ReportDataUtil_2","fi-bcm-formplugin"));
        }
        if (doc == null || doc.length == 0) {
            return error;
        } else if (doc.length > 1) {
            error.addVerifyMsg(ResManager.loadKDString("存在多笔报表编制记录，请检查数据。","ReportDataUtil_3",
                    "fi-bcm-formplugin"));
        } else {
            DynamicObject record = doc[0];
            if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                    && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
                error.addVerifyMsg(ResManager.loadKDString("当前报表不是“编制中”或“打回”状态，不允许清除。","ReportDataUtil_4",
                    "fi-bcm-formplugin"));

            }
        }
        return error;
    }

    /**
     * Returns every bcm_reportentity row matching model, scenario, year, period, currency, entity
     * and template. Only the data and reportstatus fields are fetched, which are the two fields
     * that getSpreadManager and checkCanDel read.
     */
    private static DynamicObject[] getReportRecord(Map<String, Pair<Long, String>> commonDIm, String cube, IDNumberTreeNode orgNode, long tmpId) {
        long curid = commonDIm.get(DimTypesEnum.CURRENCY.getNumber()).p1;
        String curNum = commonDIm.get(DimTypesEnum.CURRENCY.getNumber()).p2;
        // When the currency number is "EC" or "DC", it is replaced by the organisation node's own
        // currency, and the id is looked up by that number in the cube. The query then matches the
        // concrete currency a record was stored under.
        if ("EC".equals(curNum) || "DC".equals(curNum)) {
            curNum = orgNode.getCurrency();
            curid = MemberReader.findCurrencyMemberByNum(cube, curNum).getId();
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", MemberReader.findModelIdByNum(cube));
        qfBuilder.add("scene", "=", commonDIm.get(DimTypesEnum.SCENARIO.getNumber()).p1);
        qfBuilder.add("fyear", "=", commonDIm.get(DimTypesEnum.YEAR.getNumber()).p1);
        qfBuilder.add("period", "=", commonDIm.get(DimTypesEnum.PERIOD.getNumber()).p1);
        qfBuilder.add("currency", "=", curid);
        // Filters on the base tree node's id, not on orgNode's own id.
        qfBuilder.add("entity", "=", orgNode.getBaseTreeNode().getId());
        qfBuilder.add("template", "=", tmpId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_reportentity", "data,reportstatus", qfBuilder.toArray());
        return query.toArray(new DynamicObject[]{});
    }

    /**
     * Adds the organisation number to dimMap only when no entity entry was passed.
     * initDefaultFirstFilterDomain later reads dimMap's entity entry for entity-tree filter
     * dimensions, and this addition keeps that lookup from returning null.
     */
    private static void fixFilterMembers(Map<String, String> dimMap, TemplateModel temp, SpreadManager spreadModel, IDNumberTreeNode orgNode) {
        if (!dimMap.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            dimMap.put(DimTypesEnum.ENTITY.getNumber(), orgNode.getNumber());
        }
        setSpreadFilter(spreadModel, temp, dimMap);
    }

    /**
     * Touches only the first sheet. Cells that isAllowClearCellVaue rejects keep their values.
     */
    private static void clearModelData(SpreadManager spreadModel) {
        spreadModel.getBook().getSheet(0).iteratorCells((cell) -> {
            if (ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
                cell.setValue(null);
            }
        });
    }

    /**
     * Floating runs before the refresh so that rows or columns added by auto-float are also filled
     * with data.
     */
    private static void fixDataToModel(TemplateModel temp, SpreadManager spreadModel, IDNumberTreeNode orgNode, String cube, IRelaMembSupplier<String, String> orgsup, IRelaMembSupplier<String, String> periodSupplier) {

        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(spreadModel, temp);
        impl.setModelId(temp.getModelId());

        impl.setRelaMembSupplier(orgsup);
        // The float direction is cached from isHorizon() == 1 before autoFloat runs.
        AutoFloatWithoutViewHandle.cacheFloatType(spreadModel.isHorizon() == 1);
        impl.autoFloat(true, orgNode.getNumber());
        // Clears the float handler's thread cache and the "floattype" and "floatarea" keys
        // afterwards, so this float's settings do not carry over to later work on the same thread.
        impl.clearEffectiveThreadCache();
        ThreadCache.remove("floattype");
        ThreadCache.remove("floatarea");

        new ReportDataRefleshService().reflesh(spreadModel, cube, orgsup, periodSupplier);
    }

    /**
     * 设置过滤维度
     */
    public static void setSpreadFilter(SpreadManager spm, TemplateModel template, Map<String, String> dimMap) {
        // Leaves an existing filter untouched; all building happens only when the spread has none.
        // For each viewpoint, page and page-property dimension, a dimMap entry overrides the
        // template member. Its number comes from the map and its name is looked up in the cube.
        long modelID = template.getModelId();
        String cube = MemberReader.findModelNumberById(modelID);
        FilterView spmFilter = spm.getFilter();
        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();

            IDimension dim = null;
            IDimMember member = null;

            for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dimMap.containsKey(v.getDimension().getNumber())) {
                    Member m = new Member();
                    String memnum = dimMap.get(v.getDimension().getNumber());
                    m.setName(MemberReader.findMemberByNumber(cube, v.getDimension().getNumber(), memnum).getName());
                    m.setNumber(memnum);
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // Without an override, the template's fixed viewpoint member is used
                    // unchanged.
                    member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                }
                dim.addMember(member);
                view.addDimension(dim);
            }


            for (PageDimensionEntry v : template.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dimMap.containsKey(v.getDimension().getNumber())) {
                    Member m = new Member();
                    String memnum = dimMap.get(v.getDimension().getNumber());
                    m.setName(MemberReader.findMemberByNumber(cube, v.getDimension().getNumber(), memnum).getName());
                    m.setNumber(memnum);
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // An entity-tree page dimension with no configured member cannot be resolved,
                    // so a KDBizException stops the build.
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        throw new KDBizException("not find fefind entity number");
                    }
                    Member m = v.getMembers().get(0);
                    // getMember resolves the member's scope to one concrete member. Only element
                    // 0, the member, is used here; the id in element 1 is ignored.
                    Object[] obj = getMember(modelID, m, dim);
                    member = (IDimMember) obj[0];
                }
                dim.addMember(member);
                page.addDimension(dim);
            }


            // The member for a page-property dimension is the first row matched by its member
            // properties. If nothing matches, the dimension is still added, but with no member.
            for (PageDimPropEntry v : template.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dimMap.containsKey(v.getDimension().getNumber())) {
                    Member m = new Member();
                    String memnum = dimMap.get(v.getDimension().getNumber());
                    m.setName(MemberReader.findMemberByNumber(cube, v.getDimension().getNumber(), memnum).getName());
                    m.setNumber(memnum);
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }
            // The filter must be set first, because initDefaultFirstFilterDomain changes
            // dimensions through sm.getFilter().
            spm.setFilter(new FilterView(view, page));
            initDefaultFirstFilterDomain(template, spm, dimMap);
        }
    }

    /**
     * For each filter dimension with at least one configured member, only the first member is
     * applied. Entries without members are skipped. A member without a custom flag is resolved by
     * scope. A custom member is resolved by its member property, and is skipped when it has no
     * property or no match. Each result goes into the filter and into the sheet's row and column
     * system values.
     */
    private static void initDefaultFirstFilterDomain(TemplateModel tmpModel, SpreadManager sm, Map<String, String> dimMap) {

        ORM orm = ORM.create();
        long modelId = tmpModel.getModelId();
        String cube = MemberReader.findModelNumberById(modelId);
        for (FilterDimensionEntry e : tmpModel.getFilterDimensionEntries()) {
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }
            //load member from model
            String entityNum = e.getDimension().getMemberEntityNumber();

            // The DynamicObject only carries id, number and name for ReportAdapter.
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            FilterDimMember srcm = e.getMembers().get(0);
            // Works on a serialized deep copy, so the setId, setName and setNumber calls below do
            // not change the template's own filter entry.
            FilterDimMember m = (FilterDimMember) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(srcm));

            if (!m.isCustom()) {
                // For the entity tree, the configured member is replaced by the organisation from
                // dimMap. fixFilterMembers ensures dimMap holds that entry on the cleanAllData
                // path.
                if (entityNum.equals("bcm_entitymembertree")) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberByNum(cube, dimMap.get(DimTypesEnum.ENTITY.getNumber()));
                    m.setId(node.getId());
                    m.setName(node.getName());
                    m.setNumber(node.getNumber());
                }

                // getMember returns {member, id}, and the id is written onto the member before it
                // is read back.
                Object[] members = getMember(modelId, m, ObjectConvertUtils.toIDimension(e.getDimension()));
                ((IDimMember) members[0]).setId((Long) members[1]);
                long id = ((IDimMember) members[0]).getId();
                memberDyna.set("id", id);
                memberDyna.set("number", ((IDimMember) members[0]).getNumber());
                memberDyna.set("name", ((IDimMember) members[0]).getName());
                // 过滤中 动态替换系统变量值
                IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
                sm.getFilter().changeFilterDim(newVal, sm);
                LinkReportUtil.changeRCSysValue(newVal, sm);
            } else {
                MembProperty prop = m.getMembProperty();
                if (prop == null) {
                    continue;
                }
                // The first matching member is used, and its entity type is taken from the
                // member's own dimension.
                DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(prop), m.getDimension());
                if (members == null || members.isEmpty()) {
                    continue;
                }
                entityNum = m.getDimension().getMemberEntityNumber();
                DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                memberDyna = new DynamicObject(entiyType, null);
                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name", members.get(0).get("name"));
                // 过滤中 动态替换系统变量值
                sm.getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
                LinkReportUtil.changeRCSysValue(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
            }


        }
    }

    /**
     * 按成员范围取一个具体成员，返回该成员及其ID
     */
    private static Object[] getMember(long modelId, Member m, IDimension dim) {
        // Each scope branch returns a two-element array: a DimMember, then the matched row's id as
        // a Long.
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        // Scopes 20 and 40 take one row whose parent is this member, and its name doubles as the
        // simple name.
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            QFilter qf = new QFilter("parent", "=", memberid);
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            QFilter qf = new QFilter("id", "=", memberid);
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
            long parentid = dot.getLong("parent");
            QFilter qf1 = new QFilter("parent", "=", parentid);
            QFilter qf2 = new QFilter("id", "!=", memberid);
            dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
            DynamicObject dotRpt = BusinessDataServiceHelper.loadSingle(m.getId(), m.getDataEntityNumber(), "longnumber");
            String pLongNum = dotRpt.getString("longnumber");
            QFilter qf = new QFilter("longnumber", "like", pLongNum + "!" + "%").or("longnumber", "=", pLongNum);
            QFilter modelFilter = new QFilter("model", "=", modelId);
            QFilter leafFilter = new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue());
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf, modelFilter, leafFilter});


            List<String> items = new ArrayList<>();
            MembRangeItem rangeItem = new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, modelId);
            rangeItem.matchItems(c -> {
                items.add(c.number);
            });


            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else {
            member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            return new Object[]{member, memberid};
        }
    }
}
