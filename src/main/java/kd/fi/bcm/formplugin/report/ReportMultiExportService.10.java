package kd.fi.bcm.formplugin.report;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportMultiExportService implements java.io.Serializable,ISupportGZip {
	public DynamicObject scene; //场景
	protected DynamicObject cslscheme_view; //合并方案
	protected DynamicObject scene_view; //展示场景
	protected List<FYPeriodPair> fyPeriodPairs;
	public boolean isJQExport = false;  //是否是组织选择器导出
	/**
	 * When true, only orgs valid in the merge structure for each period pair are exported.
	 */
	protected boolean isFilterEfftiveOrg = true; //是否过滤无效组织
	/**
	 * When false, both the old and the new org permission checks are skipped.
	 */
	protected boolean needCheckOrgPerm = true; //是否需要校验组织权限
	protected boolean fromAEF = false;
	
    long modelId = 0L;
    DynamicObject cyObj_view = null;
    
    /**
     * This holds the effective orgs after they are converted to their traced orgs, plus the
     * mapping from stored id to traced id.
     */
    public static class OrgInfo implements Serializable{
    	private static final long serialVersionUID = 1919734336533967258L;
    	
    	/**
    	 * 存储有效组织信息id和溯源组织id的映射
    	 */
		Map<Long, Long> storageIds2sID;
		
		/**
		 * 存储有效组织的信息容器
		 */
		DynamicObjectCollection sOrgDys;
		
		public OrgInfo(Map<Long, Long> storageIds2sID, DynamicObjectCollection sOrgDys) {
			this.storageIds2sID = storageIds2sID;
			this.sOrgDys = sOrgDys;
		}
		public Map<Long, Long> getStorageIds2sID() {
			return storageIds2sID;
		}
		
		
	}
    
    
    /**
     * 获取数据单位
     *
     * @return
     */
    public String getDataUnitStr() {
        // Codes 1 to 10 map to units from tens up to ten-billions. Any other code yields a single
        // space, not an empty string.
        switch (getTmpDataunit()) {
            case 1:
                return ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin", new Object[0]);
            case 3:
                return ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin", new Object[0]);
            case 10:
                return ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin", new Object[0]);
            default:
                return " ";
        }

    }

    /**
     * 获取数据单位
     *
     * @param tmpDataunit
     * @return
     */
    public String getDataUnitStr(int tmpDataunit) {
        // This is the same mapping as getDataUnitStr(), but for an explicit code.
        switch (tmpDataunit) {
            case 1:
                return ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin", new Object[0]);
            case 3:
                return ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin", new Object[0]);
            case 10:
                return ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin", new Object[0]);
            default:
                return " ";
        }

    }


    /**
     * 处理rpt取数公式名称替换
     *
     * @param tmplModel
     * @param year
     * @param period
     * @param report
     * @param currentOrg
     * @param cell
     * @param cellValue
     * @return
     */
    public String dealRPTFormula(TemplateModel tmplModel, DynamicObject year, DynamicObject period, DynamicObject report,
                                 DynamicObject currentOrg, Cell cell, String cellValue) {
        // rptdate formulas are evaluated by RptFormulaContext. A null result for modifier.name
        // falls back to the current user name. Any other result is cast to String.
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rptdate")) {
            RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), year, period, report);
            Object result = fcontext.getResult();
            if (result == null && cell.getFormula().contains("modifier.name")) {
                cellValue = RequestContext.get().getUserName();
            } else {
                cellValue = (String) result;
            }
        } else {
            // This strips the rptinfo(" ... ") wrapper. For example, rptinfo("entity.name")
            // becomes entity.name.
            String field = cell.getFormula().replace("rptinfo(\"", "").replace("\")", "");
            // Without a report, or for template.data, the value comes from the passed context
            // objects. Otherwise the field is read from the report itself.
            if (report == null || "template.data".equals(field)) {
                switch (field) {
                    case "template.name":
                        cellValue = tmplModel.getName();
                        break;
                    case "currency.name":
                        cellValue = cyObj_view.getString("name");
                        break;
                    case "fyear.name":
                        cellValue = year.getString("name");
                        break;
                    case "period.name":
                        cellValue = period.getString("name");
                        break;
                    case "entity.name":
                        cellValue = currentOrg.getString("name");
                        break;
                    case "modifier.name":
                        cellValue = RequestContext.get().getUserName();
                        break;
                    // scene.name, template.data and unknown fields leave cellValue as passed in.
                    case "scene.name":
                        break;
                    case "template.data":
                        break;
                    default:
                        break;
                }
            } else {
                cellValue = report.getString(field);
            }
        }
        return cellValue;
    }
    
    @SdkDeprecated
    public List<String> doExport_Excels() {
        List<String> fileNames = new ArrayList<>(16);
        return fileNames;
    }

    public List<String> zipFiles(String fileNm) {
        List<String> fileNames = new ArrayList<>(16);
        return fileNames;
    }
    public String zipFile(String fileNm, Map<String, String> fileNmUrlMap) {
        return "";
    }

    public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
    	List<String> fileNames = new ArrayList<>(16);
    	return fileNames;
    }


    public void doMultiExport_jsonFile() {
    }



    public List<String> doExport_Xml() {
        List<String> fileNames = new ArrayList<>(16);
        return fileNames;
    }
	
	public TempReportInfo getTempReportInfo(DynamicObjectCollection orgDoc,List<FYPeriodPair> fyPeriodPairs){
	
		List<Long> idls = new ArrayList<>(16);
        // Sorts the caller's collection in place by member number. For property rows, where
        // org_number is null, it sorts by the property number instead.
        Collections.sort(orgDoc, Comparator.comparing(o1 -> {
            if (o1.getDynamicObject("org_number") == null) {
                return o1.getDynamicObject("definedprop_number").getString("number");
            } else {
                return o1.getDynamicObject("org_number").getString("number");
            }
        }));
        // 0 stands for no consolidation scheme view. It also drives the unfiltered branches below.
        Long schemeId_view = cslscheme_view == null ? 0L : cslscheme_view.getLong("id");
        List<Long> idOnly = new ArrayList<>(16);
        for (DynamicObject dy : orgDoc) {
        	if (dy.get("org_number") != null) {
        		// Outside work-paper pages, a member with range VALUE_10 is taken as is. It is not
        		// expanded by range, not filtered by scheme and not checked for permission here.
        		if(ExportPageSourceEnum.WORKPAPER.getIndex()!=getPageSourceEnum().getIndex() && dy.getInt("membrange") == RangeEnum.VALUE_10.getValue()) {
        			idOnly.add(dy.getDynamicObject("org_number").getLong("id"));
                    continue;
        		}
        		Set<Long> ids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                        dy.getDynamicObject("org_number").getLong("id"), dy.getInt("membrange"),
                        String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                if (!isJQExport) {
                	// Without a scheme view, every id in the range is kept. Otherwise only ids
                	// belonging to the viewed scheme are kept.
                	if(schemeId_view == 0) {
                		idls.addAll(ids);
                	}else {
                		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id",
                                new QFilter[] { new QFilter("id", "in", ids)
                                        .and(new QFilter("cslscheme", "=", schemeId_view)) });
                        Set<Long> filterIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                        idls.addAll(filterIds);
                	}
                }else {
                	idls.addAll(ids);
                }
                
            }else { // 属性
				// Property rows are expanded through the property and filtered by the viewed
				// scheme inside the helper.
				DynamicObject prop = dy.getDynamicObject("definedprop_number");
				Map<Long, Integer> id2Sums = QueryMemberDetailsHelper.getMemberIdsByRange("bcm_entitymembertree", prop.getLong("id"),  prop.getString("number"), dy.getInt("membrange"), getModelId(),schemeId_view);
				idls.addAll(id2Sums.keySet());
            }
        }

        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        boolean isEntityNewPermVersion = ConfigServiceHelper.getBoolParam(modelId, "isNewPermVersion");
        //校验组织权限过滤掉无权限的组织成员
		PermissionService permService = PermissionServiceImpl
				.getInstance(getModelId());
        // The old permission model filters once across all periods. The new model filters per
        // period pair further down. Model managers and exports with needCheckOrgPerm off skip
        // both.
        if(!modelManager && needCheckOrgPerm && !isEntityNewPermVersion){
            //老版本权限解析
            Set<Long> noPermissionIds = permService
                    .matchNoPermMembers(
                            MemberReader
                                    .getDimensionIdByNum(getModelId(),
                                            DimTypesEnum.ENTITY.getNumber()),
                            "bcm_entitymembertree", idls);
            idls.removeAll(noPermissionIds);
        }

        DynamicObjectCollection sOrgDys = null;
        if (!isJQExport()) {
        	// Ids are used directly when the export comes from AEF or no scheme is viewed.
        	if(fromAEF || schemeId_view == 0) {
        		sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
                        new QFilter[] { new QFilter("id", "in", idls) });
        	}else {
        		// 按编码映射到当前合并方案下的组织
                sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                                new QFilter[]{new QFilter("id", "in", idls)});
                List<String> orgNums = sOrgDys.stream().map(m -> m.getString("number")).collect(Collectors.toList());
                DynamicObjectCollection newOrgDy = QueryServiceHelper.query("bcm_entitymembertree", "id",
                        new QFilter[]{new QFilter("number", "in", orgNums).and(new QFilter("cslscheme", "=", schemeId_view))});
                // The mapped rows replace the selection only when none of their ids is already
                // selected. If any scheme row with a selected number is itself selected, the
                // original rows are kept.
                if (newOrgDy.stream().noneMatch(dy -> idls.contains(dy.getLong("id")))) {
                    sOrgDys = newOrgDy;
                }
        	}
        }else {
        	sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
                    new QFilter[] { new QFilter("id", "in", idls) });
        }

        // This is every member of the viewed scheme. When no scheme is viewed, it is the members
        // whose cslscheme is 0.
        DynamicObjectCollection allSchemeView = QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter[] { new QFilter("cslscheme", "=", schemeId_view) });
        // Keys have the form periodPairKey + "|" + org id.
        Set<String> effectiveYPOSets = new HashSet<>(10); // 期间对key|组织id
        List<Long> effIds = new ArrayList<>(16);
        // This is an effectively final copy so the lambda can read it.
        DynamicObjectCollection finalSOrgDys = sOrgDys;
        fyPeriodPairs.forEach(p -> {

            // Each period pair works on its own copy. Removing orgs without permission for one
            // period must not shrink the shared set used by later pairs.
            DynamicObjectCollection temOrgs = new DynamicObjectCollection();
            temOrgs.addAll(finalSOrgDys);
            // 权限
			DynamicObject sceneCur = getCurrentScene();
            if(!modelManager && needCheckOrgPerm && isEntityNewPermVersion){
            	PermPackageList orgPermByVersion = permService.getOrgPermByVersion(sceneCur.getLong("id"), p.getFy().getLong("id"),
            			p.getPeriod().getLong("id"));
            	temOrgs.removeIf(d -> 
            		orgPermByVersion.getPermEnum(d.getLong("id")) == null 
    				|| orgPermByVersion.getPermEnum(d.getLong("id")) == PermEnum.NOPERM
    				);
            }
            DynamicObjectCollection orgTree = new DynamicObjectCollection();
            orgTree.addAll(temOrgs);

            Set<Long> orgId = new HashSet<>();
            if (isFilterEfftiveOrg()) {
                FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneCur.getLong("id"), p.getFy().getString("number"),
                        p.getPeriod().getLong("id"));
                // Effective ids are read from allSchemeView after this call. The same collection
                // is reused for every period pair.
                EntityVersioningUtil.filterOrgsByMergeStruct(param, allSchemeView);
                orgId.addAll(orgTree.stream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
                Set<Long> effOrgIds = allSchemeView.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                orgId.retainAll(effOrgIds);
            }
            orgTree.forEach(org -> {
            	// With the effectiveness filter off, orgId stays empty and every org in the tree
            	// is kept.
            	if(isFilterEfftiveOrg() && !orgId.contains(org.getLong("id"))) {
            		return;
            	}
                effIds.add(org.getLong("id"));
                effectiveYPOSets.add(p.getKey() + "|" + org.getString("id"));
            });

            // These are the ids this pair admitted, used to avoid adding the kept-as-is ids twice.
            Set<Long> orgIds1 = orgTree.stream().filter(f -> orgId.contains(f.getLong("id"))).map(org -> org.getLong("id")).collect(Collectors.toSet());
			if (!isFilterEfftiveOrg()) {
				orgIds1 = orgTree.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
			}
			// Ids kept as is are added for every period pair, even when the effectiveness filter
			// or per-period permission dropped them. They are skipped only when the pair already
			// admitted them, so no duplicate key is added.
			for (Long id : idOnly) {
				if (!orgIds1.contains(id)) {
					effIds.add(id);
					effectiveYPOSets.add(p.getKey() + "|" + id);
				}
			}
        });

        // 将有效组织转换为溯源组织信息
        OrgInfo orgInfo = transStorageOrg(effIds, effectiveYPOSets);
        // Work-paper pages use every permitted selected id, with copyfrom.id, instead of the
        // traced effective set built above.
        if(ExportPageSourceEnum.WORKPAPER.getIndex()==getPageSourceEnum().getIndex()) {
        	sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom.id",
                    new QFilter[] { new QFilter("id", "in", idls) });
        }else {
			sOrgDys = orgInfo.sOrgDys;
        }
        List<Long> ids = sOrgDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        List<String> orgIds = sOrgDys.stream().map(m -> m.getString("id")).collect(Collectors.toList());
        Map<String, Long> orgNum2Ids = sOrgDys.stream()
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (o1, o2) -> o1));
        if (!isJQExport()) {
        	// With a scheme view, orgIds is rebuilt in the order DimMemberSortUtil returns.
        	// Numbers it does not return drop the org from orgIds, though the org stays in ids.
        	if (schemeId_view != 0) {
        		List<String> seqIds = new ArrayList<>(ids.size());
        		List<String> seqNums = DimMemberSortUtil.getMemberIds(getModelId(), DimTypesEnum.ENTITY.getNumber(), schemeId_view, effIds);
        		for (String orgNum : seqNums) {
        			if (orgNum2Ids.containsKey(orgNum)) {
        				seqIds.add(String.valueOf(orgNum2Ids.get(orgNum)));
        			}
        		}
				orgIds = seqIds;
        	}
        }
        JQExport(ids, orgIds, idls);
        Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                "id,number,orgcode,name,isleaf,currency.number,simplename,cslscheme.id",
                new QFilter[]{new QFilter("id", "in", ids)});
        // Insertion order follows the map returned by loadFromCache. Keys are cast to Long.
        Map<Long, DynamicObject> id2OrgDys = new LinkedHashMap<>(orgDoc.size());
        for (Map.Entry<Object, DynamicObject> entry : id2Dys.entrySet()) {
            id2OrgDys.put((Long) entry.getKey(), entry.getValue());
        }
        boolean isWorkPaper = ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex();
        Map<String, DynamicObject> removeReports = new HashMap<>(16);
        Map<String, DynamicObject> exitReports = new HashMap<>(16);
        // Work-paper pages skip the lookup of existing reports, so removeReports and exitReports
        // stay empty.
        if (!isWorkPaper) {
            QFilter exitFilter = getReportQFilter(false, id2OrgDys.keySet());
            List<DynamicObject> exitReportls = getAllExitReport(exitFilter);
            QFilter otherExitFilter = getReportQFilter(true, id2OrgDys.keySet());
            List<DynamicObject> otherExitReports = getAllExitReport(otherExitFilter);
            exitReports = getExitReportMap(id2OrgDys, exitReportls, orgInfo);
            Map<String, DynamicObject> otherStatusReports = getExitReportMap(id2OrgDys, otherExitReports, orgInfo);
            // Reports in both status groups are merged. On an equal key, the other-status entry
            // wins.
            removeReports.putAll(exitReports);
            removeReports.putAll(otherStatusReports);
        }
        // 获取所有模板
        Map<Object, DynamicObject> allTemps = getAllTemplate();
        // 获取不存在的报表key
        List<String> notExitReports = getNotExitReportKey(removeReports, allTemps, fyPeriodPairs, orgIds);
        // 根据数据库数据封装导出信息
        List<ReportExportInfo> reportExportInfos = classifySheet2JsonObject(fyPeriodPairs, notExitReports, exitReports,
                id2OrgDys);
        List<ReportExportInfo> effectiveReportExportInfos = new ArrayList<>(10);
        for (ReportExportInfo re : reportExportInfos) {
        	// AEF exports drop all unweavings, so only weavings are filtered and exported.
        	if(fromAEF) {
        		re.setUnweavings(new ArrayList<>());
        	}
            List<String> unweavings = re.getUnweavings();
            List<String> effectiveUnweavings = new ArrayList<>(10);
            unweavings.forEach(unweaving -> {
                // The text after the last "|" is dropped and the rest must match a "pairKey|orgId"
                // entry. For example, "pk|101|7" is kept only if "pk|101" is in effectiveYPOSets.
                // A key with no "|" makes substring throw.
                String effectiveUnweavingString = unweaving.substring(0, unweaving.lastIndexOf("|"));
                if (effectiveYPOSets.contains(effectiveUnweavingString)) {
                    effectiveUnweavings.add(unweaving);
                }
            });
            Map<String, DynamicObject> weavings = re.getWeavings();
            Map<String, DynamicObject> effectiveWeavings = new HashMap<>(16);
            // Reports without weavings end up with an empty map, not null.
            if (weavings != null){
				for (Map.Entry<String, DynamicObject> weaving : weavings.entrySet()) {
					String effectiveWeavingString = weaving.getKey().substring(0, weaving.getKey().lastIndexOf("|"));
					if (effectiveYPOSets.contains(effectiveWeavingString)) {
						effectiveWeavings.put(weaving.getKey(), weaving.getValue());
					}
				}
            }
            re.setWeavings(effectiveWeavings);
            re.setUnweavings(effectiveUnweavings);
            effectiveReportExportInfos.add(re);
        }
        Set<Long> set = new HashSet<>();
        // Template keys are converted to Long through their string form.
        allTemps.keySet().forEach(k -> set.add(Long.valueOf(String.valueOf(k))));
        // Work-paper pages get an empty allocation map.
        Map<Long, Set<Long>> allocaMap = isWorkPaper ? new HashMap<>(16) : getAllTemplateIdByModelAndOrg(getModelId(), set);
        TempReportInfo tempReportInfo =  new TempReportInfo(effectiveReportExportInfos, allocaMap, allTemps, id2OrgDys, orgIds,
                getPageSourceEnum());
        tempReportInfo.setOrgInfo(orgInfo);
        return tempReportInfo;
	}
	
	
	/**
	 * The display scene is preferred, with the main scene as the fallback.
	 */
	private DynamicObject getCurrentScene() {
		DynamicObject sceneCur = scene_view;
		if (sceneCur == null) {
			sceneCur = scene;
		}
		return sceneCur;
	}
}
