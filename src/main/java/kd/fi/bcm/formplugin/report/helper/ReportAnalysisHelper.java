/*
 * Opens or refreshes a floating analysis-helper panel for a consolidation report. The helper's
 * page id is kept in the report's page cache: cell-selection events only refresh a panel that is
 * already open, while other calls open a new one. Selected cells come either from the rectangular
 * range or from the individually clicked list. They are validated and mapped from cell position to
 * dimension members, and entries with identical member maps are dropped. When validation passes,
 * permissions are checked, and the result reaches the panel through show parameters or a refresh
 * command. Errors throw KDBizException when a panel is being opened; otherwise they are passed to
 * the panel as errorMsg.
 */
package kd.fi.bcm.formplugin.report.helper;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

import org.apache.commons.collections.CollectionUtils;

/**
 * 分析助手逻辑类
 */
public class ReportAnalysisHelper {

	// 私有化构造方法，不允许外部类实例化
	private ReportAnalysisHelper() {
	}

	/**
	 * 打开分析助手
	 * 如果参数isCellSelect为true，表示单元格选中事件触发，则只在分析助手已打开时刷新数据，不打开界面。
	 */
	public static void openAnalysisHelperView(CslReportProcessPlugin plugin,boolean isCellSelect) {
		// For a selection event, a missing cached id means no panel is open, so nothing is done.
		String pageId = plugin.getPageCache().get("AnalysisHelperPageId");
		if (pageId == null && isCellSelect) {
			//分析助手未打开
			return;
		}

		IFormView helperView = plugin.getView().getMainView().getView(pageId);
		// The panel was closed; removing the stale id makes later selection events stop at the
		// first check.
		if (helperView == null && isCellSelect) {
			//界面已关闭
			plugin.getPageCache().remove("AnalysisHelperPageId");
			return;
		}
		// This flag decides everything below: when true, validation errors throw and a new form is
		// shown; when false, errors are returned and the existing panel is refreshed.
		boolean isOpenForm = helperView ==null;//界面未打开时新打开界面
		Map<String,String> commonMemberMap = plugin.getCommonMemberMap();//维度&成员
		// Runs before the map is used for permission checks and for filtering dimension numbers.
		plugin.dealCurrency(commonMemberMap);
		SpreadSelector selector = plugin.getSpreadSelector();
		Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3); // 单元格位置与各维度成员
		List<Map<String, Integer>> selections = selector.getSelections();
		// Returns an empty string when every visited cell is valid; on the open path a bad cell
		// throws instead.
		String errorMsg = checkAndBuildCells(plugin, isOpenForm, commonMemberMap, selector, selectedCellsInfoMap, selections);
		
		// Deduplication happens before permissions are checked, so only distinct member
		// combinations are sent.
		selectedCellsInfoMap = getDuplicateRemovalSelectCellsInfoMap(selectedCellsInfoMap);

        // Permissions are checked only when cell validation succeeded; on the open path a
        // permission error throws, and on refresh it is kept in errorMsg for the panel.
        if (StringUtils.isEmpty(errorMsg)) {
            QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(MemberReader.findModelNumberById(plugin.getModelId()));
            new ReportStyleHandle(plugin).addCommonDimensions(queryStatusCommandInfo);

            errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(queryStatusCommandInfo, commonMemberMap, selectedCellsInfoMap, false);
            if (StringUtils.isNotEmpty(errorMsg)) {
            	buildExceptionMsg(isOpenForm, errorMsg);
            }
        }
		
		Sheet effectiveSheet = plugin.getEffectiveSheet();
		// The sheet's dataunit user object must hold an Integer for this cast to succeed.
		int unit = (int)effectiveSheet.getUserObject("dataunit");
		// p1 is false when the selection varies in more dimensions than allowed; opening then
		// stops with a tip, while refresh passes !p1 as isMutilchangeDim. p2 becomes the changeDim
		// parameter.
		Pair<Boolean,List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap,plugin.getModelId());
		if(isOpenForm){
			if (!checkResult.p1) {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。","AbstractMultiReportPlugin_251",
								"fi-bcm-formplugin"
								,new Object[0]));
				return;
			}
			// Builds the model's dimension numbers minus those fixed in commonMemberMap. For
			// example, model dimensions Entity, Year, Period and Account with Year and Period
			// common yield Entity and Account as rowColDims, in no guaranteed order.
			DynamicObjectCollection doc =QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter("model", "=", plugin.getModelId()).toArray()); 
			Map<Object, DynamicObject> dimMap = doc.stream().collect(Collectors.toMap(k -> (Object)k.getLong("id"), v -> v));
			List<String> dimNums = dimMap.values().stream().map(o -> o.getString("number")).collect(Collectors.toList());
			dimNums.removeAll(commonMemberMap.keySet());
			FormShowParameter param = new FormShowParameter();
			OpenStyle openStyle = param.getOpenStyle();
			openStyle.setShowType(ShowType.Floating);
	        openStyle.setFloatingDirection(FloatingDirection.BottomRight);
			param.setFormId("bcm_analysis_helper");
			//缓存pageId
			String newPageId = plugin.getPageIdAndCache(plugin.getPageCache(), "bcm_analysis_helper");
			plugin.getPageCache().put("AnalysisHelperPageId", newPageId);
            param.setPageId(newPageId);            
			param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));			
			param.setCustomParam("changeDim",checkResult.p2);
			param.setCustomParam("isMutilchangeDim",!checkResult.p1);
			param.setCustomParam("rowColDims",ObjectSerialUtil.toByteSerialized(dimNums));
			param.setCustomParam("unit",String.valueOf(unit));
			param.setCustomParam("KEY_MODEL_ID", plugin.getModelId());
			plugin.getView().showForm(param);
		}else{
			// On refresh, the existing panel's show parameters are overwritten with the new
			// selection, and a refresh command tells it to reload; errorMsg is set even when
			// empty.
			CommandParam commandParam =  new CommandParam("bcm_cslreportprocess","bcm_analysis_helper","refresh",isCellSelect);
			helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap",ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
			helperView.getFormShowParameter().setCustomParam("changeDim",checkResult.p2);
			helperView.getFormShowParameter().setCustomParam("isMutilchangeDim",!checkResult.p1);
			helperView.getFormShowParameter().setCustomParam("unit",String.valueOf(unit));
			helperView.getFormShowParameter().setCustomParam("errorMsg",errorMsg);
			commandParam.setAsMainPage(true);
			plugin.sendMsg(plugin.getView(), commandParam);
		}
	}
	
	
	/**
	 * Visits cells in row-major order and stops at the first invalid one, returning its message;
	 * cells visited before it stay in the map. A range from rows 2 to 3 and columns 1 to 2 visits
	 * four cells, since both end bounds are inclusive.
	 */
	private static String checkAndBuildCells(CslReportProcessPlugin plugin, boolean isOpenForm, Map<String, String> commonMemberMap,
			SpreadSelector selector, Map<String, Map<String, String>> selectedCellsInfoMap, List<Map<String, Integer>> selections) {
		String errorMsg = "";
		if (CollectionUtils.isEmpty(selections)) {// 单元格没有选择，就取范围内
		    boolean isEnd = false;
		    for (int i = selector.getStartRow(); i < (selector.getEndRow() + 1); i++) {// 只选择一个单元格，也会出现在框选中
		        if (isEnd) {
		            break;
		        }
		        for (int j = selector.getStartCol(); j < (selector.getEndCol() + 1); j++) {
		            errorMsg = processCell(plugin, i, j, isOpenForm, selectedCellsInfoMap, commonMemberMap);
		            if (StringUtils.isNotEmpty(errorMsg)) {
                        isEnd = true;
                        break;
                    }
		        }
		    }
		} else {// 按住ctl点击选择单元格
			for (Map<String, Integer> selection : selections) {
				// Each clicked selection must carry both row and col entries, which are unboxed to
				// int.
				errorMsg = processCell(plugin, selection.get("row"), selection.get("col"), isOpenForm, selectedCellsInfoMap, commonMemberMap);
				if(StringUtils.isNotEmpty(errorMsg)) {
					break;
				}
			}
			
		}
		return errorMsg;
	}

	/**
	 * 校验单元格并记录其维度成员
	 * @return errorMsg 
	 */
	private static String processCell(CslReportProcessPlugin plugin, int row, int col, boolean isOpenForm, Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap) {
		// Only cells with a valid dimension combination and a DEFAULT, CURRENCY or UNCURRENCY data
		// type are recorded. The key comes from xy2Pos(col, row), so visiting the same cell twice
		// overwrites its entry.
		Cell c = plugin.getEffectiveSheet().getCell(row,col);			
		// 判断是否有有效维度组合
		if(!c.isMdDataDomain()){
			return buildExceptionMsg(isOpenForm, ResManager.loadKDString("所选单元格无有效维度组合。", "AbstractMultiReportPlugin_189", "fi-bcm-formplugin"));
		}
		DataTypeEnum cellDataType = plugin.getCellDataType(c,true);
			if((cellDataType== DataTypeEnum.DEFAULT||cellDataType==DataTypeEnum.CURRENCY
					||cellDataType==DataTypeEnum.UNCURRENCY)){
				Map<String, String> cellDimMemberMap = plugin.getCellDimMemberMap(c,false);
			selectedCellsInfoMap.put(ExcelUtils.xy2Pos(col, row), cellDimMemberMap);
		}else{
			return buildExceptionMsg(isOpenForm, ResManager.loadKDString("所选单元格无有效数据分析。", "AbstractMultiReportPlugin_3145", "fi-bcm-formplugin"));
		}
		return "";
	}

	/**
	 * 新打开界面时抛出异常，否则返回错误信息
	 */
	private static String buildExceptionMsg(boolean isOpenForm, String exceptionMsg) {
		// Opening a new panel must not proceed with bad cells, so it throws; a refresh only
		// reports the message.
		if(isOpenForm) {
			throw new KDBizException(exceptionMsg);
		}
		return exceptionMsg;
	}
	
	/**
	 * Keeps the first position for each distinct member map, using Map equality. For example, if
	 * A1 and B1 resolve to the same members, only A1 remains. Insertion order is preserved.
	 */
	private static Map<String, Map<String, String>> getDuplicateRemovalSelectCellsInfoMap(Map<String, Map<String, String>> selectedCellsInfoMap) {
		Map<String, Map<String, String>> selectedCellsInfoMapDuplicate = Maps.newLinkedHashMapWithExpectedSize(3);
		for (Map.Entry<String, Map<String, String>> mapE : selectedCellsInfoMap.entrySet()) {
			if (!selectedCellsInfoMapDuplicate.containsValue(mapE.getValue())) {
				selectedCellsInfoMapDuplicate.put(mapE.getKey(), mapE.getValue());
			}
		}
		return selectedCellsInfoMapDuplicate;
	}
}
