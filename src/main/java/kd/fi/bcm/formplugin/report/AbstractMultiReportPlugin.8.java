/*
 * Backs a report form that shows several report tabs in one page and checks values typed into
 * floating-member cells. A postman's pairs are turned into tab infos held by a tab manager, and
 * that manager is written back to a shared cache service after each change. The current tab's
 * template and spread models are loaded on demand from the cache service into the inherited
 * template and spread fields. Switching tabs stores the outgoing models first, then changes the
 * selection, loads the new tab's model and clears those fields so the getters reload. Edits in
 * float or extended areas are parsed into dimension members and attached to the cell.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 多模板表单插件
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
		implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	/**
	 * Shared store for tab models and the tab manager. Every caching, lookup and release in this
	 * class goes through it, so it must be set before any tab method runs.
	 */
	protected ReportCacheService cacheService;// 当前表单下模型共享数据的容器

	/**
	 * Set lazily by getReportTabInfoManager and kept for the life of the plugin instance.
	 */
	private ReportTabManager manager;// 全部页签信息管理对象

	/**
	 * Stays null until a tab is initialised or first requested. resetCurrTabModel nulls it again
	 * so that the next request reloads it from the cache service.
	 */
	private ReportTabModel currTabModel;// 当前页签信息模型对象

	/**
	 * Plain flag that only the accessors below read or write.
	 */
	private boolean isMockCreateNewData = false;

	/**
	 * Passed to FloatLogicImpl when floating members are resolved and when checking whether a cell
	 * holds a non-leaf member.
	 */
	protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);// 保存用户选择的

	/**
	 * Passed with result when a single-dimension entry is resolved against a float setting.
	 */
	protected Map<String, Set<String>> inScopeMember;
	
	/**
	 * Row and column indices gathered by FloatLogicImpl.addToUpdateEnumindex after a float-area
	 * cell changes. The list returned there replaces this field.
	 */
	private List<Integer> updateenumindex;

	/**
	 * Checks and resolves a value typed into a cell. If the cell sits in an extended area or has a
	 * float setting, the text is parsed into dimension members. These are attached to the cell, or
	 * the cell is cleared when parsing fails. The front end is then updated and dependent cells
	 * are collected for clearing. Otherwise, only company-floating detail rows get their message
	 * reset.
	 */
	private void handleUpdateValueEvent(Cell cell) {
		// 判断插入的成员是否合法
		boolean isExtArea = false;// 是否为扩展区域
		// Set to false only on the single-dimension extended-area path, which skips the dependency
		// step further down.
		boolean isOnRowOrColSetting = true;
		// 查询区域是行区域
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(this.getSpreadModel(),
				cell.getRow(), cell.getCol());
		// 查询是否为行扩展区域扩展出的浮动成员
		PositionInfo bubbleMemRowExtArea = this.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
		// Float handling applies either to an extended area with extend info or to a non-empty
		// float setting found for this cell.
		if (bubbleMemRowExtArea != null && bubbleMemRowExtArea.getExtendInfo() != null
				|| innerInfo != null && innerInfo.length != 0) {

			// Any earlier member, float flag and entity are dropped so that a failed parse leaves
			// nothing stale on the cell.
			cell.clearMembersOfUserObject();
			cell.setUserObject("floatmember", false);
			cell.removeUserObject("entity");

			String input = cell.getValue() == null ? "" : cell.getValue().toString();

			boolean isValidate = true;
			// 找过后的返回浮动格式
			PositionInfo.FloatMemDisplayPattern floatMemberDisplay = null;
			if (isOnRowOrColSetting) {
				String[] membArrs = RegexUtils.resolveInput(input);// 提取数据
				// One slot per float-setting line. Recorder lets the extended-area branch replace
				// the whole array with a one-element array.
				Recorder<String[]> entitys = new Recorder<String[]>(new String[innerInfo.length]);
				Recorder<String[]> dimNums = new Recorder<String[]>(new String[innerInfo.length]);
				for (int i = 0; i < innerInfo.length; i++) {
					dimNums.getRecord()[i] = innerInfo[i].getDimension().getNumber();
					entitys.getRecord()[i] = DimEntityNumEnum.getEntieyNumByNumber(innerInfo[i].getDimension().getNumber());
				}
				// 查找成员在取值区域，此时占用的是扩展区域取值区域的一个单元格，需要取扩展区域里面的维度和成员
				if (bubbleMemRowExtArea != null && bubbleMemRowExtArea.getExtendInfo() != null) {
					// For an extended area, the row just above the area holds the extension column
					// number. For example, an area starting at y 10 reads the header at row 9.
					RangeModel rangeModel = new RangeModel(bubbleMemRowExtArea.getAreaRange());
					int headRow = rangeModel.getY_start() - 1;
					String dimNum = this.getEffectiveSheet().getCell(headRow, cell.getCol()).getEXTColNumber();
					MultiF7Results extNumWithDim = TemplateFloatUtil.getExtNumWithDim(getModelId(), dimNum);
					// When the extension column is bound to a dimension, the column number is kept
					// as the key, and the dimension number is used only to find the member entity.
					if (extNumWithDim.getDimDy() != null) { // 该字段设置了维度字段
						String extCol = dimNum;
						dimNum = extNumWithDim.getDimDy().getString("number");
						ExtendInfo extendInfo = bubbleMemRowExtArea.getExtendInfo();
						floatMemberDisplay = extendInfo.getExt2DisplayPattern(extCol);
						dimNums.setRecord(new String[] { extCol });// 保存字段 编码
					}else {
						dimNums.setRecord(new String[] { dimNum });
					}
					entitys.setRecord(
							new String[] { DimEntityNumEnum.getEntieyNumByNumber(dimNum) });
				}
				// Case for a single pattern-matching entry per dimension, where the count of
				// parsed parts equals the count of entities. For example, "Account!1001|Cash"
				// looks up the dimension by the name "Account" and the member by the name "1001".
				if ((entitys.getRecord().length > 0 && membArrs.length > 0)
						&& (entitys.getRecord().length == membArrs.length) && StringUtils.isNotEmpty(input)
						&& RegexUtils.isMatches(input)) {// 单维度时的方式
					int idx = 0;
					for (String entity : entitys.getRecord()) {
						String combine = membArrs[idx];
						idx++;
						isValidate = this.buildDimMemberGroup(
								() -> new QFilter("name", "=", combine.split("!")[0])
										.and(this.getQFilterByModelID()),
								() -> new QFilter("name", "=", combine.split("!")[1].split("\\|")[0])
										.and(this.getQFilterByModelID()),
								entity, cell);
						// Stops at the first part that does not resolve, leaving the cell with its
						// members cleared.
						if (!isValidate) {
							break;
						}
					}

				} else if (entitys.getRecord().length >= 1 && StringUtils.isNotEmpty(input)
						&& !RegexUtils.isMatches(input)) {// 多维度统一填写的方式
					// Accepts one or more "dim!code|name" entries separated by semicolons,
					// optionally wrapped in square brackets.
					String moreDimension = "[\\[]?([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*[;]?)*([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*)+[\\]]?";
					if (entitys.getRecord().length == 1) {
						// With one dimension, only the text before the first "|" is used. For
						// example, "1001|Cash" becomes "1001".
						String input1 = input.indexOf("|") != -1 ? input.substring(0, input.indexOf("|")) : input;
						// No float setting means this came from an extended area, so the map-based
						// lookup without a scope is used. The cell is then marked as an
						// extended-area edit.
						if( innerInfo.length > 0) {
							isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, inScopeMember,
									dimNums.getRecord()[0], input1, cell, getModelId(), innerInfo[0], new ArrayList<>());
						}else {
							isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result,
									dimNums.getRecord()[0], input1, cell, getModelId(), new ArrayList<>());
							isExtArea = true;
							isOnRowOrColSetting = false;
							
						}
					} else if (Pattern.matches(moreDimension, input)) {
						String[] input2 = input.split(";");

						// Each entry maps by position to a dimension. For "A!1001|Cash;B!X1",
						// entry 0 searches "1001" by name or number within dimNums[0]. The
						// dimension text before "!" is not used in the lookup.
						if (input2.length == entitys.getRecord().length) {// 格式正确维度个数一致
							for (int i = 0; i < input2.length; i++) {
								String nodimen = input2[i].substring(input2[i].indexOf("!") + 1);
								String temp = nodimen.indexOf("|") != -1 ? nodimen.substring(0, nodimen.indexOf("|"))
										: nodimen;
								// Copies the loop index into a local variable so the lambda can
								// capture it.
								int ii = i;
								isValidate = isValidate && this.buildDimMemberGroup(() -> new QFilter("number", "=", dimNums.getRecord()[ii]).and(this.getQFilterByModelID()),
										() -> new QFilter("name", "=", temp)
												.or(new QFilter("number", "=", temp)).and(this.getQFilterByModelID()),
										entitys.getRecord()[i], cell);
							}
		
						} else {
							isValidate = false;
						}
					} else {
						isValidate = false;
					}
				} else {
					isValidate = false;
				}
			}
			// A rejected entry is blanked both on the server cell and in the front end.
			if (!isValidate) {
				cell.setValue(null);
				this.mergeInvokeUpdateValueCommands(Lists
						.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
			} else {
				// 将选择的浮动成员栏位定义记录到缓存cell中，导出excel也需要
				PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil
						.findFloatDisplayPattern(this.getSpreadModel(), cell.getRow(), cell.getCol());
				if (floatMemberDisplay != null) { // 扩展列的代码维度成员
					pattern = floatMemberDisplay;
				}
				// 0 means no display pattern. Otherwise the pattern's ordinal is shifted by one,
				// so the first constant gives 1.
				int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
				// 为扩展区域或者出现第二次选择扩展区域的浮动成员 才进行值填充
				PositionInfo ps = this.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
				// The display text is pushed unless this is an extended-area edit whose column has
				// no float dimension info and no extension display pattern.
				if (!isExtArea || this.getSpreadModel().getExtFloatDimInfo(ps).containsKey(cell.getCol()) || floatMemberDisplay != null ) {
					this.mergeInvokeUpdateValueCommands(Lists
							.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg(ordinal))));
				}
				// 未取到成员时清空单元格值
				if (cell.getMemberFromUserObject() == null && !isExtArea) {
					cell.setValue(null);
				}
			}
			// 为空判断是不是按公式引用指标
			if (cell.getValue() == null && cell.getFormula() != null && !cell.getFormula().startsWith("acct")) {
				cell.setFormula(null);
			}
			if (isOnRowOrColSetting) {// 公式下钻依赖计算
				PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(spread, cell.getRow(), cell.getCol());
				if (bubbleMemRowExtArea != null && bubbleMemRowExtArea.getExtendInfo() != null) {
					// This first call's return value is not used. The second call below passes the
					// extra flags and merges its result into the update commands.
					this.collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(this.getPageCache()),
							bubbleMemRowExtArea, cell.getRow(), cell.getCol());
				} else {
					this.collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(this.getPageCache()), ps, cell.getRow(),
							cell.getCol());
				}
				// 收集浮动信息处理下钻依赖
				this.cacheOrgNum();
				// 设置成alert提示信息
				this.setMsgBack2Cell(cell.getRow(), cell.getCol(), null, false, true);
				// Decides the sixth flag of the clearing call below, which is set only for leaf
				// members.
				boolean unleaf = FloatLogicImpl.checkCellIsUnLeaf(cell, result, null);
				List<Map<String, Object>> delcells;
				if (bubbleMemRowExtArea != null && bubbleMemRowExtArea.getExtendInfo() != null) {
					delcells = this.collectNeedToClearCell(
							FloatLogicImpl.isDirectHoriz(this.getPageCache()),
							bubbleMemRowExtArea, cell.getRow(), cell.getCol(), false, unleaf ? false : true, true);
					mergeInvokeUpdateValueCommands(delcells);
				} else {
					delcells = this.collectNeedToClearCell(
							FloatLogicImpl.isDirectHoriz(this.getPageCache()),
							ps, cell.getRow(), cell.getCol(), false, unleaf ? false : true, true);
					mergeInvokeUpdateValueCommands(delcells);
				}

				// 添加到需要触发公用作业队列
				if (ps != null) {
					// Only cells located inside a float position are queued.
					this.updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(),
							this.getPageCache(),this.updateenumindex);
				}

			}
			// The method body is empty, so this has no effect unless a subclass overrides it.
			this.checkAndInitExtFixValue(cell,bubbleMemRowExtArea,isExtArea);
			return;

		} else { // 处理明细行修改的时候判断填值时候有没有其他的公司维度以外的浮动维度和序时维度，如果有不予填值
			// Detail-row edit inside a base-point area. The base point is looked up by column when
			// the layout is horizontal and by row otherwise.
			if (bubbleMemRowExtArea != null) {
				BasePointInfo basePointInfo = this.getSpreadModel()
						.getInAreaBasePosInfo(isDirectHoriz() != null && isDirectHoriz().booleanValue() ? cell.getCol() : cell.getRow());
				if (basePointInfo != null) {
					boolean isOnlyMCFloat = true;
					for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
						if (!DimTypesEnum.MYCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())) {
							// Any floating dimension other than the company dimension that is not
							// a sequence dimension stops the reset.
							if (lineInfo.isFloated() && !lineInfo.isSeq()) {
								isOnlyMCFloat = false;
							}
						}

					}
					// Only the first company line with a numberfrom value triggers the reset.
					if (isOnlyMCFloat && !cell.isMdDataDomain()) {
						for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
							// 公司维度清空数据
							if (DimTypesEnum.MYCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())
									&& org.apache.commons.lang3.StringUtils.isNotEmpty(lineInfo.getNumberfrom())) {
								TemplateFloatUtil.setMsgBack2Cell(getModelId(), this.getSpreadModel(), cell.getRow(),
										cell.getCol(), null, false, false, bubbleMemRowExtArea,
										basePointInfo, true);
								break;
							}

						}
					}
				}
			}
		}
		isOnRowOrColSetting = false;
		// 单元格值为空时同步到前端
		Variant val = cell.getVariant();
		// Empty values are pushed to the front end here. This point is reached only by the
		// non-float path, because the float path returns earlier.
		if (val.isNull() || val.isEmpty()) {
			this.mergeInvokeUpdateValueCommands(
					Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
		}

	}

	public void checkAndInitExtFixValue(Cell cell, PositionInfo bubbleMemRowExtArea, boolean isExtArea) {

	}

	/**
	 * Loads the dimension, then the member under it. Both must match exactly one row; zero or
	 * several matches clear the cell's members and return false. On success, the member is added
	 * to the cell's user object.
	 */
	private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter, String entityNum, Cell cell) {
		boolean isValidate = true;
		DynamicObject[] dimDyna = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name", new QFilter[]{dimFilter.get()});
		if (dimDyna != null && dimDyna.length == 1) {
			DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
					new QFilter[]{membFilter.get(),
							new QFilter("dimension.id", "=", dimDyna[0].get("id"))});
			if (membDyna != null && membDyna.length == 1) {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
				IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
				cell.addDim2UserObject(memb);
			} else {
				isValidate = false;
				cell.clearMembersOfUserObject();
			}
		} else {
			isValidate = false;
			cell.clearMembersOfUserObject();
		}
		return isValidate;
	}

	protected void setMockCreateNewData(boolean isMock) {
		isMockCreateNewData = isMock;
	}

	protected boolean isMockCreateNewData() {
		return isMockCreateNewData;
	}

	/**
	 * Cached in the inherited field until resetModel2Null clears it on a tab switch.
	 */
	@Override
	public TemplateModel getTemplateModel() {
		if (template == null) {
			template = getCurrentTabModel().getTemplateModel();
		}
		return template;
	}

	@Override
	public SpreadManager getSpreadModel() {
		// The spread filter is initialised only when the model is reloaded, not on every call.
		if (spread == null) {
			spread = getCurrentTabModel().getSpreadModel();
			initSpreadFilter(spread);
		}
		return spread;
	}

	protected ReportTabManager getReportTabInfoManager() {
		if (manager != null)
			return manager;

		// Falls back to a new empty manager when none is cached. That manager is stored only once
		// cacherReportTabManager runs.
		manager = getCacheService().getReportTabInfoManager();
		if (manager == null) {
			manager = new ReportTabManager();
		}
		return manager;

	}

	public ReportCacheService getCacheService() {
		return this.cacheService;
	}

	/**
	 * Rebuilds all tabs from the postman's pairs in order. The tabs are cleared first so that none
	 * from an earlier load remain. Tab names come from one batch load of the sort entities.
	 */
	protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
		getReportTabInfoManager().releaseAll();// 释放全部
		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		int index = 0;
		for (Pair<Object, Object> e : postman.getPairs()) {
			ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),
					names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e), getLoadReportModelType());
			// When tabs are not sorted by entity, the tab's entity member is stored as a filter.
			// initEntityMember later reads it back from there.
			if (!postman.isSortByEntity()) {
				tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
			}
			// Report list ids are matched to pairs by position. Pairs beyond the end of the list
			// get no id.
			if (postman.getReportListId().size() > index) {
				tabInfo.setReportListId((Long) postman.getReportListId().get(index));
			}
			// The same saved page view from the form parameter is applied to every tab.
			if (this.getFormCustomParam("sourcepageselect") != null) {
				String select = (String) this.getFormCustomParam("sourcepageselect");
				if (StringUtils.isNotEmpty(select)) {
					tabInfo.revertPageViewFromString(select);
				}
			}

			index++;
			getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();

	}

	@Override
	protected IDimMember initEntityMember(IDimension dim) {
		// Builds a member from the current tab's entity filter, using the name as both id and
		// name. Returns null when the tab has no such filter.
		Map<String, Object> entityMap = getReportTabInfoManager().getCurrSelectReportTabInfo()
				.getFilterVal("bcm_entitymembertree");
		if (entityMap != null) {
			IDimMember member = new DimMember((String) entityMap.get("name"), (String) entityMap.get("number"),
					(String) entityMap.get("name"), dim);
			return member;
		}
		return null;

	}

	private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
		Map<Object, DynamicObject> nameMap = new HashMap<>(16);// 存放ID和名称
		Set<Object> ids = new HashSet<>();
		postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));
		if (!ids.isEmpty()) {
			String tmplSelector = "id,name,number";
			// Entity members load extra tree fields besides the id, name and number loaded for
			// templates.
			String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
			DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(),
					"bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entitySelector : tmplSelector,
					new QFilter[]{new QFilter("id", "in", ids)});
			for (DynamicObject d : templates) {
				nameMap.put(d.get("id"), d);
			}
		}
		return nameMap;
	}

	protected void cacherReportTabManager() {
		cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
	}

	protected ReportTabInfo getReportTabInfo(String tabKey) {
		return getReportTabInfoManager().searchTab(tabKey);
	}

	/**
	 * Before loading, a non-template tab whose dynamic or extended report exceeds the threshold is
	 * switched to template mode. The threshold is read from the model parameter "CM064". For
	 * example, 200 rows × 50 columns gives 10000 cells, which is compared against that value.
	 * Errors are logged, and the tab then keeps its type.
	 */
	private void initCurrentTabModel(String tabKey) {
		ReportTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
		try {
			if (ReportModelTypeEnum.TEMPLATE != tab.getModelType()) {
				ReportTabModel ci = new ModelDataProvider().query4Cache(tab, getPageCache());
				Long size = ParamSettingServiceHelper.getInt(getModelId(), "CM064");
				String rptData = ci.getTemplateModel().getRptData();
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(rptData);
				int cellSize = sm.getBook().getSheet(0).getMaxRowCount() * sm.getBook().getSheet(0).getMaxColumnCount();
				TemplateModel model = ci.getTemplateModel();
				if ((TemplateTypeEnum.DYNA.getType() == model.getTemplateType() || sm.isExtReport())
						&& (cellSize >= size)) {
					tab.setModelType(ReportModelTypeEnum.TEMPLATE);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
		currTabModel = cacheService.getReportTabModel(tab);
		currTabModel.reInitSpreadModel();
	}

	protected ReportTabModel getCurrentTabModel() {
		if (currTabModel == null)
			currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());

		// The page cache is refreshed on every call because the cached model may come from an
		// earlier request.
		currTabModel.setPageCache(this.getPageCache());
		return currTabModel;
	}

	protected void resetCurrTabModel() {
		currTabModel = null;
		// Also drops the cached model for the current tab key, so the next getCurrentTabModel
		// rebuilds it.
		cacheService.release(getCurrentReportTabInfo().getTabKey());
	}

	public ReportTabInfo getCurrentReportTabInfo() {
		return getReportTabInfoManager().getCurrSelectReportTabInfo();
	}

	/**
	 * Writes the live spread and template models back into the tab model. Nothing is written
	 * before a tab model has been obtained.
	 */
	protected void cacheCurrentTabModel() {
		if (currTabModel == null) {
			return;
		}
		if (getCurrentReportTabInfo() != null && getSpreadModel() != null) {
			getCurrentTabModel().setSpreadModel(getSpreadModel());
			getCurrentTabModel().setTemplateModel(getTemplateModel());
			cacheService.cacheReportTabModel(getCurrentTabModel());
		}
	}

	/**
	 * The order matters. The outgoing tab's models must be cached while it is still the selected
	 * tab. Only after that is the selection changed and the target model loaded. The template and
	 * spread fields are cleared last so the getters read from the new tab.
	 */
	protected void switchTab(String targTabKey) {

		// Drops the per-thread filter dimension numbers so they are recomputed for the new tab's
		// spread.
		ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
		cacheCurrentTabModel();// 先缓存当前Tab对应模型

		getReportTabInfoManager().setSelectReportTabInfo(targTabKey);// 设置当前Tab

		initCurrentTabModel(targTabKey);// 初始化当前Tab对应模型

		resetModel2Null();// 清空当前表单全局templateModel和spreadModel

		cacherReportTabManager();
	}

	private void resetModel2Null() {
		template = null;
		spread = null;
	}

	/**
	 * The appointed template id is read from the form parameters only the first time. After the
	 * cache flag is set, null is passed to the tab lookup. The found tab is selected, cached and
	 * activated on the "reporttab" control.
	 */
	private void setFirstReportTab2Selected() {
		Object templateId = null;
		if (!this.isTrueFlagInCache("hasHandle_taskList_appoint_templateId")) {// 指定模板只处理一次
			templateId = this.getFormCustomParam("taskList_appoint_templateId");// 优先按模板初始化
			this.cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);
		}
		ReportTabInfo tab = getReportTabInfoManager().searchTabByTemplateId(templateId);// 根据模板ID查找页签

		// 设置当前选中
		getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
		cacherReportTabManager();

		// 选中模板
		Tab reporttab = getControl("reporttab");
		reporttab.activeTab(tab.getTabKey());
	}

}
