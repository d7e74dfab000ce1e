/*
 * Locks, unlocks and masks cells on the first sheet of a report spreadsheet according to
 * business-status query results, and builds lock messages for single cells. The locking entry
 * points all follow the same path. They build a QueryStatusCommandInfo from the filter's viewpoint
 * and page members plus the cross members of each multidimensional cell in range. They query
 * BizStatusServer, match each result back to cells through a "dim|member;" key over the cross
 * dimensions, and send the locks to the client in one batch. The rangeModel field limits cell
 * iteration to a window, or the whole sheet when null. dimMoveRCModel is rebuilt on every command
 * build and read later when cell keys are computed, so a command must be built before keys are
 * made. Corner marks are also drawn on cells flagged with the "s" user object.
 */
package kd.fi.bcm.formplugin.report.style;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * @description : 状态锁定相关
 */
public class ReportStyleHandle {

	/**
	 * Report plugin that supplies the spread model, the client view proxy, model and template
	 * data, and the current report tab; every query and client call goes through it.
	 */
	private AbstractMultiReportPlugin plugin;
	/**
	 * Each control method calls startWatch on entry and info on exit, so the log line records the
	 * time spent in between.
	 */
	private static final WatchLogger LOG = BcmLogFactory
			.getWatchLogInstance(ReportStyleHandle.class);
	/**
	 * Default status types for commands built outside adjust mode when the no-permission-only flag
	 * is off. It includes NoPermControl and PermissionControl, so one query feeds both masking and
	 * locking.
	 */
	protected static final List<Integer> inUseType = new ArrayList<>(16);
	// 区域
	protected static final List<Integer> inUseType_area = new ArrayList<>(16);
	// ---------------重定向成员状态
	public static final List<Integer> hasRedirectMember = new ArrayList<>(16);
	/**
	 * Status types used in adjust mode, both as the builder's default and as the second query of
	 * statusAdjustControl.
	 */
	public static final List<Integer> adjustCheckType = new ArrayList<>(16);

	// 无权限查询状态
	protected static final List<Integer> typeNoPerm = new ArrayList<>(16);
	/**
	 * Window of cells to process; null means the whole sheet. queryAreaStatus changes it
	 * temporarily while it builds per-area commands.
	 */
	private RangeModel rangeModel;

	/**
	 * Null until the first command is built; getCrossMemberKey skips all period handling while it
	 * is null.
	 */
	private DimMoveRCModel dimMoveRCModel;// 受支持期间移入行列维度-判断期间流程所用参数 And 辅助器

	static {
		// The static lists are filled once when the class loads and are shared by all instances of
		// this handler.
		typeNoPerm.add(
				BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());

		// Status types for the redirect-related checks in statusControlRedirect and
		// statusControlWithRedirect, which replace the builder's default types with this list.
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.AdjustPeriodControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
		hasRedirectMember.add(BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode());

		// NoPermControl comes first so that invisibleCell can mask cells from the same result map
		// that lockCell uses.
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
		// 只读模板
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.AdjustPeriodControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
		// 根节点
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
		// 重定向参数禁止录入
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.RedirectMemberAccess.getCode());

		// 合并主体控制
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
		// 成员控制：
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());

		//汇总/合并核算
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());

		//内部逻辑表
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
		//主体合并合并方式控制
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());

		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode());
		// 初始化控制
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
		// 成员控制：
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
		// 只读业务安全组
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
		// 上下期版本控制
		inUseType.add(BizStatusAccessFactory.StatusCodeEnum.ICVersionControlAccess.getCode());
		// 上下期版本控制
		inUseType_area.add(BizStatusAccessFactory.StatusCodeEnum.ICVersionControlAccess.getCode());

		//更新原值检查
		adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
		// Together with RootEntity and ValidCalAccControl, these are the only checks run in adjust
		// mode.
		adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.AdjustMemberSelfControl.getCode());
		adjustCheckType.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
	}

	/**
	 * Only the plugin is stored; rangeModel stays null until setRangeModel is called, so every
	 * pass covers the full sheet by default.
	 */
	public ReportStyleHandle(AbstractMultiReportPlugin plugin) {
		this.plugin = plugin;

	}

	public RangeModel getRangeModel() {
		return rangeModel;
	}

	/**
	 * Callers set this before a control method to limit masking, locking and cross-member
	 * collection to a visible window.
	 */
	public void setRangeModel(RangeModel rangeModel) {
		this.rangeModel = rangeModel;
	}

	/**
	 * 更新状态原值检查
	 * 锁定：权限、只读权限
	 */
	public void statusAdjustControl() {
		// Adjust-mode flow: mask cells without permission, unlock the window, lock the cells whose
		// adjustCheckType status is hit, then flush everything to the client at once.
		LOG.startWatch();

		// Only sheet 0 is read or changed in this class.
		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);

		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		// Batch mode queues the unlock and lock calls until startToInvoke, so the client gets the
		// unlock before the locks in one round trip.
		invoker.setBatch(true);
		// 起始锁定状态
		boolean isLockCellBySheet = ConfigServiceHelper
				.getBoolChildParam(plugin.getModelId(), "CM045", ChildConfigEnum.LOCKCELL.getBusinesstypevalue());
		// When the LOCKCELL child value of parameter "CM045" is on, template locks seed the map.
		// Otherwise it starts empty and only status hits are locked.
		Map<String, Map<String, Object>> cellsMap = isLockCellBySheet ? lockCellByTemplateStyle(sheet) : new HashMap<>(16);

		// Status can be queried only with a window or a save-by-dimension template that has a
		// common position. Otherwise no cells are queried or locked here.
		if (rangeModel != null
				|| (plugin.getTemplateModel().isSaveByDim() && plugin.getSpreadModel().getCommonPositionInfo() != null)) {
			// Built with isNoPerm and isNeedRedirect both true. The next line then narrows the
			// first query to the no-permission type, whatever default the builder chose.
			QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(true, true);
			commandInfo.setBizStatusQueryTypes(ReportStyleHandle.typeNoPerm);
			// Runs before the queries so the filter's hasReactFixMember flag is set for later
			// command builds.
			markRedirectFixMember(commandInfo);
			invisibleCell(sheet, BizStatusServer.queryStatus(new BizStatusContext(commandInfo)), invoker,
					commandInfo.getCrossDimensions());
			// Rows are Y and columns X; the count is end minus start plus one, so a window over
			// rows 5 to 9 unlocks 5 rows.
			if (rangeModel != null) {
				invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(),
						rangeModel.getY_end() - rangeModel.getY_start() + 1,
						rangeModel.getX_end() - rangeModel.getX_start() + 1
				);
			} else {
				// With no window the whole used area of the sheet is unlocked.
				invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
			}
			// The same command is reused with a new type list, so its cross members and key packer
			// stay as built.
			commandInfo.setBizStatusQueryTypes(ReportStyleHandle.adjustCheckType);
			Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(new BizStatusContext(commandInfo));
			// 权限锁定
			List<Map<String, Object>> cells = lockCell(statusMap, sheet, cellsMap, commandInfo.getCrossDimensions(), false);
			if (!cells.isEmpty()) {
				invoker.lockCell(cells);
			}
			// Marks cells whose members have associated members, then caches the spread model.
			markRedirectMember(commandInfo);
		}

		// Sends all queued client calls in one go.
		invoker.startToInvoke();
		// 分析表样：打开报表时，只查询当页有效范围内的分析表样
		if (rangeModel == null) {
			EXTReportStyleHandle handle = new EXTReportStyleHandle(plugin);
			handle.statusControl();
		}

		LOG.info(String.format("报表锁定ReportStyleHandle[%s]执行耗时", "statusAdjustControl"));
	}

	/**
	 * 按状态锁定单元格
	 *
	 * @param isNoPerm  是否只查询无权限
	 * @param isWithCwp 查询参数isWithCwp
	 * @return 锁定单元格集合
	 */
	public Map<String, Map<String, Object>> statusControl(boolean isNoPerm, boolean isWithCwp) {
		LOG.startWatch();

		// Sheet 0 only; its user objects are read and changed during this pass.
		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);

		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);
		// 起始锁定状态
		Map<String, Map<String, Object>> cellsMap = lockCellByTemplateStyle(sheet);

		if (rangeModel != null || (plugin.getTemplateModel().isSaveByDim() && plugin.getSpreadModel().getCommonPositionInfo() != null)) {
			// The no-permission flag decides whether the builder defaults to typeNoPerm or
			// inUseType; redirect lookup is off here.
			QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(isNoPerm, false);
			commandInfo.setQuerySourcePage(plugin.getView().getEntityId());
			// Without cross dimensions no status can be matched to cells, so this branch sends no
			// unlock or lock calls.
			if (commandInfo.hasCrossDims()) {
				// Passed as a generic entry on the command, while statusControlRedirect uses
				// setWithCwp.
				commandInfo.put("isWithCwp", isWithCwp);
				BizStatusContext statusContext = new BizStatusContext(commandInfo);
				// Marks fixed redirect members before the query so the filter flag is set before
				// the area commands are built below.
				markRedirectFixMember(commandInfo);
				Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);

				// Intercompany areas are queried separately with their own type list; the results
				// are merged only at the locking step.
				Map<String, StatusResult> areaStatusMap = queryAreaStatus(isNoPerm, rangeModel);

				List<String> crossDimensions = commandInfo.getCrossDimensions();

				// 只读权限要在权限控制之前
				invisibleCell(sheet, statusMap, invoker, crossDimensions);

				// The attachment controller is skipped when the sheet carries "issource". That
				// flag is removed right after, so it suppresses only one pass.
				if (!sheet.getUserObject().containsKey("issource")) {
					CellControlerByAttachment attchController = new CellControlerByAttachment(plugin);
					attchController.setRangeModel(rangeModel);
					attchController.controlStyle();
				}
				// 控权完毕remove
				sheet.getUserObject().remove("issource");

				// In no-permission mode only masking happens; no unlock or lock is sent.
				if (!isNoPerm) {
					if (rangeModel != null) {
						invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(),
								rangeModel.getY_end() - rangeModel.getY_start() + 1,
								rangeModel.getX_end() - rangeModel.getX_start() + 1
						);
					} else {
						invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
					}
					// 权限锁定
					List<Map<String, Object>> cells = lockCell(statusMap, sheet, cellsMap, crossDimensions, false);
					List<Map<String, Object>> areCells = lockCell(areaStatusMap, sheet, cellsMap, crossDimensions, false);
					if (!cells.isEmpty()) {
						invoker.lockCell(cells);
					}
					if (!areCells.isEmpty()) {
						invoker.lockCell(areCells);
					}
					markRedirectMember(commandInfo);
				}
			}


		} else {
			// No status query is possible here, so only the template locks and special-member
			// locks are sent.
			invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
		}
		// 智能分析表进行锁定
		for (PositionInfo posInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			// Analysis areas and their float areas are always locked in full, whatever the status
			// results say; row and column sizes give the lock extent.
			if (posInfo.getAnalyPosInfo() != null) {
				RangeModel aPosRaage = new RangeModel(posInfo.getAreaRange());
				invoker.lockCell(aPosRaage.getY_start(), aPosRaage.getX_start(), aPosRaage.getRowSize().intValue(), aPosRaage.getColSize().intValue());
				for (AnalyFloatAreaInfo afloatArea : posInfo.getAnalyPosInfo().getaFloatAreas()) {
					RangeModel afPosRaage = new RangeModel(afloatArea.getAreaRange());
					invoker.lockCell(afPosRaage.getY_start(), afPosRaage.getX_start(), afPosRaage.getRowSize().intValue(), afPosRaage.getColSize().intValue());
				}
			}
		}
		// Flushes the queued unlocks and locks together.
		invoker.startToInvoke();
		// 分析表样：打开报表时，只查询当页有效范围内的分析表样
		if (rangeModel == null) {
			EXTReportStyleHandle handle = new EXTReportStyleHandle(plugin);
			handle.statusControl();
		}

		LOG.info(String.format("报表锁定ReportStyleHandle[%s]执行耗时", "statusControl"));
		// Returns the map keyed "row:Rcol:C" with one-cell lock ranges as values.
		return cellsMap;
	}

	/**
	 * Collects status results for dynamic areas whose base point has an intercompany inner line.
	 * It runs one query per such line, restricted to inUseType_area and tagged with the base
	 * point, and merges the results into one map, where later keys overwrite earlier ones.
	 */
	private Map<String, StatusResult> queryAreaStatus(boolean isNoPerm, RangeModel rangeModel) {
		Map<String, StatusResult> areaStatusMap = new HashMap<>(16);
		if (rangeModel != null) {
			int index;
			// When isHorizon returns 1 the base point is found by the window's first column,
			// otherwise by its first row.
			if (1 == plugin.getSpreadModel().isHorizon()) {
				index = rangeModel.getX_start();
			} else {
				index = rangeModel.getY_start();
			}
			BasePointInfo basePoint = plugin.getSpreadModel()
					.getInAreaBasePosInfo(index);
			// A window that lies outside any dynamic area yields an empty map.
			if (basePoint != null) {
				// Each intercompany inner line triggers its own query, so a base point with two
				// such lines is queried twice.
				for (BasePointInnerLineInfo lineInfo : basePoint.getBasePointInnerLineInfo()) {
					if (DimTypesEnum.INTERCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())) {
						// The parameter shadows the field, so this sets the field itself.
						// initQueryStatusCommandInfo iterates over that field to collect cross
						// members, and the field is restored to its previous value afterwards.
						RangeModel oldRange = this.rangeModel;
						setRangeModel(rangeModel);
						QueryStatusCommandInfo areaCommandInfo = initQueryStatusCommandInfo(isNoPerm, false);
						setRangeModel(oldRange);
						areaCommandInfo.setQuerySourcePage(plugin.getView().getEntityId());
						BizStatusContext areaStatusContext = new BizStatusContext(areaCommandInfo);
						areaStatusContext.setPointInfo(basePoint);
						areaStatusContext.getQueryCommandInfo().setBizStatusQueryTypes(ReportStyleHandle.inUseType_area);
						areaStatusMap.putAll(BizStatusServer.queryStatus(areaStatusContext));
					}
				}
			}

		} else {
			// With no window, each base point of each position is handled in turn, and the field
			// is set to that base point's dynamic range for the build.
			for (PositionInfo pos : this.plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
				for (BasePointInfo basePoint : pos.getBasePoints()) {
					for (BasePointInnerLineInfo lineInfo : basePoint.getBasePointInnerLineInfo()) {
						if (DimTypesEnum.INTERCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())) {
							// Reassigns the parameter as well; it is only used to set the field.
							rangeModel = new RangeModel(basePoint.getDynaRange());
							setRangeModel(rangeModel);
							QueryStatusCommandInfo areaCommandInfo = initQueryStatusCommandInfo(isNoPerm, false);
							areaCommandInfo.setQuerySourcePage(plugin.getView().getEntityId());
							BizStatusContext areaStatusContext = new BizStatusContext(areaCommandInfo);
							areaStatusContext.setPointInfo(basePoint);
							areaStatusContext.getQueryCommandInfo().setBizStatusQueryTypes(ReportStyleHandle.inUseType_area);
							areaStatusMap.putAll(BizStatusServer.queryStatus(areaStatusContext));
						}
					}
				}
			}
			// Leaves the field null, which is the value it had when this branch was entered.
			setRangeModel(null);
		}
		return areaStatusMap;
	}

	/**
	 * @param isNoPerm       是否查询无权限
	 * @param isNeedRedirect 是否只查询需要重定向的成员
	 */
	public List<Map<String, Object>> statusControlRedirect(boolean isNoPerm, boolean isNeedRedirect, boolean isWithCwp) {
		// With parameter "CM043" off, the method returns an empty list and sends nothing to the
		// client.
		if (!ConfigServiceHelper.getBoolParam(plugin.getModelId(), "CM043")) {
			return new ArrayList<>();
		}
		LOG.startWatch();

		Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);

		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);
		// 起始锁定状态
		Map<String, Map<String, Object>> cellsMap = lockCellByTemplateStyle(sheet);

		List<Map<String, Object>> cells = new ArrayList<>(16);
		if (rangeModel != null || (plugin.getTemplateModel().isSaveByDim() && plugin.getSpreadModel().getCommonPositionInfo() != null)) {
			// With isNeedRedirect true, fixed members are swapped for associated members and
			// flagged cells contribute their associated members as cross members.
			QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(isNoPerm, isNeedRedirect);
			commandInfo.setQuerySourcePage(plugin.getView().getEntityId());
			// Replaces whatever default types the builder chose, adjust mode included.
			commandInfo.setBizStatusQueryTypes(ReportStyleHandle.hasRedirectMember);
			commandInfo.setWithCwp(isWithCwp);
			BizStatusContext statusContext = new BizStatusContext(commandInfo);
			// Sets the filter flag before the query; it only affects commands built later.
			markRedirectFixMember(commandInfo);
			Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);

			List<String> crossDimensions = commandInfo.getCrossDimensions();

			// 只读权限要在权限控制之前
			invisibleCell(sheet, statusMap, invoker, crossDimensions);

			if (!isNoPerm) {
				// The window is unlocked first so the lock list resets the locked state for the
				// whole area.
				if (rangeModel != null) {
					invoker.unlockCell(rangeModel.getY_start(), rangeModel.getX_start(),
							rangeModel.getY_end() - rangeModel.getY_start() + 1,
							rangeModel.getX_end() - rangeModel.getX_start() + 1
					);
				} else {
					invoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
				}
				// 权限锁定
				cells = lockCell(statusMap, sheet, cellsMap, crossDimensions, true);
				if (!cells.isEmpty()) {
					invoker.lockCell(cells);
				}
				markRedirectMember(commandInfo);
			}
		} else {
			invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
		}
		invoker.startToInvoke();
		LOG.info(String.format("报表重定向锁定ReportStyleHandle[%s]执行耗时", "statusControl"));
		// Empty when isNoPerm is true or no query ran; otherwise it holds template locks plus
		// status hits.
		return cells;
	}

	/**
	 * 按单元格查询重定向相关的锁定状态
	 *
	 * @param cell     单元格
	 * @param isNoPerm 是否查询无权限
	 * @return 是否被锁定
	 */
	public boolean statusControlWithRedirect(Cell cell, boolean isNoPerm) {
		LOG.startWatch();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
		invoker.setBatch(true);

		// The command covers only this cell's cross members, with redirect lookup on.
		QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(cell, isNoPerm, true);
		// Replaces the builder's default types with the redirect list.
		commandInfo.setBizStatusQueryTypes(ReportStyleHandle.hasRedirectMember);
		BizStatusContext statusContext = new BizStatusContext(commandInfo);
		commandInfo.setQuerySourcePage(plugin.getView().getEntityId());

		// The status query runs even when isNoPerm is true.
		Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
		// The cell counts as locked when any status result comes back; with isNoPerm true the
		// result is always false.
		if (!isNoPerm) {
			// 权限锁定
			return !statusMap.isEmpty();
		}
		return false;
	}

	/**
	 * 标记成员是否需要重定向（用于控制保存状态）
	 */
	private void markRedirectFixMember(QueryStatusCommandInfo commandInfo) {
		// Turns on the filter's hasReactFixMember flag when a fixed dimension member appears in
		// the association table; this method only ever sets it to true.
		Map<String, String> fixDimension = commandInfo.getFixDimension();
		Table<String, String, String> assoMembs;
		// The association table is loaded only when the command's common dimensions include the
		// entity. Otherwise an empty table is used and nothing is flagged.
		if (isCommonDimsIncludeDim(commandInfo, DimTypesEnum.ENTITY.getNumber())) {
			// Adjust mode loads the table with a null organisation, cached under its own
			// thread-cache key.
			if (plugin.isAdjust()) {
				assoMembs = ThreadCache.get("assoMembInModel_adjust"
						, () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), null));
			} else {
				// 如果有主体需支持关联的人为更改后的主体也应该是有权限
				String par_sonNum = (String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
				// Element 1 of the entity common-dim entry is read as a member number and resolved
				// through MemberReader; the result is cached per thread under "on" plus that
				// number.
				String orgRealNum = ThreadCache.get("on" + par_sonNum, () ->
						MemberReader
								.findMemberByNumber(
										commandInfo.getModelNumber(),
										DimTypesEnum.ENTITY.getNumber(),
										par_sonNum)
								.getNumber()
				);
				// Shares the "assoMembInModel" thread-cache key with the other association lookups
				// in this class.
				assoMembs = ThreadCache.get("assoMembInModel",
						() -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(
								commandInfo.getModelNumber(),
								orgRealNum
						)
				);
			}
		} else {
			assoMembs = HashBasedTable.create();
		}
		for (Map.Entry<String, String> dim2Memb : fixDimension.entrySet()) {
			// The table is addressed with the dimension number as row and the member number as
			// column.
			if (assoMembs.contains(dim2Memb.getKey(), dim2Memb.getValue())) {
				plugin.getSpreadModel().getFilter().setHasReactFixMember(true);
			}
		}
	}

	/**
	 * 常用维度是否包含某一个
	 */
	public boolean isCommonDimsIncludeDim(QueryStatusCommandInfo commandInfo, String dimNum) {
		// A null command or a missing common-dims map or entry gives false.
		if (commandInfo != null) {
			Map<String, Object[]> commonDims = commandInfo.getCommonDims();
			if (commonDims != null && commonDims.get(dimNum) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 标记成员是否需要重定向
	 */
	private void markRedirectMember(QueryStatusCommandInfo commandInfo) {
		// Refreshes the fixed-member flag first, then flags individual cells.
		markRedirectFixMember(commandInfo);
		// Holds the entity member number from the common dims when present; otherwise it keeps its
		// initial value and that is what reaches the lookup.
		Recorder<String> org = new Recorder<>("");// 用于集合相交时提取被重定向的主体

		if (isCommonDimsIncludeDim(commandInfo, DimTypesEnum.ENTITY.getNumber()))
			org.setRecord((String) commandInfo.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1]);
		Table<String, String, String> assoMembs;
		//更新原值后检查
		if (plugin.isAdjust()) {
			// In adjust mode the organisation is not passed to the lookup.
			assoMembs = ThreadCache.get("assoMembInModel_adjust", () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), null));
		} else {
			assoMembs = ThreadCache.get("assoMembInModel"
					, () -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(commandInfo.getModelNumber(), org.getRecord()));
		}

		WatchLoggerUtil.debug(LOG,"assoMembs_"+assoMembs);

		// Covers every cell of the sheet, not only the window. Each multidimensional cell with
		// members is set true if any member is in the table and false otherwise, so older flags
		// are overwritten.
		plugin.getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
			if (cell.isMdDataDomain()) {
				List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
				if (memberFromUserObject.isEmpty())
					return;
				boolean redirectMem = false;
				for (IDimMember member : memberFromUserObject) {
					redirectMem = redirectMem || assoMembs.contains(member.getDimension().getNumber(), member.getNumber());
				}
				cell.setHasReactMember(redirectMem);
			}
		});
		// Caches the spread model so the flags set above are kept with it.
		plugin.cacheSpreadModel();
	}

	/**
	 * 获取cell上交叉成员的key
	 */
	private String getCrossMemberKey(List<IDimMember> memberFromUserObject, List<String> crossDimNumber) {
		// Produces "dim|member;" for each cross dimension in order. For example, cross dims A and
		// B with members a1 and b1 give "A|a1;B|b1;", and a missing dimension appears as
		// "A|null;".
		StringBuilder stringBuilder = new StringBuilder();
		Map<String, String> map = new HashMap<>(16);
		memberFromUserObject.forEach(iDimMember -> map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber()));
		// True for a year member whose original number is "LastYear".
		Predicate<DimMember> testLastYear = c ->
				DimTypesEnum.YEAR.getNumber()
						.equals(c.getDimension().getNumber()) &&
						"LastYear"
								.equals(c.getOriNumber());
		// The label lets the period swap stop at the first matching configuration entry.
		pyLoop:
		if (dimMoveRCModel != null && dimMoveRCModel.isNeedPutPeriodInRC()) {
			// Only runs when the period was moved into the row and column dimensions by the last
			// command build.
			Recorder<Boolean> isLastYear = new Recorder<>(false);
			// Re-puts the same entries already added above while detecting a LastYear member;
			// every member is cast to DimMember.
			memberFromUserObject.forEach(iDimMember -> {
				map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
				if (testLastYear.test((DimMember) iDimMember))
					isLastYear.setRecord(true);
			});
			// A cell without its own period takes the viewpoint or page period kept in
			// allDim2Membs.
			if (!map.containsKey(DimTypesEnum.PERIOD.getNumber())) {
				map.put(DimTypesEnum.PERIOD.getNumber(), dimMoveRCModel.getAllDim2Membs().get(DimTypesEnum.PERIOD.getNumber()));
			}
			// For LastYear cells the period is replaced by the exchange period of the first
			// "CM056" entry whose scenario equals the fixed scenario and whose current period
			// equals the cell's period. An entry (scenario X, current P, exchange Q) turns P into
			// Q.
			if (dimMoveRCModel.isNeedPutPeriodInRC() && isLastYear.getRecord()) {
				List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
				for (SamePeriodLastYearVo pyVo : pyVos) {
					if (pyVo.getSceario().equals(dimMoveRCModel.getDim2Membs().get(DimTypesEnum.SCENARIO.getNumber()))) {
						if (pyVo.getCurrentPeriod().equals(map.get(DimTypesEnum.PERIOD.getNumber()))) {
							map.put(DimTypesEnum.PERIOD.getNumber(), pyVo.getExchangePeriod());
							break pyLoop;
						}
					}
				}
			}
		}
		// The order follows crossDimNumber. To match, this must equal the status key from the key
		// packer, which leaves out dimensions with null members.
		crossDimNumber.forEach(dimNumber -> stringBuilder.append(dimNumber).append('|').append(map.get(dimNumber)).append(";"));
		return stringBuilder.toString();
	}

	/**
	 * 隐藏单元格
	 *
	 * @param sheet         表格对象
	 * @param re            查询结果
	 * @param invoker       前端执行器
	 * @param crossDimNumber 交叉维度
	 */
	private void invisibleCell(Sheet sheet, Map<String, StatusResult> re, SpreadEasyInvoker invoker, List<String> crossDimNumber) {
		// Splits results by status code; codes other than NoPermControl and PermissionControl are
		// ignored here.
		Map<String, StatusResult> noPermMap = new HashMap<>(16);
		Map<String, StatusResult> onlyReadPermMap = new HashMap<>(16);
		for (Map.Entry<String, StatusResult> entry : re.entrySet()) {
			if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()) {
				noPermMap.put(entry.getKey(), entry.getValue());
			} else if (entry.getValue().getStatusCode() == BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode()) {
				onlyReadPermMap.put(entry.getKey(), entry.getValue());
			}
		}
		// Each multidimensional cell in the window gets its "p" and "r" flags rewritten on every
		// pass, so stale flags from an earlier pass are cleared.
		sheet.iteratorRangeCells(rangeModel, cell -> {
			if (cell.isMdDataDomain()) {
				String crossMemberKey = getCrossMemberKey(cell.getMemberFromUserObject(), crossDimNumber);
				if (noPermMap.containsKey(crossMemberKey)) {
					// A no-permission cell shows asterisks on the client and gets "p" set and "r"
					// removed; a read-only cell gets "r" set and "p" removed.
					invoker.updataValue(cell.getRow(), cell.getCol(), "******");
					cell.setUserObject("p", 1);
					cell.removeUserObject("r");
				} else if (onlyReadPermMap.containsKey(crossMemberKey)) {
					cell.setUserObject("r", 1);
					cell.removeUserObject("p");
				} else {
					cell.removeUserObject("r");
					cell.removeUserObject("p");
				}
			}
		});
	}

	private Map<String, Map<String, Object>> lockCellByTemplateStyle(Sheet sheet) {
		Map<String, Map<String, Object>> cellsMap = new HashMap<>(16);
		Map<String, Pair<Long, String>> pageViewMember = plugin.getPageViewMember();
		// The special-member check applies only when the year or the period is missing from the
		// page and viewpoint members.
		boolean isNeedCheck = !pageViewMember.containsKey(DimTypesEnum.YEAR.getNumber()) || !pageViewMember.containsKey(DimTypesEnum.PERIOD.getNumber());
		sheet.iteratorRangeCells(rangeModel, cell -> {
			// Template-locked cells are always added; multidimensional cells are added only when
			// they hold a special member and the check applies.
			if (cell.isLock()) {
				cellsMap.putAll(createLockMap(cell));
			} else if (cell.isMdDataDomain()) {
				if (isNeedCheck && hasSpecialMember(cell)) {
					cellsMap.putAll(createLockMap(cell));
				}
			}

		});
		return cellsMap;
	}

	private boolean hasSpecialMember(Cell cell) {
		boolean hasSpecialMember = false;
		// The loop does not stop early; any one matching member makes the result true.
		for (IDimMember m : cell.getMemberFromUserObject()) {
			String dNumber = m.getDimension().getNumber();
			// Checks both the member number and the original number. A year member with "LastYear"
			// or a period member with "LastPeriod" counts.
			if ((PresetConstant.FY_DIM.equals(dNumber) && Arrays.asList(m.getNumber(), ((DimMember) m).getOriNumber()).contains("LastYear"))
					|| (PresetConstant.PERIOD_DIM.equals(dNumber) && Arrays.asList(m.getNumber(), ((DimMember) m).getOriNumber()).contains("LastPeriod"))) {
				hasSpecialMember = true;
			}
		}
		return hasSpecialMember;
	}

	private Map<String, Map<String, Object>> createLockMap(Cell cell) {
		Map<String, Map<String, Object>> maps = new HashMap<>(16);
		// Key form is "row:" + row + "col:" + col, so row 3 column 7 gives "row:3col:7"; lockCell
		// uses the same form to skip cells already present.
		String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
		Map<String, Object> map = new HashMap<>(16);
		map.put(SpreadProperties.UnlockCellMethod.R.k(), cell.getRow());
		map.put(SpreadProperties.UnlockCellMethod.C.k(), cell.getCol());
		// A lock range of one row by one column starting at the cell.
		map.put(SpreadProperties.UnlockCellMethod.RC.k(), 1);
		map.put(SpreadProperties.UnlockCellMethod.CC.k(), 1);
		maps.put(keyMap, map);
		return maps;
	}

	/**
	 * 描述 : 初始化查询条件
	 *
	 * @param isNoPerm       是否只查询无权限
	 * @param isNeedRedirect 是否取重定向成员
	 */
	private QueryStatusCommandInfo initQueryStatusCommandInfo(boolean isNoPerm, boolean isNeedRedirect) {
		// A null cell makes the builder collect cross members from every multidimensional cell in
		// the window.
		return initQueryStatusCommandInfo(null, isNoPerm, isNeedRedirect);
	}

	/**
	 * 描述 : 初始化查询条件
	 *
	 * @param cell 单元格，为空时取当前范围内的所有单元格
	 */
	private QueryStatusCommandInfo initQueryStatusCommandInfo(Cell cell, boolean isNoPerm, boolean isNeedRedirect) {
		QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(plugin.getModelNumber());
		Map<String, String> dim2Membs = new HashMap<>(16);
		Map<String, String> fixDim2RCMembs = new HashMap<>(16);
		FilterView filterView = plugin.getSpreadModel().getFilter();
		// Page members are put after viewpoint members, so for the same dimension the page member
		// wins.
		for (IDimMember member : filterView.getViewPointDomain().getAllMembers()) {
			dim2Membs.put(member.getDimension().getNumber(), TemplateUtil.getMemberNumber(member));
		}
		for (IDimMember member : filterView.getPageDomain().getAllMembers()) {
			dim2Membs.put(member.getDimension().getNumber(), TemplateUtil.getMemberNumber(member));
		}

		// 判断特殊币别是否要退回
		String cyNum = dim2Membs.get(DimTypesEnum.CURRENCY.getNumber());
		String bpNum = dim2Membs.get(DimTypesEnum.PROCESS.getNumber());
		String orgNum = dim2Membs.get(DimTypesEnum.ENTITY.getNumber());
		// When the currency is "DC" or "EC", the process is set and the entity is non-empty, the
		// currency is replaced by the second value from TransMemberUtil. That call uses the
		// plugin's current organisation id, not orgNum.
		if (cyNum != null && bpNum != null && (cyNum.equals("DC") || cyNum.equals("EC"))
				&& StringUtils.isNotEmpty(orgNum)) {
			Pair<String, String> pair = TransMemberUtil
					.transOrgAndCurbyOrgId(plugin.getModelId(), plugin.getCurrentOrgId(), bpNum, cyNum, 0L, 0L);
			dim2Membs.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
		}

		// Replaces the field on every build; the key building done later reads this new model.
		dimMoveRCModel = getDimMoveRCModel(dim2Membs);
		// When the period moves into row and column dimensions, it is removed from dim2Membs here,
		// so it is not a fixed dimension and is instead added as a cross dimension.
		moveCommonDim2RC(dim2Membs, fixDim2RCMembs, dimMoveRCModel);


		for (Map.Entry<String, String> entry : dim2Membs.entrySet()) {
			// 需重定向时取关联成员
			if (isNeedRedirect || filterView.isHasReactFixMember()) {
				// Redirect applies when requested or when the filter flag is set; a fixed member
				// with an associated member is replaced by it.
				Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel",
						() -> AssoStorageMemUtil.getAllAssoMembersExcludeOrg(plugin.getModelNumber(), dim2Membs.get(DimTypesEnum.ENTITY.getNumber())));
				if (assoMembs.get(entry.getKey(), entry.getValue()) != null) {
					queryStatusCommandInfo.addFixDimension(entry.getKey(), assoMembs.get(entry.getKey(), entry.getValue()));
					continue;
				}
			}
			queryStatusCommandInfo.addFixDimension(entry.getKey(), entry.getValue());
		}
		// Cross dimensions come from the template's common area range, plus the period when it was
		// moved; with no common area the list is empty.
		List<String> crossDimensions = getcrossDimensionNumber(dimMoveRCModel);
		queryStatusCommandInfo.setCrossDimensions(crossDimensions);

		if (cell != null) {
			// A non-multidimensional cell adds no cross members, so a single-cell command for it
			// has none.
			if (cell.isMdDataDomain())
				queryStatusCommandInfo.addCrossMembers(getCrossMembersByCell(cell, crossDimensions, isNeedRedirect, dimMoveRCModel));
		} else {
			// Each multidimensional cell in the window adds one list of members in crossDimensions
			// order.
			plugin.getSpreadModel().getBook().getSheet(0).iteratorRangeCells(rangeModel, singeleCell -> {
				if (singeleCell.isMdDataDomain())
					queryStatusCommandInfo.addCrossMembers(getCrossMembersByCell(singeleCell, crossDimensions, isNeedRedirect, dimMoveRCModel));
			});
		}

		// These are only defaults; most callers replace the types afterwards.
		if (plugin.isAdjust()) {
			queryStatusCommandInfo.setBizStatusQueryTypes(adjustCheckType);
		} else {
			queryStatusCommandInfo.setBizStatusQueryTypes(isNoPerm ? ReportStyleHandle.typeNoPerm : ReportStyleHandle.inUseType);
		}
		// Status results are keyed "dim|member;" in crossDimensions order, skipping null members;
		// cell-side keys must match this exactly to find a result.
		queryStatusCommandInfo.setKeyPacker(membs -> {
			StringBuilder sb = new StringBuilder();
			crossDimensions.forEach(dim -> {
				if (membs.get(dim) != null) {
					sb.append(dim).append('|')
							.append(membs.get(dim)).append(";");
				}
			});
			return sb.toString();
		});
		// Only dynamic and fixed templates carry report id, template id and common dimensions; a
		// null report id is sent as 0.
		if (Sets.newHashSet(
				TemplateTypeEnum.DYNA.getType(),
				TemplateTypeEnum.FIX.getType()).contains(plugin.getTemplateModel().getTemplateType())) {
			ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
			Object reportId = reportTabInfo.getReportId();
			if (reportId == null) {
				reportId = 0L;
			}
			queryStatusCommandInfo.setReportId(LongUtil.toLong(reportId));
			queryStatusCommandInfo.setTemplateId(LongUtil.toLong(reportTabInfo.getTemplateId()));
			addCommonDimensions(queryStatusCommandInfo);
		}
		return queryStatusCommandInfo;
	}

	private void moveCommonDim2RC(Map<String, String> dim2Membs, Map<String, String> fixDim2RCMembs, DimMoveRCModel dimMoveRCModel) {
		// allDim2Membs receives the map before any period is removed, so the viewpoint period
		// stays available for filling cells that lack one.
		dimMoveRCModel.putAllDim2Membs(dim2Membs);
		if (dimMoveRCModel.isNeedPutPeriodInRC()) {
			// The period is moved out of the fixed dimensions into fixDim2RCMembs, which changes
			// the caller's map too.
			fixDim2RCMembs.put(DimTypesEnum.PERIOD.getNumber(), dim2Membs.remove(DimTypesEnum.PERIOD.getNumber()));
		}
		dimMoveRCModel.putDim2Membs(dim2Membs);
		dimMoveRCModel.putFixDim2RCMembs(fixDim2RCMembs);
	}

	/**
	 * 受支持的期间放行列维度之中，
	 * 结果表示TURE 则有期间在行列维度之中，则需要
	 * 将期间单独设置到查询维度中并处理
	 *
	 * @param dim2Membs 查询维度和成员Map
	 * @return 期间移入行列维度的辅助模型
	 */
	private DimMoveRCModel getDimMoveRCModel(Map<String, String> dim2Membs) {
		// The period counts as moved only if "CM056" has entries, the year is absent from
		// viewpoint and page, the period is present, and some position has a "LastYear" original
		// member in its row or column domain.
		DimMoveRCModel dimMoveRCModel = new DimMoveRCModel();
		boolean isPeriodInPV = false;
		boolean isfyInPV = false;
		for (Map.Entry<String, String> entry : dim2Membs.entrySet()) {
			if (DimTypesEnum.YEAR.getNumber().equals(entry.getKey())) {
				isfyInPV = true;
			} else if (DimTypesEnum.PERIOD.getNumber().equals(entry.getKey())) {
				isPeriodInPV = true;
			}
		}
		boolean isLastYearInRC = false;
		List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
		MultiAreaPositionsManager spreadmanager = plugin.getSpreadModel().getAreaManager();
		boolean isLastYearRowDim = false;
		boolean isLastYearColDim = false;
		// With no "CM056" entries no positions are inspected and the flag stays false.
		if (!pyVos.isEmpty()) {
			for (PositionInfo pos : spreadmanager.getPostionInfoSet()) {
				if (!isfyInPV) {
					// 期间在维度中
					if (isPeriodInPV) {
						if (spreadmanager.getRowDimDoman(pos).containsDimension(DimTypesEnum.YEAR.getNumber())) {
							for (IDimMember member : spreadmanager.getRowDimDoman(pos).getAllMembers()) {
								if ("LastYear".equals(((DimMember) member).getOriNumber())) {
									isLastYearInRC = true;
									isLastYearRowDim = true;
									break;
								}
							}
							// The first LastYear member found in a row domain ends the search over
							// all positions.
							if (isLastYearRowDim) break;
						}
						if (spreadmanager.getColDimDomain(pos).containsDimension(DimTypesEnum.YEAR.getNumber())) {
							for (IDimMember member : spreadmanager.getColDimDomain(pos).getAllMembers()) {
								if ("LastYear".equals(((DimMember) member).getOriNumber())) {
									isLastYearInRC = true;
									isLastYearColDim = true;
									break;
								}
							}
							// The same early exit applies to a LastYear member found in a column
							// domain.
							if (isLastYearColDim) break;
						}
					}
				}
			}
		}
		dimMoveRCModel.setNeedPutPeriodInRC(isLastYearInRC);
		return dimMoveRCModel;
	}

	public void addCommonDimensions(QueryStatusCommandInfo queryStatusCommandInfo) {
		String commonFilterDimensionInfo = plugin.getCommonFilterDimensionInfo();
		JSONObject dims = new JSONObject();
		// A null or empty string leaves dims empty, so no common dimensions are added.
		if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
			dims = JSONObject.parseObject(commonFilterDimensionInfo);
		}
		for (Map.Entry<String, Object> entry : dims.entrySet()) {
			String dimNumber = "";
			// Each value is read as a JSON object holding "number" and "id".
			JSONObject item = (JSONObject) entry.getValue();
			String key = entry.getKey();
			String memNumber = item.getString("number");
			Long id = item.getLong("id");
			switch (key) {
				// For the entity tree the member is looked up by id, and a member with a parent is
				// sent as parent number, underscore, child number, for example "P1_C1".
				case "bcm_entitymembertree":
					// 查找被选主体
					IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(plugin.getModelNumber(), id);
					if (numberTreeNode.getParent() != null) {
						// 单树结构存的是“上级组织_下级组织”
						memNumber = numberTreeNode.getParent().getNumber()
								+ "_"
								+ numberTreeNode.getNumber();
					}
					dimNumber = DimTypesEnum.ENTITY.getNumber();
					break;
				case "bcm_scenemembertree":
					dimNumber = DimTypesEnum.SCENARIO.getNumber();
					break;
				case "bcm_fymembertree":
					dimNumber = DimTypesEnum.YEAR.getNumber();
					break;
				case "bcm_periodmembertree":
					dimNumber = DimTypesEnum.PERIOD.getNumber();
					break;
				case "bcm_currencymembertree":
					dimNumber = DimTypesEnum.CURRENCY.getNumber();
					break;
				default:
					break;
			}
			// Keys not in the switch are still added, with dimNumber left at its initial value.
			queryStatusCommandInfo.addCommonDims(dimNumber, id, memNumber);
		}
	}

	private List<String> getcrossDimensionNumber(DimMoveRCModel dimMoveRCModel) {
		Pair<AreaRangeEntry, List<String>> pair = kd.fi.bcm.formplugin.util.TemplateUtil.getCommonAreaRangeEntry(plugin.getTemplateModel());
		// The period is appended to the list the helper returns, only when a common area exists.
		if (pair != null && dimMoveRCModel.isNeedPutPeriodInRC()) {
			pair.p2.add(DimTypesEnum.PERIOD.getNumber());
		}
		return pair == null ? new ArrayList<>(16) : pair.p2;
	}

	/**
	 * Returns the cell's members in crossDimensions order, with null where the cell has no member
	 * for a dimension. A non-multidimensional cell gives an empty list.
	 */
	private List<String> getCrossMembersByCell(Cell cell, List<String> crossDimensions, boolean isNeedRedirect, DimMoveRCModel dimMoveRCModel) {
		List<String> rowOrColDimNumber = new ArrayList<>(16);
		if (cell.isMdDataDomain()) {
			Map<String, String> map = new HashMap<>(16);
			Recorder<Boolean> isLastYear = new Recorder<>(false);
			Predicate<DimMember> testLastYear = c ->
					DimTypesEnum.YEAR.getNumber()
							.equals(c.getDimension().getNumber()) &&
							"LastYear"
									.equals(c.getOriNumber());
			// 判断是否需要取被重定向的cell
			if (isNeedRedirect && cell.hasReactMember()) {
				// Flagged redirect cells map each member through the full association table and
				// keep the member itself when it has no association.
				Table<String, String, String> assoMembs = ThreadCache
						.get("assoMembInModel",
								() -> AssoStorageMemUtil.getAllAssoMembers(plugin.getModelNumber()));
				cell.getMemberFromUserObject().forEach(iDimMember -> {
					if (assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()) == null) {
						map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
					} else {
						map.put(iDimMember.getDimension().getNumber(), assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()));
					}
					if (testLastYear.test((DimMember) iDimMember))
						isLastYear.setRecord(true);
				});
			} else {
				cell.getMemberFromUserObject().forEach(iDimMember -> {
					map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
					if (testLastYear.test((DimMember) iDimMember))
						isLastYear.setRecord(true);
				});
			}

			// Fills in the viewpoint period for cells without one when the period was moved into
			// the row and column dimensions.
			if (!map.containsKey(DimTypesEnum.PERIOD.getNumber()) && dimMoveRCModel.isNeedPutPeriodInRC()) {
				map.put(DimTypesEnum.PERIOD.getNumber(), dimMoveRCModel.getAllDim2Membs().get(DimTypesEnum.PERIOD.getNumber()));
			}
			// Same LastYear period swap as in getCrossMemberKey; the first matching "CM056" entry
			// wins.
			pyLoop:
			if (dimMoveRCModel.isNeedPutPeriodInRC() && isLastYear.getRecord()) {
				List<SamePeriodLastYearVo> pyVos = ConfigServiceHelper.getCM056Config(plugin.getModelId());
				for (SamePeriodLastYearVo pyVo : pyVos) {
					if (pyVo.getSceario().equals(dimMoveRCModel.getDim2Membs().get(DimTypesEnum.SCENARIO.getNumber()))) {
						if (pyVo.getCurrentPeriod().equals(map.get(DimTypesEnum.PERIOD.getNumber()))) {
							map.put(DimTypesEnum.PERIOD.getNumber(), pyVo.getExchangePeriod());
							break pyLoop;
						}
					}
				}
			}
			// Order must follow crossDimensions so that the key packer pairs each member with the
			// right dimension.
			crossDimensions.forEach(dimNumber -> rowOrColDimNumber.add(map.get(dimNumber)));
		}
		return rowOrColDimNumber;
	}

	/**
	 * 组装锁定numbers并锁定单元格
	 *
	 * @param statusMap       查询状态集Map
	 * @param sheet           表格
	 * @param cellsMap        权限控制Map
	 * @param crossDimensions 交叉维度
	 * @param isNeedRedirect  是否根据重定向状态锁定
	 */
	private List<Map<String, Object>> lockCell(Map<String, StatusResult> statusMap, Sheet sheet,
											   Map<String, Map<String, Object>> cellsMap, List<String> crossDimensions, boolean isNeedRedirect) {
		// With no status results no cells are checked, but the full existing cellsMap is still
		// returned.
		if (!statusMap.isEmpty()) {
			sheet.iteratorRangeCells(rangeModel, cell -> {
				if (cell.isMdDataDomain()) {
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if (memberFromUserObject.isEmpty())
						return;
					String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
					// Redirect cells are keyed by their associated members; this key skips the
					// period handling that getCrossMemberKey does.
					if (isNeedRedirect && cell.hasReactMember()) {
						Table<String, String, String> assoMembs = ThreadCache
								.get("assoMembInModel",
										() -> AssoStorageMemUtil.getAllAssoMembers(plugin.getModelNumber()));
						StringBuilder stringBuilder = new StringBuilder();
						Map<String, String> map = new HashMap<>(16);
						memberFromUserObject.forEach(iDimMember -> {
							if (assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()) == null) {
								map.put(iDimMember.getDimension().getNumber(), iDimMember.getNumber());
							} else {
								map.put(iDimMember.getDimension().getNumber(), assoMembs.get(iDimMember.getDimension().getNumber(), iDimMember.getNumber()));
							}
						});
						crossDimensions.forEach(dimNumber -> stringBuilder.append(dimNumber).append('|').append(map.get(dimNumber)).append(";"));
						String crossMemberKey = stringBuilder.toString();
						// A cell already in cellsMap is not added again.
						if (statusMap.containsKey(crossMemberKey) && !cellsMap.containsKey(keyMap)) {
							cellsMap.putAll(createLockMap(cell));
						}
					} else {
						String crossMemberKey = getCrossMemberKey(memberFromUserObject, crossDimensions);
						if (statusMap.containsKey(crossMemberKey) && !cellsMap.containsKey(keyMap)) {
							cellsMap.putAll(createLockMap(cell));
						}
					}
				}
			});
		}
		// Returns every entry of cellsMap, including those present before this call.
		if (cellsMap.values().isEmpty()) {
			return new ArrayList<>(16);
		} else {
			return cellsMap.values().stream().collect(Collectors.toList());
		}
	}

	/**
	 * 描述 : 获取锁定原因
	 *
	 * @param cell          单元格
	 * @param isNoPerm      是否只查询无权限
	 * @param isDoubleClick 是否双击触发
	 * @param lockTypes     查询的状态类型，为空时取默认
	 */
	public String getLockMsg(Cell cell, boolean isNoPerm, boolean isDoubleClick, List<Integer> lockTypes) {
		String lockMsg = "";
		// Checks run in a fixed order and the first that applies decides the message: template
		// lock or double-click on a non-save-by-dimension template, read-only template, special
		// members, status queries, smart-merge area, report status, then unit.
		if ((Boolean) cell.getUserObject("locked", false) || (isDoubleClick && !plugin.getTemplateModel().isSaveByDim()))
			return ResManager
					.loadKDString("模板内设置锁定。", "ReportStyleHandle_3", "fi-bcm-formplugin", new Object[0]);
		if (isOnlyReadTempStatus())
			return ResManager.loadKDString("只读状态已锁定。",
					"ReportStyleHandle_2", "fi-bcm-formplugin", new Object[0]);
		if (cell.isMdDataDomain()) {
			Map<String, Pair<Long, String>> pageViewMember = plugin.getPageViewMember();
			boolean isNeedCheck = !pageViewMember.containsKey(DimTypesEnum.YEAR.getNumber()) || !pageViewMember.containsKey(DimTypesEnum.PERIOD.getNumber());
			// Special members block the status query entirely for this cell.
			if (isNeedCheck && hasSpecialMember(cell))
				lockMsg = ResManager
						.loadKDString("特殊财年期间上年上期锁定。", "ReportStyleHandle_5", "fi-bcm-formplugin", new Object[0]);
			if (StringUtils.isEmpty(lockMsg)) {
				// Single-cell command with redirect lookup off; lockTypes, when given, replace the
				// default types.
				QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(cell, isNoPerm, false);
				commandInfo.setQuerySourcePage(plugin.getView().getEntityId());
				if (lockTypes != null) {
					commandInfo.setBizStatusQueryTypes(lockTypes);
				}
				BizStatusContext statusContext = new BizStatusContext(commandInfo);
				Map<String, StatusResult> statusMap = BizStatusServer.queryStatus(statusContext);
				// Adds area statuses for a one-cell range built from the cell's column and row.
				Map<String, StatusResult> areaStatusMap = queryAreaStatus(isNoPerm,
						new RangeModel(cell.getCol(), cell.getCol(), cell.getRow(), cell.getRow()));
				statusMap.putAll(areaStatusMap);
				if (!statusMap.isEmpty()) {
					// Uses the code of the first entry the map yields; if its message is empty,
					// the remaining checks continue.
					int statusCode = statusMap.values().iterator().next().getStatusCode();
					lockMsg = BizStatusServer.getLockMsg(statusContext, statusCode);
					if (StringUtils.isNotEmpty(lockMsg))
						return lockMsg;
				}
			}
		}
		if (StringUtils.isNotEmpty(lockMsg))
			return lockMsg;
		//智能合并判断
		PositionInfo pos = plugin.getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
		// Only cells inside a position with extend info get the smart-merge checks.
		if (pos != null && pos.getExtendInfo() != null && StringUtils.isEmpty(lockMsg)) {
			QueryStatusCommandInfo commandInfo = initQueryStatusCommandInfo(cell, isNoPerm, false);
			// Uses the extended handler's types and its own status query with the position's
			// extend info.
			commandInfo.setBizStatusQueryTypes(EXTReportStyleHandle.types);
			BizStatusContext statusContext = new BizStatusContext(commandInfo);
			statusContext.setExtendInfo(pos.getExtendInfo());
			Map<String, StatusResult> statusMap = BizStatusServer.queryExtStatus(statusContext);
			if (!statusMap.isEmpty()) {
				int statusCode = statusMap.values().iterator().next().getStatusCode();
				lockMsg = BizStatusServer.getLockMsg(statusContext, statusCode);
			}
			if (StringUtils.isEmpty(lockMsg)) {
				ExtReportViewHandle viewHandle = new ExtReportViewHandle(plugin.getClientViewProxy(), plugin.getSpreadKey(), plugin.getView());
				viewHandle.setPlugin(plugin);
				// The pair holds a stage name and the list of locked rows; a cell in a listed row
				// gets a message naming that stage.
				Pair<String, List<Integer>> lockRow = viewHandle.lockStageLockCols(plugin.getSpreadModel(), false);
				if (lockRow.p2.contains(cell.getRow())) {
					lockMsg = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程%s阶段已锁定，数据不可编辑。", "BizStatusServer_22", "fi-bcm-business", new Object[0]), lockRow.p1);
				}
			}
		}
		if (StringUtils.isNotEmpty(lockMsg))
			return lockMsg;
		// A committed or completed report locks every cell that reaches this point.
		if (isCommitOrCompleteForReport())
			return ResManager.loadKDString("报表状态控制锁定。", "ReportStyleHandle_4", "fi-bcm-formplugin", new Object[0]);

		int unit = plugin.getReportUnitInfo();
		// With parameter "CM059" on, any report unit other than 0 blocks input.
		if (ConfigServiceHelper.getBoolParam(plugin.getModelId(), "CM059") && unit != 0) {
			return ResManager.loadKDString("非元表单位下数据不可录入。",
					"ReportStyleHandle_6", "fi-bcm-formplugin", new Object[0]);

		}
		// An empty string means no lock reason was found.
		return lockMsg;
	}

	private boolean isOnlyReadTempStatus() {
		// True when the current tab's template row has "isonlyread" set to "1".
		ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
		Long templateId = LongUtil.toLong(reportTabInfo.getTemplateId());
		QFilter templateFilter = new QFilter("id", "=", templateId);
		templateFilter.and("isonlyread", "=", "1");
		return QueryServiceHelper.exists("bcm_templateentity", templateFilter.toArray());
	}

	/**
	 * 是否是提交或者完成状态
	 *
	 */
	public boolean isCommitOrCompleteForReport() {
		ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
		Object reportId = reportTabInfo.getReportId();
		// A null id or a Long zero means no saved report, so the result is false without a query.
		if (reportId == null || reportId.equals(0L)) {
			return false;
		} else {
			QFilter filter = new QFilter("id", "=", LongUtil.toLong(reportId));
			// Only the complete and commit statuses count.
			filter.and("reportstatus", "in", Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()));
			return QueryServiceHelper.exists("bcm_reportentity", filter.toArray());
		}
	}

	/**
	 * 描述 : 标记脚本解析
	 */
	public void markSource() {
		// 模板未配置脚本时
		DynamicObjectCollection sources = querySourcesByTemplate();
		// Only whether the template has any scripts is checked; the rows themselves are not used.
		if (sources == null || sources.isEmpty()) {
			return;
		} else {
			SpreadManager sm = plugin.getSpreadModel();
			List<Map<String, Object>> rangedetails = new ArrayList<>(16);
			Sheet sheet = sm.getBook().getSheet(0);
			// Every cell of sheet 0 with a non-null "s" user object is collected, not only those
			// in the window.
			sheet.iteratorCells(c -> {
				if (c.getUserObject("s") != null) {
					collectMarkSorceCell(rangedetails, c);
				}
			});
			// Shows the letter "L" on all collected cells in one client call.
			setSourceMark(plugin.getClientViewProxy(), rangedetails, "L", true);
			// Caches the model so the "s" values written during collection are kept.
			plugin.cacheSpreadModel(sm);
		}
	}

	/**
	 * 描述 : 查询模板下脚本
	 */
	private DynamicObjectCollection querySourcesByTemplate() {
		long modelId = plugin.getModelId();
		QFilter qf = new QFilter("model", "=", modelId);
		ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
		Long templateId = LongUtil.toLong(reportTabInfo.getTemplateId());
		qf.and(new QFilter("template", "=", templateId));
		// Script rows are filtered by both model and the current tab's template.
		return QueryServiceHelper.query(
				"bcm_templatesource", "position,type,coordinate,area", qf.toArray());
	}

	private void collectMarkSorceCell(List<Map<String, Object>> rangedetails, Cell cell) {
		// Sets "s" to true and adds a one-cell range with the r, c, rc and cc keys that
		// setSourceMark sends.
		cell.setUserObject("s", true);
		Map<String, Object> rangedetail = new HashMap<>(16);
		rangedetail.put("r", cell.getRow());
		rangedetail.put("c", cell.getCol());
		rangedetail.put("rc", 1);
		rangedetail.put("cc", 1);
		rangedetails.add(rangedetail);
	}

	/**
	 * 标记脚本
	 * 其中text是显示的字母，vi=true显示，vi=false隐藏
	 *
	 * @param view         前端视图代理
	 * @param rangedetails 标记的单元格范围
	 * @param text         显示的字母
	 * @param vi           是否显示
	 */
	public void setSourceMark(IClientViewProxy view, List<Map<String, Object>> rangedetails, String text, boolean vi) {
		// An empty list sends nothing to the client.
		if (!rangedetails.isEmpty()) {
			List<Map<String, Object>> parameters = new ArrayList<>(10);
			Map<String, Object> parameter = new HashMap<>(16);
			parameter.put("range", rangedetails.toArray());
			parameter.put("vi", vi);
			parameter.put("text", text);
			parameter.put("bc", "#5582f3");
			parameter.put("fc", "white");
			// Corner position index 3 with fixed blue background and white text.
			parameter.put("pos", new int[]{3});
			parameters.add(parameter);
			if (!parameters.isEmpty()) {
				// Sends one parameter object holding all ranges to the client method
				// "setCornerMark".
				SpreadClientInvoker.invokeMethod(view, "setCornerMark", "report", parameters.toArray());
			}
		}
	}
}
