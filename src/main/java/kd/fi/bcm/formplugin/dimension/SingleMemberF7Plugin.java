/*
 * Runs a dialog for choosing one or more dimension members from a tree grid, driven by the custom
 * parameters the parent view passes in. On creation, prepareProperties reads entity, modelId and
 * dimId, and handleControlState sets up the dimension combo and the scheme field.
 * prepareBuildTree, setCustomerFilter and setHieFilter then build one QFilter, and queryDimDoc and
 * addEntryData load and permission-filter the rows. Account trees load lazily from a global cache
 * keyed by model number, field list and filter text, and the page cache tracks which nodes are
 * expanded. Searches store their hits and the focused row in the page cache so the up and down
 * arrows can step through them. Confirming or double-clicking returns the chosen row or rows to
 * the parent after a permission check, and changing the scheme rebuilds the tree.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Listens for row clicks, to confirm on double click, and for tree node queries, to load account
 * children on demand.
 */
public class SingleMemberF7Plugin extends AbstractBaseFormPlugin implements RowClickEventListener , TreeNodeQueryListener {

	
    /**
     * Key of the combo that lists the model's dimensions; setDimensionCombo fills it and may hide
     * it.
     */
    private static final String dimension="dimensioncombo";
    /**
     * Key of the share checkbox; exitAndReturnMul returns its value next to the selected rows.
     */
    private static final String isalls="isalls";
	protected static final String treeentryentity="treeentryentity";
	/**
	 * Page-cache key for the serialized list of search-hit row indexes, bounded by a -1 sentinel
	 * at each end.
	 */
	private static final String ROWLIST="rowlist";
	/**
	 * Page-cache key for the row index the up and down arrows last moved to.
	 */
	private static final String FOCUS="focus";
	
    public static final String ISSHOWSYSTEMVARIABLES = "isShowSystemVariables";//是否显示系统变量

	@Override
	public void initialize()
	{
		// The OK button and both arrow images all go through click().
		this.addClickListeners("btnok","imageup","imagedown");
		TreeEntryGrid treeentry=this.getControl(treeentryentity);
		treeentry.addRowClickListener(this);
		// Cell clicks are registered as well as row clicks, so click-driven events from the grid
		// reach this plugin.
		treeentry.addCellClickListener(this);
        // 传入addNewShare时才显示是否共享属性
        String addNewShare = (String) this.getView().getFormShowParameter().getCustomParam("addNewShare");
        FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(isalls);
        // Any value of addNewShare, even "false", keeps the checkbox visible; only its absence
        // hides it.
        if(addNewShare==null) fieldEdit.setVisible("",false);
		Search se = this.getControl("searchap");
		se.addEnterListener(event ->
		{
			// A blank search does nothing, so the previous hit list and focus stay in the page
			// cache.
			if (event.getText() == null || "".equals(event.getText()))
			{
				return;
			}
			List<Map<String, Object>> searchFields = event.getSearchFields();
			// The search fields are kept so the arrows can replay the search when the hit list has
			// been cleared, for example after a scheme change.
			this.getPageCache().put("searchFields", ObjectSerialUtil.toByteSerialized(searchFields));
			searchMember(searchFields);
		});
	}


	@Override
    public void registerListener(EventObject e) {
    	// The base listeners must be registered before the scheme field's F7 hook is added.
    	super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("cslscheme");
        // Routes the scheme field's F7 opening through beforeF7Select so its list can be narrowed.
        basedataEdit.addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        super.beforeF7Select(evt);
        String name=evt.getProperty().getName();
        // Only the scheme field is narrowed here; every other F7 keeps the base class behaviour.
        if("cslscheme".equals(name)){
        	setFilterOfCslScheme(evt);
        }

    }

    /**
     * Limits the scheme list, but only when this dialog selects entity members. With a BCM parent
     * that holds a scenario object, the list is cut to the scenario's schemes plus the rate scheme
     * unless it is disabled. In other cases the rate scheme is only excluded by number. Sorting by
     * dseq and then createdate is applied in every entity case.
     */
    protected void setFilterOfCslScheme(BeforeF7SelectEvent evt) {
    	String entity=(String)this.getFormCustomParam("entity");
		if ("bcm_entitymembertree".equals(entity)) {
			Object disObj = this.getFormCustomParam("disableRateCls");
			// A missing flag counts as false, so the rate scheme stays selectable unless the
			// caller passes "true".
			boolean disableRateCls = disObj != null && Boolean.parseBoolean(disObj.toString());
			List<Long> cslIds = new ArrayList<>(10);
			QFilter qf = null;
			if (isBcm() && getView().getParentView() != null) {
				IDataModel model = getView().getParentView().getModel();
				if (model.getProperty("scenario") != null && model.getValue("scenario") != null
						&& model.getValue("scenario") instanceof DynamicObject) {
					long sceneId = ((DynamicObject) model.getValue("scenario")).getLong("id");
					cslIds.addAll(DimensionServiceHelper.buildCslschemeFilter(getModelId(), sceneId));
					if (!disableRateCls) {
						// The rate scheme is added to the scenario's list rather than being
						// filtered out, so it remains choosable next to the scenario schemes.
						cslIds.add(CslSchemeServiceHelper.getRateCslScheme(getModelId()).getLong("id"));
					}
					if (qf == null) {
						qf = new QFilter("id", "in", cslIds);
					}
				} else {
					if (disableRateCls) {
						qf = new QFilter("number", "!=", "DefaultRateScheme");
					}
				}
			} else  {
				if (disableRateCls) {
					qf = new QFilter("number", "!=", "DefaultRateScheme");
				}
			}
	        // Expects the F7 to open as a list view, because its filter and sort order are set
	        // through the list filter parameter.
	        ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
	        if (qf != null) {
	        	lsp.getListFilterParameter().setFilter(qf);
	        }
	        lsp.getListFilterParameter().setOrderBy("dseq,createdate");
		}

    }

	/**
	 * Holds the comma-separated select list and the combined filter that prepareBuildTree starts.
	 * setCustomerFilter and setHieFilter then replace or extend the filter before the query runs.
	 */
	private static class QueryParam
	{
		private String selectFields;
		private QFilter filters;
	}

	/**
	 * Values read from the show parameters on each call. ready turns false when no entity was
	 * given, and init is true only on first creation, which gates handleControlState and finish.
	 */
	private static class BaseDataProperties
	{
		private String modelId;
		private Long dimId;
		private String entity;
		private boolean ready = true;
		private boolean init;

		public BaseDataProperties(boolean init) {this.init = init;}
	}
	/**
	 * handleControlState runs before prepareBuildTree because it sets the scheme value, which
	 * addCslSchemeFilter and setHieFilter read when they build the filter.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BaseDataProperties properties = prepareProperties(true);
		// Without an entity a tip has already been shown, and the grid stays empty.
		if (!properties.ready)
		{
			return;
		}
		handleControlState(properties);
		QueryParam queryParam = prepareBuildTree(properties);
		setCustomerFilter(queryParam);
		setHieFilter(queryParam);
		buildDimEntryTree(queryParam, properties);
		finish(properties);
	}

	/**
	 * customFilter arrives as a serialized QFilter string and is ANDed onto the filter already
	 * built. An absent value leaves the filter as it is.
	 */
	private void setCustomerFilter(QueryParam queryParam) {
		String customFilter = (String) this.getView().getFormShowParameter().getCustomParam("customFilter");
		if (customFilter != null) {
			QFilter qFilter = QFilter.fromSerializedString(customFilter);
			queryParam.filters = queryParam.filters.and(qFilter);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// An explicit isShowCslScheme value takes precedence; otherwise the scheme field is only
		// forced visible when the dimension shows schemes in layers.
		String isShowCslScheme = (String) this.getFormCustomParam("isShowCslScheme");
		// Reads the dimension id that prepareProperties cached during creation.
		Long dimId = LongUtil.toLong(this.getPageCache().get("dimension"));
		if (StringUtils.isNotEmpty(isShowCslScheme)) {
			this.getView().setVisible(Boolean.valueOf(isShowCslScheme), "cslscheme");
		} else if (CslSchemeServiceHelper.isDisplayCslOfHir(this.getView(), dimId)) {
			this.getView().setVisible(Boolean.TRUE, "cslscheme");
		}
	}

	private void handleControlState(BaseDataProperties properties)
	{
		// Control setup happens once; rebuilds, searches and node expansions call
		// prepareProperties with init false and skip it.
		if (!properties.init)
		{
			return;
		}
		setDimensionCombo(LongUtil.toLong(properties.modelId));
		FormShowParameter showParameter = getView().getFormShowParameter();
		String showDimCombo = (String) showParameter.getCustomParam("showDimCombo");
		// Any value of showDimCombo, not only "true", hides the combo.
		if (showDimCombo!=null) {
			getView().setVisible(false, dimension);
		}
		cslSchemeCtrl();

	}

	/**
	 * The modelId and dimId parameters must be present once entity is set, because both are read
	 * through toString without a null check. dimId is also stored under "dimension" in the page
	 * cache, where most later steps read it back.
	 */
	private BaseDataProperties prepareProperties(boolean init)
	{
		BaseDataProperties properties = new BaseDataProperties(init);
		FormShowParameter showParameter = getView().getFormShowParameter();

		String entity = (String) showParameter.getCustomParam("entity");
		if(entity == null) {
			properties.ready = false;
			// Only entity is checked; the caller sees ready false and stops without touching the
			// grid.
			getView().showTipNotification(ResManager.loadKDString("未指定维度实体。", "SingleMemberF7Plugin_0", "fi-bcm-formplugin", new Object[0]));
			return properties;
		}
		properties.entity = entity;

		String modelId = showParameter.getCustomParam("modelId").toString();
		properties.modelId = modelId;

		properties.dimId = (Long) showParameter.getCustomParam("dimId");
		getPageCache().put("dimension", showParameter.getCustomParam("dimId").toString());
		return properties;
	}

	private QueryParam prepareBuildTree(BaseDataProperties properties)
	{
		QueryParam queryParam = new QueryParam();
		FormShowParameter showParameter = getView().getFormShowParameter();
		Long dimId = properties.dimId;
		// Every query is limited to the current model, and to one dimension when a dimId was
		// passed.
		QFilter dimFilter = new QFilter("model", "=", getModelId());
		if (dimId != null) {
			dimFilter.and("dimension", "=", dimId);
		}
		// 是否包含共享成员 默认都包含共享成员
		boolean isContainShare = getFormCustomParam("isContainShare", true);
		if (!isContainShare) {
			dimFilter.and(QFilter.of("storagetype != ?",
					new Object[]{"3"}));
		}
		String entity = properties.entity;
		if ("bcm_accountmembertree".equals(entity)) {
			// 包含汇差科目，默认也显示
			String isShowExchangeRate = (String)showParameter.getCustomParam("isShowExchangeRate");
			// Any value of isShowExchangeRate drops accounts of type 8, so they are shown only
			// when the parameter is absent.
			if (isShowExchangeRate != null) {
				dimFilter.and("accounttype","!=","8");
			}
		}
		// Subclasses may replace the filter here. This happens before the scheme filter and the
		// entity-specific filters, which are all added onto whatever filter comes back.
		dimFilter = customerFilter(dimFilter);
		if ("bcm_entitymembertree".equals(entity)) {
			 addCslSchemeFilter(dimFilter);
		}
		// 是否显示全部会计年或期间成员,默认不显示
        boolean isDisplayAllFyOrPeriodMemb = getFormCustomParam("isDisplayAllFyOrPeriodMemb", false);
        if (!isDisplayAllFyOrPeriodMemb) {
            if ("bcm_fymembertree".equals(entity)) {
                dimFilter.and("number", "!=", "LastYear").and("number",
                        "!=", "CurrentYear");
            } else if ("bcm_periodmembertree".equals(entity)) {
                dimFilter.and("number", "!=", "LastPeriod").and("number",
                        "!=", "CurrentPeriod").and("number", "!=",
                                "LastPeriodX");
            }
        }
        // 币种维度按参数过滤PC、OC成员
        if ("bcm_currencymembertree".equals(entity)) {
        	// 未要求显示PC时过滤掉PC
            boolean isShowCurrencyPC = ifShowCurrencyPC();
            if (!isShowCurrencyPC) {
            	dimFilter.and("number", "!=", "PC");
            }
            // 开启CM031且未要求显示OC时过滤掉OC
            boolean ifShowCurrencyOC = ifShowCurrencyOC();
			boolean openOC = ConfigServiceHelper.getBoolParam(getModelId(), "CM031");
            // OC is hidden only when model parameter CM031 is on and the caller did not ask for
            // OC. With CM031 off, OC stays in the list.
            if (openOC && !ifShowCurrencyOC) {
            	dimFilter.and("number", "!=", "OC");
            }
        }
		// Base columns needed by the tree fill and by search (id, parent, level, number, name).
		// Entity-specific columns are appended below.
		String selectFields = "id,number,name,parent,parent.number,copyfrom,level,isleaf,model,dimension,dseq,longnumber,storagetype,aggoprt,description,modifytime";

		if ("bcm_entitymembertree".equals(entity)) {
			selectFields = selectFields + ",entitypart.isoffsetentry";
		}else if ("bcm_audittrialmembertree".equals(entity)){
            List<Object> idList = new ArrayList<>();
		    // The data-source flag also copies the allowed ids into idList, which then limits the
		    // query to those members.
		    boolean ifFifterDataSource = ifFifterDataSource(idList);
            selectFields = selectFields + ",datasource";
		    if (ifFifterDataSource) {
                dimFilter.and("id", "in", idList);
            }
        }else if("bcm_periodmembertree".equals(entity)){
			// Period rows need useyear and isadjust for the year filter that queryDimDoc applies
			// afterwards.
			selectFields = selectFields +",useyear,isadjust";
		}else if("bcm_structofextend".equals(entity)){
			// The structure-of-extension entity has no aggoprt column, so it is removed here and
			// also from the property lists in getPropertyList.
			selectFields = selectFields.replace("aggoprt,","");
		}

        String isneedSchemeFlag = (String) this.getFormCustomParam("needSchemeFlag");
        // Only an explicit "false" restricts entity members to the user's permitted schemes,
        // excluding the rate scheme; an empty value or "true" skips this.
        if (StringUtils.isNotEmpty(isneedSchemeFlag) && !Boolean.parseBoolean(isneedSchemeFlag)) {
            if ("bcm_entitymembertree".equals(entity)) {
                dimFilter.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), true));
            }
        }
		
		String fieldsMore = getFieldsFromSubClass();
		// Extra fields from a subclass are appended after a comma; an empty string leaves the list
		// unchanged.
		selectFields = StringUtils.isNotEmpty(fieldsMore) ?  selectFields + "," + fieldsMore : selectFields;

		queryParam.selectFields = selectFields;
		queryParam.filters = dimFilter;
		// For the two adjustment pages the caller's customFilter is ANDed in here as well. Any
		// exception, including one from a missing parent view, is only logged, and the query goes
		// ahead without it.
		try {
			if (isBcm() && setCustomerFilterPages.contains(getView().getParentView().getEntityId())) {
				setCustomerFilter(queryParam);
			}
		}catch (Exception e){
		    log.error(e);
		}
		return queryParam;
	}

	/**
	 * Parent entity ids whose custom filter is applied while the base filter is being built.
	 */
	private static final List<String> setCustomerFilterPages = Arrays.asList(new String[]
			{
					"bcm_adjustoffset_entry",
					"bcm_adjustoffset_common"
			});

	private boolean ifShowCurrencyPC() {
		return getCustomParamValue("showCurrencyPC");
	}

	private boolean ifShowCurrencyOC() {
		return getCustomParamValue("showCurrencyOC");
	}

	/**
	 * Returns true when customData contains the key with a non-null value, whatever that value is.
	 * For example, {"showCurrencyPC": false} still returns true.
	 */
	private boolean getCustomParamValue(String param) {
		
		boolean flag = false;
		FormShowParameter showParameter = getView().getFormShowParameter();
		JSONObject customParamJson = (JSONObject) showParameter.getCustomParam("customData");
		if (customParamJson != null) {
			Map<String, Object> customParamMap = customParamJson.getInnerMap();
			Object showCurrencyPC = customParamMap.get(param);
			if (showCurrencyPC != null) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Returns true and fills idList from fifterId when customData carries the ifFifterDataSource
	 * key. Without customData or that key, idList is left untouched.
	 */
	private boolean ifFifterDataSource(List<Object> idList) {
        boolean isFifterDataSource = false;
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject  customParamJson  = (JSONObject) showParameter.getCustomParam("customData");
        if(customParamJson!=null){
            Map<String, Object> customParamMap = customParamJson.getInnerMap();
            Object fifterDataSource = customParamMap.get("ifFifterDataSource");
            List<Object> fifterId = (List) customParamMap.get("fifterId");
            if (fifterDataSource!=null) {
                isFifterDataSource = true;
                idList.addAll(fifterId);
            }
        }

        return isFifterDataSource;
    }

	private void buildDimEntryTree(QueryParam queryParam, BaseDataProperties properties)
	{
		// The query result goes straight into the grid, and the grid's old rows are cleared inside
		// addEntryData.
		fillEntryData(queryDimDoc(queryParam, properties), properties);
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		BaseDataProperties properties = prepareProperties(false);
		if (!"bcm_accountmembertree".equals(properties.entity))
		{
			return;
		}
		// A row key past the end of the grid is ignored, for example a stale event after a
		// rebuild.
		if (getModel().getEntryEntity(treeentryentity).size() < evt.getRowKey() + 1) {
			return;
		}
		// The filter is rebuilt in the same way as the initial load so that the cache key, and so
		// the cached parent-to-children map, matches.
		QueryParam queryParam = prepareBuildTree(properties);
		TreeEntryGrid treeEntry = getControl(treeentryentity);
		DynamicObject obj = getModel().getEntryRowEntity(treeentryentity,evt.getRowKey());
		if (obj == null) {
			return;
		}
		// Marks the node as expanded so that findOrLoadRow does not insert its children a second
		// time.
		cacheExpandList(obj.getLong("id"));
		LinkedHashMap<Long, List<MemberIndex>> resultMap = getAccountFromCache(queryParam, properties);
		if (resultMap == null || !resultMap.containsKey(obj.getLong("id"))) {
			return;
		}
		DynamicObjectCollection newcoll = trans2DynamicObjectCollection(resultMap.get(obj.getLong("id")));
		Pair<List<String>, List<String>> propertiyPair = getPropertyList(properties);
		int rowKey = evt.getRowKey();
		// 分层显示方案时，子节点不插入到第一行
		if (rowKey == 0 && CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(getPageCache().get("dimension")))) {
			// With layered scheme display the first row is dropped from the grid, so children of
			// row 0 are inserted at row 1.
			rowKey = 1;
		}
		TreeEntryEntityUtil.fillTreeEntryEntity4Virture(getView(), getModel(), newcoll, propertiyPair.getLeft(), propertiyPair.getRight(), rowKey);
		getView().updateView(treeentryentity, evt.getRowKey());
		// The new children start one row below the parent; collapsing them keeps their own
		// subtrees closed until the user expands them.
		collapseExpNode(evt.getRowKey() + 1, newcoll.size(), treeEntry);
		treeEntry.expandOne(evt.getRowKey());
		treeEntry.selectRows(evt.getRowKey());
		treeEntry.focusCell(evt.getRowKey(), "number");
	}

	/**
	 * Collapses a run of consecutive rows; for example, beginRow 5 and rowCount 3 collapse rows 5,
	 * 6 and 7. A count of zero sends nothing to the client.
	 */
	private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
		if (rowCount == 0) {
			return;
		}
		int[] rows = new int[rowCount];
		for (int i = 0 ; i < rowCount ; i++) {
			rows[i] = beginRow + i;
		}
		entryGrid.collapseOne(rows);
	}

	/**
	 * Adds ids to the cached set of expanded account nodes and writes the whole set back, because
	 * the page cache only holds serialized strings.
	 */
	private void cacheExpandList(long... ids) {
		Set<Long> expandList = getCachExpandList();
		for (Long id : ids) {
			expandList.add(id);
		}
		getPageCache().put("expandList", ObjectSerialUtil.toByteSerialized(expandList));
	}

	/**
	 * Returns an empty new set when nothing has been cached yet. Callers must write changes back
	 * through cacheExpandList.
	 */
	private Set<Long> getCachExpandList() {
		String serial = getPageCache().get("expandList");
		Set<Long> expandList = null;
		if (StringUtils.isNotEmpty(serial)) {
			expandList = (Set<Long>)ObjectSerialUtil.deSerializedBytes(serial);
		} else {
			expandList = new HashSet<>();
		}
		return expandList;
	}

	/**
	 * Builds the first view of an account tree from the parent-to-children map. The first map
	 * entry is the parent group of the lowest-level rows, because the query is ordered by level.
	 * If each of those rows has children, the result is each top row followed by its direct
	 * children. If any top row has none, the noVirtual flag is set and the full tree is loaded
	 * instead.
	 */
	private DynamicObjectCollection queryAccountDimDoc(QueryParam queryParam, BaseDataProperties properties) {
		LinkedHashMap<Long, List<MemberIndex>> resultMap = getAccountFromCache(queryParam, properties);
		DynamicObjectCollection newcoll = new DynamicObjectCollection();
		if (resultMap == null || resultMap.size() <= 0) {
			return newcoll;
		}

		Map.Entry<Long,List<MemberIndex>> entry = resultMap.entrySet().iterator().next();
		boolean isVirtual = true;
		for (MemberIndex val : entry.getValue()) {
			if (resultMap.get(val.getDynObj().getLong("id")) == null || resultMap.get(val.getDynObj().getLong("id")).size() == 0) {
				// noVirtual stays in the page cache, so later queryDimDoc calls skip the lazy path
				// for the rest of this page's life.
				getPageCache().put("noVirtual", "true");
				isVirtual = false;
				break;
			}
		}

		if (!isVirtual) {
			// Safe from recursion, because queryDimDoc now sees noVirtual and runs the plain
			// query.
			return queryDimDoc(queryParam, properties);
		} else {
			resultMap.entrySet().iterator().next().getValue().forEach((e) -> {

				newcoll.add(e.getDynObj());
				if (resultMap.get(e.getDynObj().getLong("id")) != null) {
					Collection<MemberIndex> inds = resultMap.get(e.getDynObj().getLong("id"));
					for (MemberIndex ind : inds) {
						newcoll.add(ind.getDynObj());
					}

				}

			});

		}

		if (!CollectionUtils.isEmpty(newcoll)) {
			// The first row's children are already in the grid, so it is recorded as expanded.
			cacheExpandList(newcoll.get(0).getLong("id"));
		}
		return newcoll;
	}


	private String getCacheKey(QueryParam queryParam, BaseDataProperties properties) {
		// The key joins the model number, the select list and the filter text, so any change in
		// parameters or scheme produces a separate cache entry.
		return "" + MemberReader.findModelNumberById(getModelId()) + queryParam.selectFields + queryParam.filters.toString();
	}

	/**
	 * Groups the filtered account rows by parent id in level and dseq order, loading them once per
	 * key through the common cache. Children under each parent keep that order, and top-level rows
	 * collect under their parent's id value. The key is also recorded in the page cache under the
	 * entity name.
	 */
	private LinkedHashMap<Long, List<MemberIndex>> getAccountFromCache(QueryParam queryParam, BaseDataProperties properties) {
		String cacheKey = getCacheKey(queryParam, properties);
		getPageCache().put(properties.entity + "_f7_cache", cacheKey);
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey, () -> {
			DynamicObjectCollection memberColl = QueryServiceHelper.query(this.getClass().getName(), properties.entity, queryParam.selectFields,
				queryParam.filters.toArray(), "level, dseq");
			LinkedHashMap<Long, List<MemberIndex>> resultMap = new LinkedHashMap<>(64);
			// A LinkedHashMap keeps the parents in first-seen order, which queryAccountDimDoc
			// relies on to find the top group.
			memberColl.forEach((dyna) -> resultMap.computeIfAbsent(dyna.getLong("parent"), (k) -> new ArrayList<>(10)).add(new MemberIndex(dyna))
			);
			return resultMap;
		});
	}

	/**
	 * Flat variant of the same account query used by search4Account. The "accounttree" suffix
	 * keeps it apart from the grouped map cached under the base key.
	 */
	private DynamicObjectCollection getAccountDOFromCache(QueryParam queryParam, BaseDataProperties properties) {
		String cacheKey = getCacheKey(queryParam, properties) + "accounttree";
		getPageCache().put(properties.entity + "_accountf7_cache", cacheKey);
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(cacheKey, () -> QueryServiceHelper.query(this.getClass().getName(), properties.entity, queryParam.selectFields,
				queryParam.filters.toArray(), "level,dseq"));
	}

	private DynamicObjectCollection queryDimDoc(QueryParam queryParam, BaseDataProperties properties){
		// Accounts use the lazy path only while noVirtual is unset and the dimension's view mode
		// is off.
		boolean isOpenView = DimensionUtils.isOpenDimView(LongUtil.toLong(getPageCache().get("dimension")));
		if ("bcm_accountmembertree".equals(properties.entity) && StringUtils.isEmpty(getPageCache().get("noVirtual")) && !isOpenView) {
			return queryAccountDimDoc(queryParam, properties);
		}
		String entity = properties.entity;
		DynamicObjectCollection members;
		//对期间维度做特殊处理
        if ("bcm_periodmembertree".equals(entity)) {
            members = QueryServiceHelper.query(this.getClass().getName(), entity, queryParam.selectFields,
                    queryParam.filters.toArray(), "level,number,dseq");
            // 按期间过滤条件和年度过滤期间成员
            checkSPConfig(members);
            useYearFilter(members,getYear());
        } else {
            members = QueryServiceHelper.query(this.getClass().getName(), entity, queryParam.selectFields,
                    queryParam.filters.toArray(), "level,dseq");
        }
        if (entity.equals("bcm_entitymembertree")) {
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            // Entity members are pruned to the merge structure only when customData names both a
            // year and a period.
            if (customData != null && customData.get("yearNum") != null && customData.get("periodId") != null) {
                long sceneId = getScenarioId();
                FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), sceneId, customData.get("yearNum").toString(), LongUtil.toLong(customData.get("periodId")));
                EntityVersioningUtil.filterOrgsByMergeStruct(param, members);
                OrgServiceHelper.dealNoMergeOrgList(members, this.getModelId(), sceneId, (Long)customData.get("yearId"), LongUtil.toLong(customData.get("periodId")));
            }
        }
		if ("bcm_accountmembertree".equals(properties.entity)) {
			Set<Long> ids = members.stream().map((m) -> m.getLong("id")).collect(Collectors.toSet());
			// The ids of the fully loaded accounts are cached so that search4Account can drop hits
			// that are not in this grid.
			getPageCache().put("account_ids_cache", ObjectSerialUtil.toByteSerialized(ids));
		}
		return members;
	}

	@Override
	public long getScenarioId() {
		Long scenarioId = super.getScenarioId();
		if (scenarioId == 0) {
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            // When the base value is 0, customData is read without a null check, so callers
            // reaching this point must have passed it.
            scenarioId = (Long)customData.getOrDefault("scenarioId", 0L);
		}
		if (scenarioId == 0) {
			if (isBcm() && getView().getParentView() != null) {
				scenarioId = OrgUtils.getF7Id(getView().getParentView().getModel(), "scenario");
			}
		}
		return scenarioId == null ? 0L : scenarioId;
	}

	private void fillEntryData(DynamicObjectCollection members, BaseDataProperties properties)
	{
		addEntryData(members, properties);
		handleEntryState(properties);
	}

	/**
	 * Returns two lists matched by position: the left one holds grid field names and the right one
	 * member field names, so memberid on the left takes id on the right. Anything added or
	 * removed, here or by a subclass, must change both lists at the same position.
	 */
	private Pair<List<String>, List<String>> getPropertyList(BaseDataProperties properties)
	{
		List<String> propertyList = Lists.newArrayList("number","name","memberid","isleaf","dimension","aggoprt","description");
		List<String> dynamicObjecPpropertyList = Lists.newArrayList("number","name","id","isleaf","dimension","aggoprt","description");
		// 自建成员选择界面要显示存储类型
		if ("bcm_singlemember_custom".equals(this.getView().getFormShowParameter().getFormId())) {
			propertyList.add("storagetype");
			dynamicObjecPpropertyList.add("storagetype");
		}
		if("bcm_singlemember_rate".equals(this.getView().getFormShowParameter().getFormId()) && "bcm_audittrialmembertree".equals(properties.entity)){
			propertyList.add("datasource");
			dynamicObjecPpropertyList.add("datasource");
		}
		if ("bcm_structofextend".equals(properties.entity)) {
			propertyList.remove("aggoprt");
			dynamicObjecPpropertyList.remove("aggoprt");
		}
		settingFromSubClass(propertyList, dynamicObjecPpropertyList);
		return Pair.of(propertyList, dynamicObjecPpropertyList);
	}

	private void addEntryData(DynamicObjectCollection members, BaseDataProperties properties)
	{
		// Clearing first makes each call replace the grid; with no members the grid is left empty.
		this.getModel().deleteEntryData(treeentryentity);
		if (members == null || members.size() <= 0)
		{
			return;
		}

		String entity = properties.entity;
		long modelId = LongUtil.toLong(properties.modelId);
		long dimId = properties.dimId;
		boolean noRoot=false;
		Pair<List<String>, List<String>> propertyList = getPropertyList(properties);
		PermissionService service = PermissionServiceImpl.getInstance(modelId);
		PairList<String,String> mergeList = new PairList<>();
        // 选中方案后，在非开关CM030的情况下，需要查看是否有启用的合并方案。若有，需要对选中的组织进行过滤。
        if ("bcm_entitymembertree".equals(entity) && !ObjectUtils.isEmpty(this.getValue("cslscheme"))) {
            // With a scheme chosen and the dimension's own root as the first row, the tree fill is
            // told there is no root.
            if (DimTypesEnum.ENTITY.getNumber().equals(members.get(0).getString("number"))) {
                noRoot = true;
            }
            Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
            if (customData != null && customData.containsKey("isApplyCM030")
                    && !ConfigServiceHelper.getBoolParam(getModelId(), "CM030")) {
                Long scenarioId = LongUtil.toLong(customData.get("scenarioId"));
                Long yearId = LongUtil.toLong(customData.get("yearId"));
                Long periodId = LongUtil.toLong(customData.get("periodId"));
                // If any of scenario, year or period is 0, no pairs are read and the list stays
                // empty.
                if (scenarioId != 0 && yearId != 0 && periodId != 0 ) {
                	QFilter filter = new QFilter("model","=",modelId);
                    filter.and(new QFilter("scenario", "=", scenarioId));
                    filter.and(new QFilter("year", "=", yearId));
                    filter.and(new QFilter("period", "=", periodId));
                    filter.and(new QFilter("ismerge", "=", false));
                    DynamicObjectCollection docs = QueryServiceHelper.query("bcm_mergestructinfo","orgpnumber,orgnumber", filter.toArray());
                    // Pairs of parent org number and org number that are not merged in this
                    // period; the tree fill receives them as mergeList.
                    docs.forEach(d -> mergeList.addPair(d.getString("orgpnumber"),d.getString("orgnumber")));
                }
            }
        }
		boolean isOpenDimView = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(getPageCache().get("dimension")));
		if ("bcm_accountmembertree".equals(properties.entity)) {
			// 账户表要处理虚拟节点的逻辑
			TreeEntryEntityUtil.fillTreeEntryEntity4Virture(getView(), getModel(), members, propertyList.getLeft(), propertyList.getRight(), 0);
		} else {
			// Any value of isNotPermFilterF7 turns permission pruning off.
			boolean noPermission = getView().getFormShowParameter().getCustomParam("isNotPermFilterF7") != null;
			List<Long> filterIds = (List<Long>) this.getFormCustomParam("filter");
			
			boolean isAdmin = service.isAdmin();
			// Pruning runs for non-admin users unless it was turned off or the entity starts with
			// epm_. It also runs for anyone whenever a non-empty filter id list is passed.
			if( ( !isAdmin && !noPermission && !entity.startsWith("epm_") ) || !CollectionUtils.isEmpty(filterIds)){
				//对分类数据进行过滤，检查是否对所有子成员没有权限。P.S.分类存在没有直接挂载的成员，无法做到只对实体数据进行过滤。
				Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(members);
				for (Iterator<DynamicObject> iterator = members.iterator(); iterator.hasNext();) {
					DynamicObject member = iterator.next();
					Long id = member.getLong("id");
						// A member is kept only if the permission service allows it and, when a
						// filter list exists, its id is in that list.
						if (!(service.memberCanShow(dimId, id, relationMap)
								&& (CollectionUtils.isEmpty(filterIds) || filterIds.contains(id)))) {
							iterator.remove();
						}
				}
			}
			// noRoot and mergeList only take effect for entity members with a scheme chosen;
			// otherwise they are false and empty.
			TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(getModel(), members, propertyList.getLeft(), propertyList.getRight(), noRoot,mergeList);
		}
		List<String> vars = (List<String>) this.getFormCustomParam(ISSHOWSYSTEMVARIABLES);
        // Requested system variables are appended after the members as leaf rows, with id and
        // memberid both set to the variable's id.
        if (!CollectionUtils.isEmpty(vars)) {
            Map<Long, IDNumberTreeNode> dimVars = MemberReader.getDimVariables(properties.entity);
            dimVars.values().forEach(dim -> {
                if(vars.contains(dim.getNumber())){
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity,
                            getModel().createNewEntryRow(treeentryentity));
                    entryRowEntity.set("id", dim.getId());
                    entryRowEntity.set("memberid", dim.getId());
                    entryRowEntity.set("number", dim.getNumber());
                    entryRowEntity.set("name", dim.getName());
                    entryRowEntity.set("isleaf", 1);
                }
            });
        }
        // 分层显示方案时，不展示第一层节点
		if (isOpenDimView && !members.isEmpty() && members.get(0).getInt("level") == 1 && getModel().getValue("cslscheme") != null) {
			getModel().getEntryEntity(treeentryentity).remove(0);
			getModel().updateEntryCache(getModel().getEntryEntity(treeentryentity));
		}
		this.getView().updateView(treeentryentity);
	}

	/**
	 * Expands the whole grid and then, for entity, account, change-type and user-defined trees,
	 * collapses the rows from row 1 onward through a client call. Row 0 stays open, and a grid
	 * with one row or none is left alone.
	 */
	private void handleEntryState(BaseDataProperties properties)
	{
		String entity =properties.entity;
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getView().getControl(treeentryentity);
		treeEntryGrid.setCollapse(false);
		//默认折叠所有父节点
    	if (entity.equals("bcm_entitymembertree") || entity.equals("bcm_accountmembertree")
				|| entity.equals("bcm_changetypemembertree") || entity.equals("bcm_userdefinedmembertree")) {
    	    int count = getModel().getEntryRowCount(treeentryentity);
    	    if (count > 1) {
    	    	int[] col = getModel().getEntryNextRows(treeentryentity, 1,true);
				IClientViewProxy  po = this.getView().getService(IClientViewProxy.class);
				po.invokeControlMethod(treeentryentity, "collapseAllNode", new Object[]{col});
			}
		}
	}

	private void finish(BaseDataProperties properties)
	{
		// Only the first load records whether the dialog came from Excel.
		if (!properties.init)
		{
			return;
		}
		Object obj = this.getFormCustomParam("isFromExcel");
		if (obj != null)
		{
			// Any non-null isFromExcel value, even "false", later makes exitAndReturn send the
			// client return map.
			this.getPageCache().put("isFromExcel", obj.toString());
		}
	}

	/**
	 * 验证是否显示方案下拉选项
	 */
	private void cslSchemeCtrl(){
		// The field shows for entity members in the CM, RPT, FIDM and FAR applications, and
		// isShowCslScheme can only narrow that. Layered scheme display shows it in any case.
		String entity =(String)this.getFormCustomParam("entity");
		boolean showCslScheme = (isCM() || isRPT() || isFIDM() || isFAR()) && "bcm_entitymembertree".equals(entity);
		String isShowCslScheme = (String) this.getFormCustomParam("isShowCslScheme");
		if (StringUtils.isNotEmpty(isShowCslScheme)) {
			showCslScheme = showCslScheme && Boolean.parseBoolean(isShowCslScheme);
		}
		IFormView view = getView();
        Long dimId = LongUtil.toLong(getPageCache().get("dimension"));
		view.setVisible(showCslScheme || CslSchemeServiceHelper.isDisplayCslOfHir(this.getView(), dimId), "cslscheme");
		if (showCslScheme || CslSchemeServiceHelper.isDisplayCslOfHir(this.getView(), dimId)) {
			// A value is filled in only when the field is visible, so a hidden scheme never
			// restricts the entity filter.
			setCslSchemeValue();
		}
		Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
		if (customData != null && customData.get("enableScheme") != null) {
			// enableScheme false leaves the value set but stops the user from changing it.
			if (!(Boolean)customData.get("enableScheme")) {
				getView().setEnable(false, "cslscheme");
			}
		}
	}

	/**
	 * 设置方案的值
	 */
	private void setCslSchemeValue() {
		// A caller-supplied cslscheme id wins; without one, CslSchemeUtils chooses the default for
		// this model and dimension.
		long modelId = getModelId();
		IDataModel model = this.getModel();
		Long schemeId = (Long) this.getFormCustomParam("cslscheme");
		if (schemeId == null) {
            CslSchemeUtils.setDefaultCslSchemeValue(modelId,
                    LongUtil.toLong(this.getPageCache().get("dimension")), false, this.getView());
            this.getView().updateView("cslscheme");
		} else {
            model.setValue("cslscheme", schemeId);
			if(isGuideMenu()){
				// In guide mode a scheme passed in by the caller is locked.
				getView().setEnable(false,"cslscheme");
			}
		}
		// cslschemeisselect true locks the field whichever way the value was set.
		if (this.getFormCustomParam("cslschemeisselect") != null && (Boolean)this.getFormCustomParam("cslschemeisselect")) {        
            this.getView().setEnable(false, "cslscheme");
        }
	}

	@Override
    protected boolean isGuideMenu() {
		if (getView() != null && GuidePageUtils.isFromGuide(getView())) {
			return true;
		} else {
			return false;
		}
    }

    //添加方案过滤条件
    private void addCslSchemeFilter(QFilter dimFilter) {
        Map<String, Object> customData = (Map<String, Object>) this.getFormCustomParam("customData");
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", String.valueOf(getModelId()));
        boolean needSchemeFlag = isCM() || isRPT();
        // 报表应用下无customData或带sourcePage时不按方案过滤
        if (isRPT() && (customData == null || customData.get("sourcePage") != null)) {
            needSchemeFlag = false;
        }
        String isneedSchemeFlag = (String) this.getFormCustomParam("needSchemeFlag");
        if (StringUtils.isNotEmpty(isneedSchemeFlag)) {
            needSchemeFlag = needSchemeFlag && Boolean.parseBoolean(isneedSchemeFlag);
        }
        param.setNeedSchemeFilter(needSchemeFlag);
        DynamicObject schemeDyn = (DynamicObject)this.getModel().getValue("cslscheme");
        // 未选择方案时，按父页面场景或当前用户有权限的方案过滤
        if (schemeDyn == null) {
			// A BCM parent without a scenario object leaves the scheme set unset.
			if (isBcm() && getView().getParentView() != null) {
				IDataModel model = getView().getParentView().getModel();
				if (model.getProperty("scenario") != null && model.getValue("scenario") != null
						&& model.getValue("scenario") instanceof DynamicObject) {
					long sceneId = ((DynamicObject) model.getValue("scenario")).getLong("id");
					param.setCslSchemeSet(new HashSet<>(DimensionServiceHelper.buildCslschemeFilter(getModelId(), sceneId)));
				}
			} else {
				// 选择方案不能选择汇率方案，过滤掉汇率方案
				Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false);
				param.setCslSchemeSet(cslSet);
			}
        }

        if (schemeDyn != null) {
            param.setCslScheme(Pair.of(schemeDyn.getLong("id"), schemeDyn.getString("number")));
        }
		// 需要根据年度期间过滤
		if (customData != null && customData.get("yearNum") != null && customData.get("periodId") != null) {
			// Year and period are passed only together, mirroring the check in queryDimDoc.
			param.setYearNum(String.valueOf(customData.get("yearNum")));
			param.setPeriodId(String.valueOf(customData.get("periodId")));
		}
        dimFilter.and(CslSchemeServiceHelper.genQueryFilter(param));
    }

	@SDKMark
	protected QFilter customerFilter(QFilter dimFilter)
	{
		return dimFilter;
	}

	/**
	 * Keeps period members matched by the serialized periodFilter and any member whose longnumber
	 * appears inside a matched row's longnumber. So a member with longnumber "Q" survives when a
	 * matched row's longnumber contains "Q", which keeps the parents of matched leaves. Without
	 * periodFilter nothing is removed.
	 */
	private void checkSPConfig(DynamicObjectCollection memberColls){
		Object periodFilterObj = getView().getFormShowParameter().getCustomParam("periodFilter");
		if(periodFilterObj != null){
			QFilter periodFilter = (QFilter)ObjectSerialUtil.deSerializedBytes(periodFilterObj.toString());
			DynamicObjectCollection realcol = QueryServiceHelper.query("bcm_periodmembertree", "id, longnumber", new QFilter[]{periodFilter});
			memberColls.removeIf((meb) -> {
				for(DynamicObject real : realcol){
					if(real.getLong("id") == meb.getLong("id") || (real.getString("longnumber").contains(meb.getString("longnumber")))){
						return false;
					}
				}
				return true;
			});
		}
	}

	/**
	 * f7Value must be passed as an Integer; -1 hides the combo, and any other value is selected in
	 * it.
	 */
	private void setDimensionCombo(Long modelId){
		ComboEdit dimensioncombo=(ComboEdit)this.getView().getControl(dimension);
		List<String[]> dimensionlist=getDimensionComData(modelId);
		FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
		int f7Value = (Integer) this.getView().getFormShowParameter().getCustomParam("f7Value");
		if(f7Value == -1){
			this.getView().setVisible(false, dimension);
		}else{
			this.getModel().setValue(dimension, f7Value);
		}
	}

	/**
	 * Returns one array per dimension of the model, in dseq order, holding name, dseq, membermodel
	 * and membertable. An empty query gives an empty list.
	 */
	private List<String[]> getDimensionComData(Long modelId){
		String algoKey =  this.getClass().getName();
		String selectFields = "name,dseq,membermodel,membertable";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter[] filters = new QFilter[] {fmodelid};
		DynamicObjectCollection colls = QueryServiceHelper.query(algoKey, "bcm_dimension", selectFields, filters,  "dseq");
		List<String []> listDimension = new ArrayList<>();
		if(colls != null && colls.size()>0){
			for(DynamicObject task :colls){
				String[] dimensionMap = new String[4];
				dimensionMap[0] = task.getString("name");
				dimensionMap[1] = task.getString("dseq");
				dimensionMap[2] = task.getString("membermodel");
				dimensionMap[3] = task.getString("membertable");
				listDimension.add(dimensionMap);
			}
		}
		return listDimension;
	}

	protected void exitAndReturn(IDataModel iDataModel) {
		// The returned row is the model's current row, while the check below only requires the
		// grid to have some selection.
		int row = iDataModel.getEntryCurrentRowIndex(treeentryentity);
		TreeEntryGrid grid=(TreeEntryGrid)this.getControl(treeentryentity);
		int[] selectRows = grid.getSelectRows();
		if(selectRows.length==0){
			getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "SingleMemberF7Plugin_8", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject selectedRow = iDataModel.getEntryRowEntity(treeentryentity, row);
		if (selectedRow == null) {
			// No row at the current index closes the dialog without returning data.
			this.getView().close();
			return;
		}
		// 系统变量直接返回，避免报错或者无权限
		if (!SystemVarsEnum.isDimVars(selectedRow.getString("id"))) {
			if(this.getControl("scope")!=null) {
				// The scope value goes back to the parent on the row itself.
				selectedRow.set("scopeval", getModel().getValue("scope"));
			}
			// The permission check runs by default; callers can switch it off with
			// selectMemberCheckPerm false.
			boolean isSelectMemberCheckPerm = getFormCustomParam("selectMemberCheckPerm", true);
			PermissionService service = PermissionServiceImpl.getInstance(getModelId());
			long dimensionId = LongUtil.toLong(this.getPageCache().get("dimension"));
			if (!service.isAdmin()) {
			    if (isSelectMemberCheckPerm && service.hasNoPerm(dimensionId, selectedRow.getLong("id"))) {
		            this.getView().showTipNotification(ResManager.loadKDString("您没有当前成员的操作权限，请重新选择。", "SingleMemberF7Plugin_1", "fi-bcm-formplugin", new Object[0]));
		            return;
		        }
				Map<String, Object> customParams = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customData");
				if (customParams != null && customParams.get("fromPage") != null && "rptAdjust".equals(customParams.get("fromPage").toString())) {
					// For the report adjustment page, members the service reports as read-only are
					// refused, because write access is needed there.
					if (service.hasReadPerm(dimensionId, selectedRow.getLong("id"))) {
						this.getView().showTipNotification(ResManager.loadKDString("您没有当前成员的读写权限，请重新选择。", "SingleMemberF7Plugin_2", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
            }
		}
		getView().setReturnData(selectedRow);
		// For Excel callers the row is also sent as a flat map of strings.
		if (isFromExcel()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", String.valueOf(selectedRow.get("id")));
			map.put("memberid", String.valueOf(selectedRow.get("memberid")));
			map.put("pid", String.valueOf(selectedRow.get("pid")));
			map.put("name", String.valueOf(selectedRow.get("name")));
			map.put("number", String.valueOf(selectedRow.get("number")));
			getView().setClientReturnData(map);
		}
		getView().returnDataToParent(selectedRow);
		getView().close();
	}

	private boolean isFromExcel() {
		Object isFromExcel = this.getPageCache().get("isFromExcel");
		return isFromExcel == null ? false : true;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		if (key.equals("btnok")) {
			Object isMul = this.getView().getFormShowParameter().getCustomParam("isMul");
			// Only a string that parses as "true" switches to multi-select return.
			if (isMul != null && Boolean.parseBoolean(isMul.toString())) {
				exitAndReturnMul(this.getModel());
			}else {
				exitAndReturn(this.getModel());
			}
		}

		if ("imageup".equals(key) || "imagedown".equals(key)) {
			BaseDataProperties properties = prepareProperties(false);
			// Account trees navigate through their own hit list, because their rows may not be
			// loaded yet.
			if ("bcm_accountmembertree".equals(properties.entity)) {
				searchPreOrNext4Account(key, properties);
				return;
			}
			String serial = this.getPageCache().get(ROWLIST);
			// After a rebuild the row list is cleared. If search fields were saved, the search
			// runs again on the control; otherwise a no-data tip is shown.
			if (StringUtils.isEmpty(serial)) {
				String searchSerial = this.getPageCache().get("searchFields");
				if (!StringUtils.isEmpty(searchSerial)) {
					// 走一次搜索
					List<Map<String, Object>> searchFields = (List<Map<String, Object>>)ObjectSerialUtil.deSerializedBytes(searchSerial);
					Search search = this.getControl("searchap");
					search.search(searchFields);
				} else {
					getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
				}
				return;
			}
			List<Integer> list = (List<Integer>)ObjectSerialUtil.deSerializedBytes(serial);
			if (list == null) {
				getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "SingleMemberF7Plugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			serial = this.getPageCache().get(FOCUS);
			int focusrow = (int)ObjectSerialUtil.deSerializedBytes(serial);
			// The hit list is [-1, hit rows..., -1], so stepping off either end reaches a -1
			// sentinel and shows a tip with FOCUS unchanged. For example, with [-1, 4, 9, -1] and
			// focus 4, the up arrow takes index 0 and gets -1.
			if ("imageup".equals(key)) {
					focusrow = list.get(list.indexOf(focusrow) - 1);
					if (focusrow == -1) {
						getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "SingleMemberF7Plugin_4", "fi-bcm-formplugin", new Object[0]));
						return;
					}
			} else if ("imagedown".equals(key)) {
					focusrow = list.get(list.indexOf(focusrow) + 1);
					if (focusrow == -1) {
						getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "SingleMemberF7Plugin_5", "fi-bcm-formplugin", new Object[0]));
						return;
					}
			}
			// The new focus is saved before the grid expands the row's ancestors and selects it.
			this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
			int[] eids= TreeEntryEntityUtil.focus(this.getModel(), focusrow);
			TreeEntryGrid treeEntry = this.getControl(treeentryentity);
			treeEntry.expandOne(eids);
			treeEntry.selectRows(focusrow);

		}
	}

	/**
	 * search_list holds the current hit index and the (member id, parent id) hits. Each arrow step
	 * checks the bounds, loads and selects the neighbouring hit, and then stores the new index.
	 * For example, at index 2 of 5 hits, the down arrow selects hit 3 and stores 3.
	 */
	private void searchPreOrNext4Account(String key, BaseDataProperties properties) {
		String serial = this.getPageCache().get("search_list");
		if (StringUtils.isEmpty(serial)) {
			getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "SingleMemberF7Plugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Pair<Integer, List<Pair<Long, Long>>> searchList = (Pair<Integer, List<Pair<Long, Long>>>)ObjectSerialUtil.deSerializedBytes(serial);
		QueryParam queryParam = prepareBuildTree(properties);
		if ("imageup".equals(key)) {
			// A single hit, or already being at index 0, means there is nothing before it.
			if (searchList.getRight().size() <= 1 || searchList.getLeft() == 0) {
				getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "SingleMemberF7Plugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			findOrLoadRow(searchList.getRight().get(searchList.getLeft() - 1), properties, queryParam);
			this.getPageCache().put("search_list", ObjectSerialUtil.toByteSerialized(Pair.of(searchList.getLeft() - 1, searchList.getRight())));
		}
		else if ("imagedown".equals(key)) {
			if (searchList.getRight().size() <= 1 || searchList.getRight().size() - 1 == searchList.getLeft()) {
				getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "SingleMemberF7Plugin_5", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			findOrLoadRow(searchList.getRight().get(searchList.getLeft() + 1), properties, queryParam);
			this.getPageCache().put("search_list", ObjectSerialUtil.toByteSerialized(Pair.of(searchList.getLeft() + 1, searchList.getRight())));
		}
	}

	/**
	 * 多选成员业务
	 */

	protected void exitAndReturnMul(IDataModel model){
		// Returns every selected row together with the share checkbox value in one map. A null row
		// closes the dialog, and the first row without permission stops the return.
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getView().getControl(treeentryentity);
		int[] rows  = treeEntryGrid.getSelectRows();
		DynamicObjectCollection c = new DynamicObjectCollection();
		DynamicObject[]selectRows = new DynamicObject[rows.length];

		for (int i= 0; i < rows.length; i++){
			selectRows[i] = model.getEntryRowEntity(treeentryentity,rows[i]);
			c.add(model.getEntryRowEntity(treeentryentity,i));
		}

		for (int i= 0; i < rows.length; i++){
			DynamicObject selectedRow = selectRows[i];
			if (selectedRow == null){
				this.getView().close();
				return;
			}
			if (this.getControl("scope") != null){
				selectedRow.set("scopeval", getModel().getValue("scope"));
			}
			PermissionService service = PermissionServiceImpl.getInstance(getModelId());
			long dimensionId = LongUtil.toLong(this.getPageCache().get("dimension"));
			// Admins and account trees skip this check; any other member without permission blocks
			// the whole return.
			if (!service.isAdmin() && !"bcm_accountmembertree".equals(this.getFormCustomParam("entity")) && service.hasNoPerm(dimensionId, selectedRow.getLong("id"))){
				this.getView().showTipNotification(ResManager.loadKDString("您没有当前成员的操作权限，请重新选择。", "SingleMemberF7Plugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		Object isalls =  getModel().getValue("isalls");
		Map<String, Object> resultMap = Maps.newHashMap();
		resultMap.put("isalls",isalls);
		resultMap.put("selectRows",selectRows);
		getView().setReturnData(resultMap);
		getView().returnDataToParent(resultMap);
		getView().close();

	}


	@Override
	public void entryRowDoubleClick(RowClickEvent evt)
	{
		// A double click confirms the row in the same way as the OK button, including the
		// multi-select switch.
		RowClickEventListener.super.entryRowDoubleClick(evt);
		Object isMul = this.getView().getFormShowParameter().getCustomParam("isMul");
		if (isMul != null && Boolean.parseBoolean(isMul.toString())) {
			exitAndReturnMul(this.getModel());
		}else {
			exitAndReturn(this.getModel());
		}
		
	}

	/**
	 * 深度优先遍历树节点
	 * @param dimensionTreeRoot 根节点
	 * @param searchFields 搜索条件
	 * @param displayCslOfHir 是否分层显示方案
	 * @return 前序遍历搜索记录
	 */
	private List<Pair<Long, Long>> findIndexListDeep(DimensionTree<String, DynamicObject> dimensionTreeRoot,
								   List<Map<String, Object>> searchFields, boolean displayCslOfHir) {
		List<Pair<Long, Long>> findList = new ArrayList<>(16);
		List<Pair<Long, Long>> fullMatch = new ArrayList<>(16);
		// 分层显示方案时，不单独添加根节点
		if (!displayCslOfHir) {
			addThisOneOrNot(dimensionTreeRoot, searchFields, fullMatch, findList);
		}
		preOrderTravel(dimensionTreeRoot, searchFields, fullMatch, findList);
		if (fullMatch.size() > 0) {
			findList.addAll(0, fullMatch);
		}
		return findList;
	}

	/**
	 * Visits each child before its own subtree, so hits follow the order of the rows in the grid;
	 * the recursion depth equals the tree depth.
	 */
	private void preOrderTravel(DimensionTree<String, DynamicObject> tempTreeNode,
				  List<Map<String, Object>> searchFields, List<Pair<Long, Long>> fullMatch, List<Pair<Long, Long>> findList) {
		for (DimensionTree<String, DynamicObject> child : tempTreeNode.getChildren()) {
			addThisOneOrNot(child, searchFields, fullMatch, findList);
			preOrderTravel(child, searchFields, fullMatch, findList);
		}
	}

	/**
	 * 判断该节点是否加入结果集合
	 * @param tempTreeNode 待匹配节点
	 * @param searchFields 查找条件
	 * @param fullMatch 完全匹配
	 * @param findList 模糊匹配
	 */
	private void addThisOneOrNot(DimensionTree<String, DynamicObject> tempTreeNode, List<Map<String, Object>> searchFields, List<Pair<Long, Long>> fullMatch, List<Pair<Long, Long>> findList) {
		String name = tempTreeNode.getData().getString("name").toLowerCase();
		String number = tempTreeNode.getData().getString("number").toLowerCase();
		Long memberId = tempTreeNode.getData().getLong("id");
		Long parentId = tempTreeNode.getData().getLong("parent");
		for (Map<String, Object> searchField : searchFields) {
			// The search values are lowercased into a set so that the matching ignores case and
			// repeated values.
			Set<String> texts = ((List<String>) searchField.get("value")).stream().map((text) -> text.toLowerCase()).collect(Collectors.toSet());
			List<String> fieldNames = (List<String>) searchField.get("fieldName");
			if (fieldNames.size() == 1) {
				if ("number".equals(fieldNames.get(0))) {
					if (SingleMemberF7Plugin.this.strEqualsTexts(number, texts)) {
						fullMatch.add(Pair.of(memberId, parentId));
						continue;
					}
					if (SingleMemberF7Plugin.this.strContainTexts(number, texts)) {
						findList.add(Pair.of(memberId, parentId));
						continue;
					}
				} else {
					if ("name".equals(fieldNames.get(0))) {
						if (SingleMemberF7Plugin.this.strEqualsTexts(name, texts)) {
							fullMatch.add(Pair.of(memberId, parentId));
							continue;
						}
						if (SingleMemberF7Plugin.this.strContainTexts(name, texts)) {
							findList.add(Pair.of(memberId, parentId));
						}
					}
				}
			} else if (fieldNames.size() == 2) {
				if (SingleMemberF7Plugin.this.strEqualsTexts(number, texts) || SingleMemberF7Plugin.this.strEqualsTexts(name, texts)) {
					fullMatch.add(Pair.of(memberId, parentId));
					continue;
				}
				if (SingleMemberF7Plugin.this.strContainTexts(number, texts) || SingleMemberF7Plugin.this.strContainTexts(name, texts)) {
					findList.add(Pair.of(memberId, parentId));
				}
			}
		}
	}
	/**
	 * For non-account trees, queries with the same filters as the grid and searches the resulting
	 * tree. Each hit is turned into a grid row through its seq value and placed between two -1
	 * sentinels, and the first hit is focused. Hits whose id is not in the grid are left out.
	 */
	private void searchMember(List<Map<String, Object>> searchFields) {
		BaseDataProperties properties = prepareProperties(false);
		if ("bcm_accountmembertree".equals(properties.entity)) {
			search4Account(searchFields);
			return;
		}
		List<Integer> list  = new ArrayList<>(10);
		// The leading sentinel lets the up arrow detect the first hit.
		list.add(-1);
		QueryParam queryParam = prepareBuildTree(properties);
		setCustomerFilter(queryParam);
		setHieFilter(queryParam);
		DynamicObjectCollection dynamicObjects = queryDimDoc(queryParam, properties);
		if(dynamicObjects.size() == 0){
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DimensionTree<String, DynamicObject> searchTree =  DimensionTree.createTreeFromDyn(dynamicObjects.toArray(new DynamicObject[0]));
		if (searchTree == null) {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), properties.dimId);
		List<Pair<Long, Long>> findList = findIndexListDeep(searchTree, searchFields, displayCslOfHir);
		DynamicObjectCollection collection = getModel().getEntryEntity(treeentryentity);
		findList.forEach((find) -> {
			DynamicObject dynamicObject = collection.stream().filter((c) -> find.getLeft() == c.getLong("id")).findFirst().orElse(null);
			if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("seq"))) {
				String seq = dynamicObject.getString("seq");
				// seq is 1-based, so subtracting 1 gives the row index.
				list.add(Integer.parseInt(seq) - 1);
			}

		});
		list.add(-1);
		TreeEntryGrid treeEntry = this.getControl(treeentryentity);
		// More than two entries means at least one real hit between the sentinels.
		if(list.size() > 2){
			this.getPageCache().put(ROWLIST,ObjectSerialUtil.toByteSerialized(list));
			int focusRow = list.get(1);
			this.getPageCache().put(FOCUS,ObjectSerialUtil.toByteSerialized(focusRow));
			int[] ids = TreeEntryEntityUtil.focus(this.getModel(), focusRow);
			// The grid is collapsed from row 0 before only the focused row's ancestors are
			// expanded.
			treeEntry.collapse(0);
			treeEntry.expandOne(ids);
			treeEntry.selectRows(focusRow);
			return;
		}else{
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
	}

	/**
	 * Searches the flat cached account list, so hits may lie in rows not yet loaded, and then
	 * loads and selects the first hit. The index-0 hit list is cached for the arrows.
	 */
	private void search4Account(List<Map<String, Object>> searchFields) {
		BaseDataProperties properties = prepareProperties(false);
		QueryParam queryParam = prepareBuildTree(properties);
		DynamicObjectCollection dynamicObjects = getAccountDOFromCache(queryParam, properties);
		// 分层显示方案且已选方案时，不单独匹配根节点
		boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), properties.dimId) && getModel().getValue("cslscheme") != null;
		DimensionTree<String, DynamicObject> searchTree =  DimensionTree.createTreeFromDyn(dynamicObjects.toArray(new DynamicObject[0]));
		if (searchTree == null) {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Pair<Long, Long>> findList = findIndexListDeep(searchTree, searchFields, displayCslOfHir);
		// 有已加载账户的缓存时，只保留其中的账户
		String serial = this.getPageCache().get("account_ids_cache");
		// The id set exists only after a full account load; it drops hits that the grid could
		// never show.
		if (StringUtils.isNotEmpty(serial)) {
			Set<Long> ids = (Set<Long>)ObjectSerialUtil.deSerializedBytes(serial);
			findList.removeIf((f) -> {
				return !ids.contains(f.getLeft());
			});
		}
		if (findList.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "SingleMemberF7Plugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.getPageCache().put("search_list", ObjectSerialUtil.toByteSerialized(Pair.of(0, findList)));
		findOrLoadRow(findList.get(0), properties, queryParam);
	}

	/**
	 * Returns true when str, lowercased, contains any of the texts; an empty set gives false. The
	 * texts are expected in lowercase.
	 */
	private boolean strContainTexts(String str, Set<String> texts){
		boolean flag = false;
		for(String text : texts){
			if(str.toLowerCase(Locale.ENGLISH).contains(text)){
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Exact-match counterpart of strContainTexts, using the same lowercasing and the same false
	 * result for an empty set.
	 */
	private boolean strEqualsTexts(String str, Set<String> texts){
		boolean flag = false;
		for(String text : texts){
			if(str.toLowerCase(Locale.ENGLISH).equals(text)){
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 通过搜索定位并加载数，先加载从根节点到定位节点之间所有的父节点，在通过定位的节点在模型中的索引进行定位，并且确保所有被选中的定位节点的父节点被加载到模型
	 * @param pair 定位节点的Id和父节点Id
	 * @param properties 维度参数
	 */
	private void findOrLoadRow(Pair<Long, Long> pair, BaseDataProperties properties, QueryParam queryParam){
		LinkedHashMap<Long, List<MemberIndex>> resultMap = getAccountFromCache(queryParam, properties);
		Set<Long> expandList = getCachExpandList();
		Stack<Long> expendPath = new Stack<>();
		TreeEntryGrid treeEntry = this.getControl(treeentryentity);
		// 父节点未展开过时，逐级加载父节点
		if(pair.getValue() != 0L && !expandList.contains(pair.getValue()) && !CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(getPageCache().get("dimension")))){
			expendPath.push(pair.getValue());
			long pid = pair.getValue();
			// Climbs the member cache from the parent upwards, pushing each ancestor until it
			// reaches one already expanded or the top.
			do {
			    IDNumberTreeNode pnode = MemberReader.findMemberById(getModelId(), properties.entity, pid).getParent();
			    pid = pnode == null ? 0L : pnode.getId();
			    if (expandList.contains(pid) || pid == 0L) {
			        break;
			    } else {
			        expendPath.push(pid);
			    }
			} while (true);

			// Every node on the path is recorded as expanded before insertion, so
			// queryTreeNodeChildren will not load it again.
			cacheExpandList(expendPath.stream().mapToLong(Long::longValue).toArray());
			Pair<List<String>, List<String>> propertiyPair = getPropertyList(properties);
			List<Integer> expandRows = new ArrayList<>();
			// Popping starts with the topmost ancestor, so each parent's row exists before its
			// children are inserted. For example, the stack [P, G] fills G's children first, which
			// puts P in the grid, and then P's children.
			while (!expendPath.isEmpty()) {
				pid = expendPath.pop();
				int insertIndex = findEntryIndex(pid);
				// A node missing from the grid is skipped rather than inserted at -1.
				if(insertIndex > -1){
					TreeEntryEntityUtil.fillTreeEntryEntity4Virture(getView(), getModel(), trans2DynamicObjectCollection(resultMap.get(pid)), propertiyPair.getLeft(), propertiyPair.getRight(), insertIndex);
					expandRows.add(insertIndex);
				}
			}
			treeEntry.expandOne(expandRows.stream().mapToInt(Integer::intValue).toArray());
			getView().updateView(treeentryentity);
		}else{
			int[] eids = TreeEntryEntityUtil.focus(this.getModel(), findEntryIndex(pair.getKey()));
			treeEntry.expandOne(eids);
		}
		treeEntry.selectRows(findEntryIndex(pair.getKey()));
	}

	/**
	 * A null collection, such as a parent with no cached children, gives an empty result.
	 */
	private DynamicObjectCollection trans2DynamicObjectCollection(Collection<MemberIndex> coll){
		DynamicObjectCollection colls = new DynamicObjectCollection();
		if(coll != null){
			coll.forEach((e) -> {
				colls.add(e.getDynObj());
			});
		}
		return colls;
	}

	/**
	 * Returns the index of the first grid row whose id equals findId, or -1 when there is none; it
	 * scans every row each time.
	 */
	private int findEntryIndex(Long findId){
		int i = 0;
		DynamicObjectCollection entries = getModel().getEntryEntity(treeentryentity);
		for(DynamicObject o : entries){
			if(findId == o.getLong("id")){
				return i;
			}
			i++;
		}
		return -1;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key)
		{
			case "cslscheme":
				// Any scheme change reloads the members for that scheme.
				buildDimEntryTree();
				break;
			default:
				break;
		}
	}

	private void buildDimEntryTree(){
		// The stale row list is dropped so the arrows replay the saved search against the new
		// rows.
		this.getPageCache().remove("rowlist");
		BaseDataProperties properties = prepareProperties(false);
		QueryParam queryParam = prepareBuildTree(properties);
		setCustomerFilter(queryParam);
		setHieFilter(queryParam);
		buildDimEntryTree(queryParam, properties);
		DynamicObject schemeDyn = (DynamicObject) this.getModel().getValue("cslscheme");
		// A chosen scheme is saved as the user's CM selection for this model.
		if (schemeDyn != null) {
			UserSelectModel userSelectModel = new UserSelectModel();
			userSelectModel.setModel(properties.modelId);
			userSelectModel.setApplication(ApplicationTypeEnum.CM);
			userSelectModel.setOnlyModel(false);
			userSelectModel.setModifier(RequestContext.get().getUserId());
			userSelectModel.setCslScheme(schemeDyn.getString("id"));
			UserSelectUtil.savetUserSelect(userSelectModel);
		}
	}

	/**
	 * Wraps a queried member row together with lowercased copies of its number and name; callers
	 * take the row back through getDynObj.
	 */
	private static class MemberIndex
	{
		private String number;
		private String name;
		private DynamicObject dynObj;
		private MemberIndex(DynamicObject dynObj) {
			this.number = dynObj.getString("number").toLowerCase(Locale.ENGLISH);
			this.name = dynObj.getString("name").toLowerCase(Locale.ENGLISH);
			this.dynObj = dynObj;
		}

		private String getNumber() {
			return this.number;
		}

		private String getName() {
			return this.name;
		}

		private DynamicObject getDynObj() {
			return this.dynObj;
		}
	}

	/**
	 * Extra select columns from subclasses, comma-separated; an empty string adds none.
	 */
	protected String getFieldsFromSubClass()
	{
		return "";
	}

	/**
	 * Subclasses add matching entries to both lists at the same positions.
	 */
	protected void settingFromSubClass(List<String> propertyList, List<String> dynamicObjectPropertyList)
	{
	}

	/**
	 * Drops adjustment periods whose useyear does not contain the current year number. Ordinary
	 * periods are always kept, and an empty year turns the filter off.
	 */
	private void useYearFilter (DynamicObjectCollection memberCells, String year){
		if (StringUtils.isNotEmpty(year)) {
			memberCells.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(year));
		}
	}

	/**
	 * Prefers a year field on this dialog's own model and falls back to the parent's year for BCM
	 * parents. It returns null when neither has a year.
	 */
	private String getYear() {
        DynamicObject yearObj = null;
        if (this.getView().getModel().getDataEntityType().getProperties().containsKey("year")) {
            yearObj = (DynamicObject) this.getView().getModel().getValue("year");
        } else if (isBcm()) {
            if (this.getView().getParentView().getModel().getDataEntityType().getProperties().containsKey("year")) {
                yearObj = (DynamicObject) this.getView().getParentView().getModel().getValue("year");
            }
        }
        return Objects.isNull(yearObj) ? null : yearObj.getString("number");
    }

	/**
	 * True when the parent form id starts with bcm_ or di_; an empty id gives false.
	 */
	public boolean isBcm() {
		String entityNumber  = this.getView().getFormShowParameter().getParentFormId();
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entityNumber) && (entityNumber.startsWith("bcm_") || entityNumber.startsWith("di_"))){
			return true;
		}
		return false;
	}

	// 增加分层数据权限
	private Map<Long, Set<Long>> setHieFilter(QueryParam queryParam){
		Long dimId = LongUtil.toLong(getPageCache().get("dimension"));
		if (CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(getPageCache().get("dimension"))) && getModel().getValue("cslscheme") != null) {
			long modelId = this.getModelId();
			String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
			DynamicObject schemeDyn = (DynamicObject) this.getModel().getValue("cslscheme");
			Map<Long, Set<Long>> id2Nodes = DimensionUtils.getAllMemberNodes(modelId, schemeDyn.getLong("id"), 0L, entityName, true);
			if (id2Nodes.size() != 0) {
				Set<Long> ids = id2Nodes.values().stream().flatMap(x -> x.stream()).collect(Collectors.toSet());
				QFilter filters = queryParam.filters;
				// 同时保留第一层节点
				filters.and((new QFilter("id", "in", ids)).or("level", "=", 1));
				queryParam.filters = filters;
			} else {
				// Replacing the filter, rather than ANDing onto it, is what makes the query return
				// nothing.
				QFilter qf = new QFilter("1", "=", 0);
				queryParam.filters = qf;
			}
			return id2Nodes;
		}
		return null;
	}
}
