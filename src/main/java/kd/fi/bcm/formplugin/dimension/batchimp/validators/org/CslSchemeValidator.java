/*
 * Checks the consolidation scheme and the optional subordinate scheme of each imported
 * organisation row, and does so only when the import context is in CM mode. Scheme numbers are
 * read from the row's JSON and looked up in a per-instance cache of node-type-1 schemes of the
 * model's Entity dimension. They are also checked against a set of scheme numbers the user has no
 * permission on. Accepted schemes are attached to the row through RowDataExtUtil before the method
 * returns empty.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 合并口径校验器
 */
public class CslSchemeValidator extends AbstractDimensionImportValidator {


    /**
     * Maps a scheme number to its scheme row; it is filled in bulk on a miss and shared by every
     * row this validator instance checks.
     */
    private Map<String, Optional<DynamicObject>> cachedCslSchemes = new HashMap<>(16);
    /**
     * Holds the numbers of cached schemes that CslSchemeServiceHelper reports as lacking
     * permission; ids with no matching node-type-1 scheme are dropped.
     */
    private Set<String> noPermCslSchme = new HashSet<>(16);

    @Override
    public int getWeight() {
        return 1005;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        //非集团模式不导入合并口径
        if (ImportContextHolder.getImportContext().isCM()) {
            Map<String, Object> billData = bill.getData();
            //注意：Entity合并口径转成Json传输到后台 储存的是编码而不是id
            String cslNumber = SilentJSONUtils.cast(billData.get("cslscheme").toString(), LinkedHashMap.class).get("number").toString();
            if (StringUtils.isEmpty(cslNumber)) {
                return Optional.of(ImportMsgUtils.isNullCslScheme());
            }
            //缓存公司的合并口径 包括从属合并口径
            synchronized (this) {
                // The lock keeps concurrent rows from filling both collections at once. The full
                // scheme list is reloaded whenever the requested number is not yet a key, and
                // numbers the query does not return are never stored.
                if (Objects.isNull(cachedCslSchemes.get(cslNumber))) {
                    QFilter filter = new QFilter("model.id", "=", getModelId());
                    filter.and("dimension", "=", MemberReader.getDimensionIdByNum(getModelId(), "Entity"));
                    //只查询节点类型为1的合并口径
                    QFilter filter3 = new QFilter("nodetype", "=", "1");
                    DynamicObjectCollection cslschemes = QueryServiceHelper.query("bcm_cslscheme", "id,number,nodetype,longnumber", new QFilter[]{filter, filter3});
                    for (DynamicObject cslscheme : cslschemes) {
                        cachedCslSchemes.put(cslscheme.getString("number"), Optional.ofNullable(cslscheme));
                    }
                    Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(getModelId());
                    for (Long noPermCslSchemeId : noPermCslSchemeIds) {
                        // Turns a forbidden id into its number by scanning the rows just queried.
                        Optional<String> schemeNum = cslschemes.stream().filter(x -> x.getLong("id") == noPermCslSchemeId).map(x -> x.getString("number")).findFirst();
                        if (schemeNum.isPresent()) {
                            noPermCslSchme.add(schemeNum.get());
                        }
                    }
                }
            }
            //校验是否有效
            if (Objects.isNull(cachedCslSchemes.get(cslNumber)) ||
                    !cachedCslSchemes.get(cslNumber).isPresent()) {
                // A null entry means the number was not among the queried schemes, so the row is
                // reported as naming a scheme that does not exist.
                return Optional.of(ImportMsgUtils.notExistCslScheme());
            }
            //校验是否有权限
            if (noPermCslSchme.contains(cslNumber) && !MemberPermHelper.isModelAdmin(getModelId())) {
                return Optional.of(ImportMsgUtils.notPermCslScheme());
            } else {
                // Model administrators pass even for schemes in the no-permission set; the
                // accepted scheme row is attached to the bill for later steps.
                RowDataExtUtil.addCslScheme(bill, cachedCslSchemes.get(cslNumber).get());
            }

            //校验从属合并口径
            Object belongscheme = billData.get("belongscheme");
            // The subordinate scheme is optional, and a missing field or empty number skips these
            // checks; the main scheme is already attached even if a check below rejects the row.
            if (belongscheme != null) {
                String belongSchemeNum = SilentJSONUtils.cast(billData.get("belongscheme").toString(), LinkedHashMap.class).get("number").toString();
                if (StringUtils.isNotEmpty(belongSchemeNum)) {
                    if (Objects.isNull(cachedCslSchemes.get(belongSchemeNum)) ||
                            !cachedCslSchemes.get(belongSchemeNum).isPresent()) {
                        return Optional.of(ImportMsgUtils.notExistBelongCslScheme());
                    }
                    //无权限的口径除管理员外不能添加为从属口径
                    if (noPermCslSchme.contains(belongSchemeNum) && !MemberPermHelper.isModelAdmin(getModelId())) {
                        return Optional.of(ImportMsgUtils.notPermBelongCslScheme());
                    }
                    RowDataExtUtil.addBelongCslScheme(bill, cachedCslSchemes.get(belongSchemeNum).get());
                }
            }
        }
        return Optional.empty();
    }
}
