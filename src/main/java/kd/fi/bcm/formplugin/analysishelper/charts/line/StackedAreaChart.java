/*
 * Turns the inherited line-chart setup into a stacked area chart. Every series joins the same
 * "Total" stack and carries an areaStyle entry, and the x axis is switched to boundaryGap true. In
 * detail mode the chart gets a cross axis-pointer tooltip, value labels above points and series
 * focus on emphasis. Otherwise only the top margin is raised to 10%. Values waiting in the
 * inherited alterNum list become red markLines on the series being styled, and the list is then
 * cleared.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.line;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;

import org.apache.commons.collections.CollectionUtils;

public class StackedAreaChart extends AbstractLineChart {


    public StackedAreaChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }


    @Override
    public void setXYAxisStyle() {
        super.setXYAxisStyle();
        // This is set after the super call, so it overrides any boundaryGap that the base setup
        // applies.
        xAxis.setPropValue("boundaryGap", true);
    }

    @Override
    public void setItemNormalStyle(Series series) {
        super.setItemNormalStyle(series);
        Map<String, Object> lable = Maps.newHashMapWithExpectedSize(2);
        lable.put("show", true);
        lable.put("position", "top");
        // All series share the stack name "Total", so their values are stacked on one another. The
        // label map is always built but is attached only in detail mode.
        series.setPropValue("stack", "Total");
        if (isDisplayDetail) {
            series.setPropValue("label", lable);
        }
    }

    @Override
    public void setItemCustomStyle(Series series) {
        // The axis pointer uses the "cross" type with a #6a7985 label background. It is built on
        // every call but only used in the detail branch below.
        Map<Object, Object> axisPointer = Maps.newHashMapWithExpectedSize(2);
        Map<Object, Object> color = Maps.newHashMapWithExpectedSize(1);
        color.put("backgroundColor", "#6a7985");
        axisPointer.put("type", "cross");
        axisPointer.put("label", color);
        Map<Object, Object> arae = Maps.newHashMapWithExpectedSize(1);
        // An empty map is still set, so every series styled here carries an areaStyle property.
        series.setPropValue("areaStyle", arae);
        Map<Object, Object> emphasis = Maps.newHashMapWithExpectedSize(1);
        emphasis.put("focus", "series");
        // Detail mode sets the tooltip to trigger on the axis and gives the series emphasis focus
        // "series". Non-detail mode leaves the tooltip untouched and changes only the top margin.
        if (isDisplayDetail) {
            chart.addTooltip("axisPointer", axisPointer);
            chart.addTooltip("trigger", "axis");
            series.setPropValue("emphasis", emphasis);
        } else {
            chart.setMargin(Position.top, "10%");
        }

        // The markLine is built the same way as in LineChart. Empty strings are skipped, a
        // non-numeric value makes BigDecimal throw, and clearing alterNum means only one series
        // receives the lines.
        if (!CollectionUtils.isEmpty(alterNum)) {
            HashMap<String, Object> markLine = Maps.newHashMapWithExpectedSize(4);
            HashMap<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(1);
            lineStyle.put("color", "red");
            List<HashMap> hashMaps = new ArrayList<>(alterNum.size());
            for (String num : alterNum) {
                HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(2);
                data.put("name", "AlterNum1");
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
            alterNum.clear();
        }
    }

}
