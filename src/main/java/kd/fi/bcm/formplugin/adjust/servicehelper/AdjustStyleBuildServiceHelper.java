/*
 * Styles the first sheet of an adjustment spreadsheet through an AdjustSpreadActionHandlerProxy,
 * which supplies the column-key-to-index map, the area position manager and the client calls. The
 * head and paper builders style whole columns from that map and colour header row 0. The entry and
 * lock builders walk rows 1 onward and act only on rows whose groupnum and dseq cells are both
 * filled. The repair and olap-org methods restyle only rows they are given. Both column builders
 * first store a max row of at least 2000 on the proxy.
 */
package kd.fi.bcm.formplugin.adjust.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AdjustStyleBuildServiceHelper {

	/**
	 * 返回空的工作本json
	 *
	 * @param maxrow
	 * @param maxcol
	 * @return
	 */
	public static String buildEmptyJson(int maxrow, int maxcol) {
		// The JSON is built by concatenation with a single sheet named sheet1, and the counts are
		// written as quoted strings without any range check; for example buildEmptyJson(10, 5)
		// gives rowCount "10" and columnCount "5".
		return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow
				+ "\",\"columnCount\":\"" + maxcol + "\"}}}";
	}

	/**
	 * 调整确认单头样式刷新
	 *
	 * @param proxy
	 */
	public static void buildManualAdjustHeadSpreadStyle(AdjustSpreadActionHandlerProxy proxy) {
		// The sheet's row count is raised to at least 2000, so a 30-row sheet is still styled down
		// to row 2000 and rows typed below the data already carry the column formats.
		int maxRow = Math.max(proxy.getSpreadManager().getBook().getSheet(0).getMaxRowCount(), 2000);
		proxy.setMaxRow(maxRow);
		// Keys with no Colmun in the area position manager are skipped. Branch order decides the
		// style: a dimension column wins over every key test, and the money branch matches by
		// prefix, so keys such as "debit1" or "summoneyX" also get two decimals.
		proxy.getIndexMap().forEach((colKey, col) -> {
			Colmun colmun = proxy.getAreaPositionManger().getColmunBySign(colKey);
			if (colmun != null) {
				if (colmun.getDim() != null) { // 维度列宽+F7
					proxy.setCellF7Style(1, col, maxRow, 1, 0, 0);
					proxy.setColumnWidth(col, 150);
					proxy.setColumnFormat(col, 1, "@");
				} else if ("olaporg".equals(colKey)) { // 实际组织
					proxy.setCellF7Style(1, col, maxRow, 1, 0, 0);
					proxy.setColumnWidth(col, 70);
					proxy.setColumnFormat(col, 1, "@");
				} else if ("groupnum".equals(colKey)) { // 组编号
					proxy.setColumnWidth(col, 50);
					proxy.setColumnFormat(col, 1, "@");
					proxy.setAlign(1, maxRow, col, 1, 0);
				} else if ("dseq".equals(colKey)) { // 序号
					proxy.setColumnWidth(col, 30);
					proxy.setColumnFormat(col, 1, "@");
					proxy.setAlign(1, maxRow, col, 1, 0);
				} else if ("description".equals(colKey)) {// 摘要
					proxy.setColumnWidth(col, 150);
					proxy.setColumnFormat(col, 1, "@");
					proxy.setAlign(1, maxRow, col, 1, 0);
				} else if (colKey.equals("cvtbeforedebit") || colKey.equals("cvtbeforecredit")
						|| colKey.equals("cvtbeforesummoney") || colKey.startsWith("debit") || colKey.startsWith("credit")
						|| colKey.startsWith("summoney")) {
					// Money and rate columns use alignment value 2, where the text columns above
					// use 0.
					proxy.setColumnWidth(col, 100);
					proxy.setColumnFormat(col, 1, "#,##0.00");
					proxy.setAlign(1, maxRow, col, 1, 2);
				} else if (colKey.startsWith("rate")) {
					proxy.setColumnWidth(col, 100);
					proxy.setColumnFormat(col, 1, "#,##0.0000");
					proxy.setAlign(1, maxRow, col, 1, 2);
				} else {
					// Any other known column only gets text format and keeps its default width.
					proxy.setColumnFormat(col, 1, "@");
				}
			}
		});
		// The count is the current max column plus one, so the header colour covers columns 0
		// through the last used column.
		int cc = proxy.getCurrentMaxCol() + 1;
		proxy.setCellColorStyle(0, 1, 0, cc, "#b2b2b2", 1); // 表头行颜色
	}

	/**
	 * 调整确认单分录样式刷新--多行底色，可编辑
	 *
	 * @param proxy
	 */
	public static void buildManualAdjustEntrySpreadStyle(AdjustSpreadActionHandlerProxy proxy, boolean isIncludeLinkage) {
		int colMax = proxy.getCurrentMaxCol() + 1;
		int rowMax = proxy.getSpreadManager().getBook().getSheet(0).getMaxRowCount();
		// Row 0 is the header, so the scan starts at 1. A dseq containing "-" marks a link row,
		// which is never recoloured. A row whose entryrowtype holds "2" is coloured and locked
		// whatever isIncludeLinkage is, while other rows get the grey fill only when
		// isIncludeLinkage is true.
		for (int r = 1; r < rowMax; r++) {
			String groupNum = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("groupnum"), String.class);
			String dseq = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("dseq"), String.class);
			if (StringUtils.isNotEmpty(groupNum) && StringUtils.isNotEmpty(dseq)) {
				String entryrowtype = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("entryrowtype"), String.class);
				boolean isLinkRow = dseq.contains("-");
				if ("2".equals(entryrowtype) && !isLinkRow) {
					proxy.setCellColorStyle(r, 1, 0, colMax, "#ffd4aa");
					proxy.setCellLock(r, 1, 0, colMax);
				} else if (isIncludeLinkage && !isLinkRow) {
					proxy.setCellColorStyle(r, 1, 0, colMax, "#cccccc");
				}
			}
		}
	}

	/**
	 * 调整确认列锁定刷新
	 *
	 * @param proxy
	 * @param adjust
	 */
	public static void buildManualAdjustLockSpreadStyle(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjust, boolean isBindData,
														boolean hasWritePerm, boolean isIncludeLinkage) {
		IClientViewProxy clientViewProxy = proxy.getView().getService(IClientViewProxy.class);
		SpreadManager sm = proxy.getSpreadManager();
		// 未生成分录时锁定sheet
		if (!isBindData) {
			SpreadClientInvoker.invokeLockSheetMethod(clientViewProxy, proxy.getSpreadkey(),
					Collections.singletonList(sm.getBook().getSheet(0).getSheetName()));
		}
		// 已勾稽或已提报-锁定sheet
		String status = adjust.getStatus();
		if (RptAdjustStatusEnum.AUDIT.status().equals(status)
				|| RptAdjustStatusEnum.COMMIT.status().equals(status)) {
			SpreadClientInvoker.invokeLockSheetMethod(clientViewProxy, proxy.getSpreadkey(),
					Collections.singletonList(sm.getBook().getSheet(0).getSheetName()));
			// 无编辑权限，锁定sheet
		} else if (!hasWritePerm) {
			SpreadClientInvoker.invokeLockSheetMethod(clientViewProxy, proxy.getSpreadkey(),
					Collections.singletonList(sm.getBook().getSheet(0).getSheetName()));
			// 有编辑权限且未勾稽或提报，锁定表头行
		} else {
			// Only reached with write permission and a status other than audit or commit. Here the
			// header row is locked, and then each filled row whose entryrowtype is "2" is locked
			// as well.
			int colMax = proxy.getCurrentMaxCol() + 1;
			int rowMax = proxy.getSpreadManager().getBook().getSheet(0).getMaxRowCount();
			proxy.setCellLock(0, 1, 0, colMax);
			// 按对方行锁定
			for (int r = 1; r < rowMax; r++) {
				String groupNum = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("groupnum"), String.class);
				String dseq = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("dseq"), String.class);
				if (StringUtils.isNotEmpty(groupNum) && StringUtils.isNotEmpty(dseq)) {
					String entryrowtype = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("entryrowtype"), String.class);
					// 锁对方行
					if ("2".equals(entryrowtype)) {
						proxy.setCellLock(r, 1, 0, colMax);
					}
				}
			}
		}
		// Runs on every path, after whichever locks were applied.
		proxy.setFrozenSheet(1, 0, 0, 0, "red", 0);
	}

	/**
	 * 修复调整确认单样式
	 *
	 * @param proxy
	 * @param adjustModel
	 * @param r
	 * @param rc
	 */
	public static void repairManualSpreadStyle(AdjustSpreadActionHandlerProxy proxy, AdjustModel adjustModel, int r, int rc) {
		Map<String, Integer> indexMap = proxy.getIndexMap();
		// Styles rc rows starting at row r. Keys found in the scheme's number map get F7 style,
		// except Currency, which is locked instead unless the process is "RAdj".
		SchemeContext _ctx = SchemeContext.getInstance(adjustModel.getModelId());
		for (Map.Entry<String, Integer> colmnEntry : indexMap.entrySet()) {
			if (_ctx.getNumberMap().containsKey(colmnEntry.getKey())) {
				if ("Currency".equals(colmnEntry.getKey()) && !"RAdj".equals(adjustModel.getProcess())) {
					proxy.setCellLock(r, rc, colmnEntry.getValue(), 1);
				} else {
					proxy.setCellF7Style(r, colmnEntry.getValue(), rc, 1, 0, 0);
				}
			} else if (colmnEntry.getKey().contains("olaporg")) {
				proxy.setCellF7Style(r, colmnEntry.getValue(), rc, 1, 0, 0);
			} else if (colmnEntry.getKey().contains("rate")) {
				proxy.setRangeFormat(r, colmnEntry.getValue(), rc, 1, "#,##0.0000");
			} else if (colmnEntry.getKey().contains("cvtbefore") || colmnEntry.getKey().contains("debit")
					|| colmnEntry.getKey().contains("credit") || colmnEntry.getKey().contains("summoney")) {
				proxy.setRangeFormat(r, colmnEntry.getValue(), rc, 1, "#,##0.00");
			}
		}
	}

	/**
	 * 刷新调整确认单实际组织列样式
	 *
	 * @param proxy
	 * @param effectRowList
	 * @param isEffectOlapOrgTest
	 */
	public static void refreshManualAdjustOlapOrgSpreadStyle(AdjustSpreadActionHandlerProxy proxy,
															 List<Integer> effectRowList, Predicate<String> isEffectOlapOrgTest) {
		Integer olapOrgIndex = proxy.getAreaPositionManger().getColIndexBySign("olaporg");
		Integer groupIndex = proxy.getAreaPositionManger().getColIndexBySign("groupnum");
		// If either column is missing from the layout, nothing is restyled and no borders are
		// redrawn.
		if (olapOrgIndex == null || groupIndex == null) {
			return;
		}
		Sheet sheet = proxy.getSpreadManager().getBook().getSheet(0);
		for (int r : effectRowList) {
			// Each affected row starts from a white fill, so a row whose group is no longer
			// flagged loses an earlier yellow.
			String olapOrgColor = "#ffffff";
			String olapOrg;
			// 角标显示勾稽生效的主体
			if (StringUtils.isNotEmpty(olapOrg = proxy.getCellValue(r, olapOrgIndex, String.class))) {
				// The corner mark is shown only when the predicate accepts the org value; with a
				// null predicate it is cleared.
				proxy.setCornerMark(r, olapOrgIndex, 1, 1,
						isEffectOlapOrgTest != null && isEffectOlapOrgTest.test(olapOrg), "√", "#5582f3", "white", new int[]{1});
				// The cell lookup can yield null, and in that case the fill stays white.
				Cell groupCell = sheet.getCell(r, groupIndex, false);
				if (groupCell != null) {
					Boolean ischeckolaporg = (Boolean) groupCell.getUserObject("ischeckolaporg");
					// 黄色提醒已勾稽组
					if (ischeckolaporg != null && ischeckolaporg) {
						olapOrgColor = "#ffd52e";
					}
				}
			} else {
				// An empty org cell always has its corner mark cleared and a white fill.
				proxy.setCornerMark(r, olapOrgIndex, 1, 1, false, "√", "#5582f3", "white", new int[]{1});
			}
			proxy.setCellColorStyle(r, 1, olapOrgIndex, 1, olapOrgColor);
		}
		// 刷边框颜色
		SearchHelper.setSpreadBorder(proxy.getClientViewProxy(), proxy.getSpreadkey(), 0, 0,
				sheet.getMaxRowCount(), sheet.getMaxColumnCount(), "#C0C0C0");
	}

	/**
	 * Follows the same column pass as the head builder, but reads the stored max row back from the
	 * proxy. It hides the Entity dimension column, gives floatscope a header colour and F7 style,
	 * and applies money format only to keys exactly equal to debit or credit.
	 */
	public static void refreshPaperSpreadStyle(AdjustSpreadActionHandlerProxy proxy) {
		proxy.setMaxRow(Math.max(proxy.getSpreadManager().getBook().getSheet(0).getMaxRowCount(), 2000));
		proxy.getIndexMap().forEach((colKey, col) -> {
			Colmun colmun = proxy.getAreaPositionManger().getColmunBySign(colKey);
			if (colmun != null) {
				if (colmun.getDim() != null) { // 维度列宽+F7
					proxy.setCellF7Style(1, col, proxy.getMaxRow(), 1, 0, 0);
					proxy.setColumnWidth(col, 150);
					proxy.setColumnFormat(col, 1, "@");
					if ("Entity".equals(colmun.getDim().getNumber())) {
						proxy.setColumnVisible(new int[]{col}, Boolean.FALSE);
					}
				} else if ("groupnum".equals(colKey)) {  // 组编号
					proxy.setColumnWidth(col, 50);
					proxy.setColumnFormat(col, 1, "@");
					proxy.setAlign(1, proxy.getMaxRow(), col, 1, 0);
				} else if ("floatscope".equals(colKey)) { // 浮动范围
					proxy.setColumnWidth(col, 150);
					proxy.setCellColorStyle(0, 1, col, 1, "#b2b2b2", 1);
					proxy.setCellF7Style(1, col, proxy.getMaxRow(), 1, 0, 0);
				} else if ("description".equals(colKey)) {// 摘要
					proxy.setColumnWidth(col, 150);
					proxy.setColumnFormat(col, 1, "@");
					proxy.setAlign(1, proxy.getMaxRow(), col, 1, 0);
				} else if (colKey.equals("debit") || colKey.equals("credit")) {
					proxy.setColumnWidth(col, 100);
					proxy.setColumnFormat(col, 1, "#,##0.00");
					proxy.setAlign(1, proxy.getMaxRow(), col, 1, 2);
				} else {
					proxy.setColumnFormat(col, 1, "@");
				}
			}
		});
		// The header row is coloured over columns 0 through the current max column, as in the head
		// builder.
		proxy.setCellColorStyle(0, 1, 0, proxy.getCurrentMaxCol() + 1, "#b2b2b2", 1); // 表头行颜色
	}


}
