/*
 * Checks the consolidation scheme ("cslscheme") and the owning scheme ("belongscheme") on each
 * imported dimension member row. The checks run only for a CM import of a dimension other than the
 * entity tree, and only when that dimension has "opendimview" on. validate first checks the
 * selected import scheme, the row's scheme number and the permission level. It then fills a
 * per-instance cache of leaf schemes (nodetype "1") and a set of scheme numbers without
 * permission, and both are shared by all later rows. The resolved schemes are attached to the row
 * through RowDataExtUtil for later steps.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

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
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * 导入成员时校验合并方案及所属合并方案
 */
public class CslSchemeHieValidator extends AbstractDimensionImportValidator {

    //按编码缓存的底层合并方案
    private Map<String, Optional<DynamicObject>> cachedCslSchemes = new HashMap<>(16);

    //无权限的合并方案编码
    private Set<String> noPermCslSchme = new HashSet<>(16);

    @Override
    public Optional<String> validate(ImportBillData bill) {
        DimensionImportContext importContext = ImportContextHolder.getImportContext();
        //仅合并场景下、非组织维度且维度开启了视图时才校验
        if (!importContext.isCM() || "bcm_entitymembertree".equals(importContext.getEntityName()) || !importContext.getImportDimension().getBoolean("opendimview")){
            return Optional.empty();
        }
        // True when the row matches an existing member; this flag picks between the update rules
        // and the add rules below.
        boolean isExist = RowDataExtUtil.getExistingRecord(bill).isPresent();
        long modelId = importContext.getImportModel().getLong("id");
        long dimId = importContext.getImportDimension().getLong("id");
        String dimNum = importContext.getImportDimension().getString("number");
        DynamicObject importCslscheme = importContext.getImportCslscheme();
        Map<String, Object> billData;
        if (importCslscheme == null){
            return Optional.of(ImportMsgUtils.noChoiseCslscheme().getMessage());//未选择合并方案
        }
        long cslId = importCslscheme.getLong("id");
        billData = bill.getData();
        if (billData.get("cslscheme") == null){
            return Optional.of(ImportMsgUtils.isNullOfCslScheme());//合并方案为空
        }
        // The cell holds JSON text, which is parsed into a map to read its "number" key;
        // belongscheme and parent are read the same way below.
        String cslNumber = SilentJSONUtils.cast(billData.get("cslscheme").toString(), LinkedHashMap.class).get("number").toString();
        if (StringUtils.isEmpty(cslNumber)){
            return Optional.of(ImportMsgUtils.isNullOfCslSchemeNum());//合并方案编码为空
        }
        // The permission check uses the selected import scheme's id, not the row's number, and it
        // passes only when the returned level is exactly 2.
        if(CslSchemeServiceHelper.getCslPerm(modelId, dimId, cslId) !=2){
            return  Optional.of(ImportMsgUtils.notPermCslScheme());
        }
        // Locks on the validator so that concurrent rows do not fill the two shared collections at
        // the same time.
        synchronized (this){
            // A cache miss for this number reloads every leaf scheme of the model and dimension.
            // Entries are only ever added, so a number that is not a leaf scheme stays absent and
            // is rejected below.
            if (Objects.isNull(cachedCslSchemes.get(cslNumber))){
                QFilter filter = new QFilter("model.id","=",this.getModelId());
                filter.and("dimension","=",dimId);
                filter.and("nodetype","=","1");
                DynamicObjectCollection cslschemes = QueryServiceHelper.query("bcm_cslscheme",
                        "id,number,nodetype,longnumber",
                        filter.toArray());
                for (DynamicObject cslscheme : cslschemes) {
                    cachedCslSchemes.put(cslscheme.getString("number"),Optional.ofNullable(cslscheme));
                }
                // Ids without permission are turned into numbers through the leaf schemes just
                // queried. Ids not among those leaf schemes are dropped.
                Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(this.getModelId(), dimId);
                for (Long noPermCslSchemeId : noPermCslSchemeIds) {
                    Optional<String> schemeNum = cslschemes.stream()
                            .filter(x -> x.getLong("id") == noPermCslSchemeId)
                            .map(x -> x.getString("number")).findFirst();
                    if (schemeNum.isPresent()){
                        noPermCslSchme.add(schemeNum.get());
                    }
                }
            }
        }
        if (cachedCslSchemes.get(cslNumber) == null || !cachedCslSchemes.get(cslNumber).isPresent()){
            return Optional.of(ImportMsgUtils.notExistCslScheme());//合并方案不存在或者不是底层节点
        }
        String importCslNum = importCslscheme.getString("number");
        // Only a new member must carry the selected scheme, compared case-sensitively. For
        // example, with "CS01" selected and "CS02" in the row, the row fails; an existing member
        // skips this check.
        if (!isExist && !importCslNum.equals(cslNumber)) {
            return Optional.of(ImportMsgUtils.notCurrentCslScheme());
        }
        //记录合并方案
        RowDataExtUtil.addCslScheme(bill,cachedCslSchemes.get(cslNumber).get());

        //所属合并方案校验
        Object belongscheme = billData.get("belongscheme");
        if (belongscheme != null){
            String belongSchemeNum = SilentJSONUtils.cast(billData.get("belongscheme").toString(), LinkedHashMap.class).get("number").toString();
            if (cachedCslSchemes.get(belongSchemeNum) == null || !cachedCslSchemes.get(belongSchemeNum).isPresent()){
                return Optional.of(ImportMsgUtils.notExistBelongCslScheme());//所属合并方案不存在或者不是底层节点
            }
            // An owning scheme without permission is accepted only when the user is a model
            // administrator.
            if (noPermCslSchme.contains(belongSchemeNum) && !MemberPermHelper.isModelAdmin(this.getModelId())){
                return Optional.of(ImportMsgUtils.notPermBelongCslScheme());
            }
            // On update, the owning scheme must equal the selected scheme, ignoring case, so
            // "cs01" matches "CS01".
            if (isExist && !belongSchemeNum.equalsIgnoreCase(importCslNum)) {//更新场景
                return Optional.of(ImportMsgUtils.notCurrentBelongCslSchemeUpdate());
            }
            //新增场景
            String parentNum = SilentJSONUtils.cast(billData.get("parent").toString(), LinkedHashMap.class).get("number").toString();
            // Optional.get throws when RowDataExtUtil.getParent finds no parent, so a parent
            // record is required at this point.
            DynamicObject belCslDy = RowDataExtUtil.getParent(bill).get().getDynamicObject("belongscheme");
            // For a new member whose parent is not the dimension root (a parent number equal to
            // the dimension number), the parent's owning scheme, if set, must match the selected
            // scheme.
            if (!isExist && (!dimNum.equalsIgnoreCase(parentNum)) && belCslDy != null && !importCslNum.equalsIgnoreCase(belCslDy.getString("number"))) {
                return Optional.of(ImportMsgUtils.notCurrentBelongCslSchemeAdd());
            }
            //判断在不在所属范围
            if (isExist){
                long belCslId = cachedCslSchemes.get(belongSchemeNum).get().getLong("id");
                DynamicObject existDy = RowDataExtUtil.getExistingRecord(bill).get();
                // The allowed set is consulted only when the owning scheme differs from the stored
                // one. The new id must then be among the schemes that getallBelongOfAllMems
                // returns for this member number, and an empty set gives its own message.
                if (belCslId != existDy.getLong("belongscheme.id")){
                    String number = (String) bill.getData().get("number");
                    Set<Long> cslIds = BatchImportReadOnlyCache.getallBelongOfAllMems(modelId, dimId,
                            cslId, number, importContext.getEntityName());
                    if (CollectionUtils.isEmpty(cslIds)){
                        return Optional.of(ImportMsgUtils.noneBelongSchemeOfMem());
                    }
                    if (!cslIds.contains(belCslId)){
                        return Optional.of(ImportMsgUtils.notSuitBelongScheme());
                    }
                }
            }
            //记录所属合并方案
            RowDataExtUtil.addBelongCslScheme(bill,cachedCslSchemes.get(belongSchemeNum).get());
        }else{
            //所属合并方案为空则默认取当前导入的合并方案
            RowDataExtUtil.addBelongCslScheme(bill,importCslscheme);
        }
        return Optional.empty();
    }
}
