/*
 * Styles the series of a plain line chart. The top margin depends on the inherited isDisplayDetail
 * flag. When values are waiting in the inherited alterNum list, the series gets a red, animated
 * markLine with one horizontal line per value. The list is then emptied.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.line;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;

import org.apache.commons.collections.CollectionUtils;

/**
 * description:折线图
 */
public class LineChart extends AbstractLineChart {

    public LineChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setItemCustomStyle(Series series) {
        // Detail mode gets the smaller top margin, 8% rather than 10%.
        if (isDisplayDetail) {
            chart.setMargin(Position.top, "8%");
        } else {
            chart.setMargin(Position.top, "10%");
        }
        if (!CollectionUtils.isEmpty(alterNum)) {
            HashMap<String, Object> markLine = Maps.newHashMapWithExpectedSize(4);
            HashMap<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(1);
            lineStyle.put("color", "red");
            List<HashMap> hashMaps = new ArrayList<>(alterNum.size());
            for (String num : alterNum) {
                HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(2);
                data.put("name", "AlterNum1");
                // Empty strings are skipped, and a non-numeric string makes new BigDecimal throw
                // NumberFormatException. For example, ["100", "", "2.5"] gives two lines, at y=100
                // and y=2.5.
                if (StringUtils.isNotEmpty(num)) {
                    data.put("yAxis", new BigDecimal(num));
                    hashMaps.add(data);
                }
            }
            markLine.put("data", hashMaps);
            markLine.put("animation", true);
            markLine.put("animationDuration", 2000);
            markLine.put("lineStyle", lineStyle);
            series.setPropValue("markLine", markLine);
            // Because the list is cleared, only the first series styled after alterNum is filled
            // gets these lines. Later calls add no markLine until the list is refilled.
            alterNum.clear();
        }
    }
}
