/*
 * Base plugin for multi-tab report pages. It decides whether the selected organisation, scenario,
 * year and period are locked by a submitted flow or an archive, using members from the page view
 * and the common filter. It keeps the spread model on the current tab and persists it at teardown.
 * It opens ad-hoc analytics and cell-info forms, converts date-typed cells after each refresh, and
 * sends enable actions to the client. Nested holders carry flow and archive status and float-area
 * matching data.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.Status;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.QuickQueryOpEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.helper.ReportAdHocAnalyticsHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * Several protected hooks return fixed defaults here: noEntity is false, checkCwp is true and
 * getOrgMemberPermByVersion is null, and itemClickFresh, afterSwitchChangeValue and
 * initOrgMemberPermVersionCache do nothing.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
	/**
	 * Set by cacheSpreadModel and read and cleared in beforeDestroy, so the tab model is cached
	 * only if a spread model was stored on it first.
	 */
	private boolean isCacheSpreadModel = false;

	/**
	 * Returns true only when the page view has a process dimension, the entity, scenario, year,
	 * period and currency all resolve, and then either the flow is submitted or an archive exists;
	 * every other path returns false.
	 */
	public boolean checkECSubmitStatus_allCY() {
		Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
		// Without a process member on the page view no check is made and the result is false.
		if(pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())){
			String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
			JSONObject dims = new JSONObject();
			// The common filter is a JSON object keyed by member entity number, each value an
			// object with "id" and "number"; an empty string leaves the map empty.
			if(StringUtils.isNotEmpty(commonFilterDimensionInfo)){
				dims = JSONObject.parseObject(commonFilterDimensionInfo);
			}
			Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
			for(Map.Entry<String, Object> entry : dims.entrySet()){
				JSONObject item = (JSONObject)entry.getValue();
				commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
			}

			// Each dimension is taken from the page view first and only otherwise from the common
			// filter.
			long orgId = getMemberId(pageViewMemberMap,DimTypesEnum.ENTITY.getNumber(),commonFilterMap);
			long scenarioId = this.getMemberId(pageViewMemberMap,DimTypesEnum.SCENARIO.getNumber(),commonFilterMap);
			long yearId = this.getMemberId(pageViewMemberMap,DimTypesEnum.YEAR.getNumber(),commonFilterMap);
			long periodId = getMemberId(pageViewMemberMap,DimTypesEnum.PERIOD.getNumber(),commonFilterMap);
			String currencyNum = getMmeberNumber(pageViewMemberMap,DimTypesEnum.CURRENCY.getNumber(),commonFilterMap);
			// A zero id or an empty currency number means the combination is incomplete, so the
			// answer is false; the currency is only checked here and is not used afterwards.
			if(StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId== 0 || orgId == 0 || scenarioId == 0){
				return false;
			}

			//判断是否提交或者归档
			Status flow = McStatus.getMcStatus(getModelId(),orgId,scenarioId,yearId,periodId).getFlow();
			// The archive lookup takes member numbers, so the three ids are turned back into
			// numbers through the member cache.
			String sceneNum = MemberReader.findScenaMemberById(this.getModelId(),scenarioId).getNumber();
			String yearNum = MemberReader.findFyMemberById(this.getModelId(),yearId).getNumber();
			String periodNum = MemberReader.findPeriodMemberById(this.getModelId(),periodId).getNumber();
			boolean isArchive = LockScopeServiceHelper.isExistArchiving(getModelId(),sceneNum,yearNum,periodNum);
			if(flow.isSubmit() || isArchive){
				return true;
			}else{
				return false;
			}

		}
		return false;
	}

	/**
	 * 根据维度number从pageViewMemberMap或者commonFilterMap获取MemberId
	 */
	public long getMemberId(Map<String, Pair<Long, String>> pageViewMemberMap,String dimNum,Map<String, Pair<Long, String>> commonFilterMap){
		long id = 0;
		if(pageViewMemberMap.containsKey(dimNum)){
			id = pageViewMemberMap.get(dimNum).p1;
		}else{
			dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			id = commonFilterMap.get(dimNum).p1;
		}
		return id;
	}

	/**
	 * 根据维度number从pageViewMemberMap或commonFilterMap获取MeberNumber
	 */
	public String getMmeberNumber(Map<String, Pair<Long, String>> pageViewMemberMap,String dimNum,Map<String, Pair<Long, String>> commonFilterMap){
		String number = "";
		if(pageViewMemberMap.containsKey(dimNum)){
			number = pageViewMemberMap.get(dimNum).p2;
		}else{
			dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			number = commonFilterMap.get(dimNum).p2;
		}
		return number;
	}

	@Override
	public void cacheSpreadModel() {
		this.cacheSpreadModel(getSpreadModel());
	}

	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		isCacheSpreadModel = true;
		getCurrentTabModel().setSpreadModel(getSpreadModel());
	}

	@Override
	protected void beforeDestroy() {
		if(isCacheSpreadModel) {
			getCurrentTabModel().cache();
		}
		isCacheSpreadModel = false;
	}

	/**
	 * The page cache entry "vardimension" names the variable dimension; the argument must not be
	 * null because equals is called on it, and a missing entry gives false.
	 */
	protected boolean isVarDimension(String dimension) {
		return dimension.equals(getPageCache().get("vardimension"));
	}

	/**
	 * The analytics methods below differ only in the QuickQueryOpEnum number they pass, which sets
	 * the mode in which the helper opens the analytics page for this plugin.
	 */
	public void analyticsCurrentYearByPeriod(){
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.Period.getNumber());
	}

	public void analyticsCurrentPeriodByYear(){
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.Year.getNumber());
	}

	public void analyticsOrgCurrentYearByPeriod(){
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.ORG_PERIOD.getNumber());
	}

	public void analyticsOrgCurrentPeriodByYear(){
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.ORG_YEAR.getNumber());
	}

	public void analyticsCurrentOrgByYearPeriod() {
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.YEAR_PERIOD.getNumber());
	}

	public void analyticsByOrgYearPeriod() {
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.ORG_YEAR_PERIOD.getNumber());
	}

	public void analyticsByOrgCurrentYearCurrentPeriod() {
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.ORG.getNumber());
	}

	public void analyticsCurrentOrgYearPeriod() {
		ReportAdHocAnalyticsHelper.openAnalyticsPage(this,QuickQueryOpEnum.CURRENT.getNumber());
	}

	/**
	 * The form custom parameter "cslscheme" takes precedence over the show parameter "schemeId";
	 * if both are absent the result is 0.
	 */
	public long getSchemeId() {
		long schemeId = 0;
		if(getFormCustomParam("cslscheme")!=null) {
			schemeId = LongUtil.toLong(getFormCustomParam("cslscheme").toString());
		}else if(getView().getFormShowParameter().getCustomParam("schemeId")!=null) {
			schemeId =LongUtil.toLong(getView().getFormShowParameter().getCustomParam("schemeId").toString());
		}
		return schemeId;
	}

	private Map<String, ArrayList<Object>> getlogMessageMap(){
		Map<String, ArrayList<Object>> result = new HashMap<>(16);
		ArrayList<Object> list = new ArrayList<>();
		list.add(this.getCurrentOrgInfo().p2);
		list.add(this.getTemplateModel().getNumber());
		list.add(this.getTemplateModel().getName());
		result.put(this.getClass().getName(),list);
		return result;
	}

	protected boolean noEntity(){
		return false;
	}

	private DynamicObjectCollection getLastYear(long yearId) {
		QFilter modelqfilter = new QFilter("model","=",getModelId());
		DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] {new QFilter("id","=",yearId)});
		QFilter seqfilter = new QFilter("dseq","<",yearobj.get("dseq"));
		QFilter numberqf = new QFilter("number","like","FY%");
		DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] {seqfilter,modelqfilter,numberqf}, "dseq desc", 1);
		return dyc;
	}

	public String getF7Key(String memberEntityNumber, String dimNumber) {
		return sugarF7Key(memberEntityNumber, dimNumber);
	}

	public Pair<Long,String> getCurrentOrg() {
		return getCurrentOrgInfo();
	}

	protected void itemClickFresh() {

	}


	protected boolean checkCwp(long modelId,boolean checkOnlyNoPerm,boolean needTip) {
		return true;
	}

	/**
	 * If no cell info is available nothing happens; otherwise the cell's dimension-number to
	 * member-number map drives the merge calculation for this model.
	 */
	public void onekeymerge() {
		Map<String, Object> cellInfo = this.getCellInfo();
		if (cellInfo == null) {
			return;
		}
		Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
		MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, this.getView());
	}

	/**
	 * The big-data guard runs first and only shows a tip. Otherwise the cell's "infoText" is shown
	 * in a modal dimension-info form whose parent is this page.
	 */
	public void fetchCellInfo() {
		if (isBigData()) {
			this.getView().showTipNotification(getBigDataTip());
			return;
		}
		Map<String, Object> cellInfo = this.getCellInfo(false, true);
		if (cellInfo == null) {
			return;
		}
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setCaption(ResManager.loadKDString("维度及字段信息", "AbstractMultiReportPlugin_248", "fi-bcm-formplugin", new Object[0]));
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
		this.getView().showForm(formparam);
	}

	protected void afterSwitchChangeValue(boolean addTabListener) {

	}

	private void cacheOrgNum() {
		if (!ThreadCache.exists("orgnum")) {
			ThreadCache.put("orgnum", this.getRealOrgInfo().p2);
		}
	}

	/**
	 * Produces "year,period,org,templateNumber templateName", for example "yr,per,org,tpl Name",
	 * from the current report's common member numbers.
	 */
	protected String getReportMsgForLog() {
		Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
		String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR);
		String periodNum = (String)commonNumParams.get(DimTypesEnum.PERIOD);
		String orgNum = (String)commonNumParams.get(DimTypesEnum.ENTITY);
		return String.format("%1$s,%2$s,%3$s,%4$s %5$s", yearNum,periodNum,orgNum,getTemplateModel().getNumber(),getTemplateModel().getName());
	}

	@Override
	protected void afterRefreshData() {
		super.afterRefreshData();
		convertDateTypeCell();
	}

	/**
	 * Only data-domain cells whose data type (asked with the flag true) is date are touched, and
	 * values already containing "OADate" are skipped. Parsed dates become "yyyy-MM-dd" text when
	 * the cell's plain data type is enum, and OA date values otherwise; a value that fails to
	 * parse is left unchanged.
	 */
	protected void convertDateTypeCell() {
		getEffectiveSheet().iteratorCells(cell ->{
			if(cell.isMdDataDomain()) {
				Object cellVlue = cell.getValue();
				DataTypeEnum cellDataType = getCellDataType(cell,true);
				if(cellVlue != null && DataTypeEnum.DATETP == cellDataType ) {
					if(!(cellVlue.toString().contains("OADate"))) {
						try {
							Date date = DateTimeUtils.parseStrDate(cellVlue.toString());
							DataTypeEnum oricelltype = getCellDataType(cell);
							if(DataTypeEnum.ENUMTP == oricelltype) {
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
								cellVlue = dateFormat.format(date);
							}else {
								cellVlue = DateTimeUtils.convertToOADate(date);
							}
							cell.setValue(cellVlue);
						}catch(Exception ex) {}
					}
				}
			}
		});
	}

	/**
	 * Looks up one member of the given entity form by model, dimension number and member number,
	 * returning only the requested fields.
	 */
	protected DynamicObject getDimMember(String formNumber, String dimNum, String membNum, String fields) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", getModelId());
		qf.add("dimension.number", "=", dimNum);
		qf.add("number", "=", membNum);
		DynamicObject dyna = QueryServiceHelper.queryOne(formNumber, fields, qf.toArray());
		return dyna;
	}

	@Override
	protected PeriodRelaMembSupplier getPeriodRelaMembSupplier() {
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		return new PeriodRelaMembSupplier(getModelNumber(), map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.SCENARIO).toString());
	}

	/**
	 * Sends a "setEnable" client action with an empty policy, the enable flag and the control
	 * keys; nothing changes on the server side.
	 */
	public void setRPTEnable(Boolean value, String... ctlKeys) {

		Map<String, Object> enableMap = new HashMap<>();
		enableMap.put("policy", "");
		enableMap.put("enable", value);
		enableMap.put("keys",  ctlKeys);
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		proxy.addAction("setEnable", enableMap);

	}

	protected Integer getOrgMemberPermByVersion(Long orgId) {
		return null;
	}

	protected void initOrgMemberPermVersionCache() {}

	/**
	 * The three flags are fixed by the constructor; the stage pair starts as ("", false) and is
	 * replaced only through its setter.
	 */
	public static class OrgFlowArchiveStatus{

		/**
		 * 是否流程已提交
		 */
		public boolean isFlowCommit = false;

		/**
		 * 是否流程已归档
		 */
		public boolean isFlowArchive = false;

		/**
		 * 是否操作阶段已归档
		 */
		public boolean isStageArchive = false;

		/**
		 * 阶段锁定描述
		 */
		public Pair<String, Boolean> stageNumber2Status = Pair.onePair("",false);


		public OrgFlowArchiveStatus(boolean isFlowCommit, boolean isFlowArchive, boolean isStageArchive){
			this.isFlowCommit = isFlowCommit;
			this.isFlowArchive = isFlowArchive;
			this.isStageArchive = isStageArchive;
		}

		public Pair<String, Boolean> getStageNumber2Status() {
			return stageNumber2Status;
		}

		public void setStageNumber2Status(Pair<String, Boolean> stageNumber2Status) {
			this.stageNumber2Status = stageNumber2Status;
		}

	}

	private static class ClickOnFloatRecord{

		private Boolean ison = false;

	}
	/**
	 * Serializable holder for matching a float area: its position, an optional base point,
	 * optional analysis float-area info and a list of row or column indexes.
	 */
	public static class MatchBaseInfo implements Serializable{

		private static final long serialVersionUID = 1L;


		private BasePointInfo basepoint;
		private AnalyFloatAreaInfo analyFloatInfo;
		private PositionInfo positioninfo;


		/**
		 * The empty default is replaced by the list each constructor receives.
		 */
		private List<Integer> rowOrcols = new ArrayList<>();
		//浮点列是否只有一个字段
		private boolean isOnlyOneRowCol = false;

		public MatchBaseInfo(PositionInfo positioninfo, BasePointInfo basepoint, List<Integer> rowOrcols) {
			super();
			this.positioninfo = positioninfo;
			this.setBasepoint(basepoint);
			this.rowOrcols = rowOrcols;
		}

		/**
		 * Use this constructor when there is no base point; the base point stays null.
		 */
		public MatchBaseInfo(PositionInfo positioninfo, List<Integer> rowOrcols) {
			super();
			this.positioninfo = positioninfo;
			this.setBasepoint(null);
			this.rowOrcols = rowOrcols;
		}

		public AnalyFloatAreaInfo getAnalyFloatInfo() {
			return analyFloatInfo;
		}

		public void setAnalyFloatInfo(AnalyFloatAreaInfo analyFloatInfo) {
			this.analyFloatInfo = analyFloatInfo;
		}

		public PositionInfo getPositioninfo() {
			return positioninfo;
		}

		public void setPositioninfo(PositionInfo positioninfo) {
			this.positioninfo = positioninfo;
		}

		public BasePointInfo getBasepoint() {
			return basepoint;
		}

		/**
		 * Final because both constructors call it, so a subclass cannot override it while the
		 * object is still being built.
		 */
		public final void setBasepoint(BasePointInfo basepoint) {
			this.basepoint = basepoint;
		}

		public List<Integer> getRowOrcols() {
			return rowOrcols;
		}

		public void setRowOrcols(List<Integer> rowOrcols) {
			this.rowOrcols = rowOrcols;
		}

		public boolean isOnlyOneRowCol() {
			return isOnlyOneRowCol;
		}

		public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
			this.isOnlyOneRowCol = isOnlyOneRowCol;
		}
	}
}
