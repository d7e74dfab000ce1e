package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;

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
}
