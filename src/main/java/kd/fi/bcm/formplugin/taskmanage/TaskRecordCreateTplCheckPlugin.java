/*
 * List plugin that shows which report templates a task activity tab covers for the current
 * organization. On new data it reads the tab info from the parent page's cache and records whether
 * the tab is a cycle table. It then narrows the tab's template ids in up to three steps: it
 * returns nothing if the tab doesn't apply to the organization's leaf or non-leaf kind, it drops
 * templates whose exception range covers the organization, and, when the model parameter is on, it
 * replaces the list with what the commit-status query reports. Both bill lists are refreshed with
 * the same ids, one of them forced empty, and only the matching list is shown. The cycle flag
 * lives in a field and in the page cache, so setCycletable must run before either refresh.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 任务执行模板检查插件
 */
public class TaskRecordCreateTplCheckPlugin extends AbstractBaseListPlugin implements TaskRecordCreateBase {

    private static final String BILLLISTAP_TPL = "billlistaptpl";
    private static final String BILLLISTAP_CYCLE = "billlistapcycle";
    /**
     * Page-cache key holding the cycle flag as "true"/"false" text, so the value outlives this
     * plugin instance.
     */
    private static final String IS_CYCLETABLE = "isCycletable";
    /**
     * Null until first read or set; the boxed type marks "not loaded yet".
     */
    private Boolean isCycletable;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取模板id
        List<Long> ids = getTemplateIdsByActivityId();
        // Both refreshes read the flag just set by getTemplateIdsByActivityId, so this order
        // matters.
        refreshBillListTpl(ids);
        refreshBillListCycle(ids);
        // 控制显示的list
        getView().setVisible(!isCycletable(), BILLLISTAP_TPL);
        getView().setVisible(isCycletable(), BILLLISTAP_CYCLE);
    }

    @Override
    public long getModelId() {
        // Falls back to "KEY_MODEL_ID" in the parent page cache when the base plugin gives no
        // valid id; an empty value yields 0, and non-numeric text would make Long.parseLong throw.
        long modelId = super.getModelId();
        if (!LongUtil.isvalidLong(modelId)) {
            String seria = getParentPageCache().get("KEY_MODEL_ID");
            modelId = StringUtils.isNotEmpty(seria) ? Long.parseLong(seria) : 0L;
        }
        return modelId;
    }

    private boolean isCycletable() {
        // Loads lazily from the page cache; a missing or empty value, or any text other than
        // "true" ignoring case, counts as false.
        if (null == isCycletable) {
            String seria = getPageCache().get(IS_CYCLETABLE);
            isCycletable = StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : false;
        }
        return isCycletable;
    }

    private void setCycletable(boolean isCycletable1) {
        // Writes the field and the cache together so a later instance reading the cache sees the
        // same value.
        isCycletable = isCycletable1;
        getPageCache().put(IS_CYCLETABLE, String.valueOf(isCycletable1));
    }

    private IPageCache getParentPageCache() {
        return getView().getParentView().getPageCache();
    }

    /**
     * 根据业务活动、分录-常规表模板/循环表模板获取要看到的表。
     * 
     * @return List<Long>
     */
    private List<Long> getTemplateIdsByActivityId() {
        TaskActivityTabInfo info = getTaskActivityTabInfo(getParentPageCache());
        setCycletable(info.isCycleTable());
        return filterExceptionTpl(info);
    }

    private void refreshBillListTpl(List<Long> templateIds) {
        BillList billList = getControl(BILLLISTAP_TPL);
        // 清除数据
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        if (!isCycletable()) {
            // The regular list adds a data-subset filter on top of the ids; the cycle list below
            // filters by id alone.
            fp.getQFilters().add(new QFilter("id", "in", templateIds));
            // 数据子集过滤
            fp.getQFilters().add(TemplatePermCrossUtil.getCommonTemplateQfilter(false, getModelId(), false));
        } else {
            // if empty then cannot see any thing
            fp.getQFilters().add(new QFilter("1", "=", 0));
        }
        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }

    private void refreshBillListCycle(List<Long> templateIds) {
        BillList billList = getControl(BILLLISTAP_CYCLE);
        // 清除数据
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        if (isCycletable()) {
            fp.getQFilters().add(new QFilter("id", "in", templateIds));
        } else {
            // if empty then cannot see any thing
            fp.getQFilters().add(new QFilter("1", "=", 0));
        }
        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }

    private Long getOrgId() {
        // The organization comes from the "pkId" form parameter: an invalid id gives 0, otherwise
        // the bcm_taskcreate_dis record is loaded and its member field is returned.
        String pkId = (String) getFormCustomParam("pkId");
        if (!LongUtil.isvalidLong(pkId)) {
            return 0L;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkId), "bcm_taskcreate_dis");
        return dyn.getLong("member");
    }

    /**
     * <pre>
     *  分录增加区分处理
     *  1、按当前组织是明细还是汇总，判断是否应用。
     *  2、排除例外范围包含当前组织的模板。
     *  3、筛选parameter开关，然后找到对应的已报模板
     * </pre>
     */
    private List<Long> filterExceptionTpl(TaskActivityTabInfo info) {
        Long curOrgId = getOrgId();
        Long modelId = getModelId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, curOrgId);
        // 明细组织看是否应用明细，汇总组织看是否应用汇总
        if ((info.isApplyDetail() && orgNode.isLeaf()) || (info.isApplyUnit() && !orgNode.isLeaf())) {
            List<Long> reportTplId = info.getReportTplId();
            List<TaskRecordTplModel> list = info.getExceptiontpl();

            Dimension dimension = TaskRecordServiceHelper
                .getDimensionByTaskTemplate(getTaskTemplateModelFromCache(getParentPageCache()));
            // Without a dimension, the tab's full list comes back with no exception or parameter
            // filtering.
            if (null == dimension) {
                // 不存在这个维度，直接返回
                return info.getReportTplId();
            }
            // 模板到例外组织的映射
            Map<Long, Set<Long>> tplToExceptionOrgMap = new HashMap<>(16);
            
            
            // Merges several exception models for the same template into one set. Example: two
            // models for template 5 with ranges {10,11} and {12} give 5→{10,11,12}.
            for (TaskRecordTplModel item : list) {
                Set<Long> orgIds = tplToExceptionOrgMap.getOrDefault(item.getTemplate(), new HashSet<>(16));
                orgIds.addAll(TaskRecordServiceHelper.getRangeOrgIdsByDisDim(modelId, dimension, item));
                tplToExceptionOrgMap.put(item.getTemplate(), orgIds);
            }

            List<Long> effectTplId = new ArrayList<>(10);
            // Keeps reportTplId order and duplicates, dropping a template only when its exception
            // set contains the current organization. Example: ids [5,6], map 5→{10,11,12},
            // organization 11 gives [6].
            for (Long tplId : reportTplId) {
                Set<Long> exceptOrgIds = tplToExceptionOrgMap.get(tplId);
                if (null == exceptOrgIds) {
                    effectTplId.add(tplId);
                } else {
                    if (!exceptOrgIds.contains(curOrgId)) {
                        effectTplId.add(tplId);
                    }
                }
            }
            
            //开关控制取值原则，是否显示公司下，全部表，包含没录入过的表。
            boolean isFilterOrgTpl = ParamSettingServiceHelper.getBoolean(modelId,"isTaskTplFilterOrgTpl");
            if(isFilterOrgTpl) {
            	//获取任务过滤成员
            	Tuple<Long,Long,Long> taskFilterParams = this.getTaskFilterParams();
            	// Skipped when nothing is left or when no scene/year/period triple could be built,
            	// leaving the exception-filtered list as is.
            	if(!effectTplId.isEmpty() && taskFilterParams != null) {
            		// 实际录入记录
            		IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(modelId), "Currency", "DC");
            		RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, taskFilterParams.p1, taskFilterParams.p2, taskFilterParams.p3, DCNode.getId(), true);
            		params.setUnCheckUserPerm(true);
            		params.setTemplateIds(new HashSet<>(effectTplId));
            		Set<Long> orgIdSet = new HashSet<>();
            		orgIdSet.add(orgNode.getId());
            		params.setOrgIds(orgIdSet);
            		Map<Long,ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
            		ReportEditStatus reportStatus = reportCommitStatus.get(orgNode.getId());
            		// With no status entry for the organization, the exception-filtered list is
            		// kept; otherwise it is replaced wholesale by the templates the status
            		// reports.
            		if(reportStatus != null) {
            			effectTplId = reportStatus.getAllTemplates();
            		}
            	}
            }
           
            return effectTplId;
        }
        return new ArrayList<>(10);
    }
    
    private TaskRecordModel getTaskRecordModelFromCache()
    {
        IPageCache pageCache = getParentPageCache();
        // The parent cache holds the task record model as serialized text under "taskRecordModel",
        // turned back by deSerializedBytes; empty text gives null.
        String serial = pageCache.get("taskRecordModel");
        if (StringUtils.isNotEmpty(serial)) {
            return (TaskRecordModel) deSerializedBytes(serial);
        }
       return null;
    }
    private Tuple<Long,Long,Long> getTaskFilterParams() {
    	TaskRecordModel taskRecordModel = getTaskRecordModelFromCache();
    	if(null != taskRecordModel)
    	{
    		List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntry = taskRecordModel.getTaskRecordModelFilterMemEntry();
    		// Reads entries by position as scene, year and period; any count other than three
    		// returns null, which turns off the parameter filtering.
    		if(taskRecordModelFilterMemEntry.size() == 3) {
    			 TaskRecordModelFilterMemEntry scene = taskRecordModelFilterMemEntry.get(0);
                 TaskRecordModelFilterMemEntry year = taskRecordModelFilterMemEntry.get(1);
                 TaskRecordModelFilterMemEntry period = taskRecordModelFilterMemEntry.get(2);
                 return Tuple.create(scene.getMemberId(), year.getMemberId(), period.getMemberId());
    		}
    	}
    	return null;
    }
}
