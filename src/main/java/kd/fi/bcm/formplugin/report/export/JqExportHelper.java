/*
 * Builds mapping text that pairs cells on the cm side with cells on the jq side. mergeIniFile
 * first joins vertically consecutive cells into row ranges. It then folds ranges with identical
 * row spans into one entry that lists all their columns, and concatenates each entry's
 * JqExportModel.toString(). isMatchLast decides when two neighbouring cells belong to one run.
 */
package kd.fi.bcm.formplugin.report.export;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.common.util.NumberUtils;

/**
 * JQ导入导出excel转换工具
 */
public class JqExportHelper {

    /**
     * 按照列合并ini映射关系文件
     *
     * @param jqExportList
     */
    public static String mergeIniFile(List<JqExportModel> jqExportList) {
        // Sorting by column and then by row puts vertical neighbours next to each other, which the
        // run merge depends on.
        jqExportList = jqExportList.stream().sorted(Comparator.comparing(JqExportModel::getCmColumn).thenComparing(JqExportModel::getCmRow)).collect(Collectors.toList());
        List<JqExportModel> rowResult = new ArrayList<>(16);
        // With one element the loop below never runs, so that element is added here. An empty list
        // yields an empty string.
        if (jqExportList.size() == 1) {
            rowResult.add(jqExportList.get(0));
        }
        JqExportModel mergeModel = null;
        for (int i = 1; i < jqExportList.size(); i++) {
            JqExportModel currentModel = jqExportList.get(i);
            JqExportModel lastModel = jqExportList.get(i - 1);
            if (isMatchLast(currentModel, lastModel)) {
                if (mergeModel == null) {
                    // A run is kept on a copy of its first cell, so setEnd never changes the input
                    // models.
                    mergeModel = lastModel.copy();
                }
                mergeModel.setEnd(currentModel);
                // The last pair closes no run inside the loop, so an open run is flushed here.
                if (i == (jqExportList.size() - 1)) {
                    rowResult.add(mergeModel);
                }
            } else {
                if(mergeModel != null){
                    rowResult.add(mergeModel);
                }else {
                    rowResult.add(lastModel);
                }
                mergeModel = null;
                if (i == (jqExportList.size() - 1)) {
                    rowResult.add(currentModel);
                }
            }
        }

        List<JqExportModel> columnResult = new ArrayList<>(16);
        for (int i = 0; i < rowResult.size(); i++) {
            JqExportModel currentModel = rowResult.get(i);
            // contains uses equals, which compares only the four row fields, so a range already
            // folded into an earlier entry is skipped.
            if (columnResult.contains(currentModel)) {
                continue;
            }
            for (int j = i + 1; j < rowResult.size(); j++) {
                if (rowResult.get(i).getCmRow() == rowResult.get(j).getCmRow()
                        && rowResult.get(i).getCmRowEnd() == rowResult.get(j).getCmRowEnd()
                        && rowResult.get(i).getJqRow().equals(rowResult.get(j).getJqRow())
                        && rowResult.get(i).getJqRowEnd() == rowResult.get(j).getJqRowEnd()
                ) {
                    // Models that were never merged are the caller's own objects, so these
                    // additions change their column lists too.
                    currentModel.getCmColumns().add(rowResult.get(j).getCmColumn());
                    currentModel.getJqColumns().add(rowResult.get(j).getJqColumn());
                }
            }
            columnResult.add(currentModel);
        }
        StringBuilder sb = new StringBuilder();
        columnResult.forEach(m -> sb.append(m.toString()));
        return sb.toString();
    }


    /**
     * 是否与上一个值连续
     *
     * @param current
     * @param last
     * @return
     */
    private static boolean isMatchLast(JqExportModel current, JqExportModel last) {
        // Cells with a non-numeric jq row or column are never joined into a run.
        if(!NumberUtils.isNumber(current.getJqRow()) || !NumberUtils.isNumber(current.getJqColumn())
                || !NumberUtils.isNumber(last.getJqRow()) || !NumberUtils.isNumber(last.getJqColumn())) {
            return false;
        }
        // Example: cm (row 5, col 2) with jq ("10","3") followed by cm (row 6, col 2) with jq
        // ("11","3") match, giving one range of cm rows 5-6 and jq rows 10-11.
        return (current.getCmRow() - last.getCmRow()) == 1
                && current.getCmColumn() == last.getCmColumn()
                && (Integer.parseInt(current.getJqRow()) - Integer.parseInt(last.getJqRow())) == 1
                && Integer.parseInt(current.getJqColumn()) == Integer.parseInt(last.getJqColumn());
    }

}
