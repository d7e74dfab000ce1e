package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList, MainPage {

    /**
     * 多组织周期表处理
     */
    private void actionCompleteForCtrpt(ReportStatusEnum reportStatus, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult, Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, List<Object> successIds, Set<Long> orgSet, String itemkey) {
        // Returning here also skips the log entries, the page-cache cleanup and the list refresh
        // below.
        if (orgCtCheckTemplateResult == null || orgCtCheckTemplateResult.isEmpty())
            return;
        //查询所有满足编制条件的单表数据，用于复制到多表
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bcm_reportentity", "id,template.id", new QFilter("id", "in", successIds).toArray());
        List<DynamicObject> notSaveCtFail = new ArrayList<>(16);//多表记录不存在--存在失败
        List<DynamicObject> notSaveCt = new ArrayList<>(16);//多表记录不存在--全部成功
        List<Long> saveCtFail = new ArrayList<>(16);//多表记录已存在--部分失败
        List<Long> saveCtFailAll = new ArrayList<>(16);//多表记录已存在--全部失败
        List<Long> saveCt = new ArrayList<>(16);//多表记录已存在--全部成功
        //存储成功报表
        Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList = new HashMap<>(16);
        List<String> failCtNumberList = new ArrayList<>(16);
        // Every pair with a non-empty list must have an entry in orgCtReportMap, or the lookup
        // below throws a NullPointerException.
        orgCtCheckTemplateResult.entrySet().forEach(entry -> {
            Pair<Object, Object> pair = entry.getKey();
            List<Long> failList = entry.getValue().p2;
            List<Long> successList = entry.getValue().p1;
            // A pair with neither successes nor failures writes no record, and it never lands in
            // failCtNumberList.
            if (failList.isEmpty() && successList.isEmpty())
                return;
            DynamicObject dynamicObject = orgCtReportMap.get(pair);//获取多表报表
            // A cycletablerpt id of 0 means no multi-table record exists yet, so one has to be
            // created rather than updated.
            boolean isNotExitCtreport = dynamicObject.getLong("cycletablerpt.id") == 0;
            // Only this branch fills orgCtReportList, so the records saved or updated for failing
            // pairs receive no single-table reports.
            if (failList.isEmpty()) {//全部成功
                if (!orgCtReportList.containsKey(pair)) {
                    orgCtReportList.put(pair, new ArrayList<>(16));
                }
                successList.forEach(id -> {
                    orgCtReportList.get(pair).add(objectMap.get(id));
                });
                if (isNotExitCtreport) {//不存在
                    notSaveCt.add(dynamicObject);
                    return;
                }
                //存在
                saveCt.add(dynamicObject.getLong("cycletablerpt.id"));
                return;
            }
            if (successList.isEmpty()) {//全部失败
                // Any failure, total or partial, records the cycle-table number; the log loop
                // below reads a failure from this list.
                failCtNumberList.add(dynamicObject.getString("cycletable.number"));
                if (isNotExitCtreport) {//不存在
                    notSaveCtFail.add(dynamicObject);
                    return;
                }
                //存在
                saveCtFailAll.add(dynamicObject.getLong("cycletablerpt.id"));
            } else {//部分失败
                failCtNumberList.add(dynamicObject.getString("cycletable.number"));
                if (isNotExitCtreport) {//不存在
                    notSaveCtFail.add(dynamicObject);
                    return;
                }
                //存在
                saveCtFail.add(dynamicObject.getLong("cycletablerpt.id"));
            }

        });
        // Existing records take the requested reportStatus and get check result FAIL, OTHER or
        // SUCCESS depending on the bucket.
        if (!saveCtFailAll.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFailAll.toArray(), CheckResultEnum.FAIL.index, orgCtReportList);
        }
        // New records with any failure are always saved as WEAVING, whatever reportStatus was
        // requested.
        if (!notSaveCtFail.isEmpty()) {
            ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCtFail, ReportStatusEnum.WEAVING, orgCtReportList);
        }

        // New records whose checks all succeeded are always saved as COMPLETE, whatever
        // reportStatus was requested.
        if (!notSaveCt.isEmpty()) {
            ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCt, ReportStatusEnum.COMPLETE, orgCtReportList);
        }
        if (!saveCtFail.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFail.toArray(), CheckResultEnum.OTHER.index, orgCtReportList);
        }
        if (!saveCt.isEmpty()) {
            ReportRecordUtil.updateCtReportStatus(reportStatus, saveCt.toArray(), CheckResultEnum.SUCCESS.index, orgCtReportList);
        }


        // This holds the user's selected list rows as a map from row id to a list of values.
        String billChoseCache = getPageCache().get("billlist_chose_cache");
        if (StringUtils.isNotEmpty(billChoseCache)) {
            Map<String, ArrayList<Object>> listMap = (Map<String, ArrayList<Object>>) SerializationUtils.fromJsonString(billChoseCache, Map.class);
            List selectIds = new ArrayList<>(16);
            String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
            for (Iterator it = listMap.entrySet().iterator(); it.hasNext(); ) {
                selectIds.add(((Map.Entry) it.next()).getKey());
            }
            for (Object selectId : selectIds) {
                //多表的选中缓存有5项
                boolean isCt = listMap.get(selectId.toString()).size() == 5;
                if (!isCt) continue;
                Object org, number, name;
                org = listMap.get(selectId.toString()).get(0);
                number = listMap.get(selectId.toString()).get(2);
                name = listMap.get(selectId.toString()).get(3);
                if ("baritemap_cancel".equals(itemkey)) {
                    // The outcome is looked up by cycle-table number alone. If one org fails,
                    // every selected row with the same number is logged as failed.
                    if (!failCtNumberList.contains(number)) {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", "cancelComplete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，取消编制完成成功。", "ReportListPlugin_53", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    } else {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", "cancelComplete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，取消编制完成失败。", "ReportListPlugin_54", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    }
                }
                if ("baritemap_ok".equals(itemkey)) {
                    if (!failCtNumberList.contains(number)) {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", "complete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，编制完成成功。", "ReportListPlugin_55", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    } else {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", "complete"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，编制完成失败。", "ReportListPlugin_56", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    }
                }

                if ("baritemap_submit".equals(itemkey)) {
                    if (!failCtNumberList.contains(number)) {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin", "submit"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，上报成功。", "ReportListPlugin_139", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    } else {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin", "submit"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，上报失败。", "ReportListPlugin_140", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    }
                }

                if ("baritemap_return".equals(itemkey)) {
                    if (!failCtNumberList.contains(number)) {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin", "return"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回成功。", "ReportListPlugin_45", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    } else {
                        this.writeMultiLangLog(
                                new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin", "return"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回失败。", "ReportListPlugin_46", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                    }
                }
            }
        }

        // The selection is cleared even when no log was written, so the next action cannot reuse
        // it.
        getPageCache().remove("billlist_chose_cache");
        // The org process is committed only on submit, and only when at least one existing
        // multi-table record fully succeeded. Newly created records do not trigger it.
        if ("baritemap_submit".equals(itemkey) && !saveCt.isEmpty()) {
            this.autoCommitOrgProcess(orgSet);
        }
        refreshList();
    }

    /**
     * 共享组织取其来源组织，否则取本组织
     */
    public Long entityStoredOrShared(DynamicObject template) {
        // A non-zero copyfrom marks a shared organisation. Its source org is returned, so data is
        // keyed to the org that stores it.
        if (template.getLong("entity.copyfrom") != 0L) {
            return template.getLong("entity.copyfrom");
        }
        return template.getLong("entity.id");
    }

}
