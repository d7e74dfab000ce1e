package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportMultiExportService implements  Serializable, ISupportGZip {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
	
	protected DynamicObject process;
	
	protected DynamicObject scene_view;
	
	protected Map<String,DynamicObject> cyNumber2Dy = new HashMap<>(16);
	
	protected List<String> mcStatus ;
	
	public DynamicObjectCollection tempDoc;
	
	protected Table<String,Long,Long> srcTmp2RightId = HashBasedTable.create();
	
	protected List<FYPeriodPair> fyPeriodPairs;
	
	protected List<Long> unExportOrgs = Collections.synchronizedList(new ArrayList<Long>(16));
	
	public boolean isJQExport = false;
	
	protected boolean isFromRegularReport = false;
	
	protected Long isSchemeId = 0L;
	
	protected Set<String> noEffectiveOrg = new HashSet<>(16);
	
	long modelId = 0l;
	
	DynamicObject cyObj_view = null;

	public List<ReportExportInfo.FilterDomainAnalyier> getFilterAnalyier() {
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
		for(DynamicObject temp : tempDoc) {
			if (!temp.getDataEntityType().getProperties().containsKey("filterdimdata")) {
				// break, not continue: once a row's type lacks the field, no later row is
				// examined.
				break;
			}
			String filterDimData = temp.getString("filterdimdata");
			if(!StringUtils.isEmpty(filterDimData)) {
				List<List<JSONObject>> result = new LinkedList<>();
				JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
				if(dims != null) {
					List<List<JSONObject>>  dims_Membs = new ArrayList<>(16);
					for(Object dim : dims) {
						JSONObject dimObj = (JSONObject)dim;
						JSONArray membs = dimObj.getJSONArray("members");
						if(membs!=null) {
							List<JSONObject> membls =  membs.toJavaList(JSONObject.class);
							// 增加对应的维度信息
							for(JSONObject membl:membls) {
								// Each member carries its dimension under "dim" so every
								// combination from the cross product still knows which dimension
								// each member belongs to.
								membl.put("dim", dimObj);
							}
							dims_Membs.add(membls);
						}
					}
					// Builds every combination of one member per dimension, e.g. 3 and 2 members
					// give 6 combinations; a dimension without a members array is left out rather
					// than producing nothing.
					CartesianUtil.descarteObjs(dims_Membs,result,0,new ArrayList<JSONObject>(16));
				}
				// An analyzer is still added when the parsed array is null, with an empty
				// combination list.
				filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"),temp.getString("report_number.number"),result));
			}
		}
		return filterAnalyiers;
	}
	
	/** 获取上下文页面的过滤维度*/
	public List<ReportExportInfo.FilterDomainAnalyier> getPageFilterAnalyier() {
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
		for(DynamicObject temp : tempDoc) {
			if(!temp.getDataEntityType().getProperties().containsKey("filtercommdimdata")) {
				break;
			}
			String filterDimData = temp.getString("filtercommdimdata");
			if(!StringUtils.isEmpty(filterDimData)) {
				List<List<JSONObject>> result = new LinkedList<>();
				JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
				if(dims != null) {
					List<List<JSONObject>>  dims_Membs = new ArrayList<>(16);
					for(Object dim : dims) {
						JSONObject dimObj = (JSONObject)dim;
						JSONArray membs = dimObj.getJSONArray("members");
						if(membs!=null) {
							List<JSONObject> membls =  membs.toJavaList(JSONObject.class);
							// 增加对应的维度信息
							for(JSONObject membl:membls) {
								membl.put("dim", dimObj);
							}
							dims_Membs.add(membls);
						}
					}
					CartesianUtil.descarteObjs(dims_Membs,result,0,new ArrayList<JSONObject>(16));
				}
				filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"),temp.getString("report_number.number"),result));
			}
		}
		return filterAnalyiers;
	}
	
	public void JQExport(List<Long> ids,List<String> orgIds,List<Long> idls) {
		// Does nothing unless this is a scheduled export.
		if(isJQExport) {
			log.info("JQExport start ids: "+ids);
			List<Long> mapOrgIds = new ArrayList<Long>(16);
			//检查映射
			QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[] {new QFilter("schemeid", "=", this.isSchemeId)})
				.forEach(dyn->{
					mapOrgIds.add(dyn.getLong("targmembid"));
				});
			
			/** 方案应用的对象 */
			DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", 										
					"entity.id,entity.number,range,applytype",
					new QFilter[] { new QFilter("model", "=", this.modelId),
							new QFilter("scheme", "=", this.isSchemeId) },"scheme, applytype desc");
			
			Set<Long >assignIds = new HashSet<>(10);
			//近些方案应用的对象
			for (DynamicObject dyn : assignOrgs) {
				String applytype = dyn.getString("applytype");
				new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"),
						dyn.getString("entity.number"), dyn.getInt("range"), false, this.modelId)
						.matchItems(item -> {
							Long orgId = LongUtil.toLong(item.id);
							Set<Long> orgIdSet = new HashSet<>(16);
							orgIdSet.add(orgId);
							// Members are compared by base tree node id so that a member and its
							// copies count as one organization.
							orgIdSet = getBaseIdSet(orgIdSet);
							if ("0".equals(applytype)) {
								assignIds.removeAll(orgIdSet);
							} else {
								assignIds.addAll(orgIdSet);
							}

						});

			}
			Set<Long> noEffOrgIds = new HashSet<Long>(10);
			// 取出所有参与关联方抵消的组织base
			List<Long> newMapOrgIds = getBaseIdList(mapOrgIds);
			// 取所有被选择的leaf组织base
			List<Long> newIdls = getBaseIdList(idls);

			// A selected org is dropped when it has no mapping in the scheme, or, outside regular
			// reports, is not assigned to the scheme either; dropped names are collected for
			// reporting.
			Iterator<Long> it = newIdls.iterator();
			while (it.hasNext()) {
				Long id = it.next();
				if (isFromRegularReport()) {
					if (!newMapOrgIds.contains(id)) {
						it.remove();
						noEffOrgIds.add(id);
					}
				} else {
					if (!assignIds.contains(id) || !newMapOrgIds.contains(id)) {
						it.remove();
						noEffOrgIds.add(id);
					}
				}

			}
			if (!noEffOrgIds.isEmpty()) {
				DynamicObjectCollection noEffOrgs = QueryServiceHelper.query("bcm_entitymembertree",
						"id,name", new QFilter[] { new QFilter("id", "in", noEffOrgIds) });
				noEffOrgs.forEach(dyn -> {
					noEffectiveOrg.add(dyn.getString("name"));

				});
			}

			if(isFromRegularReport()) {
				// ids and orgIds are changed in place, so callers must pass mutable lists; every
				// orgId must parse as a long.
				orgIds.removeIf(id-> {
					return !newMapOrgIds.contains(Long.parseLong(id)) ;
				});
				ids.removeIf(id->{
					return !newMapOrgIds.contains(id);
				});
			}else {
				orgIds.removeIf(id-> {
					return !assignIds.contains(Long.parseLong(id)) || !newMapOrgIds.contains(Long.parseLong(id)) ;
				});
				ids.removeIf(id->{
					return !assignIds.contains(id) || !newMapOrgIds.contains(id);
				});
			}
			log.info("JQExport afterRemoveAssign ids: "+ids);
			if(unExportOrgs!=null && !unExportOrgs.isEmpty()) {
				orgIds.removeIf(id-> {
					return unExportOrgs.contains(Long.parseLong(id));
				});
				ids.removeIf(id->{
					return unExportOrgs.contains(id);
				});
			}
			log.info("JQExport afterUnExportOrg ids: "+ids);
			//组织状态
			if(mcStatus!=null && !mcStatus.isEmpty()) {//如果过滤组织状态
				// Status is read for the first fiscal year and period pair only, so the list must
				// be non-empty whenever status filtering is on.
				FYPeriodPair pair = this.fyPeriodPairs.get(0);
				Map<Long, McStatus> orgStatus = McStatus.batchGetMcStatus(this.modelId, ids, this.scene_view.getLong("id"), pair.getFy().getLong("id"), pair.getPeriod().getLong("id"));
				Map<String,String> statusLog = new HashMap<>(16);
				// Orgs with no entry in the status map are never removed here.
				orgStatus.forEach((k,v)-> {
					statusLog.put(String.valueOf(k), v.toString());
					if(mcStatus.contains("B") && v.getFlow().isNeeded()) {
						return ;
					}
					if(mcStatus.contains("C") && v.getFlow().isSubmit()) {
						return ;
					}
					if(mcStatus.contains("D") && v.getArchive().isArchive()) {
						return ;
					}
					// k is a Long, so this is remove(Object) rather than removal by index; an org
					// is kept only if it matches at least one selected status.
					ids.remove(k);
					orgIds.remove(String.valueOf(k));
				});
				log.info("JQExport orgStatus: "+JSONObject.toJSONString(statusLog)+":modelId:"+this.modelId+":ids:"+ids+":scene_view:"+this.scene_view.getLong("id")+":getFy:"+pair.getFy().getLong("id")+":getPeriod:"+pair.getPeriod().getLong("id"));
			log.info("JQExport afterMcStatus ids: "+ids);
			}
		}
	}

	public List<Long> getBaseIdList(List<Long> mapOrgIds) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		List<Long> newList = new ArrayList<Long>(10);
		if (mapOrgIds.isEmpty()) {
			return newList;
		}
		// One output entry per input id, in input order, duplicates included.
		for (Long id : mapOrgIds) {
			newList.add(
					MemberReader.findEntityMemberById(modelCube, id).getBaseTreeNode().getId());
		}
		return newList;
	}

	private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		Set<Long> newSet = new HashSet<Long>(10);
		if (selectOrgs.isEmpty())
			return newSet;
		for (Long id : selectOrgs) {
			IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
			// Members whose lookup returns id -1 are dropped from the result.
			if (entityMemberById.getId() != -1) {
				newSet.add(entityMemberById.getBaseTreeNode().getId());

			}
		}
		return newSet;
	}
	
	/**
	 * 获取填报组织属性的组织
	 */
	private OrgInfo transStorageOrg(List<Long> idls,Set<String> effectiveYPOSets) {
		DynamicObjectCollection memID2Dys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom.id", new QFilter[] {
				new QFilter("id", "in", idls)
		});
		Map<String, String> sourceID2storageIds = memID2Dys.stream().collect(Collectors.toMap(k->k.getString("id"), v->v.getString("copyfrom.id")));
		// Maps each storage org (copyfrom id, or the member's own id when copyfrom is null or 0)
		// back to the selected member; when two members share a storage org, the first row wins.
		Map<Long, Long> storageIds2sID = memID2Dys.stream().collect(Collectors.toMap(k->{
			if(k.get("copyfrom.id") ==null || k.getLong("copyfrom.id")==0l) {
				return k.getLong("id");
			}
			return k.getLong("copyfrom.id");
		}, v->v.getLong("id"),(k1,k2)->k1));
		// Work papers skip storage-org translation: ids map to themselves, effective keys are left
		// unchanged, and the selected members themselves are returned.
		if(ExportPageSourceEnum.WORKPAPER.getIndex()==getPageSourceEnum().getIndex()) {
			Map<Long, Long> wpstorageIds2sID = memID2Dys.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v.getLong("id"),(k1,k2)->k1));
			return new OrgInfo(wpstorageIds2sID, memID2Dys);
		}
		Set<String> newEffectiveYPOSets = new HashSet<>(16);
		for(String effectiveYPO : effectiveYPOSets) {
			// Effective keys are pipe-separated with the organization id in the third segment, so
			// a key whose org was synced from id 900 is rewritten to carry 900 instead.
			String key = effectiveYPO.split("\\|")[2];
			//替换同步组织的组织id，为真实id
			if(sourceID2storageIds.containsKey(key) && !"0".equals(sourceID2storageIds.get(key))) {
				effectiveYPO = effectiveYPO.replace(key, sourceID2storageIds.get(key));
			}
			newEffectiveYPOSets.add(effectiveYPO);
		}
		// The caller's set is updated in place, so it holds storage-org keys after this returns.
		effectiveYPOSets.clear();
		effectiveYPOSets.addAll(newEffectiveYPOSets);
		
		List<String> number = memID2Dys.stream().map(m->m.getString("number")).collect(Collectors.toList());
		QFilter numFilter = new QFilter("number", "in", number);
		QFilter sTypeF = new QFilter("storagetype", "!=", "3");
		// For the DIF process only non-leaf members are taken; members with storagetype 3 are
		// always excluded.
		if(process.getString("number").equals("DIF")) {
			sTypeF.and(new QFilter("isleaf", "=", "0"));
		}
		QFilter modelFilter = new QFilter("model", "=", this.modelId);
		DynamicObjectCollection sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id,number", new QFilter[] {numFilter, sTypeF,modelFilter});
		return new OrgInfo(storageIds2sID, sOrgDys);
	}
	
	public static class OrgInfo implements Serializable {
		private static final long serialVersionUID = 1919734336533967258L;
		Map<Long, Long> storageIds2sID;
		DynamicObjectCollection sOrgDys;
		public OrgInfo(Map<Long, Long> storageIds2sID,DynamicObjectCollection sOrgDys) {
			this.storageIds2sID = storageIds2sID;
			this.sOrgDys = sOrgDys;
		}
		public Map<Long, Long> getStorageIds2sID() {
			return storageIds2sID;
		}
		
	}
	
	/**
	 * 从生成好的报表中获取这一组的报表key，EC、DC币种按组织换算出的币种匹配
	 */
	public Map<String,DynamicObject> getExitReportMap(Map<Long, DynamicObject> id2OrgDys,List<DynamicObject> exitReports,OrgInfo orgInfo) {
		Map<String,DynamicObject> key2Reports = new HashMap<String,DynamicObject>(16);
		String cyNumberStr = this.cyObj_view.getString("number");
		long currencyId = this.cyObj_view.getLong("id");
		for(DynamicObject exitReport : exitReports) {
			if("EC".equals(cyNumberStr) || "DC".equals(cyNumberStr)) {
				// For EC and DC the currency is derived per org through its storage org, and
				// cyNumber2Dy must hold the derived currency number.
				String cynumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(this.modelId,
						orgInfo.storageIds2sID.get(exitReport.getLong("entity.id")), this.process.getString("number"), this.cyObj_view.getString("number"), 0L, 0L).p2;
				long cyId = this.cyNumber2Dy.get(cynumber).getLong("id");
				if(exitReport.getLong("currency.id")==cyId) {
					// Key format fiscal year|period|entity id|template id; a later report with the
					// same key replaces the earlier one.
					String key = exitReport.getString("fyear.number")+"|"+exitReport.getString("period.number")+"|"+exitReport.getString("entity.id")+"|"+exitReport.getString("template.id");
					key2Reports.put(key, exitReport);
				}
			}else {
				if(exitReport.getLong("currency.id")==currencyId) {//币种
					String key = exitReport.getString("fyear.number")+"|"+exitReport.getString("period.number")+"|"+exitReport.getString("entity.id")+"|"+exitReport.getString("template.id");
					key2Reports.put(key, exitReport);
				}
			}
		}
		return key2Reports;
	}
	
	public List<String> getAllReportKey(Map<Object,DynamicObject> temps,List<FYPeriodPair> fyPeriodPairs,List<String> orgIds) {
		List<String> keys = new ArrayList<String>(16);
		for(FYPeriodPair pair : fyPeriodPairs) {
			for(String orgId : orgIds) {
				for(Object o : temps.keySet()) {
					// Templates with no mapped template for this period pair are skipped; the list
					// check keeps the first-seen order without duplicates.
					if(this.srcTmp2RightId.get(pair.getKey(), o)!=null) {
						String key = pair.getKey()+"|"+orgId+"|"+this.srcTmp2RightId.get(pair.getKey(), o);
						if(!keys.contains(key)) {
							keys.add(key);
						}
					}
				}
			}
		}
		return keys;
	}

	public List<String> getNotExitReportKey(Map<String,DynamicObject> exitReports, Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
		List<String> allKeys = this.getAllReportKey(temps, fyPeriodPairs, orgIds);
		// Only keys built in exactly the same format as the existing-report keys are removed.
		allKeys.removeAll(exitReports.keySet());
		return allKeys;
	}
	
	/**
	 * 获取所选模板及其同组的模板
	 */
	public  Map<Object,DynamicObject> getAllTemplate(){
		Long[] tempIds = DynamicObjectCollectionUtil.getFieldPKArray(this.tempDoc, "report_number");
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[] {new QFilter("id","in" ,tempIds)});
		Set<Long> groupids = doc.stream().map(d->d.getLong("group")).collect(Collectors.toSet());
		QFilter allFilter = new QFilter("id","in" ,tempIds);
		// Outside work papers, every template sharing a group with a selected one is added.
		if( ExportPageSourceEnum.WORKPAPER.getIndex()!=getPageSourceEnum().getIndex()) {
			QFilter groupFilter = new QFilter("group","in" ,groupids);
			allFilter.or(groupFilter);
		}
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_templateentity","id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim", new QFilter[] {allFilter});
		if(dys==null || dys.isEmpty()) {
			return new HashMap<Object, DynamicObject>();
		}
		// Keyed by the raw id value as returned by the query.
		return Lists.newArrayList(dys).stream().collect(Collectors.toMap(k->k.get("id"), v->v));
	}

}
