/*
 * Holds the state of the easy fill-in page. The base context supplies model, scenario, year and
 * period; this class adds real org, currency, report, template, scheme and the page's tabs. Org
 * and currency values are resolved through the dimension trees that BcmThreadCache keeps for
 * getModelNum. If the stored currency member is DC or EC, getRealCurrencyId swaps in the selected
 * org's own currency and otherwise returns the stored id. getBaseOrgId maps a copied org back to
 * the org it was copied from.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

/**
 * 简易填报页面上下文
 */
public class EasyWorkBenchContext extends AbstractContext {
    private long cslSchemeId;
    private long realOrgId;
    private long currencyId;
    private long reportId;
    private long tmpId;
    private long schemeId;
    private Map<Long, String> templates;
    // 简易填报页面中，当前选中的Tab
    private ReportTabInfo reportTabInfo;
    // 简易填报页面中的所有Tab
    private List<ReportTabInfo> tabs;

    /**
     * The boxed arguments are unboxed into long fields, so a null realOrg or currencyId throws
     * NullPointerException. The scheme, consolidation scheme, report and template ids stay 0 until
     * set.
     */
    public EasyWorkBenchContext(Long modelId, Long sceneId, Long yearId, Long periodId, Long realOrg, Long currencyId) {
        super(modelId, sceneId, yearId, periodId);
        this.realOrgId = realOrg;
        this.currencyId = currencyId;
    }

    public long getCslSchemeId() {
        return cslSchemeId;
    }

    public void setCslSchemeId(long cslSchemeId) {
        this.cslSchemeId = cslSchemeId;
    }

    public long getRealOrgId() {
        return realOrgId;
    }

    public void setRealOrgId(long realOrgId) {
        this.realOrgId = realOrgId;
    }

    /**
     * DC取数需要使用币别Id，实际需要用到的币别
     * @return 币别ID
     */
    public long getRealCurrencyId() {
        if (this.isDC()) {
            // The org node's currency number is looked up as a member of the currency dimension.
            // If it is not found, the method falls through and returns the stored DC or EC
            // currency id.
            IDNumberTreeNode node = BcmThreadCache.findMemberByNum(this.getModelNum(), DimTypesEnum.CURRENCY.getNumber(), this.getSelectOrgTreeNode().getCurrency());
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                return node.getId();
            }
        }
        return this.getCurrencyId();
    }

    /**
     * 根据实际组织获取组织的TreeNode
     * @return 组织的TreeNode
     */
    public IDNumberTreeNode getSelectOrgTreeNode() {
        return BcmThreadCache.findNodeById(this.getModelNum(), DimTypesEnum.ENTITY.getNumber(), this.getRealOrgId());
    }

    public boolean isDC() {
        IDNumberTreeNode currencyTreeNode = this.getCurrencyTreeNode();
        boolean isDc = false;
        if (currencyTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
            // Only the numbers DC and EC count. Any other number, or a currency id not found in
            // the tree, gives false.
            isDc = "DC".equals(currencyTreeNode.getNumber()) || "EC".equals(currencyTreeNode.getNumber());
        }
        return isDc;
    }

    /**
     * 根据币别Id获取当前币别的TreeNode
     */
    public IDNumberTreeNode getCurrencyTreeNode() {
        return BcmThreadCache.findNodeById(this.getModelNum(), DimTypesEnum.CURRENCY.getNumber(), this.getCurrencyId());
    }

    /**
     * 从缓存中获取实际组织的COPY ID，如果有返回COPY ID，否则就是实际组织
     * @return 组织 ID
     */
    public long getBaseOrgId() {
        IDNumberTreeNode orgTreeNode = this.getSelectOrgTreeNode();
        long baseOrg = this.realOrgId;
        if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
            // A copyfromId of 0 means the org is not a copy. For example, org 500 copied from 300
            // gives 300, while an uncopied org 500 gives 500. An org missing from the tree also
            // gives realOrgId.
            baseOrg = orgTreeNode.getCopyfromId().longValue() != 0L ? orgTreeNode.getCopyfromId().longValue() : this.realOrgId;
        }
        return baseOrg;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getTmpId() {
        return tmpId;
    }

    public void setTmpId(long tmpId) {
        this.tmpId = tmpId;
    }

    public ReportTabInfo getReportTabInfo() {
        return reportTabInfo;
    }

    public void setReportTabInfo(ReportTabInfo reportTabInfo) {
        this.reportTabInfo = reportTabInfo;
    }

    public Map<Long, String> getTemplates() {
        // A null map yields a new empty map each time, so callers never see null. Entries put into
        // that empty map are not kept.
        return templates == null ? new HashMap<>(0) : templates;
    }

    public void setTemplates(Map<Long, String> templates) {
        this.templates = templates;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public List<ReportTabInfo> getTabs() {
        // Unlike getTemplates, this returns null until setTabs is called.
        return tabs;
    }

    public void setTabs(List<ReportTabInfo> tabs) {
        this.tabs = tabs;
    }

}
