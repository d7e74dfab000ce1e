package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;

/**
 * Page dimension settings of report pages.
 */
public class DefaultPageDimSettingUtil {

    private DefaultPageDimSettingUtil() {
    }

    /**
     * Ids of the model's audit-trail members whose data source is report entry: only on these
     * may formulas fetch data.
     */
    public static Set<Long> collectCanCalAt(long modelId) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject at : QueryServiceHelper.query("bcm_audittrialmembertree", "id,datasource",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String ds = at.getString("datasource");
            if (ds != null && ds.contains(DataSourceEnum.REPORTENTRY.getOIndex())) {
                ids.add(at.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The templates whose page currency is set to members other than the entity currency EC (so
     * their formulas would fetch into a converted currency), by organisation they are distributed
     * to; organisations without such a template are absent. Ids that are no template (an org row's) are
     * left out.
     */
    public static Map<Long, Set<Long>> getOrgIdAndNotEc(String modelNumber, Set<Long> orgIds, Set<Long> templateIds) {
        Set<Long> notEc = new HashSet<>(8);
        for (TemplateModel template : TemplateUtil.batchGetTemplateModel(new ArrayList<>(templateIds), null, true)) {
            for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
                if ("Currency".equals(entry.getDimension().getNumber()) && !entry.getMembers().isEmpty()
                        && entry.getMembers().stream().noneMatch(m -> "EC".equals(m.getNumber()))) {
                    notEc.add(template.getId());
                }
            }
        }
        Map<Long, Set<Long>> result = new HashMap<>(orgIds.size());
        if (!notEc.isEmpty()) {
            TemplateDistributionOrgUtil.getOrgDisTemplateMap(MemberReader.findModelIdByNum(modelNumber), notEc, orgIds).forEach((orgId, templates) -> {
                if (!templates.isEmpty()) {
                    result.put(orgId, templates);
                }
            });
        }
        return result;
    }

    /**
     * The organisation and template pairs whose page audit-trail dimension (the template's entry
     * in templateAtPage) is limited to members none of which may fetch data by formula (see
     * collectCanCalAt).
     */
    public static HashMultimap<Long, Long> checkAudit(String modelNumber, Multimap<Long, Long> orgTemplates,
            Map<Long, Object> templateAtPage) {
        Set<Long> canCal = collectCanCalAt(MemberReader.findModelIdByNum(modelNumber));
        Set<Long> blocked = new HashSet<>(8);
        templateAtPage.forEach((templateId, entry) -> {
            if (entry instanceof PageDimensionEntry) {
                List<Member> members = ((PageDimensionEntry) entry).getMembers();
                if (!members.isEmpty() && members.stream().noneMatch(m -> canCal.contains(m.getId()))) {
                    blocked.add(templateId);
                }
            }
        });
        HashMultimap<Long, Long> result = HashMultimap.create();
        orgTemplates.entries().forEach(e -> {
            if (blocked.contains(e.getValue())) {
                result.put(e.getKey(), e.getValue());
            }
        });
        return result;
    }

    /**
     * The page members chosen for the templates (bcm_pageselect rows of the orgs and of org 0, rows of type "1"
     * left out) as text per "templateId_orgId": "dimension name:member text" joined by ";", the member text its
     * number when byNumber, else its name.
     */
    public static Map<String, Object> getAllselectPagesByCondition(String modelNumber, List<Long> templateIds, Set<Long> orgIds,
            boolean byNumber) {
        Map<String, Object> result = new HashMap<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        Set<Long> orgs = new HashSet<>(orgIds == null ? new HashSet<>(0) : orgIds);
        orgs.add(0L);
        QFilter filter = new QFilter("template", "in", templateIds).and("org", "in", orgs).and("type", "!=", "1");
        Map<String, StringBuilder> texts = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_pageselect",
                "template.id,org.id,dimension.name,dimension.membermodel,member", filter.toArray(), "dimension.dseq")) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelNumber,
                    row.getString("dimension.membermodel"), row.getLong("member"));
            StringBuilder text = texts.computeIfAbsent(row.getLong("template.id") + "_" + row.getLong("org.id"), k -> new StringBuilder());
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(row.getString("dimension.name")).append(':').append(byNumber ? member.getNumber() : member.getName());
        }
        texts.forEach((k, v) -> result.put(k, v.toString()));
        return result;
    }

    /**
     * Whether a page member chosen for the template's formula fetch (bcm_pageselect rows of the
     * template, type "1" left out) is no longer among the members the template's page dimension
     * offers.
     */
    public static boolean isChangeforPageSetting(TemplateModel template) {
        Map<String, Set<Long>> offered = new HashMap<>(8);
        template.getPageDimensionEntries().forEach(e -> {
            Set<Long> ids = offered.computeIfAbsent(e.getDimension().getNumber(), k -> new HashSet<>(8));
            e.getMembers().forEach(m -> ids.add(m.getId()));
        });
        QFilter filter = new QFilter("template", "=", template.getId()).and("type", "!=", "1");
        for (DynamicObject row : QueryServiceHelper.query("bcm_pageselect", "dimension.number,member", filter.toArray())) {
            Set<Long> ids = offered.get(row.getString("dimension.number"));
            if (ids != null && !ids.contains(row.getLong("member"))) {
                return true;
            }
        }
        return false;
    }
}
