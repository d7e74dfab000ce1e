/*
 * Holds the coordinates of one report calculation: model, report and template ids, plus id and
 * number for entity, scenario, year, period and currency, an extended-area flag, and a map of
 * page-view members. Each dimension getter takes a flag. When the flag is true and the map has an
 * entry under that dimension's number, the pair from the map wins, with p1 giving the id and p2
 * the number. Otherwise the field set through the plain setter is returned. Callers fill the plain
 * fields, add page-view overrides, then choose per call which view to read.
 */
package kd.fi.bcm.formplugin.report.helper.dto;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Fields start at 0, null or false until set, and no setter validates its input, so a getter can
 * return 0 or null for a coordinate that was never filled.
 */
public class CalculateReportDto {

        /**
         * 模型
         */
        private long modelId;
        /**
         * 报表id
         */
        private long reportId;
        /**
         * 模板id
         */
        private long templateId;
        /**
         * 主体
         */
        private long orgId;
        /**
         * 主体编码
         */
        private String orgNumber;
        /**
         * 场景
         */
        private long scenarioId;
        /**
         * 场景编码
         */
        private String scenarioNumber;
        /**
         * 年
         */
        private long yearId;
        /**
         * 年编码
         */
        private String yearNumber;
        /**
         * 期间
         */
        private long periodId;
        /**
         * 期间编码
         */
        private String periodNumber;
        /**
         * 币种
         */
        private long currencyId;

        /**
         * Returned by getCurrencyNumber(false), or by getCurrencyNumber(true) when the page-view
         * map has no currency entry.
         */
        private String currencyNumber;

        /**
         * Only stored and returned through isHasExtArea and setHasExtArea; no other method of this
         * class reads it.
         */
        private boolean hasExtArea;

        /**
         * 页面视图
         * key:维度编码
         * value:成员id和成员编码
         */
        private Map<String, Pair<Long, String>> pageViewMemberMap = new HashMap(0);

        public long getModelId() {
                return modelId;
        }

        public void setModelId(long modelId) {
                this.modelId = modelId;
        }

        public long getReportId() {
                return reportId;
        }

        public void setReportId(long reportId) {
                this.reportId = reportId;
        }

        public long getTemplateId() {
                return templateId;
        }

        public void setTemplateId(long templateId) {
                this.templateId = templateId;
        }

        /**
         * The override applies only if both conditions hold. For example, with the map holding the
         * entity number mapped to Pair(100L, "E01"), getOrgId(true) returns 100 and
         * getOrgId(false) returns the orgId field. With no entity key in the map, both calls
         * return the field.
         */
        public long getOrgId(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p1 : orgId;
        }

        public void setOrgId(long orgId) {
                this.orgId = orgId;
        }

        /**
         * Uses the same entity key as getOrgId but reads p2, so the id and number stay consistent
         * only if the pair stored under that key was built with matching values.
         */
        public String getOrgNumber(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p2 : orgNumber;
        }

        public void setOrgNumber(String orgNumber) {
                this.orgNumber = orgNumber;
        }

        /**
         * Same override rule as getOrgId, keyed by the scenario dimension number.
         */
        public long getScenarioId(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber()).p1 : scenarioId;
        }

        public void setScenarioId(long scenarioId) {
                this.scenarioId = scenarioId;
        }

        public String getScenarioNumber(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber()).p2 : scenarioNumber;
        }

        public void setScenarioNumber(String scenarioNumber) {
                this.scenarioNumber = scenarioNumber;
        }

        /**
         * Same override rule, keyed by the year dimension number. Year id and year number always
         * come from the same source for a given flag.
         */
        public long getYearId(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber()).p1 : yearId;
        }

        public void setYearId(long yearId) {
                this.yearId = yearId;
        }

        public String getYearNumber(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber()).p2 : yearNumber;
        }

        public void setYearNumber(String yearNumber) {
                this.yearNumber = yearNumber;
        }

        /**
         * Same override rule, keyed by the period dimension number.
         */
        public long getPeriodId(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber()).p1 : periodId;
        }

        public void setPeriodId(long periodId) {
                this.periodId = periodId;
        }

        public String getPeriodNumber(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber()).p2 : periodNumber;
        }

        public void setPeriodNumber(String periodNumber) {
                this.periodNumber = periodNumber;
        }

        /**
         * Same override rule, keyed by the currency dimension number. Its setter is the one placed
         * after setHasExtArea.
         */
        public long getCurrencyId(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p1 : currencyId;
        }

        public void setCurrencyId(long currencyId) {
                this.currencyId = currencyId;
        }

        public String getCurrencyNumber(boolean isPageView) {
                return isPageView && pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber()) ? pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p2 : currencyNumber;
        }

        public boolean isHasExtArea() {
                return hasExtArea;
        }

        public void setHasExtArea(boolean hasExtArea) {
                this.hasExtArea = hasExtArea;
        }

        public void setCurrencyNumber(String currencyNumber) {
                this.currencyNumber = currencyNumber;
        }

        /**
         * Returns the live map rather than a copy, so entries a caller puts into it change what
         * every page-view getter returns afterwards.
         */
        public Map<String, Pair<Long, String>> getPageViewMemberMap() {
                return pageViewMemberMap;
        }

        /**
         * A null argument is replaced with a new empty map, so the containsKey checks in the
         * getters always have a map to query.
         */
        public void setPageViewMemberMap(Map<String, Pair<Long, String>> pageViewMemberMap) {
                this.pageViewMemberMap = pageViewMemberMap == null ? new HashMap(0) : pageViewMemberMap;
        }

        /**
         * The key must equal the DimTypesEnum number of a dimension for a getter to pick it up. A
         * second call with the same key replaces the earlier pair.
         */
        public void addPageViewMember(String pageViewName, Pair<Long, String> pair) {
                this.pageViewMemberMap.put(pageViewName, pair);
        }
}
