/*
 * Static helpers for standing-book data: currency filtering, a descriptive label for an extension
 * model, and validation checks. canSaveDimComb and checkAutoConvert return a localized error
 * message, or an empty string when the input is acceptable. checkFlowAndPeriodSts throws
 * KDBizException instead. Organization numbers containing "_" are handled as shared organizations.
 * Scenario, year and period are read from the first element of the f7ValueMap arrays, keyed by
 * dimension number.
 */
package kd.fi.bcm.formplugin.standingbook.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.standingbook.enums.CanSaveCombineEnum;

import org.apache.commons.lang3.StringUtils;

public class StandingBookHelper {

    /**
     * 是具体的币种
     */
    public static boolean isSpecificCcy(String ccy) {
        // Returns true for any value other than the three codes "EC", "DC" and "PC", including
        // null.
        return !"EC".equals(ccy) && !"DC".equals(ccy) && !"PC".equals(ccy);
    }

    /**
     * 过滤非默认币种的数据
     */
    public static DataSet filterNonDefaultCcyData(DataSet dataSet, String modelNumber) {
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        Collection<IDNumberTreeNode> allOrgNode = MemberReader.getAllNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), modelNumber);
        final Set<Long> allOrgId = allOrgNode.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        // Both currency maps are built once for all entity members, so the per-row filter only
        // does map lookups.
        final Map<Long, DynamicObject> org_EC = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(modelId, allOrgId);
        final Map<Long, DynamicObject> org_PC = OrgCurrencyServiceHelper.getOrgParentCurrencys(modelId, allOrgId);

        FilterFunction function = new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String orgNum = row.getString("org");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNum);
                // Rows whose organization number cannot be resolved are dropped from the result.
                if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return false;
                }
                String dc;
                // A shared organization is compared against its parent currency; any other
                // organization is compared against its default currency. For example, an
                // organization whose default currency is CNY keeps only its CNY rows.
                if (orgNum.contains("_")) {
                    // 如果是共享组织，取路径中上一级的本币
                    dc = org_PC.get(orgNode.getId()).getString("number");
                } else {
                    dc = org_EC.get(orgNode.getId()).getString("number");
                }
                // StringUtils.equals is null-tolerant, so a row with a null currency matches only
                // a null currency number.
                return StringUtils.equals(row.getString("currency"), dc);
            }
        };
        return dataSet.filter(function);
    }

    /**
     * 拼接标签：是否参与合并、是否参与折算、唯一性字段
     */
    public static String buildLabelStr(ExtendsModel extendsModel, long modelId, boolean appendExtModel) {
        StringJoiner fieldSj = new StringJoiner("/");
        for (DimFieldEntry fieldEntry : extendsModel.getDimFieldEntry()) {
            // Only fields flagged for uniqueness are joined. For example, two such fields named
            // Entity and Account give "Entity/Account"; with no such fields, nothing follows the
            // colon.
            if (fieldEntry.getUniqueCheck()) {
                fieldSj.add(fieldEntry.getDimension().getName());
            }
        }
        for (ExtFieldEntry fieldEntry : extendsModel.getExtFieldEntry()) {
            if (fieldEntry.getUniqueCheck()) {
                fieldSj.add(fieldEntry.getExtField().getName());
            }
        }
        String uqField = String.format(ResManager.loadKDString("唯一性字段：%s", "ExtDataStandingBookResultPlugin_25", "fi-bcm-formplugin"), fieldSj.toString());

        IDNumberTreeNode extGroup = MemberReader.findMemberById(modelId, "bcm_structofextend",
                Long.valueOf(extendsModel.getExtendsGroup()));
        // A missing isparticipmerge property is shown as "否" (no), the same as false.
        final String isMerge = String.format(ResManager.loadKDString("模型参与合并：%s", "ExtDataStandingBookResultPlugin_26", "fi-bcm-formplugin"),
                extGroup.getProperty("isparticipmerge") != null && (boolean) extGroup.getProperty("isparticipmerge")
                        ? ResManager.loadKDString("是", "ExtDataStandingBookResultPlugin_27", "fi-bcm-formplugin")
                        : ResManager.loadKDString("否", "ExtDataStandingBookResultPlugin_28", "fi-bcm-formplugin"));
        final String isConvert = String.format(ResManager.loadKDString("模型参与折算：%s", "ExtDataStandingBookResultPlugin_29", "fi-bcm-formplugin"),
                extendsModel.getIsConvert() ? ResManager.loadKDString("是", "ExtDataStandingBookResultPlugin_27", "fi-bcm-formplugin")
                        : ResManager.loadKDString("否", "ExtDataStandingBookResultPlugin_28", "fi-bcm-formplugin"));
        StringJoiner sj = new StringJoiner(" | ");
        if (appendExtModel) {
            sj.add(String.format(ResManager.loadKDString("拓展数据模型：%s", "StandingBookHelper_0", "fi-bcm-formplugin"), extendsModel.getName()));
        }
        // The label order is: the optional model name, then merge, conversion and unique fields,
        // separated by " | ".
        return sj.add(isMerge).add(isConvert).add(uqField).toString();
    }

    /**
     * 是否是数字类型
     */
    public static boolean isNumberType(String fieldType) {
        // Matches the field type against the index strings of four DataTypeEnum constants.
        return StringUtils.equalsAny(fieldType, DataTypeEnum.DEFAULT.index, DataTypeEnum.CURRENCY.index,
                DataTypeEnum.UNCURRENCY.index, DataTypeEnum.PROPORTION.index);
    }

    /**
     * 是否可保存数据
     *
     * @param orgNumber     组织原始编码，包括了共享组织
     * @param process       过程维度编码
     * @param audit         审计轨迹维度编码
     * @return 错误提示，可保存时为空串
     */
    public static String canSaveDimComb(String modelNumber, String orgNumber, String process, String audit,
                                        HashMap<String, String[]> f7ValueMap) {
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        // For a shared organization, only the part before the first underscore is looked up; for
        // example, "1001_2001" resolves "1001".
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber.contains("_") ?
                orgNumber.split("_")[0] : orgNumber);
        CanSaveCombineEnum combineEnum = CanSaveCombineEnum.getCombineEnum(modelNumber, process, audit);
        // An unclassified process and audit pair is rejected before any organization-based rule is
        // checked.
        if (combineEnum == null) {
            return String.format(ResManager.loadKDString("“%1$s，%2$s”的维度组合不允许保存数据。", "ExtDataStandingBookResultPlugin_8", "fi-bcm-formplugin"),
                    process, audit);
        }
        // For a leaf organization, only the mergeUnitAdj scenario is refused. Every other scenario
        // passes without a merge-source lookup.
        if (orgNode.isLeaf()) {
            if (combineEnum == CanSaveCombineEnum.mergeUnitAdj) {
                return String.format(ResManager.loadKDString("%s：明细组织不可进行合并单元调整抵销。", "ExtDataStandingBookResultPlugin_9", "fi-bcm-formplugin"), orgNumber);
            }
        } else {
            // f7ValueMap must hold non-empty scenario, year and period arrays, but they are read
            // only for non-leaf organizations.
            Long sceneId = MemberReader.findScenaMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
            Long yearId = MemberReader.findFyMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
            Long periodId = MemberReader.findPeriodMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
            Long orgId = orgNode.getId();
            MergeDataSourceEnum mergeSource = MergeControlHelper.getMergeSource(modelId, sceneId, yearId, periodId, orgId);
            // A SIRpt merge source blocks reportInput, and a CSTE merge source blocks
            // merge2ChildAdj. Any other pairing falls through to the empty string.
            if (MergeDataSourceEnum.SIRpt == mergeSource && combineEnum == CanSaveCombineEnum.reportInput) {
                return String.format(ResManager.loadKDString("%s：合并数据来源为报表汇总，不允许报表过程录入数据。", "ExtDataStandingBookResultPlugin_10", "fi-bcm-formplugin"), orgNode.getNumber());
            } else if (MergeDataSourceEnum.CSTE == mergeSource && combineEnum == CanSaveCombineEnum.merge2ChildAdj) {
                return String.format(ResManager.loadKDString("%s：合并数据来源为合并录入，不允许合并对下级调整抵销。", "ExtDataStandingBookResultPlugin_30", "fi-bcm-formplugin"),
                        orgNode.getNumber());
            }
        }
        return "";
    }

    /**
     * 检查拓展数据模型是否支持折算、组织是否开启了自动折算
     *
     * @param orgNumber    原始组织编码，包括共享组织
     * @return 错误提示，可录入时为空串
     */
    public static String checkAutoConvert(long modelId, ExtendsModel extendsModel, String orgNumber, HashMap<String, String[]> f7ValueMap) {
        // A convertible model is rejected at once, before any organization or period lookup.
        if (extendsModel.getIsConvert()) {
            return String.format(ResManager.loadKDString("拓展数据模型“%s”支持折算，不允许直接录入折算币数据。", "ExtDataStandingBookResultPlugin_11", "fi-bcm-formplugin"),
                    extendsModel.getNumber());
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
        // For a shared organization, the auto-convert check runs on the parent of the node whose
        // parent_son number equals orgNumber. If no share node matches, it falls back to the
        // parent of the looked-up node.
        if (orgNumber.contains("_")) {
            // 共享组织
            if (StringUtils.equals(orgNode.getParent_SonNumber(), orgNumber)) {
                orgNode = orgNode.getParent();
            } else {
                orgNode = orgNode.getShareNodes().stream().filter(s -> StringUtils.equals(s.getParent_SonNumber(), orgNumber))
                        .findFirst().orElse(orgNode).getParent();
            }
        }
        Long sceneId = MemberReader.findScenaMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
        Long yearId = MemberReader.findFyMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(modelNumber, f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
        if (ExchangeQueryHelper.getAutoConvert(modelId, sceneId, yearId, periodId, SimpleVo.newOne(orgNode))) {
            // The message reports the original orgNumber, not the parent that was actually
            // checked.
            return String.format(ResManager.loadKDString("组织“%s”开启了自动折算，不允许直接录入折算币数据。", "ExtDataStandingBookResultPlugin_12", "fi-bcm-formplugin"), orgNumber);
        }
        return "";
    }

    /**
     * 判断拓展数据模型是否被 bcm_papertemplate 引用
     */
    public static Boolean isExtModelUsedForIntrPaper(ExtendsModel extendsModel) {
        long extModelId = extendsModel.getId();
        // Finds paper templates whose mergenode field equals the model id.
        QFBuilder qf = new QFBuilder("mergenode", "=", extModelId);
        return QueryServiceHelper.exists("bcm_papertemplate", qf.toArray());
    }

    /**
     * 检查流程、期间状态
     */
    public static void checkFlowAndPeriodSts(Long modelId, Long sceneId, Long yearId, Long periodId, McStatus mcStatus, String orgNumber) {
        // Period status is checked first, so a closed period is reported even when the flow is
        // also submitted.
        if (!PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, sceneId, yearId, periodId, "datastatus")) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s：组织期间未开启或已关闭，无法修改数据。", "ExtDataStandingBookResultPlugin_15", "fi-bcm-formplugin"), orgNumber));
        }
        // A null mcStatus skips the flow check entirely.
        if (mcStatus != null && mcStatus.getFlow().isSubmit()) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织流程已提交，无法修改数据。", "ExtDataStandingBookResultPlugin_16", "fi-bcm-formplugin"), orgNumber));
        }
    }

}
