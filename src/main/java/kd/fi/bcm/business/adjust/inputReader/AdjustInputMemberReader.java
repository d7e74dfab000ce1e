package kd.fi.bcm.business.adjust.inputReader;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Resolves what is entered on adjustment lines in the reader's context (model, scenario, year,
 * period, and the "process" and "bcm_mergenode" of the adjustment handed down in it): the org a
 * line's data is stored under (olaporg) and the line amounts.
 */
public class AdjustInputMemberReader {

    private static final String OLAPORG = "olaporg";

    /** drcrdirect of an account whose balance lies on the credit side (credit plus, debit minus). */
    private static final String CREDIT_DIRECTION = "2";

    /** drcrdirect of an account without a debit/credit direction. */
    private static final String NONE_DIRECTION = "0";

    private final AdjustOperationContext defaultctx = new AdjustOperationContext();

    public AdjustInputMemberReader() {
    }

    /** A reader in the operation's context: its model, scenario, year, period and handed-down values. */
    public AdjustInputMemberReader(AdjustOperationContext ctx) {
        defaultctx.setModelId(ctx.getModelId());
        defaultctx.setScenarioId(ctx.getScenarioId());
        defaultctx.setFyId(ctx.getFyId());
        defaultctx.setPeriodId(ctx.getPeriodId());
        ctx.getUserObject().entries().forEach(e -> defaultctx.addUserObject(e.getKey(), e.getValue()));
    }

    public AdjustOperationContext getDefaultctx() {
        return defaultctx;
    }

    /**
     * The olaporg for an input: for an org id, the org's own olaporg (the merge node's direct child
     * it rolls up through for a process of an org relation, else the org itself); for a number, the
     * number when it is a valid olaporg (a direct child of the merge node, or the merge node,
     * taking part in the merge; for other processes any org), else null. Inputs of other keys are
     * returned as given.
     */
    public Object resolveInputValue(String key, Object value) {
        if (!OLAPORG.equals(key) || value == null) {
            return value;
        }
        String modelNum = defaultctx.getModelNum();
        boolean isRela = OrgRelaProcessMembPool.isRelaProcess((String) defaultctx.getProperty("process"));
        IDNumberTreeNode merge = BcmThreadCache.findNodeById(modelNum, "Entity", LongUtil.toLong(defaultctx.getProperty("bcm_mergenode")));
        if (value instanceof Number) {
            IDNumberTreeNode org = BcmThreadCache.findNodeById(modelNum, "Entity", ((Number) value).longValue());
            if (org == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            return isRela ? AdjustCheckServiceHelper.getParentDirectChild(merge.getNumber(), org.getLongNumber()) : org.getNumber();
        }
        String olapOrg = value.toString();
        if (!isRela) {
            return BcmThreadCache.findMemberByNum(modelNum, "Entity", olapOrg) == IDNumberTreeNode.NotFoundTreeNode ? null : olapOrg;
        }
        if (olapOrg.equals(merge.getNumber())) {
            return olapOrg;
        }
        for (IDNumberTreeNode child : merge.getChildren()) {
            if (olapOrg.equals(child.getNumber()) && !Boolean.FALSE.equals(child.getProperty("isparticipmerge"))) {
                return olapOrg;
            }
        }
        return null;
    }

    /**
     * Works out the summoney of the node from its debit and credit by the direction of its account:
     * debit minus credit, or credit minus debit on a credit-side account. An account without a
     * direction keeps only its summoney; a node without debit and credit keeps its summoney.
     */
    public void resolveInputMoney(CurrencyMoneyNode node) {
        IDNumberTreeNode account = BcmThreadCache.findMemberByNum(defaultctx.getModelNum(), "Account", node.getAccNum());
        String direction = String.valueOf(account.getProperty("drcrdirect"));
        if (NONE_DIRECTION.equals(direction)) {
            node.setDebit(null);
            node.setCredit(null);
            return;
        }
        if (node.getDebit() == null && node.getCredit() == null) {
            return;
        }
        BigDecimal debit = node.getDebit() == null ? BigDecimal.ZERO : node.getDebit();
        BigDecimal credit = node.getCredit() == null ? BigDecimal.ZERO : node.getCredit();
        node.setSummoney(CREDIT_DIRECTION.equals(direction) ? credit.subtract(debit) : debit.subtract(credit));
    }

    /**
     * Resolves the amounts before conversion, then converts them at the node's rate into the node's
     * amounts (and those of the other currencies at their own rates). A node without a rate keeps its own
     * amounts, resolved; when it may gain a new rate, its rate becomes its summoney over the summoney
     * before conversion; when it has no amount of its own, it notes that the amounts have no rate.
     */
    public ConvertMoneyNode resolveConvertInputMoney(ConvertMoneyNode node) {
        CurrencyMoneyNode before = node.getCvtBeforMoneyNode();
        resolveInputMoney(before);
        for (CurrencyMoneyNode other : node.getOtherMoneyNodeMap().values()) {
            if (other.getRate() != null) {
                convert(before, other, other.getRate());
            }
        }
        BigDecimal rate = node.getRate();
        if (rate != null) {
            convert(before, node, rate);
            return node;
        }
        resolveInputMoney(node);
        if (!node.isAutoGainNewRate() && node.getSummoney() == null && before.getSummoney() != null) {
            node.setErrorMsg(String.format(ResManager.loadKDString("科目“%s”没有汇率，金额无法折算。",
                    "AdjustInputMemberReader_0", "fi-bcm-business"), before.getAccNum()));
        }
        if (node.isAutoGainNewRate() && node.getSummoney() != null && before.getSummoney() != null
                && before.getSummoney().signum() != 0) {
            node.setRate(node.getSummoney().divide(before.getSummoney(), MathContext.DECIMAL64));
        }
        return node;
    }

    private static void convert(CurrencyMoneyNode before, CurrencyMoneyNode node, BigDecimal rate) {
        node.setDebit(before.getDebit() == null ? null : before.getDebit().multiply(rate));
        node.setCredit(before.getCredit() == null ? null : before.getCredit().multiply(rate));
        node.setSummoney(before.getSummoney() == null ? null : before.getSummoney().multiply(rate));
    }

    /**
     * The members of the dimension an input stands for: an id gives its member; a text its member of
     * that number, "name|number" as the editor shows a member included, else the members of that
     * name. None found: an empty set.
     */
    public Set<DimMemberNode> resolveDimMemInputValue(String dimNum, Object input) {
        Set<DimMemberNode> result = new LinkedHashSet<>(2);
        if (input == null || input.toString().trim().isEmpty()) {
            return result;
        }
        String modelNum = defaultctx.getModelNum();
        if (input instanceof Number) {
            IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, dimNum, ((Number) input).longValue());
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                result.add(DimMemberNode.of(dimNum, node));
            }
            return result;
        }
        String text = input.toString().trim();
        String number = text.contains("|") ? text.substring(text.lastIndexOf('|') + 1) : text;
        IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNum, number);
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            result.add(DimMemberNode.of(dimNum, node));
            return result;
        }
        for (IDNumberTreeNode member : MemberReader.getAllNodeByDimNum(dimNum, modelNum)) {
            if (text.equals(member.getName())) {
                result.add(DimMemberNode.of(dimNum, member));
            }
        }
        return result;
    }

    /** The one member an input stands for (the first when several), null when none. */
    public DimMemberNode resolveSingleDimMemInputValue(String dimNum, Object input) {
        Set<DimMemberNode> members = resolveDimMemInputValue(dimNum, input);
        return members.isEmpty() ? null : members.iterator().next();
    }

    /**
     * The dimensions of the model a float-scope input names: the rows picked in the dimension list
     * (by id), or a text of dimension numbers or names joined by commas (as the cell shows them);
     * parts naming no dimension are left out. Null for an empty input.
     */
    public MutiDimensionNode resolveFloatScopeInputValue(Object input) {
        if (input == null || input.toString().trim().isEmpty()) {
            return null;
        }
        SchemeContext sctx = SchemeContext.getInstanceThreadCahce(defaultctx.getModelId());
        MutiDimensionNode node = new MutiDimensionNode();
        if (input instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) input) {
                Dimension dim = sctx.getDimensionById(LongUtil.toLong(row.getPrimaryKeyValue()));
                if (dim != null) {
                    node.getMutiDimensionSet().add(dim);
                }
            }
            return node;
        }
        for (String part : input.toString().split("[,，]")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            Dimension dim = sctx.getDimensionByNumber(text);
            if (dim == null) {
                dim = sctx.getDimensions().stream().filter(d -> text.equals(d.getName())).findFirst().orElse(null);
            }
            if (dim != null) {
                node.getMutiDimensionSet().add(dim);
            }
        }
        return node;
    }

    /**
     * The member scope of a dimension an input stands for: a scope picked in the multi-member
     * picker as it is, or a text of member numbers joined by ";", each with its scope name in
     * brackets ("A(所有下级)", the scope left out for the member alone), as the cell shows it.
     * Null for an empty input or when no member of the text is found.
     */
    public DimensionScope resolveDimensionScopeInputValue(String dimNum, Object input) {
        if (input instanceof DimensionScope) {
            return (DimensionScope) input;
        }
        if (input == null || input.toString().trim().isEmpty()) {
            return null;
        }
        Dimension dim = SchemeContext.getInstanceThreadCahce(defaultctx.getModelId()).getDimensionByNumber(dimNum);
        if (dim == null) {
            return null;
        }
        DimensionScope scope = new DimensionScope(String.valueOf(defaultctx.getModelId()), dim);
        for (String part : input.toString().split("[;；]")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            int range = RangeEnum.VALUE_10.getValue();
            int open = text.indexOf('(');
            if (open > 0 && text.endsWith(")")) {
                String rangeName = text.substring(open + 1, text.length() - 1);
                for (RangeEnum r : RangeEnum.values()) {
                    if (r.getName().equals(rangeName)) {
                        range = r.getValue();
                    }
                }
                text = text.substring(0, open).trim();
            }
            IDNumberTreeNode member = BcmThreadCache.findMemberByNum(defaultctx.getModelNum(), dimNum, text);
            if (member != IDNumberTreeNode.NotFoundTreeNode) {
                scope.addDimeMemRange(member.getId(), range);
            }
        }
        return scope.isEmpty() ? null : scope;
    }
}
