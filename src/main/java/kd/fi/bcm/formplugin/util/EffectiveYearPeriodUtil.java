/*
 * Moves effective fiscal-year/period settings between three forms: the form's entry grid (one row
 * per apply type, year, year scope and set of periods), a map keyed
 * "seq@yearId@applytype@yearscope" to period ids, and the stored "effective" collection with one
 * row per period. The two loadEntitymember overloads fill the grid from the map or from the stored
 * entity, and put each row's period ids into the page cache under "periodIds". getEffectiveInfo
 * turns the grid back into the map and rejects overlapping rows, while
 * saveEffectiveInfo(DynamicObject, Map) writes the map to the stored collection. beforeF7Select
 * filters the year and period pickers, and buildPeriodTxt renders the grid as one summary string.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/****
 * 适用财年期间设置的工具
 */
public class EffectiveYearPeriodUtil {
	/**
	 * Property keys of the grid columns; entryentity is the key of the grid itself.
	 */
	private static final String applytypecol = "applytypecol";
	private static final String yearcol = "yearcol";
	private static final String periodcol = "periodcol";
	private static final String yearscopecol = "yearscopecol";
	private static final String entryentity = "entryentity";
	// Orders "seq@..." keys by the numeric seq, then by the whole key.
	private static final Comparator<String> SEQ_ORDER =
			Comparator.comparingInt((String k) -> Integer.parseInt(k.split("@")[0])).thenComparing(k -> k);


	/**
	 * 加载适用财年期间信息
	 */
	public static void loadEntitymember(IDataModel dataModel, IPageCache pageCache, Map<String, Set<Long>> effective) {
		// A null or empty map returns before the grid is cleared, so the existing rows stay as
		// they were.
		if (effective == null || effective.size() == 0) {
			return;
		}
		// Old rows are removed first so that the newly created rows start at index 0 and line up
		// one-to-one with the sorted keys.
		dataModel.deleteEntryData(entryentity);
		// Keys are "seq@yearId@applytype@yearscope", ordered by the numeric seq.
		Map<String, Set<Long>> effectiveMap = new TreeMap<>(SEQ_ORDER);   //根据序列重新排序
		// Each set is copied, so the caller's map is not shared with the sets cached in the page
		// cache below.
		effective.entrySet().forEach(entry -> {
			Set<Long> set = new HashSet<>(entry.getValue());
			effectiveMap.put(entry.getKey(), set);	});
		dataModel.batchCreateNewEntryRow(entryentity, effectiveMap.size());
		DynamicObjectCollection dys = dataModel.getEntryEntity(entryentity);
		int index = 0;
		Map<Integer, Set<Long>> cache = new HashMap<>(16);
		// Reading the type from row 0 works because the map is non-empty; the type is needed to
		// build items of the multi-basedata period column.
		DynamicObjectType periodColType = dys.get(0).getDynamicObjectCollection(periodcol).getDynamicObjectType();
		//查询财年缓存
		Set<String> yearIds = new HashSet<>();
		effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
		Map<Object, DynamicObject> years = new HashMap<>();
		// Rows saved without a year carry the text "null" in their key. It is dropped here because
		// it cannot be parsed to a long, and such rows get a null year at the lookup below.
		yearIds.remove("null");
		if (yearIds.size() > 0) {
			years =
					BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number", new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
		}
		Collection<DynamicObject> periodDys = new HashSet<>();
		for (Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {
			DynamicObject dynamicObject = dys.get(index);
			String[] split = entry.getKey().split("@");
			// The loaded years are keyed by id, so the key segment is turned into a Long for the
			// lookup.
			dynamicObject.set(yearcol, split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
			dynamicObject.set(applytypecol, split[2]);
			dynamicObject.set(EffectiveYearPeriodUtil.yearscopecol, split[3]);
			Set<Long> periodIds = entry.getValue();
			// With no period ids, periodDys stays empty because it is cleared at the end of every
			// pass, so the row gets no periods instead of the previous row's.
			if (periodIds.size() > 0) {
				periodDys =
						BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", "id, name, number",
								new QFBuilder("id", "in", periodIds).toArray(), "number").values();
			}
			DynamicObjectCollection periods = new DynamicObjectCollection();
			for (DynamicObject p : periodDys) {
				// Item layout of the period column: index 0 holds the period id and index 1 the
				// period object.
				DynamicObject tmp = new DynamicObject(periodColType);
				tmp.set(0, p.getLong("id"));
				tmp.set(1, p);
				periods.add(tmp);
			}
			dynamicObject.set(periodcol, periods.size() == 0 ? null : periods);
			// The page cache entry maps each grid row index to that row's period ids.
			cache.put(index, periodIds);
			index++;
			periodDys.clear();
		}
		pageCache.put("periodIds", ObjectSerialUtil.toByteSerialized(cache));
	}




	/**
	 * 加载适用财年期间信息
	 */
	public static void loadEntitymember(IDataModel dataModel, IPageCache pageCache, long id, String entityName) {
		//按组序号和财年分组加载财年期间分录
		DynamicObject entity = BusinessDataServiceHelper.loadSingle(id,
				entityName, "effective.seq, effective.effectiveyear, " + "effective.effectiveperiod, effective.applytype, effective.yearscope");
		// A missing entity or an empty collection leaves the grid untouched.
		if (entity == null) {
			return;
		}
		DynamicObjectCollection doc = entity.getDynamicObjectCollection("effective");
		if (doc.isEmpty()) {
			return;
		}
		dataModel.deleteEntryData(entryentity);
		// Stored rows are grouped by "seq@yearId", with yearId 0 when there is no year. Each group
		// becomes one entry row, ordered by the numeric seq.
		Map<String, List<DynamicObject>> map = new TreeMap<>(SEQ_ORDER);
		for (DynamicObject dy : doc) {
			// Stored rows are grouped by seq plus year id. For example, (seq 0, year 5, period A)
			// and (seq 0, year 5, period B) become one grid row with periods A and B, and a row
			// without a year uses year id 0.
			int group = dy.getInt("seq");
			long yearId = dy.get("effectiveyear") == null ? 0
					: dy.getLong("effectiveyear.id");
			List<DynamicObject> list = map.get(group + "@" + yearId);
			if (list == null) {
				list = new ArrayList<>();
				map.put(group + "@" + yearId, list);
			}
			list.add(dy);
		}
		int size = map.size();
		dataModel.batchCreateNewEntryRow(entryentity, size);
		DynamicObjectCollection dys = dataModel.getEntryEntity(entryentity);
		int index = 0;
		Map<Integer, Set<Long>> cache = new HashMap<>(16);
		DynamicObjectType periodColType = dys.get(0).getDynamicObjectCollection(periodcol).getDynamicObjectType();
		for (List<DynamicObject> list : map.values()) {
			DynamicObject dynamicObject = dys.get(index);
			// Apply type, year scope and year are read from the group's first row, so every row in
			// a group is taken to share them.
			dynamicObject.set(applytypecol, list.get(0).getString("applytype"));
			// An empty stored year scope is shown as YearScopeEnum.THISYEAR.
			dynamicObject.set(EffectiveYearPeriodUtil.yearscopecol,
					StringUtils.isEmpty(list.get(0).getString("yearscope")) ? YearScopeEnum.THISYEAR.getValue()
							: list.get(0).getString("yearscope"));
			dynamicObject.set(yearcol, list.get(0).getDynamicObject("effectiveyear"));
			DynamicObjectCollection periods = new DynamicObjectCollection();
			Set<Long> periodIds = new HashSet<>();
			// Periods are ordered by comparing their numbers as strings; Integer.compare against 0
			// reduces the result to -1, 0 or 1.
			list.sort((o1, o2) -> {
				String o1PeriodNumber = o1.getDynamicObject("effectiveperiod").getString("number");
				String o2PeriodNumber = o2.getDynamicObject("effectiveperiod").getString("number");
				return Integer.compare(o1PeriodNumber.compareTo(o2PeriodNumber), 0);
			});
			list.forEach(l -> {
				// A stored row without a period yields an item with id 0 and a null period object.
				long periodId = l.getDynamicObject("effectiveperiod") == null ? 0
						: l.getDynamicObject("effectiveperiod").getLong("id");
				periodIds.add(periodId);
				DynamicObject tmp = new DynamicObject(periodColType);
				tmp.set(0, periodId);
				tmp.set(1, l.getDynamicObject("effectiveperiod"));
				periods.add(tmp);
			});
			dynamicObject.set(periodcol, periods);
			cache.put(index, periodIds);
			index++;
		}
		pageCache.put("periodIds", ObjectSerialUtil.toByteSerialized(cache));
	}

	/**
	 * 保存适用财年期间子单据信息
	 *
	 */
	public static Map<String, Set<Long>> saveEffectiveInfo(IDataModel dataModel) {
		// Reads the current grid rows and validates them through getEffectiveInfo, which throws
		// KDBizException on empty or overlapping rows.
		DynamicObjectCollection docs = dataModel.getEntryEntity(entryentity);
		return getEffectiveInfo(docs);
	}

	/**
	* 结构 组序号@财年id@适用类型@财年范围 -> 期间id
	* 比较专用，每增加一个组合条件进行适用性/年/月/适用范围的比较
	**/
	public static Map<String, Set<Long>> getEffectiveInfo(DynamicObjectCollection docs) {
		// Keys are kept in natural string order, so "10@..." sorts before "2@..."; the loaders
		// reorder them by numeric seq with SEQ_ORDER.
		Map<String, Set<Long>> effective = new TreeMap<>();
		List<Map<String, Object>> checkUp = new ArrayList<>(docs.size());//保存已经校验过的数据
		for (int i = 0; i < docs.size(); i++) {
			DynamicObject sel = docs.get(i);
			String applytype = sel.getString(applytypecol);
			String yearscope = sel.getString(yearscopecol);
			String yearId = sel.getDynamicObject(yearcol) == null ? null
					: sel.getDynamicObject(yearcol).getString("id");
			String yearNum = sel.getDynamicObject(yearcol) == null ? null
					: sel.getDynamicObject(yearcol).getString("number");
			DynamicObjectCollection periodColDyn =
					sel.getDynamicObjectCollection(periodcol);
			// A row with no year and no periods is rejected only when its apply type is "1" and
			// its year scope is not "1".
			if (yearId == null && periodColDyn.isEmpty()&&"1".equals(applytype)&&!"1".equals(yearscope)) {
				throw new KDBizException(ResManager.loadKDString("\u9002\u7528\u8d22\u5e74\u548c\u671f\u95f4\u4e0d\u80fd\u5168\u4e3a\u7a7a\u3002",
						"EffectiveYearPeriodUtil_0", "fi-bcm-formplugin", new Object[0]));
			}
			Set<Long> periodIds = new HashSet<>();
			// The key starts with the row index, and a missing year becomes the text "null"
			// through string concatenation; getRowMap fills periodIds afterwards.
			effective.put(i + "@" + yearId  + "@" +
					applytype + "@" + yearscope, periodIds);
			Map<String, Object> temp = getRowMap(yearscope, yearNum, periodColDyn, periodIds);
			temp.put("applytype", applytype);
			// Each row is compared with every earlier row, so n rows take n(n-1)/2 comparisons,
			// and the first clash throws.
			for (Map<String, Object> check : checkUp) {
				// Two rows clash when their apply types match, when either year type is ALL or the
				// year ranges overlap, and when their period sets share an element or either set
				// holds "ALL". removeAll returns true on any shared element; it changes this row's
				// set only in that case, and then the method throws. Example: "=" 2023 {p1}
				// against ">=" 2022 {p1} overlaps, because 2023 lies in the range 2022 onward.
				String sourceApplyType = temp.get("applytype").toString();
				String targetApplyType = check.get("applytype").toString();
				String sourceType = temp.get("type").toString();
				String targetType = check.get("type").toString();
				String sourceYear = temp.get("year").toString();
				String targetYear = check.get("year").toString();
				Set<String> sourcePeriod = (Set<String>) temp.get("period");
				Set<String> targetPeriod = (Set<String>) check.get("period");
				//适用性一样并且(某一条整体=ALL || 年份范围有交集)
				if (Objects.equals(sourceApplyType, targetApplyType) && ("ALL".equals(sourceType) ||
						"ALL".equals(targetType) || sourceIsInTarget(sourceType, targetType, sourceYear,
								targetYear))) {
					//期间有交集||任一方包含ALL
					if ((sourcePeriod.removeAll(targetPeriod) || sourcePeriod.contains("ALL") || targetPeriod.contains("ALL"))) {
						throw new KDBizException(ResManager.loadKDString("\u8d22\u5e74\u671f\u95f4\u7ec4\u5408\u5b58\u5728\u91cd\u590d\u884c\uff0c\u8bf7\u68c0\u67e5\u3002",
								"EffectiveYearPeriodUtil_1", "fi-bcm-formplugin", new Object[0]));
					}
				}
			}
			checkUp.add(temp);
		}
		return effective;
	}

	/**
	 * >= <= <= >=之间的比较
	 *
	 * @param sourceType 源类型
	 * @param targetType 目标类型
	 * @param sourceYear 源年
	 * @param targetYear 目标年
	 * @return boolean
	 */
	private static boolean sourceIsInTarget(String sourceType, String targetType, String sourceYear,
			String targetYear) {
		// Years are compared as strings in lexicographic order. Equal years always overlap.
		// Otherwise the earlier year's range must reach up (">=") or the later one's must reach
		// down ("<="); for source "2024" and target "2023", that means target ">=" or source "<=".
		// Two "=" rows with different years never overlap.
		if (sourceYear.equals(targetYear)) {
			return true;
		}
		if (sourceYear.compareTo(targetYear) > 0) {
			return ">=".equals(targetType) || "<=".equals(sourceType);
		} else {
			return "<=".equals(targetType) || ">=".equals(sourceType);
		}
	}

	/**
	 * Builds one row's comparison record. "type" comes from the year scope ("2" gives "=", "3"
	 * gives "<=", "4" gives ">=", any other value "ALL"), "year" is the year number or "", and
	 * "period" holds the period id strings, or {"ALL"} when the row has no periods. It also fills
	 * periodIds for the caller's map entry.
	 */
	private static Map<String, Object> getRowMap(String yearscope, String yearNum,
			DynamicObjectCollection periods, Set<Long> periodIds) {
		Map<String, Object> map = new HashMap<>(16);
		String type = "ALL";
		Set<String> period = new HashSet<>(Collections.singletonList("ALL"));
		switch (yearscope) {
			case "2":
				type = "=";
				break;
			case "3":
				type = "<=";
				break;
			case "4":
				type = ">=";
				break;
		}
		if (!periods.isEmpty()) {
			period.clear();
			for (DynamicObject temp : periods) {
				Long periodId = (Long) temp.get(0);
				// An item id of 0 falls back to the id of the period object at index 1; when there
				// is no object, null is added to periodIds.
				if (periodId != 0L) {
					periodIds.add(periodId);
				} else{
					if(temp.get(1) != null){
						periodId = ((DynamicObject)temp.get(1)).getLong("id");
					}
					periodIds.add(temp.get(1) ==null ?null:periodId);}
				// The comparison id comes from "fbasedataid" when present, otherwise from the
				// resolved id. If neither yields one, the period set can stay empty and then
				// clashes only with rows holding "ALL".
				if (temp.getDynamicObject("fbasedataid") != null) {
					period.add(temp.getDynamicObject("fbasedataid").getString("id"));
					continue;
				}
				if (periodId != null && periodId != 0L) {
					period.add(String.valueOf(periodId));
				}
			}
		}
		map.put("type", type);
		map.put("year", yearNum == null ? "" : yearNum);
		map.put("period", period);
		return map;

	}

	/**
	 * 保存适用财年期间信息
	 */
	public static void saveEffectiveInfo(DynamicObject dy, Map<String, Set<Long>> effectiveMap) {
		// A null map leaves the stored rows alone, while an empty map clears them.
		if (effectiveMap == null) {
			return;
		}
		DynamicObjectCollection effectives = dy.getDynamicObjectCollection("effective");
		effectives.clear();
		DynamicObjectType effectiveType = effectives.getDynamicObjectType();
		// The entries are copied into a TreeMap, so rows are written in key string order.
		Map<String, Set<Long>> tmp = new TreeMap<>();
		effectiveMap.entrySet().forEach(entry -> {
			Set<Long> set = new HashSet<>(entry.getValue());
			tmp.put(entry.getKey(), set);
		});
		tmp.forEach((yearId, periodIds) -> {
			String[] split = yearId.split("@");
			// A key with no periods is stored as one row with a null period; otherwise there is
			// one row per period id, each repeating seq, year, apply type and year scope. Example:
			// "0@123@1@2" with {7, 8} gives two rows, which loadEntitymember regroups into one
			// grid row under "0@123".
			if (periodIds.isEmpty()) {
				DynamicObject effective = new DynamicObject(effectiveType);
				effective.set("seq", split[0]);
				// The year is set from its id text, and "null" marks a row without a year.
				effective.set("effectiveyear", split[1].equals("null") ? null : split[1]);
				effective.set("effectiveperiod", null);
				effective.set("applytype", split[2]);
				effective.set("yearscope",
						split[3]);
				effectives.add(effective);
			}
			periodIds.forEach(periodId -> {
				DynamicObject effective = new DynamicObject(effectiveType);
				effective.set("seq", split[0]);
				effective.set("effectiveyear", split[1].equals("null") ? null : split[1]);
				effective.set("effectiveperiod", periodId);
				effective.set("applytype", split[2]);
				effective.set("yearscope",
						split[3]);
				effectives.add(effective);
			});
		});
	}


	/**
	 * F7过滤
	 *
	 * @param event      f7事件
	 * @param modelId    模型id
	 * @param key        字段key
	 * @param dataModel  数据模型
	 * @param pageCache  页面缓存
	 */
	public static void beforeF7Select(BeforeF7SelectEvent event, long modelId, String key, IDataModel dataModel,
			IPageCache pageCache) {
		// 只取末级、非标签存储类型的成员
		QFilter filter = new QFilter("model", "=", modelId);
		// The base filter keeps the model's leaf members whose storage type is not LABEL.
		filter.and(new QFilter("isleaf", "=", true));
		filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.LABEL.getOIndex()));
		// For the year picker, the members numbered CurrentYear and LastYear are excluded.
		if (yearcol.equals(key)) {
			// 过滤掉上1财年和本财年
			filter.and(new QFilter("number", "<>", "CurrentYear"));
			filter.and(new QFilter("number", "<>", "LastYear"));
		} else if (periodcol.equals(key)) {
			// When the page cache holds SCENARIO_ID, the period picker is limited to the numbers
			// of that scenario's periods from DimensionServiceHelper.getScenePeriod.
			if (pageCache.get("SCENARIO_ID") != null) {
				Long scenarioid = Long.parseLong(pageCache.get("SCENARIO_ID"));
				Set<String> sceneperiodNums = new HashSet<>(16);
				DimensionServiceHelper.getScenePeriod(modelId, scenarioid)
						.forEach(dyn -> sceneperiodNums.add(dyn.getDynamicObject("fbasedataid").getString("number")));
				filter.and(new QFilter("number", "in", sceneperiodNums));
			}
			// 过滤掉本期、上期、上X期
			filter.and(new QFilter("number", "<>", "CurrentPeriod"));
			filter.and(new QFilter("number", "<>", "LastPeriod"));
			filter.and(new QFilter("number", "<>", "LastPeriodX"));
		}

		// The cast expects the picker to be opened with a ListShowParameter, and the new filter
		// replaces its list filter parameter.
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(filter), null));

		// 设置已经选择的行
		if (dataModel != null) {
			// The current row's period values are preselected, whichever of the two columns opened
			// the picker.
			MulBasedataDynamicObjectCollection value =
					(MulBasedataDynamicObjectCollection) dataModel.getValue(periodcol,
							event.getRow());
			Set<Long> periodIds = new HashSet<>(10);
			if (value != null && !value.isEmpty()) {
				for (DynamicObject period : value) {  //区分all和bd
					// Items without "fbasedataid" use their own primary key; the others use the
					// referenced period's id.
					if (period.get("fbasedataid") == null) {
						periodIds.add(LongUtil.toLong(period.getPkValue()));} else {
						periodIds.add(((DynamicObject) period.get("fbasedataid")).getLong("id"));}
				}
			}
			if (!periodIds.isEmpty()) {
				showParameter.setSelectedRows(periodIds.toArray());
			}
		}

	}

	/**
	 * Loads every period of the model once into an id map, then appends for each grid row:
	 * resource text EffectiveYearPeriodUtil_2 for apply type "1" or _3 otherwise, the year name,
	 * the year scope's enum name, the period names (or text _4 when there are none) and a ';'. The
	 * parts have no separator between them, e.g. label + year + scope + "AB;" for periods named A
	 * and B.
	 */
	public static  String buildPeriodTxt(IDataModel dataModel,long modelid){
	 	DynamicObjectCollection docs = dataModel.getEntryEntity(entryentity);
		//查询模型下的期间
		Collection<DynamicObject> periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", "id, name, number",
				new QFBuilder("model", "in", modelid).toArray(),"number").values();
		Map<Long,DynamicObject> periodmap =new HashMap<>();
		periodDys.forEach(period->{periodmap.put(period.getLong("id"),period);});
			//组合适用类型、财年和期间
		StringBuilder periodTxt = new StringBuilder();

		for (DynamicObject sel : docs) {
			periodTxt.append(sel.getString(applytypecol).equals("1")?ResManager.loadKDString("\u9002\u7528",
					"EffectiveYearPeriodUtil_2",
					"fi-bcm-formplugin", new Object[0]):ResManager.loadKDString("\u4f8b\u5916",
					"EffectiveYearPeriodUtil_3",
					"fi-bcm-formplugin", new Object[0]));
			periodTxt.append(sel.getDynamicObject(yearcol) == null ? ""
					: sel.getDynamicObject(yearcol).getString("name"));
			periodTxt.append(YearScopeEnum.getEnumByType(sel.getString(EffectiveYearPeriodUtil.yearscopecol)).getName());
			if (sel.getDynamicObjectCollection(periodcol).isEmpty()) {
				periodTxt.append(ResManager.loadKDString("\u6240\u6709\u671f\u95f4", "EffectiveYearPeriodUtil_4",
						"fi-bcm-formplugin", new Object[0]));
			} else {
				sel.getDynamicObjectCollection(periodcol).forEach(p -> {
					Long periodId = (Long) p.get(0);
					// A non-zero id is looked up among the model's periods. Id 0 uses the name of
					// the object at index 1, or the _4 text when that object is null.
					if(periodId!=0L){
						periodTxt.append(periodmap.get(p.get(0)).getString("name"));
					}else{
						if(p.get(1) != null){
							periodTxt.append(((DynamicObject)p.get(1)).getString("name"));
						}else {
							periodTxt.append(ResManager.loadKDString("\u6240\u6709\u671f\u95f4", "EffectiveYearPeriodUtil_4",
									"fi-bcm-formplugin", new Object[0]));
						}
					}
				});
			}
			periodTxt.append(';');
		}
		return periodTxt.toString();
	}

}
