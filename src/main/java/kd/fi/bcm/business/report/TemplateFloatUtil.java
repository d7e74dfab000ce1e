/*
 * Builds the member filter for a template float line over one dimension. getFloatQFilter first
 * sets up dimension-specific exclusions and, unless it is skipped, the user's write-permission
 * filter. It then either takes every member of the dimension or ORs together one filter per scope
 * entry. Finally it ANDs the model, permission and exclusion conditions onto that result.
 */
package kd.fi.bcm.business.report;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

/**
 * Member filters of the float lines of a template.
 */
public class TemplateFloatUtil {

    private TemplateFloatUtil() {
    }

    /**
     * The members a float line over the dimension may take: those of its scopes (single members
     * and member ranges, "None" for members without any property), else every member of the
     * dimension; with the user's write permission (not for the entity in the consolidation view
     * under the new permission version), special entities and the year and period variables left
     * out.
     */
    public static QFilter getFloatQFilter(long modelid, long dimensionId, List<DynaMembScopeInfo> scope, String dimNumber,
            String viewSign) {
        // For the entity dimension the base becomes the isexchangerate '0' condition alone; the
        // model condition still reaches the result through the filters built further down.
        QFilter base = new QFilter("model", "=", modelid);
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            base = new QFilter("isexchangerate", "=", '0');
        }
        // Year and period variables are left out by number, so only concrete years and periods can
        // fill the line.
        if (DimTypesEnum.YEAR.getNumber().equals(dimNumber)) {
            base.and(new QFilter("number", "not in", Arrays.asList("CurrentYear", "LastYear")));
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            base.and(new QFilter("number", "not in", Arrays.asList("CurrentPeriod", "LastPeriod")));
        }
        // The entity dimension gets no permission filter in the consolidation process view when
        // the model's isNewPermVersion parameter is on; perm then stays null and is skipped below.
        boolean noPermFilter = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && "bcm_cslreportprocess".equals(viewSign)
                && ConfigServiceHelper.getBoolParam(modelid, "isNewPermVersion");
        QFilter perm = noPermFilter ? null
                : PermissionServiceImpl.getInstance(modelid).getWritePermFilter(dimensionId, DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
        // Without scopes, every member of the dimension in the model qualifies.
        if (scope == null || scope.isEmpty()) {
            QFilter qf = new QFilter("model", "=", modelid).and(new QFilter("dimension", "=", dimensionId));
            return (perm == null ? qf : qf.and(perm)).and(base);
        }
        QFilter qf = null;
        Set<Long> singles = new HashSet<>();
        for (DynaMembScopeInfo info : scope) {
            QFilter part;
            // Non-custom single-member scopes are only collected here and added afterwards as one
            // id-in condition; for example, members 5 and 7 give id in (5, 7).
            if (RangeEnum.VALUE_10.getValue() == info.getRangeId() && !info.isCustom()) {
                singles.add(info.getMember().getId());
                continue;
            } else if (SystemVarsEnum.PR_NONE.getNumber().equals(info.getMember().getNumber())) {
                part = new QFilter("model", "=", modelid).and("dimension", "=", dimensionId);
                for (int i = 1; i <= 10; i++) {
                    part.and("dpropertyid" + i, "=", 0);
                }
            } else {
                // Other ranges look up the member's long number in the member cache so that
                // MembRangeItem can build the range filter from it.
                String entity = info.getMember().getDimension().getUqCode();
                String longNumber = MemberReader.findMemberById(modelid, entity, info.getMember().getId()).getLongNumber();
                part = new MembRangeItem(entity, info.getMember().getId(), longNumber, info.getMember().getNumber(),
                        info.getRangeId(), info.isCustom(), modelid).buildFilterByScope();
            }
            // Scope filters are ORed, so a member qualifies if any scope takes it.
            qf = qf == null ? part : qf.or(part);
        }
        if (!singles.isEmpty()) {
            QFilter ids = new QFilter("id", "in", singles);
            qf = qf == null ? ids : qf.or(ids);
        }
        // The union of the scopes is then narrowed to the model, the permission filter and the
        // base exclusions.
        qf = new QFilter("model", "=", modelid).and(qf);
        if (perm != null) {
            qf.and(perm);
        }
        return qf.and(base);
    }
}
