package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.sdk.epm.cm.adjust.model.node.SimpleDimMemberNode;
import kd.sdk.epm.cm.adjust.util.AdjustPluginExtProxyUtil;

/**
 * Shared spread behaviour for adjustment drafts: it propagates currency and merge-node values
 * between linked cells and validates typed dimension members.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    public void doUpMergeCellAfterOperation(Cell mergeCell, DimMemberNode dimMemNode) {
        // 修改合并节点，把 合并节点的公司EC带出组织维度，同时把组织维度值带出
        if (dimMemNode == null) {
            // Clearing the merge node also clears the row's Entity value.
            handleUpdateDimensionValue("Entity", mergeCell.getRow(), null);
        } else {
            // 合并节点的公司EC带出
            DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue("Currency", dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
            // The merge node's currency is stored on the merge cell as "id_number" under "ec", and
            // the bare id under "orgCurrency". This happens before the entity value is re-applied.
            if (defCurNode != null) {
                // 设置EC的单元属性
                mergeCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
                // 缓存orgCurrency --默认币种
                mergeCell.setUserObject("orgCurrency", defCurNode.getId());
            }
            // 重新赋值获取组织维度单元格中的值，更新组织维度单元属性
            String entityOldValue = getAdjustSheetHandler().getCellValue(mergeCell.getRow(), (Integer) createOrGetIndexMap().get("Entity"),
                    String.class);
            // Re-applies the current Entity text so that its derived values are recomputed against
            // the new merge node.
            handleUpdateDimensionValue("Entity", mergeCell.getRow(), entityOldValue);
        }
    }

    public void doUpEntityCellAfterOperation(Cell orgCell, DimMemberNode dimMemNode) {
        // Clearing the organization clears the row's Currency and the OLAP organization value.
        if (dimMemNode == null) {
            handleUpdateDimensionValue("Currency", orgCell.getRow(), null);
            updateOlapOrgCellVal(orgCell.getRow(), null, false);
        } else {
            // 组织EC带出 币种数据
            DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
            if (defCurNode != null) {
                // 设置EC的单元属性
                orgCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
                // 缓存orgCurrency --默认币种
                orgCell.setUserObject("orgCurrency", defCurNode.getId());
            }
            // 组织PC带出 币种数据
            DimMemberNode cvtCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(), dimMemNode.getProperty("cvtcurrency"));
            // A PC that does not resolve leaves any earlier "pc" attribute in place.
            if (cvtCurNode != null) {
                // 设置PC的单元属性
                orgCell.setUserObject("pc", cvtCurNode.getId() + "_" + cvtCurNode.getNumber());
            }
            // 组织带出 合并节点
            if (getAdjustModel().isMergeinspread() && getEffectiveSheet().getCell(orgCell.getRow(),
                    ((Integer) createOrGetIndexMap().get("bcm_mergenode")).intValue()) == null) {
                // Fills the merge node from the organization's parent only when merge is in the
                // spread and the merge-node cell is empty, so an existing cell is not overwritten.
                handleUpdateDimensionValue("bcm_mergenode", orgCell.getRow(), dimMemNode.getProperty("parentnumber"));
            }
            // 组织带出 币种
            if (isCurrInSpread()) {
                // In a relational process the row currency comes from the model's merge node, not
                // from the organization. If that merge node does not resolve, the currency is left
                // unchanged.
                if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                    //关联流程取合并节点的币种。
                    DimMemberNode mergeNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), getAdjustModel().getMergeId());
                    if (mergeNode != null) {
                        handleUpdateDimensionValue("Currency", orgCell.getRow(), mergeNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
                    }
                } else {
                    handleUpdateDimensionValue("Currency", orgCell.getRow(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
                }
            }
            /*
             * 联动更新OLAP组织维度的值
             */
            updateOlapOrgCellVal(orgCell.getRow(), dimMemNode.getId(), false);
        }
    }

    /**
     * 获取我的公司维度成员值
     *
     * @param dimMemberNode dimMemberNode
     * @param row           行号
     * @return 维度成员
     */
    public DimMemberNode getMyCompanyVarValue(DimMemberNode dimMemberNode, int row) {
        //我的公司
        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimMemberNode.getNumber())) {
            // Resolves the row's organization from the entity tree column's cached membid. A null
            // or 0 id leaves the variable unresolved.
            Cell entityHeader = getHeaderBySign("bcm_entitymembertree");
            Cell cell = getEffectiveSheet().getCell(row, entityHeader.getCol());
            Long orgId = (Long) cell.getUserObject("membid");
            if (orgId == null || orgId == 0) {
                return dimMemberNode;
            }
            //查询组织
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), orgId);
            // Maps the organization to the MYCOMPANY member with the same number. The returned
            // node keeps the input's show-name and show-number flags.
            IDNumberTreeNode t = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());
            DimMemberNode node = new DimMemberNode(t.getId(), t.getName(), t.getNumber());
            node.setLeaf(t.isLeaf());
            node.setStorageType(t.getStorageType());
            node.setShowName(dimMemberNode.isShowName());
            node.setShowNumber(dimMemberNode.isShowNumber());
            return node;
        }
        return dimMemberNode;
    }

    /**
     * 通过录入值获取维度成员信息
     *
     * @param dimNum     维度编号
     * @param entitySign 组织维度标识
     * @param input      录入值
     * @return DimMemberNode
     */
    public DimMemberNode resolveMemberMsgByInput(int row, String dimNum, String entitySign, Object input) {
        // 解析录入值
        Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNum, input);
        //非初始化页面且维度支持重定向时，将当前的维度成员转为重定向成员
        if (!isInitPage && AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
            dimMemSet = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNum)).collect(Collectors.toSet());
        }
        //我的公司
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            // A "my company" variable that cannot be mapped to the row's organization stays a
            // system variable and is dropped here. If nothing remains, the unresolved-member
            // message below is reported.
            dimMemSet = dimMemSet.stream().map(e -> getMyCompanyVarValue(e, row)).filter(e -> !SystemVarsEnum.isDimVarsByNumber(e.getNumber())).collect(Collectors.toSet());
        }
        // 解析不到维度成员
        if (dimMemSet.isEmpty()) {
            // A Long input that resolves to nothing returns null without collecting a message.
            if (!(input instanceof Long)) {
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]), dimNum,
                        input));
            }
            return null;
        }
        // 校验存储类型
        DimMemberNode tempNode = dimMemSet.iterator().next();
        // Order matters from here on: each validateInputValue call filters dimMemSet in place. A
        // later check sees only the members that passed the earlier ones, and the returned node is
        // taken from what finally remains.
        if (!validateInputValue(dimMemSet, d -> d.getStorageType() != StorageTypeEnum.LABEL)) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("维度“%1$s”下成员“%2$s”存储类型为标签成员。", "AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]),
                    dimNum, tempNode.getNumber()));
            return null;
        } else {
            // 非组织维度须为明细成员
            if (!"Entity".equals(dimNum) && !validateInputValue(dimMemSet, SimpleDimMemberNode::isLeaf)) {
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s 维度请选择明细成员。", "AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNum));
                return null;
            } else {
                // 校验成员权限
                if (("bcm_entitymembertree".equals(entitySign) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess()))
                        || validateInputValue(dimMemSet, d -> this.checkDimMemPerm(dimNum, d.getId()))) {
                    // Stays empty when the row's Account cell has no member. The dimension-scope
                    // check below then receives an empty account number.
                    String accountNum = "";
                    int accountIndex = (int) createOrGetIndexMap().get("Account");
                    Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
                    if (!(accountCell.getUserObject().getMemberFromUserObject() == null)
                            && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                        // 关联科目Number
                        accountNum = (String) getEffectiveSheet().getCell(row, accountIndex).getUserObject("membnumber");
                    }
                    // 录入值是否满足维度成员的类型以及规则
                    // 科目
                    if ("Account".equals(dimNum)) {
                        if (!validateInputValue(dimMemSet, dimMem -> !ConfigServiceHelper.resolverConfigParam(dimMem.getProperty("iscaltype")))) {
                            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s为计算类成员，不可录入。", "AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]),
                                    tempNode.getNumber()));
                            return null;
                        }
                        // Text, date and enum data types are rejected, so at least one member of
                        // another data type must remain.
                        if (!validateInputValue(dimMemSet, dimMem -> !DataTypeEnum.TXT.index.equals(dimMem.getProperty("datatype")) && !DataTypeEnum.DATETP.index.equals(dimMem.getProperty("datatype"))
                                && !DataTypeEnum.ENUMTP.index.equals(dimMem.getProperty("datatype")))) {
                            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]),
                                    tempNode.getNumber(), DataTypeEnum.getDataTypeEnumByIndex((String) tempNode.getProperty("datatype")).getName()));
                            return null;
                        }
                        //科目的借贷方向不能为无
                        if (!validateInputValue(dimMemSet, dimMem -> !DrCRDirectEnum.NONE.getOIndex().equals(dimMem.getProperty("drcrdirect")))) {
                            getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
                            return null;
                        }
                    } else if ("Entity".equals(dimNum)) {
                        // Each organization must carry both an EC value (currency property) and a
                        // PC value (cvtcurrency). Members missing either one are dropped.
                        if (!validateInputValue(dimMemSet,
                                dim -> dim.getProperty(DimTypesEnum.CURRENCY.getNumber()) != null && dim.getProperty("cvtcurrency") != null)) {
                            getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
                            return null;
                        }
                        if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                            Map<String, Set<Long>> effOrgCache = InvestServiceHelper.queryEffectiveOrgMapCache(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), getAdjustModel().getMergeId());
                            //忽略组织架构时只取第一个组织，否则校验节点在合并节点下是否有效且参与合并。
                            DimMemberNode firstNode = dimMemSet.iterator().next();
                            // With the org structure ignored, only the first surviving member is
                            // kept and the effective-org check is not applied.
                            if (getAdjustModel().isIgnoreOrgStruct()) {
                                dimMemSet = Collections.singleton(firstNode);
                            } else if (!validateInputValue(dimMemSet, dim -> effOrgCache.getOrDefault(dim.getNumber(), Collections.emptySet()).contains(dim.getId()))) {
                                getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下有效且参与合并的节点。", "AbstractRptAdjustDraftBasePlugin_115", "fi-bcm-formplugin", new Object[0]));
                                return null;
                            }
                        } else {
                            // DADJ and DEJE processes accept only non-leaf organizations.
                            if (("DADJ".equals(getAdjustModel().getProcess())
                                    || "DEJE".equals(getAdjustModel().getProcess()))
                                    && !validateInputValue(dimMemSet, dim -> !dim.isLeaf())) {
                                getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点", "AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
                                return null;
                            }
                            if (!validateInputValue(dimMemSet, org -> !MergeControlHelper.isQuoteLocked(getAdjustModel().getModelId(),
                                    getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), org.getId()))) {
                                getErrorCatcher().collectMsg(row, AdjustSceneVersionValidator.packErrorMsg((null == tempNode ? input : tempNode.getNumber()), getCtx().getFyNum(),
                                        getCtx().getPeriodNum()));
                                return null;
                            }
                        }
                    } else if ("AuditTrail".equals(dimNum)) {
                        // Only members whose datasource is "3" survive.
                        if (!validateInputValue(dimMemSet, dim -> "3".equals(dim.getProperty("datasource").toString()))) {
                            getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。", "AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin", new Object[0]));
                            return null;
                        }
                        // 校验录入成员是否满足审计线索科目的有效性
                        if (!validateInputValue(dimMemSet, dim -> checkAccountDimVal(row, dimNum, dim.getNumber()))) {
                            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("维度“%1$s”下的维度成员“%2$s”不符合科目有效性设置。",
                                    "AbstractRptAdjustDraftBasePlugin_123", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                            return null;
                        }
                    } else if ("Currency".equals(dimNum)) {
                        // PC and EC are matched case-sensitively, DC case-insensitively. Non-leaf
                        // currencies are also rejected.
                        if (!validateInputValue(dimMemSet,
                                mem -> mem.isLeaf() && !mem.getNumber().equals("PC")
                                && !mem.getNumber().equals("EC")
                                && !mem.getNumber().equalsIgnoreCase("DC"))) {
                            getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前币种不可为EC、DC、PC。", "AbstractRptAdjustDraftBasePlugin_100", "fi-bcm-formplugin", new Object[0]));
                            return null;
                        }
                    } else {
                        // 校验录入成员是否满足科目/审计线索的有效性
                        if (!validateInputValue(dimMemSet, dim -> checkAccountDimVal(row, dimNum, dim.getNumber()))) {
                            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("维度“%1$s”下的维度成员“%2$s”不符合科目有效性设置。",
                                    "AbstractRptAdjustDraftBasePlugin_123", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                            return null;
                        }
                    }
                    // 校验录入成员是否满足科目的分录分类有效维度组合配置
                    if (!checkAccountDimScope(row, dimNum, accountNum,
                            dimMemSet.stream().map(e -> e.getNumber()).collect(Collectors.toSet()))) {
                        getErrorCatcher().collectMsg(row,
                                String.format(
                                        ResManager.loadKDString("维度“%1$s”下成员%2$s不满足科目%3$s的分录分类有效维度组合配置。",
                                                "AbstractRptAdjustDraftBasePlugin_134", "fi-bcm-formplugin", new Object[0]),
                                        dimNum, tempNode.getNumber(), accountNum));
                        return null;
                    }
                } else {
                    getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。",
                            "AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                    return null;
                }
            }
        }
        // The extension hook receives the filtered set itself and may change it, so the return
        // value reflects its edits and may be null if it empties the set.
        dealValidateDimMemberNode(dimNum, dimMemSet);
        // Which member counts as first follows the set's iteration order.
        return dimMemSet.isEmpty() ? null : dimMemSet.iterator().next();

    }

    /**
     * 特殊成员后置处理，交由扩展插件处理
     *
     * @param dimNum    维度编号
     * @param dimMemSet 维度成员集合
     */
    @SDKMark
    protected void dealValidateDimMemberNode(String dimNum, Set<DimMemberNode> dimMemSet) {
        JSONObject _ctx = new JSONObject();
        _ctx.put("model", getCtx().getModelId());
        _ctx.put("cslscheme", getCtx().getCslId());
        _ctx.put("process", getAdjustModel().getProcess());
        // Template pages pass only model, consolidation scheme and process. Scene, year, period
        // and owning organizations are added only outside templates.
        if (!isAdjustTemplatePage()) {
            //非模板页面才传入场景、年、期间及所属组织
            _ctx.put("scene", getCtx().getScenarioId());
            _ctx.put("year", getCtx().getFyId());
            _ctx.put("period", getCtx().getPeriodId());
            _ctx.put("belongorglist", getAdjustModel().getBelongOrgList());
            _ctx.put("belongorg", getAdjustModel().getBelongOrg());
        }
        AdjustPluginExtProxyUtil.processSpcManualSpreadValidateDimMemberNode(_ctx, dimNum, dimMemSet);
    }

    /**
     * 校验维度成员权限
     *
     * @param dimNum dimNum
     * @param memberId memberId
     * @return 是否有权限
     */
    public Boolean checkDimMemPerm(String dimNum, Long memberId) {
        // Organizations in a relational process need read or write permission. Every other case
        // requires write permission.
        if ("Entity".equalsIgnoreCase(dimNum)
                && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
            return PermissionServiceImpl.getInstance(getModelId()).hasWriteOrReadPerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), memberId);
        } else {
            return PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), memberId);
        }
    }

    /**
     * 校验录入值的合法性
     * @param dimMemSet 维度成员集合
     * @param func  判断成员的方法
     * @return 是否校验通过
     */
    public boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
        // Removes every member that fails func from the caller's set, so each call narrows the set
        // that later checks and the caller see. It passes if at least one member survives. For
        // example, {A, B} where only B passes leaves {B} and returns true.
        dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
        return dimMemSet.size() > 0;
    }
}
