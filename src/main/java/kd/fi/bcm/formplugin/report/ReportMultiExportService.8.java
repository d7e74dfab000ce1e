package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    protected DynamicObject audittrial;
    protected DynamicObject process;


    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);
    protected Map<String, DynamicObject> defDimNum2Items = new HashMap<>(16);

    protected FileContext fileContext = new FileContext();


    public TempReportInfo tempReportInfo;

    /**
     * 清除数据域的单元格值，单元格的值标识为v
     *
     * @param spreadModel
     * @return
     */
    private List<Map<String, Object>> clearMdDataDomainValue(SpreadManager spreadModel) {
        // Returns one entry per cell to blank, each holding row "r", column "c" and a null value
        // "v". When saving by dimension, every cell inside a position's area and inside each of
        // its base points' dynamic ranges is listed, so a cell covered by both appears twice.
        List<Map<String, Object>> eValues = new ArrayList<>(10);
        for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {

            if (fileContext.isSaveByDim()) {
                for (PositionInfo pos : spreadModel.getAreaManager().getPostionInfoSet()) {
                    RangeModel posRange = new RangeModel(pos.getAreaRange());
                    spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                        if (posRange.checkIsInArea(cell)) {
                            Map<String, Object> e1 = new HashMap<>(3);
                            e1.put("r", cell.getRow());
                            e1.put("c", cell.getCol());
                            e1.put("v", null);
                            eValues.add(e1);
                        }
                    });

                    for (BasePointInfo basePos : pos.getBasePoints()) {
                        RangeModel basePosRange = new RangeModel(basePos.getDynaRange());

                        spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                            if (basePosRange.checkIsInArea(cell)) {
                                Map<String, Object> e1 = new HashMap<>(3);
                                e1.put("r", cell.getRow());
                                e1.put("c", cell.getCol());
                                e1.put("v", null);
                                eValues.add(e1);
                            }
                        });
                    }
                }
            }

            // A row with no table row gets an entry for every column; otherwise only its null
            // slots are listed. With 3 columns and row 5 absent, this adds (5,0), (5,1) and (5,2).
            Sheet sheet = spreadModel.getBook().getSheet(0);
            for (int row = 0; row < sheet.getMaxRowCount(); row++) {
                List<Cell> tableRow = sheet.getTableRow(row);
                if (tableRow == null || tableRow.isEmpty()) {
                    for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", row);
                        e.put("c", col);
                        e.put("v", null);
                        eValues.add(e);
                    }
                } else if (tableRow != null) {
                    for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                        if (tableRow.get(col) == null) {
                            Map<String, Object> e = new HashMap<>(3);
                            e.put("r", row);
                            e.put("c", col);
                            e.put("v", null);
                            eValues.add(e);
                        }
                    }
                }
            }
        }

        return eValues;
    }

    /**
     * 获取组织和有依赖关系的维度的关系成员提供器
     *
     * @param orgId
     * @param orgNum
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum) {
        // Built with this instance's modelId, which stays 0 until assigned.
        IRelaMembSupplier<String, String> supplier = (IRelaMembSupplier)
                new OrgRelaMembSupplier(orgId, orgNum, this.modelId);
        return supplier;
    }

    /**
     * 获取公司间有依赖关系的维度的关系成员提供器
     *
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        IRelaMembSupplier<String, String> supplier = (IRelaMembSupplier)
                new OrgECTranSupplier(this.modelId);
        return supplier;
    }

    /**
     * membCache is keyed "memberId#scope", for example "1024#10". getMember reads it and
     * initSpreadFilter fills it, and nothing in this class removes entries, so a resolved member
     * lasts as long as this instance.
     */
    long modelId = 0;

    String cube = null;
    Map<String, IDimMember> membCache = new HashMap<>(16);


    /**
     * 初始化模型默认界面维度
     *
     * @param temp          模板
     * @param currenctfp    年和期间
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {

        FilterView spmFilter = spm.getFilter();
        // The current year and the year before it are set from the fiscal year number before any
        // filter is built.
        if (spm != null && currenctfp != null) {

            DynamicObject fy = currenctfp.getFy();
            if (fy != null && StringUtils.isNotEmpty(fy.getString("number"))) {
                String fyNumber = fy.getString("number");
                spm.setCurrentYear(fyNumber);
                spm.setLastYear(PeriodUtils.lastYear(getCube(), fyNumber));
            }
        }
        // A filter is built from the template only when the spread has none. An existing filter
        // keeps its members, except that audit trial and process are reset to this instance's
        // audittrial and process.
        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;

            boolean isViewEntity = false;

            // isViewEntity is true when the entity member tree is used by any view point, page or
            // page property entry. It is passed on to getCommonFilter.
            Predicate<String> testEntity = s -> s.equals("bcm_entitymembertree");
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }

            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }

            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                dim.addMember(member);
                view.addDimension(dim);
            }

            // dims is keyed by member entity number, and the form's organization is always stored
            // under bcm_entitymembertree.
            JSONObject dims = collectDimensionInfo(orgDy, currenctfp, isViewEntity);
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                // Only the name and number are taken from dims, and the Member id is left unset.
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置。",
                                "ReportMultiExportService_1", "fi-bcm-formplugin", new Object[0]));
                    }
                    Member vMemb = v.getMembers().get(0);
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        // getMember can return the cached instance, so setNumber here also changes
                        // the member cached under that key.
                        member = getMember(m, dim);
                        member.setNumber(process.getString("number"));
                        log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = this.getMember(m, dim);
                        member.setNumber(audittrial.getString("number"));
                    } else {
                        // 外部维度等
                        DynamicObject dataSchemeDy = dimNum2Items.get(v.getDimension().getNumber());
                        // An entry in defDimNum2Items for the same dimension number takes
                        // precedence over dimNum2Items.
                        if (defDimNum2Items.get(v.getDimension().getNumber()) != null) {
                            dataSchemeDy = defDimNum2Items.get(v.getDimension().getNumber());
                        }
                        if (dataSchemeDy != null) {
                            Member m = new Member();
                            m.setId(dataSchemeDy.getLong("id"));
                            m.setName(dataSchemeDy.getString("name"));
                            m.setNumber(dataSchemeDy.getString("number"));

                            member = this.getMember(m, dim);
                        } else {
                            Member m = vMemb;
                            member = this.getMember(m, dim);
                        }
                    }
                    // Cached under the template member's id and scope even when a data scheme
                    // member replaced it, so later lookups of that key get the replacement.
                    this.membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }

                dim.addMember(member);
                page.addDimension(dim);
            }
            // Page property dimensions take the first member matching their properties. When none
            // match, the dimension is still added, with no member.
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(
                            v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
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
            spm.setFilter(new FilterView(view, page));
            // This runs after setFilter because initDefaultFirstFilterDomain changes dimensions
            // through sm.getFilter().
            this.initDefaultFirstFilterDomain(temp, spm, orgDy);


        } else {
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(audittrial.getString("name"),
                            audittrial.getString("number"), null, dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();

                    DimMember dimMember = new DimMember(process.getString("name"), process.getString("number"), null,
                            dimension);
                    dimension.addMember(dimMember);
                }

            }

        }

    }

    /**
     * 初始化默认首次过滤维度
     *
     * @param tmpModel
     */
    @SuppressWarnings("unchecked")
    private void initDefaultFirstFilterDomain(TemplateModel tmpModel, SpreadManager sm, DynamicObject orgDy) {

        ORM orm = ORM.create();
        for (FilterDimensionEntry e : tmpModel.getFilterDimensionEntries()) {


            // Filter entries without members are skipped, and only the first member of each entry
            // is used.
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }

            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);


            FilterDimMember srcm = e.getMembers().get(0);

            // A serialize and deserialize round trip copies the member, so the setId, setName and
            // setNumber calls below leave the template's own member unchanged.
            FilterDimMember m = (FilterDimMember) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(srcm));


            if (!m.isCustom()) {

                if (entityNum.equals("bcm_entitymembertree")) {
                    // The organization id is mapped through storageIds2sID, and the organization
                    // id itself is used when it has no mapping.
                    Long id = this.tempReportInfo.getOrgInfo().storageIds2sID.getOrDefault(orgDy.getLong("id"), orgDy.getLong("id"));
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(this.cube, id);
                    m.setId(node.getId());
                    m.setName(node.getName());
                    m.setNumber(node.getNumber());
                }

                IDimMember member = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
                // When the resolved member has no id, the template member's id is used, so the
                // filter dimension always carries an id.
                if (member.getId() == 0) {
                    member.setId(m.getId());
                }
                long id = member.getId();
                memberDyna.set("id", id);
                memberDyna.set("number", member.getNumber());
                memberDyna.set("name", member.getName());

                IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
                sm.getFilter().changeFilterDim(newVal, sm);
                LinkReportUtil.changeRCSysValue(newVal, sm);

                // Non-custom members stop here, and only custom members go on to the property
                // lookup below.
                continue;

            }
            MembProperty prop = m.getMembProperty();
            if (prop == null) {
                continue;
            }

            DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils
                    .queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(prop), m.getDimension());
            if (members == null || members.isEmpty()) {
                continue;
            }
            entityNum = m.getDimension().getMemberEntityNumber();
            DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            memberDyna = new DynamicObject(entiyType, null);
            // A custom member resolves to the first member matching its property.
            memberDyna.set("id", members.get(0).get("id"));
            memberDyna.set("number", members.get(0).get("number"));
            memberDyna.set("name", members.get(0).get("name"));
            sm.getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
            LinkReportUtil.changeRCSysValue(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
        }
    }

    /**
     * Resolves a template member according to its scope. Scopes 20 and 40 take the first child, 60
     * takes the first sibling other than the member itself, and 90 and 110 take the first leaf or
     * non-leaf in its subtree. Any other scope uses the member as given, with no query. It returns
     * null when a query finds nothing, and it reads the cache but does not write to it.
     */
    protected IDimMember getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        String key = memberid + "#" + scope;
        if (this.membCache.containsKey(key)) {
            return this.membCache.get(key);
        }
        DynamicObject dot;
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            QFilter qf = new QFilter("parent", "=", memberid);
            dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] {qf});
            if (dot != null) {
                // In this branch the name is also used as the simple name.
                member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
                member.setId(dot.getLong("id"));
            }
        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            QFilter qf = new QFilter("id", "=", memberid);
            dot = queryOne(m.getDataEntityNumber(), "parent", new QFilter[] {qf});
            if (dot != null) {
                long parentid = dot.getLong("parent");
                QFilter qf1 = new QFilter("parent", "=", parentid);
                QFilter qf2 = new QFilter("id", "!=", memberid);
                dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] {qf1, qf2});
            }
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                member.setId(dot.getLong("id"));
            }
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
            String pLongNum = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "longnumber",
                new QFilter[] {new QFilter("id", "=", m.getId())}).getString("longnumber");
            // The subtree is the member itself plus every longnumber that starts with its own and
            // a '!'. For "A!B" that matches "A!B" and "A!B!C" but not "A!BC". The isleaf filter is
            // true for scope 90 and false for 110.
            dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] {
                new QFilter("longnumber", "like", pLongNum + '!' + "%").or("longnumber", "=", pLongNum),
                new QFilter("model", "=", this.modelId),
                new QFilter("isleaf", "=", Boolean.valueOf(scope == RangeEnum.VALUE_90.getValue()))});
            List<String> items = new ArrayList<>();
            new MembRangeItem(m.getDataEntityNumber(), Long.valueOf(m.getId()), m.getNumber(),
                    RangeEnum.getRangeByVal(m.getScope()), false, Long.valueOf(this.modelId)).
                    matchItems(c -> items.add(c.number));
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"),
                        dim);
                member.setId(dot.getLong("id"));
            }
        } else {
            member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
        }
        return member;
    }

    /**
     * Returns the first row ordered by level and then dseq, or null when nothing matches.
     */
    private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection list = QueryServiceHelper.query(getClass().getName(), entityName,
                selectFields, filters, "level, dseq", 1);
        return list.isEmpty() ? null : (DynamicObject) list.get(0);
    }

    /**
     * 收集导出行所需的维度信息
     *
     * @param orgDy      表单的当前组织
     *
     * @return dimInfoMap
     */
    private JSONObject collectDimensionInfo(DynamicObject orgDy, FYPeriodPair currenctfp, boolean isViewEntity) {
        // Each common filter row is keyed by its dimension.membermodel, and a later row with the
        // same key replaces an earlier one.
        List<DynamicObject> dims = getCommonFilter(currenctfp, orgDy, isViewEntity);
        JSONObject dimInfoMap = new JSONObject();
        for (DynamicObject dy : dims) {
            Map<String, Object> dimItem = new HashMap<>(16);
            dimItem.put("name", dy.getString("name"));
            dimItem.put("number", dy.getString("number"));
            dimItem.put("id", dy.getLong("id"));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSONObject.toJSON(dimItem));
        }

        String orgName = orgDy.getString("name");
        String orgNumber = orgDy.getString("number");
        long orgId = orgDy.getLong("id");
        Map<String, Object> dimItem = new HashMap<>(16);
        dimItem.put("name", orgName);
        dimItem.put("number", orgNumber);
        dimItem.put("id", orgId);
        // Written last, so the form's organization always overrides any bcm_entitymembertree entry
        // from getCommonFilter.
        dimInfoMap.put("bcm_entitymembertree", JSONObject.toJSON(dimItem));

        return dimInfoMap;
    }
}
