/*
 * Fills a multi-tab report page's dimension selections: the form's data entity and the spread
 * model's page, view-point and filter domains. Members come from four sources: a common
 * filter-dimension JSON, the current tab's remembered filters, a dimension-to-member map passed in
 * form parameters or ThreadCache, and computed defaults for the process and audit-trial
 * dimensions. Process and audit-trial page choices are written back into the selected
 * ReportTabInfo, and the tab manager is re-cached after each write. Currency tests and default
 * members are memoized per thread in ThreadCache. The entity leaf flags are memoized in the page
 * cache as serialized bytes.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.CollectionUtils;

/**
 * Base plugin for multi-report pages; it holds only the lazily restored leaf-flag map and a model
 * id that getInvalidInnerIcNums reads directly.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    
	/**
	 * Maps entity member id to its leaf flag; stays null until isLeafNodeOfEntity meets a non-null
	 * entity, then is restored from the page cache key "KEY_entityIsLeafMap" or created empty.
	 */
	private Map<Long, Boolean> entityIsLeafMap;
	/**
	 * Starts at 0; getInvalidInnerIcNums uses this field for the member range, version and
	 * lookups, while the other methods call getModelId().
	 */
	protected long modelId = 0L;

	/**
	 * Resolves icNum in the "InternalCompany" dimension, builds a range item over bcm_icmembertree
	 * with RangeEnum.VALUE_50, and asks it for the ids that are invalid at the given scenario,
	 * year and period. Each id is then mapped back to its member number.
	 */
	private List<String> getInvalidInnerIcNums(Long scenarioId, Long yearId, Long periodId, String icNum) {
		IDNumberTreeNode icEntity = MemberReader.findMemberByNumber(getModelNumber(), "InternalCompany", icNum);
		MembRangeItem item = new MembRangeItem("bcm_icmembertree", icEntity.getId(), icEntity.getLongNumber(), icNum,
				RangeEnum.VALUE_50.getValue(), false, Long.valueOf(modelId));
		Set<Long> invalidIC = item.getInvalidIC(new VersionParam(modelId, scenarioId, yearId, periodId));
		List<String> invalidIcNums = new ArrayList<>(16);
		// A null or empty id set gives an empty list, never null.
		if (CollectionUtils.isNotEmpty(invalidIC)) {
			for (Long id : invalidIC) {
				IDNumberTreeNode ic = MemberReader.findMemberById(modelId, "bcm_icmembertree", id);
				invalidIcNums.add(ic.getNumber());
			}
		}
		return invalidIcNums;
	}

	/**
	 * Empty by default; a subclass overrides it to enable or disable page components.
	 */
	protected void setPageComponentEnable() {}

	/**
	 * Stores v under key k on the currently selected tab, then re-caches the tab manager so the
	 * stored filter goes with it.
	 */
	protected void rememberPageViewDimFilter(String k, Map<String, Object> v) {
		ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
		tabInfo.putFilter(k, v);
		cacherReportTabManager();
	}

	/**
	 * Only process and audit-trial page dimensions are remembered, keyed by their entity number.
	 * Each is stored as the model's member row whose number matches the dimension's member.
	 */
	protected void rememberPageViewDimFilter() {
		ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
		for(IDimension dimension: getSpreadModel().getFilter().getPageDomain().getDimensions()){
			String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
			if (!entieyNumByNumber.equals("bcm_processmembertree") && !entieyNumByNumber.equals("bcm_audittrialmembertree")) continue;
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			// Reads only the first member, so each scanned page dimension must hold at least one
			// member.
			qf.add("number", "=", ((IDimMember) dimension.getMembers().get(0)).getNumber());
			DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entieyNumByNumber, qf.toArray());
			// A number with no row in this model is skipped rather than stored as an empty filter.
			if (dy == null) continue;
			tabInfo.putFilter(entieyNumByNumber,convertDyna2Map(dy));
		}
		// Re-caches once after the loop, even when nothing was put.
		cacherReportTabManager();
	}
	
	/**
	 * Runs two passes over the same form properties. It is bracketed by beginInit and endInit. The
	 * common filter JSON is applied first and the tab's remembered filters second, so for the same
	 * key the tab's value is the one left on the form.
	 */
	private void initMemberFromReportList() {
		getModel().beginInit();
		String filterDimensinInfo = getCommonFilterDimensionInfo();
		ORM orm = ORM.create();
		DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
		DimensionMsgCache dms = new DimensionMsgCache(getModelId());
		// A null or empty JSON string skips the first pass entirely.
		if (StringUtils.isNotEmpty(filterDimensinInfo)) {
			JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
			for (Map.Entry<String, Object> entry : dims.entrySet()) {
				String entityNum = entry.getKey();
				// Keys that are not properties of this form are ignored, as are their members.
				if (!props.containsKey(entityNum)) continue;
				JSONObject item = (JSONObject) entry.getValue();
				DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
				// A detached object carrying only id, number and name, built from the JSON values
				// without reading the database.
				DynamicObject dimDyna = new DynamicObject(dataEntiyType, null);
				dimDyna.set("id", item.getLong("id"));
				dimDyna.set("number", item.getString("number"));
				dimDyna.set("name", item.getString("name"));
				if ("bcm_entitymembertree".equals(entityNum)){
					checkEntityName(dimDyna);
				}
				getModel().getDataEntity().set(entityNum, dimDyna);
				// When the entity number maps to no dimension number, only the form field is set
				// and the spread model is left unchanged.
				String number = DimEntityNumEnum.getNumberByEntieyNum(entityNum);
				if (StringUtils.isNotEmpty(number)) {
					IDimension dim = new Dimension(dms.getName(number), number, null);
					IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
					m.setId(dimDyna.getLong("id"));
					dim.addMember(m);
					// Replaces the page member only for a dimension already on the page that is
					// neither a view point nor a filter dimension.
					if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null &&
							getSpreadModel().getFilter().getPageDomain().containsDimension(dim) &&
							getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
						getSpreadModel().getFilter().changePageDim(dim);
					}
					// For a filter dimension, the member must pass both the dimension-range and
					// property-range checks on the same status before the filter and the
					// row/column system values change.
					if (getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
						TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
						TemplateRangeService.handleFilterDimRange(status, DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),null);
						TemplateRangeService.handleFilterPropRange(status, DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),null);
						if (status.isInner()){
							getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
							LinkReportUtil.changeRCSysValue(dim,getSpreadModel());
						}
					}
				}
			}
		}

		// Second pass: the current tab's remembered filters, keyed by form property name.
		Iterator<Map.Entry<String, Map<String, Object>>> it = getReportTabInfoManager().getCurrSelectReportTabInfo().filterIterator();
		while (it.hasNext()){
			Map.Entry<String, Map<String, Object>> entry = it.next();
			// Null entries and keys without a matching form property are skipped.
			if ( entry.getValue() == null || !props.containsKey(entry.getKey()) ) continue;
			DynamicObject dimDyna;
			// User-defined dimensions all use the bcm_userdefinedmembertree type because their
			// property keys differ per dimension.
			if (isUserDefineDimension(entry.getKey())) {
				dimDyna = orm.newDynamicObject("bcm_userdefinedmembertree");
			} else {
				DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entry.getKey());
				dimDyna = new DynamicObject(dataEntiyType, null);
			}
			dimDyna.set("id", entry.getValue().get("id"));
			dimDyna.set("number", entry.getValue().get("number"));
			dimDyna.set("name", entry.getValue().get("name"));
			if ("bcm_entitymembertree".equals(entry.getKey())){
				checkEntityName(dimDyna);
			}
			getModel().getDataEntity().set(entry.getKey(), dimDyna);
			// Replaces the stub with the full cached record, loaded by id from the F7's entity, so
			// its dimension is known. If the record no longer exists, the form keeps the stub but
			// the spread model is not touched.
			dimDyna = BusinessDataServiceHelper.loadSingleFromCache(entry.getValue().get("id"),getEntityNumByF7key(entry.getKey()));
			if (dimDyna == null) continue;
			IDimension dim = ObjectConvertUtils.toIDimension(dimDyna.getDynamicObject("dimension"));
			IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
			m.setId(dimDyna.getLong("id"));
			dim.addMember(m);
			// Unlike the first pass, page membership is not checked, so any dimension outside the
			// view point and filter is passed to changePageDim.
			if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null &&
					getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
				getSpreadModel().getFilter().changePageDim(dim);
			}
			if (getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
				TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
				TemplateRangeService.handleFilterDimRange(status, DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),null);
				TemplateRangeService.handleFilterPropRange(status, DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),null);
				if (status.isInner()){
					getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
					LinkReportUtil.changeRCSysValue(dim,getSpreadModel());
				}
			}
		}

		getModel().endInit();
	}


	/**
	 * True when "numtomems" comes either from the form's custom parameters or from the current
	 * thread's cache.
	 */
	protected boolean hasNumtoMems(){
		return getView().getFormShowParameter().getCustomParams().get("numtomems") != null || ThreadCache.get("numtomems") != null;
	}

	/**
	 * The form parameter wins; ThreadCache is read only when the parameter is absent, so the
	 * result can be null when neither is set.
	 */
	protected Map<String, String> getNumToMems() {
		Map<String,String> numtomems;
		if ( getFormCustomParam("numtomems") == null){
			numtomems = (Map)ThreadCache.get("numtomems");
		}else {
			numtomems = (Map)getFormCustomParam("numtomems");
		}
		return numtomems;
	}

	/**
	 * Applies each dimension-number-to-member-number pair. It resolves the member, writes it to
	 * the form unless it is a view-point or filter dimension, and moves it into the page domain
	 * with a remembered filter. After the loop it loads the data scheme, and it drops the
	 * parameter when "clear" is true.
	 */
	private void initMemberFromChkReport() {
		DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
		// The loop below needs a non-null map, so hasNumtoMems should be true before this is
		// called.
		Map<String,String> numtomems = getNumToMems();
		boolean fromLinkQuery = getView().getFormShowParameter().getCustomParams().get("fromlinkquery") != null;
		for (Map.Entry<String, String> jsonObject : numtomems.entrySet()) {
			String dimNum = jsonObject.getKey();
			// Outside a link query, an entity already fixed by the common query filter is kept and
			// the passed entity member is skipped.
			if ( !fromLinkQuery &&
					DimTypesEnum.ENTITY.getNumber().equals(dimNum) &&
					getCommondQFilter().containsKey("bcm_entitymembertree"))
				continue;
			String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
			// In a link query each user-defined dimension has its own property; for example,
			// dimension number "UD1" becomes "bcm_userdefinedmembertree_ud1". Locale.ENGLISH keeps
			// the lower-casing independent of the server locale.
			if (fromLinkQuery && "bcm_userdefinedmembertree".equals(entityNum)) {
				entityNum = entityNum + "_" + dimNum.toLowerCase(Locale.ENGLISH);
			}
			if (!props.containsKey(entityNum)) continue;
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(getModelNumber(), dimNum, numtomems.get(dimNum));
			// The object is created from the unsuffixed entity number even when the property key
			// has a suffix.
			DynamicObject dimDyna = BusinessDataServiceHelper.newDynamicObject(DimEntityNumEnum.getEntieyNumByNumber(dimNum));
			dimDyna.set("id", memberByNumber.getId());
			dimDyna.set("number", memberByNumber.getNumber());
			dimDyna.set("name", memberByNumber.getName());
			if (!getSpreadModel().getFilter().getViewPointDomain().containsDimension(dimNum) &&
					!getSpreadModel().getFilter().getFilterDomain().containsDimension(dimNum)) {
				getModel().getDataEntity().set(entityNum, dimDyna);
			}
			DimensionMsgCache dimCache = new DimensionMsgCache(getModelId());
			if (StringUtils.isNotEmpty(dimNum)) {
				IDimension dim = new Dimension(dimCache.getName(dimNum), dimNum, null);
				IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
				dim.addMember(m);
				// The member is remembered for the tab only when it actually becomes a page-domain
				// member.
				if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null &&
						getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
					getSpreadModel().getFilter().changePageDim(dim);
					rememberPageViewDimFilter(entityNum, convertDyna2Map(dimDyna));
				}
			}
		}

		// Loads the data scheme only after every passed member is in place.
		loadReportDataSelectScheme(null,false);
		Object clear = getFormCustomParam("clear");
		// Any value whose text parses as "true", ignoring case, removes "numtomems" and re-caches
		// the show parameter, so a later load does not apply the same members again.
		if (clear != null &&  Boolean.parseBoolean(clear.toString()) ){
			getView().getFormShowParameter().getCustomParams().remove("numtomems");
			getView().cacheFormShowParameter();
		}

	}


	/**
	 * The default process member depends on whether the current entity is a leaf.
	 */
	protected DynamicObject getProcessDefaultMember() {
		return getProcessMemb(isLeafNodeOfEntity());
	}

	/**
	 * Memoized per thread. With a currency dimension on the page, a PC report picks EntityInput
	 * when there is no entity or the currency is off the conversion path, and RptDS otherwise.
	 * Other reports, and pages without a currency dimension, pick ATTotal in view mode and
	 * EntityInput otherwise.
	 */
	protected DynamicObject getAuditTrialDefaultMember() {
		return (DynamicObject) ThreadCache.get("getAuditTrialDefaultMember",() -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			if (getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(PresetConstant.CURRENCY_DIM))) {
				if (isPC()) {
                    if(noEntity() || !isInCvtPath()) {
                        qf.add("number", "=", "EntityInput");
                    } else {
                        qf.add("number", "=", "RptDS");
                    }
				} else {
					qf.add("number", "=", isView() ? "ATTotal" : "EntityInput");
				}
			} else {
				qf.add("number", "=", isView() ? "ATTotal" : "EntityInput");
			}
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
					"id,number,name,dimension", qf.toArray());
			// If the chosen number has no member in this model, ATNone is used instead; the result
			// can still be null.
			if (dyna == null){
				QFBuilder range = new QFBuilder("model", "=", getModelId());
				range.and("number", "=",  "ATNone");
				dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
						"id,number,name,dimension", range.toArray());
			}
			return dyna;
		});
	}
	
	/**
	 * A report counts as PC whenever neither the EC test nor the DC test holds.
	 */
	protected boolean isPC() {
		return !isEC() && !isDC();
	}
	
	/**
	 * Returns false for EC. Otherwise it returns true when the selected currency is PC, equals the
	 * parent org's currency while differing from the org's own, or is found in the entity's
	 * conversion path. For example, parent CNY, org USD and selection CNY give true.
	 */
	private boolean isInCvtPath(){
	    // Starts empty so the equals checks below work when the form has no currency field.
	    String selectCurrency = "";
	    DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ? (DynamicObject)getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
	    if(currency != null) selectCurrency = currency.getString("number");
	    
	    if(CurrencyEnum.EC.number.equals(selectCurrency))
	        return false;
	    
	    Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
	    // Requires entity, year and period ids in the common parameters; a missing one fails at
	    // toString.
	    Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
        Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
        String parentCurrency = getParentOrgCurrencyNumb(orgId, yearId, periodId);
        DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
	    boolean isPcCurrency = CurrencyEnum.PC.number.equals(selectCurrency)
                || (parentCurrency.equals(selectCurrency) && !selectCurrency.equals(orgCurrency.getString("number"))) 
                || containsInCvtPath(selectCurrency, orgId);
        
	    return isPcCurrency;	    
	}

	public boolean isEC() {
		// Memoized per thread under "isEC"; the first computed answer is reused for the rest of
		// the thread.
		return (Boolean)ThreadCache.get("isEC",isallocate(CurrencyEnum.EC));
	}

	/**
	 * The selected currency comes from the form field, or from the common number parameters when
	 * the field is empty. The result is true if it equals the given enum's number or the entity's
	 * own currency. Both isEC and isDC are therefore true when the selection equals the org
	 * currency.
	 */
	private CacheLoader<Boolean> isallocate(CurrencyEnum ec) {
		return () -> {

			String selectCurrency = null;
			DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ? (DynamicObject)getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
			if(currency != null) selectCurrency = currency.getString("number");
			Map<DimTypesEnum, Object> numbs = getCurrentReportCommonParam("number");
			if(StringUtils.isEmpty(selectCurrency)) selectCurrency = (String)numbs.get(DimTypesEnum.CURRENCY);

			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			String queryCurrency = null;
			if(ids != null) {
				DynamicObject orgCurrency = null;
				Object entity = ids.get(DimTypesEnum.ENTITY);
				// Without an entity id the org currency stays null, and only the enum match can
				// make the result true.
				if (entity != null) {
					orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()),
							Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
							Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				}
                if (orgCurrency != null) {
                    queryCurrency = orgCurrency.getString("number");
                }
			}
			return ec.number.equals(selectCurrency) || (selectCurrency != null && selectCurrency.equals(queryCurrency));
		};
	}

	private boolean isDC() {
		return (Boolean)ThreadCache.get("isDC",isallocate(CurrencyEnum.DC));
	}

	/**
	 * pre is tested with null as a gate. The default is then skipped when the tab has a manual
	 * setting (except for consolidation reports) or when dimNum is not on the page. It is applied
	 * only if the page-range, page-property and view-point checks all report it inside the
	 * template range.
	 */
	private void initDimDefaultMember(Predicate<Object> pre,String dimEntityNum,String dimNum,DynamicObject defaultMemb) {
		if( ! pre.test(null)){
			return;
		}
		boolean hasManualSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);
		/**
		 * 判断如果之前手动设置过该维度（合并报表除外），则进入默认页面的时候不会再设置该维度值
		 */
		if( hasManualSetting && !isCsl()) {
			return;
		}
		//判定页面维度中是否存在该维度
		boolean isExistAssignDim = getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch( d -> d.getNumber().equals(dimNum));
		if (! isExistAssignDim){
			return;
		}
		/**
		 *  判断如果默认成员不在报表模板设置的范围内，报表页面不设置
		 */
		TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
		TemplateRangeService.handlePageDimRange(status,dimEntityNum,getTemplateModel(),defaultMemb.get("id"),null);
		TemplateRangeService.handlePagePropRange(status,dimEntityNum,getTemplateModel(),defaultMemb.get("id"),null);
		TemplateRangeService.handleViewPointRange(status,dimEntityNum,getTemplateModel(),defaultMemb.get("id"),null);
		// An out-of-range default leaves both the page dimension and the form field unchanged.
		if ( !status.isInner()) return;
		IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));
		IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);
		dim.addMember(m);
		getSpreadModel().getFilter().changePageDim(dim);
		getModel().getDataEntity().set(dimEntityNum,defaultMemb);
		// Only process and audit-trial defaults are remembered on the tab.
		if (dimEntityNum.equals("bcm_processmembertree")){
			rememberPageViewDimFilter("bcm_processmembertree",convertDyna2Map(defaultMemb));
		}
		if (dimEntityNum.equals("bcm_audittrialmembertree")){
			rememberPageViewDimFilter("bcm_audittrialmembertree",convertDyna2Map(defaultMemb));
		}
	}
	/**
	 * 缓存方案中实体是否叶子节点
	 */
	protected boolean isLeafNodeOfEntity() {
		// The entity comes from the form when it has an entity field, otherwise from the common id
		// parameter. With no entity found, the result is true.
		boolean isExistEntityOnViewOrPageDim = getModel().getDataEntityType().getProperties().containsKey("bcm_entitymembertree");
		DynamicObject entity = null;
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		if (isExistEntityOnViewOrPageDim) {
			entity = (DynamicObject) getModel().getDataEntity().getDynamicObject("bcm_entitymembertree");
		} else {
			entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", new QFilter[] { new QFilter("id", "=", idparam.get(DimTypesEnum.ENTITY)) });
		}
		if (entity == null) {
			return true;
		} else {
			// Restored from the page cache once per plugin instance, then kept in the field.
			if(entityIsLeafMap == null){
				String serial = getPageCache().get("KEY_entityIsLeafMap");
				if (StringUtils.isNotEmpty(serial)){
					entityIsLeafMap = (Map<Long, Boolean>) deSerializedBytes(serial);
				}else {
					entityIsLeafMap = new HashMap<>(16);
				}
			}

			if (entityIsLeafMap.containsKey(entity.getLong("id"))) {
				return ((Boolean) entityIsLeafMap.get(entity.getLong("id"))).booleanValue();
			} else {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), entity.getLong("id"));
				entityIsLeafMap.put(entity.getLong("id"), orgNode.isLeaf());
				// The whole map is re-serialized into the page cache each time a new entity is
				// added.
				getPageCache().put("KEY_entityIsLeafMap", toByteSerialized(entityIsLeafMap));
				return orgNode.isLeaf();
			}
		}
	}

	/**
	 * The ThreadCache key does not include isLeaf, so within one thread the first member computed
	 * is returned for later calls whatever isLeaf is.
	 */
	private DynamicObject getProcessMemb(boolean isLeaf) {
		return (DynamicObject) ThreadCache.get("getDefaultProcessNumber",() -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", getModelId());
			qf.add("number", "=", getDefaultProcessNumber(isLeaf));
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
			return dyna;
		});
	}

}
