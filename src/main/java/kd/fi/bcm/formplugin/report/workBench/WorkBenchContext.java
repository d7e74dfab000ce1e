/*
 * Holds the report workbench's selection state on top of the model, scenario, year and period ids
 * passed to AbstractContext: chosen organization, currency, template catalog, status filter,
 * scheme, process, tab list and current tab. The three constructors fill different subsets, so any
 * field a constructor skips stays 0 or null until its setter is called. The lookup methods resolve
 * the organization and currency ids to tree nodes through BcmThreadCache by model number. From
 * those nodes they derive whether the currency is a DC or EC member, the real currency id and the
 * base organization.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

/**
 * 报表台上下文
 **/
public class WorkBenchContext extends AbstractContext {

    private static final long serialVersionUID = -7558980307304409636L;
    /**
     * 选中组织id
     */
    private long selectOrg;
    /**
     * 当前币别id
     */
    private long currencyId;
    /**
     * 模板目录树
     */
    private long templateCatalogId;
    /**
     * 数据状态
     */
    private List<String> status;
    /**
     * 方案id
     */
    private long cslschemeId;
    /**
     * 报表列表
     */
    private List<ReportTabInfo> tabs;
    /**
     * 过程
     */
    private String process;

    /**
     * 当前tab信息
     */
    private ReportTabInfo tabInfo;

    /**
     * No constructor fills this set, so it is null until setReports is called.
     */
    private Set<Long> reports;
    /**
     * Used where a process and current tab are known; template catalog, status and scheme stay 0
     * or null.
     */
    public WorkBenchContext(long modelId, long scenarioId, long fyId, long periodId, long selectOrg, long currencyId, String process,ReportTabInfo tabInfo) {
        super(modelId, scenarioId, fyId, periodId);
        this.selectOrg = selectOrg;
        this.currencyId = currencyId;
        this.process = process;
        this.tabInfo = tabInfo;
    }
    /**
     * Only the organization and currency are set beyond the base ids; process, tab and the catalog
     * fields stay unset.
     */
    public WorkBenchContext(long modelId, long scenarioId, long fyId, long periodId, long selectOrg, long currencyId) {
        super(modelId, scenarioId, fyId, periodId);
        this.selectOrg = selectOrg;
        this.currencyId = currencyId;
    }

    /**
     * templateCatalogId sits between selectOrg and currencyId in this signature, and all three are
     * long, so the compiler cannot catch them passed in another order.
     */
    public WorkBenchContext(long modelId, long scenarioId, long fyId, long periodId, long selectOrg, long templateCatalogId, long currencyId, List<String> status, long cslschemeId) {
        super(modelId, scenarioId, fyId, periodId);
        this.selectOrg = selectOrg;
        this.templateCatalogId = templateCatalogId;
        this.currencyId = currencyId;
        this.status = status;
        this.cslschemeId = cslschemeId;
    }

    public long getSelectOrg() {
        return selectOrg;
    }

    public void setSelectOrg(long selectOrg) {
        this.selectOrg = selectOrg;
    }

    /**
     * The lookup is in this model's entity dimension, and callers compare the result with
     * NotFoundTreeNode rather than with null.
     */
    public IDNumberTreeNode getSelectOrgTreeNode() {
        return BcmThreadCache.findNodeById(getModelNum(), DimTypesEnum.ENTITY.getNumber(),getSelectOrg());
    }

    public IDNumberTreeNode getCurrencyTreeNode() {
        return BcmThreadCache.findNodeById(getModelNum(), DimTypesEnum.CURRENCY.getNumber(), getCurrencyId());
    }

    public long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public void setTemplateCatalogId(long templateCatalogId) {
        this.templateCatalogId = templateCatalogId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    /**
     * 获取真实币别vid
     */
    public long getRealCurrencyId() {
        // For a DC or EC currency, the id is replaced by the currency member whose number equals
        // the selected organization's own currency.
        if (this.isDC()) {
            //本位币
            IDNumberTreeNode node = BcmThreadCache.findMemberByNum(getModelNum(), DimTypesEnum.CURRENCY.getNumber(), getSelectOrgTreeNode().getCurrency());
            // If no member has that currency number, the stored currencyId is returned instead.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                return node.getId();
            }
        }
        return getCurrencyId();
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public boolean isDC(){
        IDNumberTreeNode currencyTreeNode = getCurrencyTreeNode();
        boolean isDc = false;
        // A currency id not found in the cache counts as not DC, so getRealCurrencyId then returns
        // currencyId unchanged.
        if (currencyTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
            isDc = ("DC".equals(currencyTreeNode.getNumber()) || "EC".equals(currencyTreeNode.getNumber()));
        }
        return isDc;
    }

    /**
     * 获取基础组织
     */
    public long getBaseOrg() {
        IDNumberTreeNode orgTreeNode = getSelectOrgTreeNode();
        long baseOrg = this.selectOrg;
        // A found node with a non-zero copyfromId maps to that id: selectOrg 100 with copyfromId
        // 55 gives 55, copyfromId 0 gives 100, and an organization missing from the cache also
        // gives 100.
        if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
            baseOrg = orgTreeNode.getCopyfromId() != 0L ? orgTreeNode.getCopyfromId() : this.selectOrg;
        }
        return baseOrg;
    }


    public List<String> getStatus() {
        return status;
    }

    public void setStatus(List<String> status) {
        this.status = status;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    /**
     * The tab list has no constructor argument and stays null until setTabs is called.
     */
    public List<ReportTabInfo> getTabs() {
        return tabs;
    }

    public void setTabs(List<ReportTabInfo> tabs) {
        this.tabs = tabs;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public ReportTabInfo getTabInfo() {
        return tabInfo;
    }

    public void setTabInfo(ReportTabInfo tabInfo) {
        this.tabInfo = tabInfo;
    }

    public Set<Long> getReports() {
        return reports;
    }

    public void setReports(Set<Long> reports) {
        this.reports = reports;
    }
}
