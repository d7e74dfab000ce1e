/*
 * Read-only view of a resolved fetch context: model, organization, scenario, year, period and
 * currency as id/number pairs, plus process numbers, template list and extra dimension scope,
 * implemented by BIFetchContext and BIFetchContextV2.
 */
package kd.fi.bcm.formplugin.intergration.bifetch.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.sdk.annotation.SdkDeprecated;

/**
 * In both implementations getEC2RealCurrency stays null unless EC or DC was requested.
 */
public interface IBIFetchContext {

    /**
     * 获取币种pair
     */
    public Pair<Long, String> getCurrency();


    /**
     * 获取年
     */
    public Pair<Long, String> getYear();

    /**
     * 获取期间
     */
    public Pair<Long, String> getPeriod();

    /**
     * 获取组织
     */
    public Pair<Long, String> getOrg();


    /**
     * 获取当前体系
     */
    public Pair<Long, String> getModel();


    /**
     * 获取当前场景
     */
    public Pair<Long, String> getScene();


    /**
     * 获取过程
     */
    public List<String> getProcessList();

    /**
     * 获取模板列表
     */
    public List<String> getTmplList();

    /**
     * 获取多维组合范围
     */
    public Map<String, Object> getScope();

    /**
     * 功能——》真实
     */
    @SdkDeprecated
    public Pair<String, String> getEC2RealCurrency();

}
