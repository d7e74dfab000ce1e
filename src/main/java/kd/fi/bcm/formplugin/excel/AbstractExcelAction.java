/*
 * Base for Excel add-in actions that read their inputs from a shared parameter map and turn
 * template models into spreadsheet filter state. Id getters convert map values through LongUtil,
 * and number getters call toString on the entries. getReportTemplate copies a template's page and
 * filter dimensions into a DTO. initSpreadFilter builds the view-point, page and filter dimensions
 * of a SpreadManager once, choosing each member from request parameters, a saved data scheme
 * default or the template. It then reapplies the filter dimensions on every call. queryMemberById
 * and getMember resolve concrete members from the database.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Abstract Excel Action
 */
public abstract class AbstractExcelAction implements IExcelAction {
    /**
     * Request parameters set by the constructor; the getters below read fixed keys from it, and it
     * is null when the no-argument constructor is used.
     */
    protected Map<String, Object> param;

    public AbstractExcelAction() {

    }

    public AbstractExcelAction(Map<String, Object> param) {
        this.param = param;
    }

    @Override
    public Object execute() {
        // Default does nothing and returns null; subclasses override it to do their work.
        return null;
    }

    protected Long getModelId() {
        return LongUtil.toLong(this.param.get("modelId"));
    }

    protected Long getEntityId() {
        return LongUtil.toLong(this.param.get("entityId"));
    }

    protected Long getYearId() {
        return LongUtil.toLong(this.param.get("yearId"));
    }

    protected Long getScenarioId() {
        return LongUtil.toLong(this.param.get("scenarioId"));
    }

    protected Long getPeriodId() {
        return LongUtil.toLong(this.param.get("periodId"));
    }

    protected Long getCurrencyId() {
        return LongUtil.toLong(this.param.get("currencyId"));
    }

    protected Long getTemplateId() {
        return LongUtil.toLong(this.param.get("templateId"));
    }

    protected Long getProcessId() {
        return LongUtil.toLong(this.param.get("processId"));
    }

    protected Long getAudittrailId() {
        return LongUtil.toLong(this.param.get("audittrailId"));
    }

    protected Long getReportId(){
        return LongUtil.toLong(this.param.get("reportId"));
    }

    protected String getEntityNumber() {
        // Calls toString directly, so a missing entityNumber key throws NullPointerException; the
        // other number getters behave the same way.
        return this.param.get("entityNumber").toString();
    }

    protected String getYearNumber() {
        return this.param.get("yearNumber").toString();
    }

    protected String getScenarioNumber() {
        // Reads the value stored under the key scenarioNmber, spelled exactly as here.
        return this.param.get("scenarioNmber").toString();
    }

    protected String getCurrencyNumber() {
        return this.param.get("currencyNumber").toString();
    }

    protected String getPeriodNumber() {
        return this.param.get("periodNumber").toString();
    }

    /**
     * 额外的维度和成员
     */
    protected Map<String, Object> getExtraDimensions() {
        // Unchecked cast: the value is expected to map a dimension number to a map holding that
        // member's Id.
        return (Map<String, Object>) this.param.get("extraDimensions");
    }

    /**
     * Copies only page and filter dimensions; view-point dimensions are not carried into the DTO.
     * Each member also records its owning dimension id.
     */
    protected ReportTemplate getReportTemplate(TemplateModel tm) {
        ReportTemplate doc = new ReportTemplate();
        doc.setId(tm.getId());
        doc.setNumber(tm.getNumber());
        doc.setTemplateType(tm.getTemplateType());
        doc.setName(tm.getName());
        doc.setAutoCalculate(tm.isAutoCalculate());
        doc.setSaveByDim(tm.isSaveByDim());
        // The template catalog must have a Name property; a missing one fails on toString.
        doc.setTemplateCatalogName(tm.getTemplateCatalog().get("Name").toString());
        doc.setTemplateCatalogId(LongUtil.toLong(tm.getTemplateCatalog().getId()));
        // dim
        List<Dimension> pageDimension = new ArrayList<>(16);
        List<Dimension> filterDimension = new ArrayList<>(16);
        // get page members
        for (PageDimensionEntry p : tm.getPageDimensionEntries()) {
            Dimension d = new Dimension();
            d.setNumber(p.getDimension().getNumber());
            d.setName(p.getDimension().getName());
            d.setDseq(p.getSeq());
            d.setId(p.getDimension().getId());
            for (Member m : p.getMembers()) {
                DimMember dm = new DimMember();
                dm.setNumber(m.getNumber());
                dm.setScope(m.getScope());
                dm.setName(m.getName());
                dm.setId(m.getId());
                dm.setDimensionId(d.getId());
                d.addMember(dm);
            }
            pageDimension.add(d);
        }
        doc.setPagedimension(pageDimension);
        // get filter members
        for (FilterDimensionEntry f : tm.getFilterDimensionEntries()) {
            Dimension d = new Dimension();
            d.setNumber(f.getDimension().getNumber());
            d.setName(f.getDimension().getName());
            d.setDseq(f.getSeq());
            d.setId(f.getDimension().getId());
            for (Member m : f.getMembers()) {
                DimMember dm = new DimMember();
                dm.setNumber(m.getNumber());
                dm.setScope(m.getScope());
                dm.setName(m.getName());
                dm.setId(m.getId());
                dm.setDimensionId(d.getId());
                d.addMember(dm);
            }
            filterDimension.add(d);
        }
        doc.setFilterDimension(filterDimension);
        return doc;
    }

    protected void initSpreadFilter(SpreadManager spm, TemplateModel tm) {
        // The three domains are built only when the manager has no filter yet; on later calls only
        // the loop at the end runs.
        if (spm.getFilter() == null) {// 初始化
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            FilterDimDomain filter = new FilterDimDomain();
            // view
            IDimension dim = null;
            IDimMember m = null;
            // Loads the saved data-selection scheme for this model and template and narrows it to
            // the template. The first scheme under the all0310 key supplies default members keyed
            // by dimension number. If no such scheme exists, details stays empty.
            ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId(), getTemplateId()),
                    "1");
            ReportDataSelectScheme.filterByTemplate(tm, rdss);
            Map<String, DynamicObject> details = new HashMap<>();
            List<AbstractScheme> selSchemes = rdss.getRDataSelectSchemes().get("all0310");
            if (null != selSchemes && selSchemes.size() > 0) {
                AbstractScheme scheme = selSchemes.get(0);
                details = scheme.getSchemeDetails();
            }
            // Each view-point dimension receives exactly the member fixed on the template entry.
            for (ViewPointDimensionEntry v : tm.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                m = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                m.setId(v.getMember().getId());
                dim.addMember(m);
                view.addDimension(dim);
            }
            // page
            for (PageDimensionEntry v : tm.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                // A page dimension on the entity member tree with no members on the template uses
                // the entityId parameter. This may yield null if that id is not found in the
                // model.
                if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber) ) {
                    m = queryMemberById(entityNumber, getEntityId(), dim);
                } else {
                    // Precedence for the other page dimensions is the request parameter first,
                    // then the scheme default, then the template's first member. For example, a
                    // period dimension with periodId set takes that period even when the scheme
                    // has a default.
                    m = initDimMembersFromExcelParam(dim, entityNumber);
                    if (m == null) {
                        if (details.containsKey(dim.getNumber())) {
                            DynamicObject membDefault = details.get(dim.getNumber());
                            m = new kd.fi.bcm.spread.model.DimMember(membDefault.getString("name"), membDefault.getString("number"), "", dim);
                            m.setId(membDefault.getLong("id"));
                        } else {
                            // Reaching here requires the template entry to have at least one
                            // member, or get(0) throws.
                            Member member = v.getMembers().get(0);
                            Object[] obj = getMember(member, dim);
                            m = (IDimMember) obj[0];
                            m.setId((Long) obj[1]);
                        }
                    }
                }
                dim.addMember(m);
                page.addDimension(dim);
            }
            // filter
            for (FilterDimensionEntry f : tm.getFilterDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(f.getDimension());
                String entityNumber = f.getDimension().getMemberEntityNumber();
                // Filter dimensions consult only extraDimensions, not the fixed id parameters, and
                // otherwise fall back to the template's first member.
                m = initDimMembersFromExcelExtraParam(dim, entityNumber);
                if (m == null) {
                    Object[] obj = getMember(f.getMembers().get(0), dim);
                    m = (IDimMember) obj[0];
                    m.setId((Long) obj[1]);
                }
                dim.addMember(m);
                filter.addDimension(dim);
            }
            spm.setFilter(new FilterView(view, page, filter));
        }
        // Runs on every call, including when the filter already existed, so each filter dimension
        // is re-resolved against the manager and its link-report system values are updated.
        for (IDimension d : spm.getFilter().getFilterDomain().getDimensions()) {
            spm.getFilter().changeFilterDim(d, spm);// 动态变换
            // 处理关联取数维度成员
            LinkReportUtil.changeRCSysValue(d, spm);
        }
    }

    protected IDimMember initDimMembersFromExcelParam(IDimension dim, String entityNumber) {
        IDimMember m = null;
        // Switching on a null String throws NullPointerException, so entityNumber must be set on
        // the dimension.
        switch (entityNumber){
            case "bcm_processmembertree":
                m = queryMemberById(entityNumber, getProcessId(), dim);
                break;
            case "bcm_audittrialmembertree":
                // An audit-trail id of 0 means none was passed, and m stays null so the caller
                // falls back to the scheme or template. The Long is unboxed here, so it must not
                // be null.
                if ( 0 != getAudittrailId()) {
                    m = queryMemberById(entityNumber, getAudittrailId(), dim);
                }
                break;
            case "bcm_scenemembertree":
                m = queryMemberById(entityNumber, getScenarioId(), dim);
                break;
            case "bcm_fymembertree":
                m = queryMemberById(entityNumber, getYearId(), dim);
                break;
            case "bcm_periodmembertree":
                m = queryMemberById(entityNumber, getPeriodId(), dim);
                break;
            case "bcm_currencymembertree":
                m = queryMemberById(entityNumber, getCurrencyId(), dim);
                break;
            default:
                // Any other member tree is looked up in extraDimensions by dimension number; its
                // Id must be a Long, or the cast fails.
                Map<String, Object> extraDimensions = getExtraDimensions(); // 额外的维度和成员
                if (extraDimensions != null && extraDimensions.size() > 0) {
                    Map<String, Object> dimMemObj = (Map<String, Object>) extraDimensions.get(dim.getNumber());
                    if (dimMemObj != null) {
                        m = queryMemberById(entityNumber, (Long) dimMemObj.get("Id"), dim);
                    }
                }
                break;
        }
        return m;
    }

    protected IDimMember initDimMembersFromExcelExtraParam(IDimension dim, String entityNumber) {
        IDimMember m = null;
        Map<String, Object> extraDimensions = getExtraDimensions(); // 额外的维度和成员
        if (extraDimensions != null && extraDimensions.size() > 0) {
            Map<String, Object> dimMemObj = (Map<String, Object>) extraDimensions.get(dim.getNumber());
            if (dimMemObj != null) {
                m = queryMemberById(entityNumber, (Long) dimMemObj.get("Id"), dim);
            }
        }
        return m;
    }

    /**
     * The dimId argument is matched against the member table's id, scoped to the current model.
     * The result is null when no row matches, and the callers treat that null as "use the next
     * fallback".
     */
    protected IDimMember queryMemberById(String entityNumber, long dimId, IDimension dim) {
        long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("id", "=", dimId);
        DynamicObject dobject = QueryServiceHelper.queryOne(entityNumber, "id,number,name", new QFilter[] { qf, qf2 });
        if (dobject == null){
            return null;
        }
        Member m = new Member();
        m.setName(dobject.getString("name"));
        m.setNumber(dobject.getString("number"));
        IDimMember member = ObjectConvertUtils.toDimMember(m, dim);
        member.setId(dobject.getLong("id"));
        return member;
    }


    /**
     * 获取成员，返回 [成员, 成员ID]
     */
    protected Object[] getMember(Member m, IDimension dim) {
        // Scope picks which concrete member stands in for a range. VALUE_20 and VALUE_40 take a
        // child of the member, VALUE_60 a sibling other than itself, and VALUE_90 a leaf below it.
        // Any other scope, or no row found, returns the member itself. The result is an array of
        // the member object and its id as a Long.
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        if (  scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()){
            QFilter qf = new QFilter("parent", "=", memberid);
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf });
            if (dot != null) {
                // The third constructor argument is filled with name here, while the other
                // branches use simpleName.
                member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
                return new Object[] { member, dot.getLong("id") };
            }
        } else if ( scope == RangeEnum.VALUE_60.getValue()){
            // 排除自身
            QFilter qf = new QFilter("id", "=", memberid);
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "parent", new QFilter[] { qf });
            // Reads the member's parent, then queries one row under that parent whose id differs
            // from the member.
            long parentid = dot.getLong("parent");
            QFilter qf1 = new QFilter("parent", "=", parentid);
            QFilter qf2 = new QFilter("id", "!=", memberid);
            dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf1, qf2 });
            if (dot != null) {
                member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                return new Object[] { member, dot.getLong("id") };
            }
        } else if (  scope == RangeEnum.VALUE_90.getValue()){
            String pLongNum = BusinessDataServiceHelper
                    .loadSingle(m.getId(), m.getDataEntityNumber(), "longnumber")
                    .getString("longnumber");
            // Descendants are matched by long-number prefix; for a longnumber of A!B, the pattern
            // is A!B!%. The isleaf condition is always true inside this branch.
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(),
                    "id,name,number,simpleName",
                    new QFilter[] { new QFilter("longnumber", "like", pLongNum + '!' + "%"),
                            new QFilter("model", "=", getModelId()),  new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue())  });
            List<String> items = new ArrayList<>();
            new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, getModelId())
                    .matchItems(c -> items.add(c.number));
            if (dot != null) {
                member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                return new Object[] { member, dot.getLong("id") };
            }
        }
        // Fallback: the template member itself, with its own id and its name used as the short
        // name.
        member = new kd.fi.bcm.spread.model.DimMember(m.getName(), m.getNumber(), m.getName(), dim);
        member.setId(memberid);
        return new Object[] { member, memberid };
    }
}
