package kd.fi.bcm.business.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Whether members lie in the range a template sets for their dimension: its view point member,
 * or the members (with scopes) of its page dimension.
 */
public final class TemplateRangeService {

    private TemplateRangeService() {
    }

    /** Whether the template's view point fixes a member of the dimension with the member tree. */
    public static boolean handleViewPointRange(String memberEntity, TemplateModel template) {
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            if (memberEntity.equals(entry.getDimension().getMemberEntityNumber()) && entry.getMember() != null) {
                return true;
            }
        }
        return false;
    }

    /** Whether the member lies in the members (with scopes) the template's page sets for its dimension. */
    public static boolean isInnerPageRange(String memberEntity, TemplateModel template, Long memberId) {
        for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
            if (memberEntity.equals(entry.getDimension().getMemberEntityNumber()) && covers(entry, template, memberId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the member lies in the template's range for its dimension: the view point member
     * when the view point fixes one, else the page members; a dimension the template does not
     * limit takes every member.
     */
    public static boolean isInnerRange(String memberEntity, TemplateModel template, Long memberId) {
        boolean limited = false;
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            if (memberEntity.equals(entry.getDimension().getMemberEntityNumber()) && entry.getMember() != null) {
                limited = true;
                if (memberId != null && memberId.equals(entry.getMember().getId())) {
                    return true;
                }
            }
        }
        for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
            if (memberEntity.equals(entry.getDimension().getMemberEntityNumber()) && !entry.getMembers().isEmpty()) {
                limited = true;
                if (covers(entry, template, memberId)) {
                    return true;
                }
            }
        }
        return !limited;
    }

    /**
     * As the three-argument isInnerRange, where unlimitedIsInner tells whether a dimension the
     * template does not limit takes the member.
     */
    public static boolean isInnerRange(String memberEntity, TemplateModel template, Long memberId, boolean unlimitedIsInner) {
        boolean limited = template.getViewPointDimensionEntries().stream().anyMatch(
                e -> memberEntity.equals(e.getDimension().getMemberEntityNumber()) && e.getMember() != null)
                || template.getPageDimensionEntries().stream().anyMatch(
                e -> memberEntity.equals(e.getDimension().getMemberEntityNumber()) && !e.getMembers().isEmpty());
        return limited ? isInnerRange(memberEntity, template, memberId) : unlimitedIsInner;
    }

    /**
     * isInnerRange for a member id given in any form (a number or its text).
     */
    public static boolean isInnerRange(String memberEntity, TemplateModel template, Object memberId) {
        return isInnerRange(memberEntity, template, memberId == null ? null : Long.valueOf(memberId.toString()));
    }

    /**
     * Whether the member, or else the other member (the currency a DC/EC member stands for), is in
     * the template's range.
     */
    public static boolean isInnerRange(String memberEntity, TemplateModel template, long memberId, Long otherId) {
        return isInnerRange(memberEntity, template, Long.valueOf(memberId))
                || (otherId != null && isInnerRange(memberEntity, template, otherId));
    }

    /**
     * As the four-argument isInnerRange, both ids taken as they are, without resolving currency
     * members such as DC/EC.
     */
    public static boolean isInnerRangeNotAnalyCY(String memberEntity, TemplateModel template, long memberId, Long otherId) {
        return isInnerRange(memberEntity, template, memberId, otherId);
    }

    /**
     * Whether the member passes the template's view point: a view point member of the dimension
     * must be the member; a dimension the view point does not fix takes every member.
     */
    public static boolean isViewInnerRange(String memberEntity, TemplateModel template, long memberId) {
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            if (memberEntity.equals(entry.getDimension().getMemberEntityNumber()) && entry.getMember() != null) {
                return entry.getMember().getId() == memberId;
            }
        }
        return true;
    }

    private static boolean covers(PageDimensionEntry entry, TemplateModel template, Long memberId) {
        if (memberId == null || entry.getMembers().isEmpty()) {
            return false;
        }
        Map<Long, Integer> scopes = new HashMap<>(entry.getMembers().size());
        for (Member member : entry.getMembers()) {
            scopes.put(member.getId(), member.getScope());
        }
        String entity = entry.getDimension().getMemberEntityNumber();
        Long dimensionId = "bcm_userdefinedmembertree".equals(entity) ? entry.getDimension().getId() : null;
        return DimensionScope.resolve(entity, template.getModelId(), dimensionId, scopes).contains(memberId);
    }

    /** Whether a member lies in a template's ranges, narrowed by each range asked about. */
    public static class RangeStatus implements Serializable {

        private static final long serialVersionUID = 1L;

        private boolean inner = true;

        public boolean isInner() {
            return inner;
        }

        void narrow(boolean in) {
            inner = inner && in;
        }
    }

    /** Narrows the status to the template's page members of the dimension, when it sets any. */
    public static void handlePageDimRange(RangeStatus status, String memberEntity, TemplateModel template, Object memberId, Object unused) {
        Long id = toId(memberId);
        for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
            if (memberEntity.equals(entry.getDimension().getMemberEntityNumber()) && !entry.getMembers().isEmpty()) {
                status.narrow(covers(entry.getDimension(), entry.getMembers(), template, id));
            }
        }
    }

    /** Narrows the status to the template's view point member of the dimension, when it fixes one. */
    public static void handleViewPointRange(RangeStatus status, String memberEntity, TemplateModel template, Object memberId, Object unused) {
        Long id = toId(memberId);
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            if (memberEntity.equals(entry.getDimension().getMemberEntityNumber()) && entry.getMember() != null) {
                status.narrow(id != null && id.equals(entry.getMember().getId()));
            }
        }
    }

    /** Narrows the status to the template's filter members of the dimension, when it sets any (custom ones apart). */
    public static void handleFilterDimRange(RangeStatus status, String memberEntity, TemplateModel template, Object memberId, Object unused) {
        Long id = toId(memberId);
        for (FilterDimensionEntry entry : template.getFilterDimensionEntries()) {
            if (!memberEntity.equals(entry.getDimension().getMemberEntityNumber())) {
                continue;
            }
            List<Member> members = new ArrayList<>(entry.getMembers().size());
            entry.getMembers().forEach(m -> {
                if (!m.isCustom()) {
                    members.add(m);
                }
            });
            if (!members.isEmpty()) {
                status.narrow(covers(entry.getDimension(), members, template, id));
            }
        }
    }

    /** Narrows the status to the members with the property values of the template's page, when it sets any. */
    public static void handlePagePropRange(RangeStatus status, String memberEntity, TemplateModel template, Object memberId, Object unused) {
        Long id = toId(memberId);
        for (PageDimPropEntry entry : template.getPagePropEntries()) {
            if (memberEntity.equals(entry.getDimension().getMemberEntityNumber()) && !entry.getAllMembProperties().isEmpty()) {
                status.narrow(hasPropertyValue(memberEntity, id, entry.getAllMembProperties()));
            }
        }
    }

    /** Narrows the status to the members with the property values of the template's custom filter members. */
    public static void handleFilterPropRange(RangeStatus status, String memberEntity, TemplateModel template, Object memberId, Object unused) {
        Long id = toId(memberId);
        for (FilterDimensionEntry entry : template.getFilterDimensionEntries()) {
            if (!memberEntity.equals(entry.getDimension().getMemberEntityNumber())) {
                continue;
            }
            List<MembProperty> props = new ArrayList<>(2);
            entry.getMembers().forEach(m -> {
                if (m.isCustom() && m.getMembProperty() != null) {
                    props.add(m.getMembProperty());
                }
            });
            if (!props.isEmpty()) {
                status.narrow(hasPropertyValue(memberEntity, id, props));
            }
        }
    }

    private static boolean hasPropertyValue(String memberEntity, Long memberId, List<MembProperty> props) {
        if (memberId == null) {
            return false;
        }
        for (MembProperty prop : props) {
            String field = QueryMemberDetailsHelper.getDefinedPropertyField(prop.getId());
            if (field != null && QueryServiceHelper.exists(memberEntity, new QFilter[]{
                    new QFilter("id", "=", memberId), new QFilter(field, "=", prop.getId())})) {
                return true;
            }
        }
        return false;
    }

    private static Long toId(Object memberId) {
        return memberId == null ? null : Long.valueOf(String.valueOf(memberId));
    }

    private static boolean covers(Dimension dimension, List<? extends Member> chosen,
            TemplateModel template, Long memberId) {
        if (memberId == null || chosen.isEmpty()) {
            return false;
        }
        Map<Long, Integer> scopes = new HashMap<>(chosen.size());
        for (Member member : chosen) {
            scopes.put(member.getId(), member.getScope());
        }
        String entity = dimension.getMemberEntityNumber();
        Long dimensionId = "bcm_userdefinedmembertree".equals(entity) ? dimension.getId() : null;
        return DimensionScope.resolve(entity, template.getModelId(), dimensionId, scopes).contains(memberId);
    }

    /**
     * The orgs of the model (bcm_entitymembertree, without the root and the exchange-rate orgs) the current user
     * may read, shared copies included: id, number, name, parent, copyfrom, isleaf; with leafOnly the leaves
     * only. Ordered by number.
     */
    public static DynamicObjectCollection getHavePermAllDataOrgSetWithShare(String modelId, boolean leafOnly) {
        return permOrgs(modelId, leafOnly, true);
    }

    /**
     * As getHavePermAllDataOrgSetWithShare, without the shared copies.
     */
    public static DynamicObjectCollection getHavePermOrgSet(String modelId, boolean leafOnly) {
        return permOrgs(modelId, leafOnly, false);
    }

    private static DynamicObjectCollection permOrgs(String modelId, boolean leafOnly, boolean withShare) {
        long model = Long.parseLong(modelId);
        long dimId = MemberReader.getDimensionIdByNum(model, "Entity");
        QFilter filter = PermissionServiceImpl.getInstance(model)
                .getReadOrWritePermFilter(dimId, "bcm_entitymembertree", "id");
        filter.and("model", "=", model);
        filter.and("parent", "!=", 0L);
        filter.and("isexchangerate", "=", false);
        if (!withShare) {
            filter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        }
        if (leafOnly) {
            filter.and("isleaf", "=", true);
        }
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent,copyfrom,isleaf",
                filter.toArray(), "number");
    }
}
