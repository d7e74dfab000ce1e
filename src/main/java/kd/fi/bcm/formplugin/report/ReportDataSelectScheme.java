/*
 * Builds, filters and saves the report-data selection schemes for one model and one menu. The
 * constructor first reads the model type and trims system dimensions. updateOldDate may then write
 * the preset system schemes to bcm_reportdata_custseting and move custom schemes after them. After
 * that, stored rows for the template, or template-less rows when there are none, are loaded into
 * RDataSelectSchemes, grouped by scheme type. The static filters remove schemes in place from a
 * given instance; the combo and search methods read whatever remains. The instance is serialized
 * into the page cache, and SaveRDataSelectSchemes deletes and rewrites the rows that match model,
 * menu, scheme type and template.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.SchemeUseOrgEnum;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 数据选取方案
 */
public class ReportDataSelectScheme implements Serializable {

	private static final long serialVersionUID = -1770198310984471317L;
	/**
	 * Used by searchSchemeByFilter to log a failed property copy before it falls back to the
	 * stored scheme.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportDataSelectScheme.class);


	private static final String NUMBER = "number";

	public static final String SCHEME_TYPE = "schemetype";
	/**
	 * Scheme type that getSchemeType returns. Preset schemes and migrated custom schemes are
	 * stamped with it, and updateOldDate checks for a row of this type to decide whether presets
	 * have already been written for a model and menu.
	 */
	public static final String latestType = "all0310";
	public static final String custom = "custom";

	// 菜单
	public static final String REPORT_PREPARE = "1";  // 编制报表数据
	/**
	 * Menu codes are stored in the applymenu column, so each menu keeps its own set of scheme
	 * rows.
	 */
	public static final String REPORT_SEARCH = "2";  // 报表查询
	public static final String REPORT_ADJUST = "3"; // 调整引入调整额数据

	/**
	 * Supplies the model id, template id and dimension list used by every query and save here.
	 */
	private SchemeContext schemeContext;
	/**
	 * When non-empty, the constructor loads only this scheme type and the save deletes only this
	 * type. Both search methods also look only in this group.
	 */
	private String schemetype;

	//方案名称，系统方案在prepare里，自定义方案数据库取。
	private Map<String, String> names = new LinkedHashMap<>(16);

	//按方案类型分组的方案
	private Map<String, List<AbstractScheme>> RDataSelectSchemes;

	/**
	 * Menu code. The default applies only to the no-argument constructor, because the other
	 * constructors overwrite it.
	 */
	private String type = REPORT_PREPARE;

	/**
	 * Set by initModel when the model's reporttype equals the CM index. It adds the
	 * CSTE#EntityInput preset; when it is false, updateOldDate deletes that scheme instead.
	 */
	private boolean isCm;

	public static final String MATCHPCSCHEME = "matchpcscheme";

	/**
	 * Thread-cache key read by getCurrentSchemeNum.
	 */
	public static final String SHORTCUTSELECTCALLCLEAN = "shortcut_select_callclean";

	public static final Set<String> NOTSETDIMS = Sets.newHashSet(DimTypesEnum.DATASORT.getNumber());

	/**
	 * 默认币工序与折算币工序的相互转换
	 */
	public static Map<String, String> transDCBP = MapInitHelper.ofMap("EIRpt", "IRpt", "ERpt", "Rpt", "ERAdj", "RAdj");
	/**
	 * Inverse of transDCBP. getCorrectBP picks one of the two maps by the isDC flag.
	 */
	public static Map<String, String> transPCBP = MapInitHelper.ofMap("IRpt", "EIRpt", "Rpt", "ERpt", "RAdj", "ERAdj");

	/**
	 * 页面缓存键
	 */
	private static final String CACHE_RDSS = "cache_rdss";


	/**
	 * Returns the string form of the thread-cached value under SHORTCUTSELECTCALLCLEAN, or null
	 * when nothing is cached for this thread.
	 */
	public static String getCurrentSchemeNum() {
		return ThreadCache.get(SHORTCUTSELECTCALLCLEAN) == null ? null : ThreadCache.get(SHORTCUTSELECTCALLCLEAN).toString();
	}

	/**
	 * Maps a process number to its default-currency or converted-currency form. For example,
	 * "EIRpt" with isDC false gives "IRpt", and "IRpt" with isDC true gives "EIRpt". "EIRpt" with
	 * isDC true, "IRpt" with isDC false, and any number in neither map come back unchanged.
	 */
	public static String getCorrectBP(String bpNum, boolean isDC) {
		if (transDCBP.containsKey(bpNum)) {
			if (!isDC)
				return transDCBP.get(bpNum);
		} else if (transPCBP.containsKey(bpNum) && isDC)
			return transPCBP.get(bpNum);
		return bpNum;
	}

	/**
	 * Must run before updateOldDate and before any load, because those read schemeContext and isCm
	 * and fill RDataSelectSchemes.
	 */
	private void initModel(SchemeContext schemeContext, String schemetype) {
		this.schemeContext = schemeContext;
		// The report type is read once per thread per model id, and later calls in the same
		// thread for that model reuse that value.
		String reporttype = (String) ThreadCache.get("ReportDataSelectScheme.rt_" + schemeContext.getModel(), () -> {
			DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "reporttype",
					new QFilter(("id"), QCP.equals, schemeContext.getModel()).toArray());
			return modelObj.getString("reporttype");
		});

		// isCm is only ever set to true here and never reset, so a reused instance keeps an
		// earlier true value.
		if (ApplicationTypeEnum.CM.index.equals(reporttype)) {
			isCm = true;
		}

		// 取模型,模板公共维度
		List<String> dimNums = TemplateUtil.getReportDataDimNums(schemeContext.getModel());
		// 剔除多余系统维度,剔除多余维度,保证维度是两个维度列表的补集合，如果自定义方案有维度是dimlist.dimension之外的，需要删掉
		schemeContext.removeIf(p -> (p.isIssys() && !dimNums.contains(p.getNumber())));
		this.schemetype = schemetype;
		// The map starts empty, so groups exist only for scheme types that actually receive a
		// scheme.
		RDataSelectSchemes = new HashMap<>(16);
	}

	/**
	 * Ignores both arguments and always returns latestType.
	 */
	public static String getSchemeType(boolean isleaf, boolean isCvt) {
		return latestType;
	}

	/**
	 * 按方案类型添加方案
	 */
	public void addRDataSelectScheme(String schemeType, AbstractScheme scheme) {
		// Creates the group list on first use. Schemes keep insertion order within their type.
		RDataSelectSchemes.computeIfAbsent(schemeType, k -> new ArrayList<>(10)).add(scheme);
	}

	/**
	 * Turns each row into a ReportDataScheme and appends it to its type's group. Details are built
	 * only for dimensions whose mapped field on the row is non-null, and each member is resolved
	 * by id through BcmThreadCache using the model number.
	 */
	public void addAllRDataSelectSchemes(DynamicObjectCollection dys) {

		dys.forEach((dy) -> {
			ReportDataScheme rps = new ReportDataScheme(getModel(), dy.getString(NUMBER), dy.getLocaleString("name"), dy.getBoolean("issys"), dy.getString(SCHEME_TYPE), null);

			Map<String, SimpleIDNumberTreeNode> detailMap = new HashMap<>(16);
			//维度的操作
			getDimensions().stream().filter(p -> dy.getDynamicObject(p.getFieldmapped()) != null).forEach((p) -> {
				SimpleIDNumberTreeNode node = detailMap.put(p.getNumber(), ReportDataScheme.covert2Simple(BcmThreadCache.findNodeById(getModelNum(),
						p.getNumber(), dy.getDynamicObject(p.getFieldmapped()).getLong("id"))));
			});
			rps.setSchemeDetails(detailMap);
			// The sequence is the current size of the group. The first scheme of a type gets 0;
			// with two already present, the next gets 2.
			rps.setSeq(RDataSelectSchemes.get(dy.getString(SCHEME_TYPE)) == null ? 0 : RDataSelectSchemes.get(dy.getString(SCHEME_TYPE)).size());
			rps.setUseOrg(dy.getString("useorg"));
			addRDataSelectScheme(dy.getString(SCHEME_TYPE), rps);
		});
	}

	public Map<String, List<AbstractScheme>> getRDataSelectSchemes() {
		return RDataSelectSchemes;
	}

	public ReportDataSelectScheme(SchemeContext schemeContext) {
		this(schemeContext, null, REPORT_PREPARE);
	}

	public ReportDataSelectScheme(SchemeContext schemeContext, String type) {
		this(schemeContext, null, type);
	}

	public ReportDataSelectScheme() {
	}

	/**
	 * Order matters here. updateOldDate may write presets and then clears RDataSelectSchemes, and
	 * only after that are the stored rows loaded, so the map ends up holding what the database
	 * holds.
	 */
	public ReportDataSelectScheme(SchemeContext schemeContext, String schemetype, String type) {
		this.type = type;
		initModel(schemeContext, schemetype);
		updateOldDate();
		QFilter filter = new QFilter("model", QCP.equals, getModel()).and("applymenu", QCP.equals, type);
		QFilter tempFilter = new QFilter("template", "=", schemeContext.getTemplateId());
		// Sorted by sequence, so each group's list follows the stored order.
		DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting", "issystem,schemetype,name,number,detail.dimension,detail.dimensionmember,applymenu,template.id,useorg", new QFilter[]{filter, tempFilter}, "sequence");

		// 查询为空且模板有值的情况下需要进行兼容处理
		if (schemes.length == 0) {
			// Fallback to rows with template 0 or null, used when no rows are stored for the
			// current template.
			tempFilter = new QFilter("template", "=", 0L).or(new QFilter("template", "=", null));
			schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting", "issystem,schemetype,name,number,detail.dimension,detail.dimensionmember,applymenu,template.id,useorg", new QFilter[]{filter, tempFilter}, "sequence");
		}

		// With an empty schemetype every row is loaded; otherwise the type must match, ignoring
		// case.
		Arrays.stream(schemes).filter(p -> StringUtils.isEmpty(schemetype) || schemetype.equalsIgnoreCase(p.getString(SCHEME_TYPE))).forEach(scheme -> {
			String number = scheme.getString(NUMBER);
			// Names are keyed by scheme number, so a duplicate number keeps the last name loaded.
			names.put(number, scheme.getString("name"));
			ReportDataScheme rps = new ReportDataScheme(getModel(), scheme);
			rps.setUseOrg(scheme.getString("useorg"));
			addRDataSelectScheme(scheme.getString(SCHEME_TYPE), rps);
		});

	}

	/**
	 * 持久化数据选取方案
	 */
	public final void SaveRDataSelectSchemes() {
		// Rebuilds every in-memory scheme as a row. Existing rows are deleted first and then all
		// of them are saved again.
		List<DynamicObject> toSaveDatas = new ArrayList<>(10);
		RDataSelectSchemes.keySet().forEach((p) -> {
			RDataSelectSchemes.get(p).forEach(l -> toSaveDatas.add(l.toDy(schemeContext)));
		});
		QFilter modelfilter = new QFilter("model", QCP.equals, getModel()).and("applymenu", QCP.equals, type);
		// When schemetype is set, rows of other scheme types for this model and menu are left
		// untouched by the delete.
		if (!StringUtil.isEmptyString(schemetype)) {
			modelfilter.and(SCHEME_TYPE, QCP.equals, schemetype);
		}
		// A template id of 0 means the rows belong to no template, matched as template 0 or null,
		// mirroring the constructor's fallback.
		if (schemeContext.getTemplateId() != 0) {
			modelfilter.and("template", QCP.equals, schemeContext.getTemplateId());
		} else {
			QFilter tempFilter = new QFilter("template", QCP.equals, 0L).or(new QFilter("template", QCP.equals, null));
			modelfilter.and(tempFilter);
		}
		DeleteServiceHelper.delete("bcm_reportdata_custseting", modelfilter.toArray());

		// With nothing to save, the delete still stands, so the model, menu and template end up
		// with no scheme rows. The cache is still invalidated.
		if (toSaveDatas.isEmpty()) {
			ReportDataSchemeUtil.removeCache(schemeContext.getModel(), schemeContext.getTemplateId());
			return;
		}
		toSaveDatas.forEach(p -> {
			p.set("applymenu", type);
			// The template is written only when it is non-zero, so template-less rows keep
			// whatever toDy produced.
			if (schemeContext.getTemplateId() != 0) {
				p.set("template", schemeContext.getTemplateId());
			}
		});

		SaveServiceHelper.save(toSaveDatas.toArray(new DynamicObject[0]));
		// The cache is cleared after saving so that later reads through ReportDataSchemeUtil load
		// the new rows.
		ReportDataSchemeUtil.removeCache(schemeContext.getModel(), schemeContext.getTemplateId());
	}

	/**
	 * 缓存方案
	 */
	public void cacheReportDataSelectScheme(IPageCache pageCache) {
		// The whole instance, including schemeContext and every group, is serialized under
		// CACHE_RDSS; getReportDataSelectScheme reads it back.
		pageCache.put(CACHE_RDSS, ObjectSerialUtil.toByteSerialized(this));
	}

	/**
	 * 获取缓存方案
	 */
	public static ReportDataSelectScheme getReportDataSelectScheme(IPageCache pageCache) {
		// Returns null when nothing is cached yet, so callers must build a new instance in that
		// case.
		String cache = pageCache.get(CACHE_RDSS);
		if (StringUtil.isEmptyString(cache))
			return null;
		return (ReportDataSelectScheme) ObjectSerialUtil.deSerializedBytes(cache);
	}

	/**
	 * 获取币别/穿透下拉方案
	 */
	public List<ComboItem> getComboItems(boolean isCvt, boolean isleaf, boolean isDC) {
		// isCvt has no effect, because getSchemeType always yields latestType. Only that group is
		// listed.
		List<ComboItem> comboItems = new ArrayList<>(10);
		String schemeType = getSchemeType(isleaf, isCvt);

		// When isDC is set and neither a "dc" group nor a latestType group exists, an empty list
		// is returned. When only the "dc" group exists, the list is also empty, because only the
		// latestType group is read.
		if (isDC && RDataSelectSchemes.get("dc") == null && RDataSelectSchemes.get(schemeType) == null) {
			return comboItems;
		}

		if (RDataSelectSchemes.get(schemeType) != null) {
			RDataSelectSchemes.get(schemeType).forEach(p -> {
				Map<String, SimpleIDNumberTreeNode> schemeDetails = ((ReportDataScheme) p).getTreeNodeSchemeDetails();
				boolean isContainsProcess = schemeDetails.containsKey(SysDimensionEnum.Process.getNumber());
				// For leaf organisations, a scheme whose process member is CSTE is left out of the
				// dropdown; every other scheme is listed by name and number.
				boolean isContainsCSTE = isContainsProcess ? "CSTE".equals(schemeDetails.get(SysDimensionEnum.Process.getNumber()).getNumber()) : false;
				if (isleaf && isContainsProcess && isContainsCSTE) {
					return;
				}
				comboItems.add(new ComboItem(new LocaleString(p.getName()), p.getNumber()));
			});
		}
		return comboItems;
	}

	/**
	 * Process members allowed in the export dropdown.
	 */
	public static List<String> exportBPs = Lists.newArrayList("Rpt", "IRpt", "RAdj", "ERpt", "EIRpt", "ERAdj", "SRPT", "CT", "EJET", "CSTE", "ADJT", "DIF");

	/**
	 * 获取导出下拉方案
	 */
	public List<ComboItem> getExportComboItems() {
		// Collects the schemes of every type. A scheme is excluded only when it has a process
		// dimension whose member number is not in exportBPs; schemes without a process dimension
		// are always listed.
		List<ComboItem> comboItems = new ArrayList<>(10);
		List<AbstractScheme> rs = new ArrayList<>(10);
		for (Map.Entry<String, List<AbstractScheme>> listEntry : this.RDataSelectSchemes.entrySet()) {
			rs.addAll(listEntry.getValue());
		}
		if (!rs.isEmpty()) {
			rs.forEach(r -> {
				ReportDataScheme rds = (ReportDataScheme) r;
				//判断过程存在
				for (Object o : rds.getTreeNodeSchemeDetails().entrySet()) {
					if (((Map.Entry) o).getKey().equals(DimTypesEnum.PROCESS.getNumber()) && !exportBPs.contains(((SimpleIDNumberTreeNode) ((Map.Entry) o).getValue()).getNumber())) {
						// The return leaves only the lambda, so just this scheme is skipped.
						return;//只需要控制过程
					}
				}
				comboItems.add(new ComboItem(new LocaleString(r.getName()), r.getNumber()));
			});
		}
		return comboItems;
	}

	/**
	 * 根据number获取选取方案
	 */
	public Map<String, SimpleIDNumberTreeNode> searchTreeNodeSchemeByNumber(String number) {
		// With schemetype set, the search runs only in that group. Optional.get throws
		// NoSuchElementException when no number matches, ignoring case.
		if (StringUtils.isNotEmpty(schemetype)) {
			return ((ReportDataScheme) RDataSelectSchemes.get(schemetype).stream().filter(p -> p.getNumber().equalsIgnoreCase(number)).findFirst().get()).getTreeNodeSchemeDetails();
		}

		// Otherwise the first match across all groups, ignoring case, wins, and null is returned
		// when there is none.
		for (Map.Entry<String, List<AbstractScheme>> schemeType : RDataSelectSchemes.entrySet()) {
			for (AbstractScheme rds : schemeType.getValue()) {
				if (rds.getNumber().equalsIgnoreCase(number)) {
					return ((ReportDataScheme) rds).getTreeNodeSchemeDetails();
				}
			}
		}
		return null;
	}

	/**
	 * 根据number获取选取方案
	 */
	public Map<String, DynamicObject> searchSchemeByNumber(String number) {
		return ReportDataScheme.convertIDNumberTreeNode2Dyna(searchTreeNodeSchemeByNumber(number));
	}

	/**
	 * 返回方案名称
	 */
	public Map<String, String> getNames() {
		return names;
	}

	/**
	 * 获取维度顺序
	 */
	public List<Dimension> getDimensions() {
		return schemeContext.getDimensions();
	}

	/**
	 * 返回模型id
	 */
	public final long getModel() {
		return schemeContext.getModel();
	}

	/**
	 * 根据维度编码获取主数据实体编码
	 */
	public static String getCtrlKey(String dimNumber) {
		// Custom dimensions share one entity, so the dimension number is appended in lower case.
		// For example, "UD1" under bcm_userdefinedmembertree gives
		// "bcm_userdefinedmembertree_ud1"; other entities are returned as they are.
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
		return "bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? entity + "_" + dimNumber.toLowerCase(Locale.ENGLISH) : entity;
	}

	/**
	 * 通过过滤模板过滤方案
	 *
	 * @param model
	 */
	public static void filterByTemplate(TemplateModel model, ReportDataSelectScheme rdss) {
		// Does nothing when either argument is null.
		if (rdss == null || model == null) {
			return;
		}
		// Collects the allowed member numbers per dimension. Viewpoint members are added directly.
		// Page dimension members and page properties are expanded through MembRangeItem according
		// to each member's range scope; the property case passes true.
		HashMultimap<String, String> scopeMap = HashMultimap.create();
		model.getViewPointDimensionEntries().forEach(v -> scopeMap.put(v.getDimension().getNumber(), v.getMember().getNumber()));

		model.getPageDimensionEntries().forEach(p -> p.getMembers().forEach(m -> new MembRangeItem(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, model.getModelId()).matchItems(c -> scopeMap.put(p.getDimension().getNumber(), c.getNumber()))));

		model.getPagePropEntries().forEach(p -> p.getAllMembProperties().forEach(m -> new MembRangeItem(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), true, model.getModelId()).matchItems(c -> scopeMap.put(p.getDimension().getNumber(), c.getNumber()))));

		Map<String, Set<String>> delMap = new HashMap<>(16);
		for (String key : scopeMap.keySet()) {
			// Member numbers the user has no permission for, cached per thread under the model id
			// and dimension number. Later calls in the same thread for the same pair reuse the
			// first result.
			Set<String> noPermMemberNums = (Set<String>) ThreadCache.get("filterByTemplate-" + rdss.getModel() + key, () -> DataCollectUtil.getNotPermNumsByNums(rdss.getModel(), key, scopeMap.get(key)));
			delMap.put(key, noPermMemberNums);
		}

		for (Map.Entry<String, Set<String>> entry : delMap.entrySet()) {
			// HashMultimap.get returns a live view, so this removes the members from scopeMap
			// itself. A dimension that loses all its members disappears as a key.
			scopeMap.get(entry.getKey()).removeAll(entry.getValue());
		}
		// A scheme is kept only if every one of its dimensions is in scopeMap and each non-null
		// member is among that dimension's allowed numbers. For example, Process EIRpt survives
		// only if EIRpt was allowed and was not removed for lack of permission.
		for (String key : rdss.getRDataSelectSchemes().keySet()) {
			List<AbstractScheme> scs = rdss.getRDataSelectSchemes().get(key);
			for (int i = 0; i < scs.size(); i++) {
				ReportDataScheme sc = (ReportDataScheme) scs.get(i);
				boolean inScope = true;
				for (Object dim : sc.getTreeNodeSchemeDetails().keySet()) {
					String dimnum = dim.toString();
					if (!scopeMap.containsKey(dimnum)) {
						inScope = false;
						break;
					}

					SimpleIDNumberTreeNode object = sc.getTreeNodeSchemeDetails().get(dimnum);
					if (object != null && !scopeMap.get(dimnum).contains(object.getNumber())) {
						inScope = false;
						break;
					}
				}
				if (!inScope) {
					scs.remove(sc);
					// Stepping the index back after a removal keeps the element that has just
					// shifted into position i from being skipped.
					i--;
				}
			}
		}
	}

	/**
	 * 通过组织类型过滤方案
	 */
	public static void filterByOrg(boolean isleafOrg, ReportDataSelectScheme rdss) {
		// Schemes whose useOrg is empty or AllOrg are always kept. LeafOrg schemes stay only for
		// leaf organisations and MergeOrg schemes only for non-leaf ones. Any other useOrg value
		// is removed.
		for (String key : rdss.getRDataSelectSchemes().keySet()) {
			List<AbstractScheme> scs = rdss.getRDataSelectSchemes().get(key);
			for (int i = 0; i < scs.size(); i++) {
				ReportDataScheme sc = (ReportDataScheme) scs.get(i);
				boolean inScope = false;
				if (StringUtils.isEmpty(sc.getUseOrg()) || SchemeUseOrgEnum.AllOrg.getIndex().equals(sc.getUseOrg())) {
					continue;
				} else {
					if (isleafOrg && SchemeUseOrgEnum.LeafOrg.getIndex().equals(sc.getUseOrg())) {
						inScope = true;
					} else if (!isleafOrg && SchemeUseOrgEnum.MergeOrg.getIndex().equals(sc.getUseOrg())) {
						inScope = true;
					}

				}

				if (!inScope) {
					scs.remove(sc);
					i--;
				}

			}
		}


	}

	/**
	 * 过滤合并结构为CSTE且组织的合并数据来源不是“工序处理数据”，就不可选CSTE数据范围方案
	 */
	public static void filterByOrgMergeStructure(Object orgId, ReportDataSelectScheme rdss, Object modelId, Object scenarioId, Object yearId, Object periodId) {
		// Unless the organisation's merge source for this model, scenario, year and period is
		// CSTE, every scheme whose process member is CSTE is removed. Schemes without a process
		// dimension stay.
		boolean isCSTE = MergeDataSourceEnum.CSTE == MergeControlHelper.getMergeSource(modelId, scenarioId, yearId, periodId, orgId);
		for (String key : rdss.getRDataSelectSchemes().keySet()) {
			List<AbstractScheme> scs = rdss.getRDataSelectSchemes().get(key);
			for (int i = 0; i < scs.size(); i++) {
				ReportDataScheme sc = (ReportDataScheme) scs.get(i);
				SimpleIDNumberTreeNode object = sc.getTreeNodeSchemeDetails().get(DimTypesEnum.PROCESS.getNumber());
				if (!isCSTE && object != null && object.getNumber().equals("CSTE")) {
					scs.remove(sc);
					i--;
				}
			}
		}
	}

	/**
	 * 系统预置方案数据,用于报表查询报表准备特殊处理
	 * type为菜单标识
	 */
	private void preReportDataSelectSchemes(String type) {
		// Each pair is a display name and a "process#audittrail" number. The first block's order
		// depends on the menu, and the four converted-currency schemes follow for both menus.
		PairList<String, String> schemes = new PairList<>();
		//预置需要根据菜单设置顺序

		if (REPORT_PREPARE.equals(type)) {
			schemes.addPair(ResManager.loadKDString("默认币报表", "ReportDataSelectScheme_1", "fi-bcm-formplugin"), "EIRpt#EntityInput");
			schemes.addPair(ResManager.loadKDString("默认币表式调整", "ReportDataSelectScheme_2", "fi-bcm-formplugin"), "ERAdj#CWP");
			if (isCm) {
				schemes.addPair(ResManager.loadKDString("默认币合并录入", "ReportDataSelectScheme_10", "fi-bcm-formplugin"), "CSTE#EntityInput");
			}
			schemes.addPair(ResManager.loadKDString("默认币调整数", "ReportDataSelectScheme_3", "fi-bcm-formplugin"), "ERAdj#ADJE");
			schemes.addPair(ResManager.loadKDString("默认币报表(调整后)", "ReportDataSelectScheme_4", "fi-bcm-formplugin"), "ERpt#ATTotal");
		} else if (REPORT_SEARCH.equals(type)) {
			//报表查询顺序不一样
			schemes.addPair(ResManager.loadKDString("默认币报表(调整后)", "ReportDataSelectScheme_4", "fi-bcm-formplugin"), "ERpt#ATTotal");
			schemes.addPair(ResManager.loadKDString("默认币报表", "ReportDataSelectScheme_1", "fi-bcm-formplugin"), "EIRpt#EntityInput");
			schemes.addPair(ResManager.loadKDString("默认币表式调整", "ReportDataSelectScheme_2", "fi-bcm-formplugin"), "ERAdj#CWP");
			if (isCm) {
				schemes.addPair(ResManager.loadKDString("默认币合并录入", "ReportDataSelectScheme_10", "fi-bcm-formplugin"), "CSTE#EntityInput");
			}
			schemes.addPair(ResManager.loadKDString("默认币调整数", "ReportDataSelectScheme_3", "fi-bcm-formplugin"), "ERAdj#ADJE");

		}

		schemes.addPair(ResManager.loadKDString("折算币报表", "ReportDataSelectScheme_5", "fi-bcm-formplugin"), "IRpt#EntityInput");
		schemes.addPair(ResManager.loadKDString("报表折算差", "ReportDataSelectScheme_6", "fi-bcm-formplugin"), "IRpt#TraDif");
		schemes.addPair(ResManager.loadKDString("折算币报表调整", "ReportDataSelectScheme_7", "fi-bcm-formplugin"), "RAdj#ADJE");

		schemes.addPair(ResManager.loadKDString("折算币报表(调整后)", "ReportDataSelectScheme_8", "fi-bcm-formplugin"), "Rpt#ATTotal");

		// "2" is REPORT_SEARCH, so only the report-query menu gets the pre-elimination summary
		// scheme.
		if ("2".equals(type)) {
			schemes.addPair(ResManager.loadKDString("抵销前报表汇总数", "ReportDataSelectScheme_9", "fi-bcm-formplugin"), "SRPT#ATTotal");
		}

		schemes.forEach(p -> {
			String number = p.p2;
			names.put(number, p.p1);
			// The number is split into process and audit-trail member numbers. For example,
			// "ERAdj#CWP" gives process ERAdj and audit trail CWP, and every preset also fixes the
			// currency to DC.
			String[] pArr = p.p2.split("#");
			ReportDataScheme rps = new ReportDataScheme(getModel(), number, p.p1, true, latestType, null);
			Map<String, SimpleIDNumberTreeNode> detailMap = new HashMap<>(16);
			detailMap.put(DimTypesEnum.PROCESS.getNumber(), ReportDataScheme.covert2Simple(BcmThreadCache.findMemberByNum(getModelNum(), DimTypesEnum.PROCESS.getNumber(), pArr[0])));
			detailMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), ReportDataScheme.covert2Simple(BcmThreadCache.findMemberByNum(getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), pArr[1])));
			detailMap.put(DimTypesEnum.CURRENCY.getNumber(), ReportDataScheme.covert2Simple(BcmThreadCache.findMemberByNum(getModelNum(), DimTypesEnum.CURRENCY.getNumber(), "DC")));

			rps.setSchemeDetails(detailMap);
			// Sequences run from 0 in the order listed. This order is the number of presets that
			// updateOldDate later counts.
			rps.setSeq(RDataSelectSchemes.get(latestType) == null ? 0 : RDataSelectSchemes.get(latestType).size());
			addRDataSelectScheme(latestType, rps);
		});
	}

	private String getModelNum() {
		// The model number is looked up once per thread per model id and then reused.
		return (String) ThreadCache.get(String.join("_", "ReportDataSelectScheme", "" + getModel()), () -> {
			return MemberReader.findModelNumberById(getModel());
		});
	}

	/**
	 * 原先的 系统方案工序为IRpt的，在编制报表。改为RAdj
	 * 尚无新类型方案时重新预置系统方案，并把自定义方案排在系统方案之后
	 */
	private void updateOldDate() {
		// The adjust menu never gets presets, and a thread that has already written the presets
		// for this model and menu skips the whole step.
		if (type.equals(REPORT_ADJUST)) return;
		if (ThreadCache.get(String.join("|", "updateOldDate", schemeContext.getModelNumber(), type)) != null) return;
		QFilter newType = new QFilter("model", QCP.equals, getModel()).and(new QFilter(SCHEME_TYPE, QCP.equals, latestType)).and("applymenu", QCP.equals, type);
		boolean exit = QueryServiceHelper.exists("bcm_reportdata_custseting", newType.toArray());
		// A row of latestType means presets were written earlier. This branch does not set the
		// thread marker, so each construction checks again.
		if (exit) {
			//只改编制报表
			if (type.equals(REPORT_SEARCH) || type.equals(REPORT_ADJUST)) return;
			// Only the prepare menu gets here, because the search and adjust menus return earlier.
			updateIRptAdje(newType);
			//非合并模型删除合并录入方案
			if (!isCm) {
				// This delete has no applymenu condition, so it removes CSTE#EntityInput from
				// every menu of the model.
				DeleteServiceHelper.delete("bcm_reportdata_custseting", new QFilter[]{new QFilter("model", QCP.equals, getModel()), new QFilter("number", QCP.equals, "CSTE#EntityInput")});
			}
			return;
		}
		//清空方案
		RDataSelectSchemes.clear();
		// Builds the presets in memory only so they can be turned into rows. The map is cleared
		// again before the constructor loads.
		preReportDataSelectSchemes(type);
		List<DynamicObject> toSaveDatas = new ArrayList<>(10);
		RDataSelectSchemes.keySet().forEach((p) -> {
			RDataSelectSchemes.get(p).forEach(l -> toSaveDatas.add(l.toDy(schemeContext)));
		});

		QFilter modelfilter = new QFilter("model", QCP.equals, getModel()).and(new QFilter("issystem", QCP.equals, "1").and("applymenu", QCP.equals, type));
		// Only system rows of this model and menu are replaced; custom rows are renumbered below
		// instead.
		DeleteServiceHelper.delete("bcm_reportdata_custseting", modelfilter.toArray());
		toSaveDatas.forEach(dyo -> dyo.set("applymenu", type));

		SaveServiceHelper.save(toSaveDatas.toArray(new DynamicObject[0]));

		QFilter customfilter = new QFilter("model", QCP.equals, getModel()).and(new QFilter("issystem", QCP.equals, "0").and("applymenu", QCP.equals, type));
		//自定义的方案顺序在系统预置后面
		int seq = toSaveDatas.size();
		DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_reportdata_custseting", "schemetype,sequence,applymenu", customfilter.toArray());
		if (olds != null) {
			for (DynamicObject obj : olds) {
				obj.set(SCHEME_TYPE, latestType);
				obj.set("applymenu", type);
				obj.set("sequence", seq);
				seq++;
			}
			SaveServiceHelper.save(olds);
		}
		//清空之前加载的数据
		RDataSelectSchemes.clear();
		//标记本线程已处理，避免重复更新
		ThreadCache.put(String.join("|", "updateOldDate", schemeContext.getModelNumber(), type), 1);
	}

	private void updateIRptAdje(QFilter newType) {
		// Matches the preset by its name in the current language, so a row stored under a
		// different-language name is not found.
		newType.and(new QFilter("name", QCP.equals, ResManager.loadKDString("折算币报表调整", "ReportDataSelectScheme_7", "fi-bcm-formplugin")));
		String number = "RAdj#ADJE";
		DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_reportdata_custseting", "id,name,number,detail.dimension,detail.dimensionmember", newType.toArray());
		// Only a row whose number is still IRpt#ADJE is changed. Its number becomes RAdj#ADJE and
		// its process detail is pointed at the RAdj member, so running this again changes nothing.
		if (object != null && object.getString(NUMBER).equals("IRpt#ADJE")) {
			object.set(NUMBER, number);
			DynamicObjectCollection detail = object.getDynamicObjectCollection("detail");
			detail.forEach(dynamicObject -> {
				DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
				if (dimension != null && DimTypesEnum.PROCESS.getNumber().equals(dimension.getString(NUMBER))) {
					dynamicObject.set("dimensionmember", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModel()), "RAdj").getId());
				}
			});
			SaveServiceHelper.update(object);
		}
	}


	/**
	 * 根据维度设置查找匹配的设置方案
	 */
	public AbstractScheme searchSchemeByFilter(long orgId, FilterView filter) {
		// With schemetype set, the first matching scheme in that group is returned, and
		// Optional.get throws when none matches.
		if (StringUtils.isNotEmpty(schemetype)) {
			return RDataSelectSchemes.get(schemetype).stream().filter(p -> {
				return matchScheme(orgId, filter, p);
			}).findFirst().get();
		}

		for (Map.Entry<String, List<AbstractScheme>> schemeType : RDataSelectSchemes.entrySet()) {
			for (AbstractScheme rds : schemeType.getValue()) {
				// Each scheme is copied and its members are re-read by id, so matching uses
				// current member numbers. The stored scheme itself is not changed.
				AbstractScheme newScheme = new ReportDataScheme();
				try {
					BeanUtils.copyProperties(newScheme, rds);
					Map<String, SimpleIDNumberTreeNode> detailMap = new HashMap<>(16);
					for (Object o : ((ReportDataScheme) newScheme).getTreeNodeSchemeDetails().entrySet()) {
						String dimNum = ((Map.Entry) o).getKey().toString();
						SimpleIDNumberTreeNode value = (SimpleIDNumberTreeNode) ((Map.Entry) o).getValue();
						detailMap.put(dimNum, ReportDataScheme.covert2Simple(BcmThreadCache.findNodeById(getModelNum(), dimNum, value.getId())));
					}
					newScheme.setSchemeDetails(detailMap);

				} catch (Exception e) {
					// If the copy or the lookup throws, the stored scheme is matched as it is.
					newScheme = rds;
					log.error(e);
				}
				if (matchScheme(orgId, filter, newScheme)) {
					return newScheme;
				}
			}
		}

		// Null when no scheme in any group matches.
		return null;
	}

	public static Set<String> pcBPs = Sets.newHashSet("IRpt", "RAdj");

	/**
	 * 判断过滤视图的成员是否满足方案的全部维度成员
	 */
	private boolean matchScheme(long orgId, FilterView filter, AbstractScheme scheme) {
		// Gathers each dimension's member numbers from both the page domain and the viewpoint
		// domain. Original numbers are added too, so a renamed member still matches.
		Multimap<String, String> dim2Mem = HashMultimap.create();
		filter.getPageDomain().getAllMembers().forEach(m -> {
			dim2Mem.put(m.getDimension().getNumber(), m.getNumber());
			//同时匹配原始编码
			if (m instanceof DimMember && ((DimMember) m).getOriNumber() != null) {
				dim2Mem.put(m.getDimension().getNumber(), ((DimMember) m).getOriNumber());
			}
		});
		filter.getViewPointDomain().getAllMembers().forEach(m -> {
			dim2Mem.put(m.getDimension().getNumber(), m.getNumber());
			//同时匹配原始编码
			if (m instanceof DimMember && ((DimMember) m).getOriNumber() != null) {
				dim2Mem.put(m.getDimension().getNumber(), ((DimMember) m).getOriNumber());
			}
		});
		boolean isMatch = true;
		// Every scheme dimension must appear in the filter with the scheme's member. For example,
		// {Process EIRpt, AuditTrail EntityInput} matches a filter holding EIRpt, EntityInput and
		// DC, but fails if AuditTrail is absent. A scheme with no details matches.
		for (Object dim : ((ReportDataScheme) scheme).getTreeNodeSchemeDetails().keySet()) {
			String dimnum = dim.toString();
			//过滤视图中没有该维度则不匹配
			if (!dim2Mem.containsKey(dimnum)) {
				isMatch = false;
				break;
			}
			SimpleIDNumberTreeNode object = ((ReportDataScheme) scheme).getTreeNodeSchemeDetails().get(dimnum);
			if (!dim2Mem.get(dimnum).contains(object.getNumber())) {
				isMatch = false;
				break;
			}

		}
		return isMatch;
	}


	public SchemeContext getSchemeContext() {
		return schemeContext;
	}

	public void setSchemeContext(SchemeContext schemeContext) {
		this.schemeContext = schemeContext;
	}

	public String getSchemetype() {
		return schemetype;
	}

	public void setSchemetype(String schemetype) {
		this.schemetype = schemetype;
	}

	public void setNames(Map<String, String> names) {
		this.names = names;
	}

	/**
	 * Replaces the grouped map as it is. The filters and searches then work on the given map.
	 */
	public void setRDataSelectSchemes(Map<String, List<AbstractScheme>> RDataSelectSchemes) {
		this.RDataSelectSchemes = RDataSelectSchemes;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isCm() {
		return isCm;
	}

	public void setCm(boolean cm) {
		isCm = cm;
	}
}
