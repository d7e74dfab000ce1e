/*
 * Builds the data for a check detail view from one check record. packageRowData splits the
 * record's entry rows into groups, then into my side and opposite side by internal company. It
 * merges rows that match on the configured columns, pairs the two sides by sequence, orders a
 * debit/credit list and wraps each group with its computed differences in a GroupData.
 * getCellShowValue renders one cell, reading the header row for header columns, the entry row
 * otherwise, and GroupData for difference columns. Merging overwrites the first row of each merged
 * set in place and records the absorbed entry ids in a map handed to GroupData.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.check.api.CheckRecordEntityHelper;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DiffTypeEnum;
import kd.fi.bcm.common.enums.check.CheckSumStatusEnum;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @className: CheckDetailHelper
 * @description: 核对明细帮助类
 *
 */
public class CheckDetailHelper {

    /**
     * 按照这些维度分组
     */
    private static final Set<String> defaultGroupDims = Sets.newHashSet(
            "entryaccount",
            // 审计调整
            "entryaudittrail",
            // 变动类型
            "entrychangetype",
            // 数据来源
            "entrydatasort",
            // 多GAAP
            "entrymultigaap",
            // 自定义维度
            "entrydim1",
            "entrydim2",
            "entrydim3",
            "entrydim4",
            "entrydim5",
            "entrydim6"
    );
    /***
     * 核对单抬头查询字段
     */
    public static final String RECORD_SELECT_FIELDS =
            "id,number,"
                    + // id,编号
                    "model.id,"
                    + // 模型
                    "checktmpl.id,"
                    + // 核对模板
                    "checktmpl.name,"
                    + // 核对模板
                    "checktmpl.number,"
                    + // 核对模板
                    "entity.id,"
                    + // 核对实体
                    "entity.number,"
                    + "entity.name,"
                    + "entity.longnumber,"
                    + "myentity.id,"
                    + // 本方
                    "myentity.number,"
                    + "myentity.name,"
                    + "myentity.longnumber,"
                    + " " +
                    "oppositeentity.id,"
                    +   // 对方企业
                    "oppositeentity.number,"
                    + "oppositeentity.name,"
                    + "oppositeentity.longnumber,"
                    + "cvtdifmoney,"
                    + // 转换后差异金额
                    " "
                    + "adjustnumber, "
                    +    // 调整后差异数
                    "diffmode, "
                    + // 差异方向
                    "diffmethod,"
                    + // 差异处理方式
                    "status, "
                    + // 核对状态
                    "isautoelim, "
                    + // 合并至上级
                    "modifier.name, "
                    + // 修改人
                    "modifytime, "
                    + // 修改时间
                    "mark";//备注

    /**
     * 核对明细查询字段
     */
    public static final String ENTRY_SELECT_FIELDS = "id,"
            + "entryentity.id as entryid,"
            + "entryentity.entrydebitaccout.id as entrydebitaccout.id,"        // 借方科目
            + "entryentity.entrymyaccount.id as entrymyaccount.id,"        // 本方科目
            + "entryentity.entrycreditaccout.id as entrycreditaccout.id,"    // 贷方科目
            + "entryentity.entrydebit as entrydebit,"        // 借方金额
            + "entryentity.entrycredit as entrycredit,"        // 贷方金额
            + "entryentity.entrydebelimval as entrydebelimval,"   // 借方抵消金额
            + "entryentity.entrycreelimval as entrycreelimval,"    // 贷方抵消金额
            + "entryentity.entryaudittrail.id as entryaudittrail.id,"            // 审计调整
            + "entryentity.entrychangetype.id as entrychangetype.id,"        // 变动类型
            + "entryentity.entrydim1.id as entrydim1.id,"        // 自定义维度1
            + "entryentity.entrydim2.id as entrydim2.id,"        // 自定义维度2
            + "entryentity.entrydim3.id as entrydim3.id,"        // 自定义维度3
            + "entryentity.entrydim4.id as entrydim4.id,"        // 自定义维度4
            + "entryentity.entrydim5.id as entrydim5.id,"        // 自定义维度5
            + "entryentity.entrydim6.id as entrydim6.id,"        // 自定义维度6
            + "entryentity.entrycompany.id as entrycompany.id,"        // 内部公司
            + "entryentity.entryprocess.id as entryprocess.id,"        // 流程
            + "entryentity.entrymultigaap.id as entrymultigaap.id,"        // 多GAAP(规则)
            + "entryentity.entrydatasort.id as entrydatasort.id,"        // 数据来源
            + "entryentity.entryscene.id as entryscene.id,"        // 场景
            + "entryentity.entryyear.id as entryyear.id,"        // 财年
            + "entryentity.entryperiod.id as entryperiod.id,"        // 期间
            + "entryentity.entrymycompany.id as entrymycompany.id,"    // 我方企业
            + "entryentity.entryorg.id as entryorg.id,"    // 本方企业
            + "entryentity.entrydiffmode as entrydiffmode,"    // 调节方向
            + "entryentity.entrydiffmethod as entrydiffmethod,"    // 调节方式
            + "entryentity.entrymyecmoney as entrymyecmoney,"    // 我方归母抵消
            + "entryentity.entryopecmoney as entryopecmoney,"    // 对方归母抵消
            + "entryentity.entrymycvtpath as entrymycvtpath,"    // 我方币种转换
            + "entryentity.entryopcvtpath as entryopcvtpath,"    // 对方币种转换
            + "entryentity.entryocmoney as entryocmoney,"    // 差异金额
            + "entryentity.entrymycvtmoney as entrymycvtmoney,"    // 我方折本位
            + "entryentity.entryopcvtmoney as entryopcvtmoney,"    // 对方折本位
            + "entryentity.difftype as difftype,"    // 差异类型
            + "entryentity.seq as seq,"  // 序号
            + "entryentity.groupkey as groupkey"; // 分组key


    /**
     * Returns true only for the "sum_page" source, and then only when my entity's direct merge
     * path under the record's entity sorts after the opposite entity's. Any other fromPage, null
     * included, gives false without a lookup; packageRowData uses the result to decide which rows
     * count as my side.
     */
    public static boolean isChangeMyop(DynamicObject checkRecord, String fromPage) {

        if ("sum_page".equals(fromPage)) {
            // 我方是否对比穿透
            // 1. 我方\对方合并直接路径单
            String myMergeDirectOrg = EntityServiceHelper.getMergeDirectLongNumber(checkRecord.getString("entity.longnumber"),
                    checkRecord.getString("myentity.longnumber"));
            // The test is plain String.compareTo on the two long numbers, so with equal prefixes a
            // path ending in "B" sorts after one ending in "A" and causes the swap, while equal
            // paths do not.
            String opMergeDirectOrg = EntityServiceHelper.getMergeDirectLongNumber(checkRecord.getString("entity.longnumber"),
                    checkRecord.getString("oppositeentity.longnumber"));
            // 2. 如果我方值大于对方值，表示需要对调
            return myMergeDirectOrg.compareTo(opMergeDirectOrg) > 0;
        }
        return false;
    }

    /**
     * 封装为左右形式单据体数据
     */
    @SuppressWarnings("unchecked")
    public static List<GroupData> packageRowData(Long modelId, DynamicObjectCollection entryentity,
                                                 DynamicObject checkRecord,
                                                 Map<Long, DynamicObject> tmplMap,
                                                 Map<String, Integer> signIndexConfig,
                                                 Boolean isMyop,
                                                 String fromPage) {
        // 是否需要本方对比穿透 true: 需要互换模式
        boolean isChangeMyop = isChangeMyop(checkRecord, fromPage);
        // 1. 获取对方组织编码
        String opNumber = checkRecord.getString("oppositeentity.number");
        // 2. 获取对方内部公司成员
        IDNumberTreeNode opMemberTreeNode = MemberReader.findMemberByNumber(
                MemberReader.findModelNumberById(modelId), "InternalCompany", opNumber);
        // 3. 设置对方成员范围
        Set<Long> opMemberIds = opMemberTreeNode.getShareNodes().stream()
                .map(IDNumberTreeNode::getId)
                .collect(Collectors.toSet());
        // Adding the opposite company's own id to its shared nodes' ids lets the side test below
        // accept rows booked against the member itself or any of its shared copies.
        opMemberIds.add(opMemberTreeNode.getId());
        // 获取核对模板
        DynamicObject checkTmpl = tmplMap.get(checkRecord.getLong("id"));
        // Templates are keyed by the check record id. With no template the config is "", so when
        // no row has a stored group key every row lands in one group keyed "", and
        // calculateGroupDiff treats the record as not single debit/credit.
        String checkconfig = checkTmpl == null ? "" : checkTmpl.getString("checktmpl.checkconfig");
        // 拼装结果集
        List<GroupData> result = new ArrayList<>(16);
        // 非老数据走分组字段
        boolean isHasGroupKey = entryentity.stream().anyMatch(e -> e.getString("groupkey") != null
                && !" ".equals(e.getString("groupkey")));
        // 分组
        Map<String, Map<Boolean, List<DynamicObject>>> collect =
                entryentity.stream().collect(
                        Collectors.groupingBy(
                                e -> isHasGroupKey ? e.getString("groupkey")
                                        : getGroupKeyByConfig(e, checkconfig),
                                Collectors.groupingBy(
                                        // 是否需要互换值，如果需要互换，则我方获取的是对方模式
                                        e -> isChangeMyop == !opMemberIds.contains(e.getLong("entrycompany" +
                                                ".id")))));
        // 按分组key排序
        Map<String, Map<Boolean, List<DynamicObject>>> sortedMap = new TreeMap<>(String::compareTo);
        // Stored group keys are used as soon as any one row has a key that is neither null nor a
        // single space. The inner key is isChangeMyop == !contains(company): without a swap, TRUE
        // holds rows whose internal company is in the opposite member set; with a swap, TRUE holds
        // the remaining rows. TRUE is read as my side below. The TreeMap orders groups by key as
        // strings, so "101" comes before "2".
        sortedMap.putAll(collect);
        // 遍历分组数据
        sortedMap.forEach((groupKey, m) -> {
            // map : 合并后分录id - 被合并分录ids
            Map<Long, Set<Long>> checkEntryIdMap = new HashMap<>(16);
            // 结果集 - 1
            List<Pair<DynamicObject, DynamicObject>> myopData = new ArrayList<>(16);
            // A group may hold rows of only one side, so a missing bucket becomes an empty list
            // and the merge and pairing still work.
            List<DynamicObject> my = m.get(Boolean.TRUE) == null ? new ArrayList<>(1) : m.get(Boolean.TRUE);
            List<DynamicObject> op =
                    m.get(Boolean.FALSE) == null ? new ArrayList<>(1) :
                            m.get(Boolean.FALSE);
            // Both sides write into the same checkEntryIdMap, which maps each kept row's entry id
            // to all ids folded into it. The returned lists hold unmerged difference rows first,
            // then one row per merge key.
            my = mergeDataByColumnConfig(my, signIndexConfig, checkEntryIdMap);
            op = mergeDataByColumnConfig(op, signIndexConfig, checkEntryIdMap);
            // 根据分录序号正序排序 顺序不对，展示的借贷可能会有问题
            op.sort(Comparator.comparing(e -> e.getInt("seq")));
            // After merging, a row's seq is that of the first row in its merge set; the index
            // pairing below depends on this order.
            my.sort(Comparator.comparing(e -> e.getInt("seq")));
            // 遍历左右分录，填充结果集
            for (int i = 0; i < Math.max(my.size(), op.size()); i++) {
                // Pairing is by position: 3 my rows and 1 opposite row give (my0, op0), (my1,
                // null), (my2, null), and getCellShowValue shows null padding as empty entry
                // columns.
                Pair<DynamicObject, DynamicObject> p = Pair.onePair(i < my.size() ? my.get(i) : null,
                        i < op.size() ? op.get(i) : null);
                myopData.add(p);
            }
            // 结果集 - 2
            List<DynamicObject> allData = new ArrayList<>(16);
            // 差异项
            List<DynamicObject> myDiffitem = my.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            // Difference rows leave these lists so the debit/credit split and the group difference
            // use only rows with amounts; the pairs already built are not affected.
            my.removeAll(myDiffitem);
            List<DynamicObject> opDiffitem = op.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            op.removeAll(opDiffitem);
            // 根据借贷给左右数据分组
            Map<Boolean, List<DynamicObject>> mydcGroup = my.stream().collect(Collectors.groupingBy(e -> e.getLong(
                    "entrydebitaccout.id") != 0));
            // A row counts as debit when it has a debit account id; any row with debit account id
            // 0 goes to the credit bucket.
            Map<Boolean, List<DynamicObject>> opdcGroup = op.stream().collect(Collectors.groupingBy(e -> e.getLong(
                    "entrydebitaccout.id") != 0));
            // Missing buckets become empty lists, so each side always has a debit list and a
            // credit list.
            List<DynamicObject> myD = mydcGroup.get(Boolean.TRUE) == null ? new ArrayList<>(1) :
                    mydcGroup.get(Boolean.TRUE);
            List<DynamicObject> myC = mydcGroup.get(Boolean.FALSE) == null ? new ArrayList<>(1) :
                    mydcGroup.get(Boolean.FALSE);
            List<DynamicObject> opD = opdcGroup.get(Boolean.TRUE) == null ? new ArrayList<>(1) :
                    opdcGroup.get(Boolean.TRUE);
            List<DynamicObject> opC = opdcGroup.get(Boolean.FALSE) == null ? new ArrayList<>(1) :
                    opdcGroup.get(Boolean.FALSE);
            // 根据分录序号正序排序
            myD.sort(Comparator.comparing(e -> e.getInt("seq")));
            myC.sort(Comparator.comparing(e -> e.getInt("seq")));
            opD.sort(Comparator.comparing(e -> e.getInt("seq")));
            opC.sort(Comparator.comparing(e -> e.getInt("seq")));
            // 排序
            // 我方借方 + 对方贷方
            allData.addAll(myD);
            // allData runs my debits, opposite credits, my credits, opposite debits, each block in
            // seq order.
            allData.addAll(opC);
            // 我方贷方 + 对方借方
            allData.addAll(myC);
            allData.addAll(opD);
            // Difference rows were taken out earlier, so they go last, my side before opposite
            // side.
            allData.addAll(myDiffitem);
            allData.addAll(opDiffitem);
            // 计算分组差异
            Pair<BigDecimal, BigDecimal> groupDiffPair = calculateGroupDiff(my, op, checkTmpl);
            // isMyop is passed through unchanged and does not depend on the isChangeMyop value
            // computed here.
            GroupData groupData = new GroupData(myopData, allData, groupDiffPair, isMyop, checkEntryIdMap);
            result.add(groupData);
        });
        // One GroupData per distinct group key in key order; an empty entry collection gives an
        // empty list.
        return result;
    }

    /**
     * 根据配置维度标识构造组内聚合分组key
     * 1 2 3 4 5 6 7 10 11
     *
     * @param e 分录对象
     * @return 分组标识
     */
    public static String getGroupKeyByConfig(DynamicObject e, String checkconfig) {
        // The key joins the selected ids in this fixed order with no separator. Code 1 is matched
        // as a whole number so that 10 and 11 do not select it; the others are looked up with
        // contains on the raw config string. An empty config gives "" for every row. Entity
        // fields never take part.
        return (hasConfigCode(checkconfig, "1") ? e.getString("entrydim1.id") : "") +
                (checkconfig.contains("2") ? e.getString("entrydim2.id") : "") +
                (checkconfig.contains("3") ? e.getString("entrydim3.id") : "") +
                (checkconfig.contains("4") ? e.getString("entrydim4.id") : "") +
                (checkconfig.contains("5") ? e.getString("entrydim5.id") : "") +
                (checkconfig.contains("6") ? e.getString("entrydim6.id") : "") +
                (checkconfig.contains("7") ? e.getString("entryaudittrail.id") : "") +
                (checkconfig.contains("10") ? e.getString("entrydatasort.id") : "") +
                (checkconfig.contains("11") ? e.getString("entrymultigaap.id") : "");
        // 实体不需要参与分组
    }

    /**
     * Matches code only as a whole digit run: for config "10,11" code "1" does not match, for
     * "1,10" it does. Commas, spaces or letters around the code all count as boundaries.
     */
    private static boolean hasConfigCode(String checkconfig, String code) {
        // Quoting makes regex characters in the code literal, and the lookbehind and lookahead
        // reject a digit on either side. A new Pattern is compiled on every call.
        return Pattern.compile("(?<!\\d)" + Pattern.quote(code) + "(?!\\d)").matcher(checkconfig).find();
    }


    /**
     * 计算本方,对方组内差异量
     *
     * @param my 我方
     * @param op 对方
     */
    private static Pair<BigDecimal, BigDecimal> calculateGroupDiff(List<DynamicObject> my, List<DynamicObject> op,
                                                                   DynamicObject checkTmpl) {

        // A missing template counts as not single debit/credit. Null debit and credit amounts
        // count as zero in the totals below.
        Boolean issingledc = checkTmpl != null && checkTmpl.getBoolean("checktmpl.issingledc");
        BigDecimal abSum = BigDecimal.ZERO;
        BigDecimal baSum = BigDecimal.ZERO;
        BigDecimal abOcSum = BigDecimal.ZERO;
        BigDecimal baOcSum = BigDecimal.ZERO;
        // Difference rows are skipped here as well, so lists with or without them give the same
        // totals.
        for (DynamicObject dy : my) {
            if (isDiffitem(dy)) {
                continue;
            }
            BigDecimal entrycredit =
                    dy.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrycredit");
            BigDecimal entrydebit =
                    dy.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrydebit");
            // Each row adds credit minus debit: a row with credit 100 adds 100 and one with debit
            // 40 adds -40, giving abSum 60.
            abSum = abSum.add(entrycredit.subtract(entrydebit));
            BigDecimal ocValue = dy.getBigDecimal("entryocmoney");
            // With debit zero, entryocmoney is added as is; on a debit row it is subtracted.
            abOcSum = abOcSum.add(entrydebit.compareTo(BigDecimal.ZERO) == 0 ? ocValue : ocValue.negate());
        }
        for (DynamicObject dy : op) {
            if (isDiffitem(dy)) {
                continue;
            }
            BigDecimal entrycredit =
                    dy.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrycredit");
            BigDecimal entrydebit =
                    dy.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrydebit");
            // The opposite side is totalled the same way into baSum and baOcSum.
            baSum = baSum.add(entrycredit.subtract(entrydebit));
            BigDecimal ocValue = dy.getBigDecimal("entryocmoney");
            baOcSum = baOcSum.add(entrydebit.compareTo(BigDecimal.ZERO) == 0 ? ocValue : ocValue.negate());
        }
        // 作差, 如果单借单贷,直接相加
        BigDecimal diffAmount = issingledc ? abSum.add(baSum) : abSum.subtract(baSum.negate());
        // Subtracting the negated opposite total equals adding it, so both branches give my total
        // plus opposite total: abSum 60 with baSum -60 gives 0, with baSum -50 gives 10. The
        // original currency difference is formed the same way.
        BigDecimal ocDiffAmount = issingledc ? abOcSum.add(baOcSum) : abOcSum.subtract(baOcSum.negate());
        return Pair.onePair(diffAmount, ocDiffAmount);
    }

    /**
     * 核对明细合并
     */
    private static List<DynamicObject> mergeDataByColumnConfig(List<DynamicObject> dynamicObjects,
                                                               Map<String, Integer> signIndexConfig,
                                                               Map<Long, Set<Long>> checkEntryIdMap) {
        // Returns difference rows unchanged first, then one row per merge key; empty input gives
        // an empty list. Difference rows are removed from the passed list, so the caller's list
        // changes.
        List<DynamicObject> result = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            List<DynamicObject> diffitems = dynamicObjects.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            dynamicObjects.removeAll(diffitems);
            result.addAll(diffitems);

            // The part after the first underscore is taken, so "my_entrydim1" becomes "entrydim1"
            // and "a_b_c" becomes "b"; keys without an underscore stay as they are.
            Set<String> signSet = signIndexConfig.keySet().stream().map(
                    e -> e.contains("_") ? e.split("_")[1] : e).collect(Collectors.toSet());
            // 真正用到的分组维度
            Set<String> realGroupDims = new HashSet<>(16);
            // Only configured columns also in defaultGroupDims form the merge key. If none do,
            // every row gets the key "" and the whole side collapses into one row.
            signSet.forEach(e -> {
                if (defaultGroupDims.contains(e)) {
                    realGroupDims.add(e);
                }
            });
            // 按不同维度给核对明细分组
            Map<String, List<DynamicObject>> groupedMap = dynamicObjects.stream().collect(Collectors.groupingBy(
                    e -> {
                        // The key joins the chosen dimensions' member ids with no separator in the
                        // HashSet's iteration order, which stays the same for every row within one
                        // call, so equal values give equal keys.
                        StringBuilder key = new StringBuilder();
                        realGroupDims.forEach(dim -> {
                            if ("entryaccount".equalsIgnoreCase(dim)) {
                                // For the account column the key part is the debit account id
                                // followed by the credit account id, each skipped when empty.
                                key.append(StringUtils.isEmpty(e.getString("entrydebitaccout.id")) ? "" : e.getString(
                                        "entrydebitaccout.id")).append(StringUtils.isEmpty(e.getString("entrycreditaccout.id")) ?
                                        "" : e.getString("entrycreditaccout.id"));
                            } else {
                                key.append(StringUtils.isEmpty(e.getString(dim + ".id")) ? "" : e.getString(dim + ".id"));
                            }
                        });
                        return key.toString();
                    }
            ));
            groupedMap.forEach((k, l) -> {
                if (!CollectionUtils.isEmpty(l)) {
                    // The first row of each set is kept and overwritten with the sums, nulls as
                    // zero, so the input object changes in place. Two rows with debit 30 and 70
                    // and the same key become one row with debit 100, keeping the first row's ids
                    // and seq.
                    DynamicObject dy = l.get(0);
                    dy.set("entryocmoney", l.stream().map(e -> e.getBigDecimal("entryocmoney") == null ?
                            BigDecimal.ZERO : e.getBigDecimal("entryocmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrymyecmoney", l.stream().map(e -> e.getBigDecimal("entrymyecmoney") == null ?
                            BigDecimal.ZERO : e.getBigDecimal("entrymyecmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entryopecmoney", l.stream().map(e -> e.getBigDecimal("entryopecmoney") == null ?
                            BigDecimal.ZERO : e.getBigDecimal("entryopecmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrymycvtmoney", l.stream().map(e -> e.getBigDecimal("entrymycvtmoney") == null ?
                            BigDecimal.ZERO : e.getBigDecimal("entrymycvtmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entryopcvtmoney", l.stream().map(e -> e.getBigDecimal("entryopcvtmoney") == null ?
                            BigDecimal.ZERO : e.getBigDecimal("entryopcvtmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 按借贷聚合
                    dy.set("entrydebit", l.stream().map(e -> e.getBigDecimal("entrydebit") == null ?
                            BigDecimal.ZERO : e.getBigDecimal("entrydebit")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrycredit", l.stream().map(e -> e.getBigDecimal("entrycredit") == null ?
                            BigDecimal.ZERO : e.getBigDecimal("entrycredit")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    // 抵消值
                    dy.set("entrydebelimval",
                            l.stream().map(e -> e.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO :
                                    e.getBigDecimal("entrydebelimval")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrycreelimval",
                            l.stream().map(e -> e.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO :
                                    e.getBigDecimal("entrycreelimval")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    // The kept row's entry id maps to every id in its set, itself included, e.g.
                    // {11 -> {11, 12}}; a row merged with nothing maps to itself alone.
                    checkEntryIdMap.put(dy.getLong("entryid"),
                            l.stream().map(e -> e.getLong("entryid")).collect(Collectors.toSet()));
                    result.add(dy);
                }
            });


        }
        return result;
    }

    /**
     * 获取IdNumber
     *
     * @param modelId  模型id
     * @param entry    分录
     * @param field    字段标识
     */
    public static Pair<Long, String> getIdNumber(Long modelId, DynamicObject entry, String field) {
        // Returns null when the field holds no member (id 0) or the tree lookup answers with id
        // -1; otherwise the member's id and number.
        Long memberId = entry.getLong(field + ".id");
        if (memberId == 0) {
            return null;
        }
        // The tree is chosen from the field name, so a field with no case of its own, such as
        // entrydim3, is looked up among user-defined members.
        IDNumberTreeNode numberTreeNode =
                MemberReader.findMemberById(modelId, getEntityNumberBySign(field),
                        entry.getLong(field + ".id"));
        if (numberTreeNode.getId() == -1) {
            return null;
        }
        return Pair.onePair(numberTreeNode.getId(), numberTreeNode.getNumber());
    }

    /**
     * Maps an entry field name to the member tree it refers to. Debit and credit account fields
     * share the account tree, and any unlisted name falls to the user-defined tree.
     */
    private static String getEntityNumberBySign(String sign) {
        switch (sign) {
            case "entryorg":
                return "bcm_entitymembertree";
            case "entrydebitaccout":
            case "entrycreditaccout":
                return "bcm_accountmembertree";
            case "entryyear":
                return "bcm_fymembertree";
            case "entryperiod":
                return "bcm_periodmembertree";
            case "entryscene":
                return "bcm_scenemembertree";
            case "entryprocess":
                return "bcm_processmembertree";
            case "currency":
                return "bcm_currencymembertree";
            case "entryaudittrail":// 审计调整
                return "bcm_audittrialmembertree";
            case "entrychangetype":// 变动类型
                return "bcm_changetypemembertree";
            case "entrycompany":
                return "bcm_icmembertree";
            case "entrymultigaap":
                return "bcm_rulemembertree";
            case "entrydatasort":
                return "bcm_datasortmembertree";
            case "entrymycompany":
                return "bcm_mycompanymembertree";
            default:
                return "bcm_userdefinedmembertree";
        }
    }

    /**
     * 获取成员展示值
     */
    private static String getMemberShowValue(Long modelId, String key, DynamicObject dy, String showStyle, String sign) {
        // The id comes from key + ".id" while the tree comes from sign. Styles "number", "name"
        // and "numbername" give number, name and "number|name"; any other style gives "".
        IDNumberTreeNode numberTreeNode =
                MemberReader.findMemberById(modelId, getEntityNumberBySign(sign),
                        dy.getLong(key + ".id"));
        if ("number".equals(showStyle)) {
            return numberTreeNode.getNumber();
        } else if ("name".equals(showStyle)) {
            return numberTreeNode.getName();
        } else if ("numbername".equals(showStyle)) {
            return numberTreeNode.getNumber() + "|" + numberTreeNode.getName();
        }
        return "";
    }

    /**
     * 单元格填充数据
     */
    public static Object getCellShowValue(Long modelId, String key, DynamicObject head,
                                          DynamicObject item, List<String> headKeys, GroupData groupData,
                                          String showStyle, boolean isChangeMyop, boolean isCheckTotalDiffFirst) {
        // Header columns are answered from head, the rest from item, except ocdiffmoney, which
        // comes from groupData.
        if (headKeys.contains(key)) {
            // Only myentity and oppositeentity are swapped when isChangeMyop is true; entity and
            // checktmpl never are.
            if ("myentity".equals(key) || "oppositeentity".equals(key) || "entity".equals(key) || "checktmpl".equals(key)) {
                // 判断本方对方是否对比对调
                if (isChangeMyop && "myentity".equals(key)) {
                    key = "oppositeentity";
                } else if (isChangeMyop && "oppositeentity".equals(key)) {
                    key = "myentity";
                }
                // 获取展示名称
                String val = CheckRecordEntityHelper.getEntityDisplayValue(key, modelId, head.getLong(key + ".id"), showStyle);
                // Without a display value, the header's own number and name fields are used by
                // showStyle; an unknown style leaves the value as returned.
                if (StringUtils.isEmpty(val)) {
                    if ("number".equals(showStyle)) {
                        val = head.getString(key + ".number");
                    } else if ("name".equals(showStyle)) {
                        val = head.getString(key + ".name");
                    } else if ("numbername".equals(showStyle)) {
                        val = head.getString(key + ".number") + "|" + head.getString(key + ".name");
                    }
                }
                return val;
            } else {
                if ("diffmode".equalsIgnoreCase(key)) {
                    // With isCheckTotalDiffFirst the header's diffmode shows only when set and not
                    // "0". Otherwise a non-blank, non-"0" entry diffmode wins, and the header is
                    // the fallback even when it is "0".
                    if (isCheckTotalDiffFirst) {
                        // 差异方向
                        return !StringUtils.isEmpty(head.getString("diffmode")) && !"0".equals(head.getString("diffmode"))
                                ? DiffModeEnum.getEnumName(head.getInt(key)) : "";
                    } else {
                        if (item != null
                                && StringUtils.isNotBlank(item.getString("entrydiffmode"))
                                && !"0".equals(item.getString("entrydiffmode"))) {
                            return DiffModeEnum.getEnumName(item.getInt("entrydiffmode"));
                        } else {
                            return StringUtils.isEmpty(head.getString(key)) ? "" : DiffModeEnum.getEnumName(head.getInt(key));
                        }
                    }
                } else if ("diffmethod".equalsIgnoreCase(key)) {
                    // Same rule as diffmode, using diffmethod, entrydiffmethod and DiffMethodEnum.
                    if (isCheckTotalDiffFirst) {
                        return !StringUtils.isEmpty(head.getString("diffmethod"))
                                && !"0".equals(head.getString("diffmethod"))
                                ? DiffMethodEnum.getEnumName(head.getInt(key)) : "";
                    } else {
                        if (item != null
                                && StringUtils.isNotBlank(item.getString("entrydiffmethod"))
                                && !"0".equals(item.getString("entrydiffmethod"))) {
                            return DiffMethodEnum.getEnumName(item.getInt("entrydiffmethod"));
                        } else {
                            return StringUtils.isEmpty(head.getString(key)) ? ""
                                    : DiffMethodEnum.getEnumName(head.getInt(key));
                        }
                    }
                } else if ("status".equalsIgnoreCase(key)) {
                    // An empty status gives ""; any other value is looked up in CheckStatusEnum by
                    // its integer.
                    return StringUtils.isEmpty(head.getString(key)) ? "" :
                            CheckStatusEnum.getEnum(head.getInt(key)).getName();
                } else if ("isautoelim".equalsIgnoreCase(key)) {
                    // isautoelim is matched by its string value; with no matching status it shows
                    // "".
                    CheckSumStatusEnum status = CheckSumStatusEnum.getEnumByValue(head.getString(key));
                    return status != null ? status.getName() : "";
                } else if ("modifier".equalsIgnoreCase(key)) {
                    return head.getString(key + ".name");
                } else if ("modifytime".equalsIgnoreCase(key)) {
                    Date date = head.getDate(key);
                    return DateTimeUtils.format(date);
                } else if ("cvtdifmoney".equalsIgnoreCase(key)) {
                    // Shows the header's converted difference when the total difference comes
                    // first, otherwise this group's amount difference from calculateGroupDiff.
                    if(isCheckTotalDiffFirst) {
                        return head.getBigDecimal("cvtdifmoney");// 转换后差异
                    } else {
                        return groupData.getGroupDiff();// 分组差异
                    }
                }
            }
            // Header columns not handled above return the header's raw string value.
            return head.getString(key);
        } else {
            // 判断是否为差异行,需要合并单元格
            if ("ocdiffmoney".equals(key)) {
                // Checked before the null test, so the group's original currency difference also
                // fills padded slots whose item is null.
                return groupData.getOcGroupDiff();
            }
            // A null item is a padding slot from the pairing in packageRowData, so all other entry
            // columns stay empty there.
            if (item == null) {
                return null;
            }
            // 判断分录内部公司是否为抬头对方
            boolean isSameAb = Objects.equals(head.getString("oppositeentity.number"),
                    MemberReader.findMemberById(modelId, "bcm_icmembertree", item.getLong("entrycompany.id")).getNumber());
            // 是否借方
            boolean isDebit = item.getLong("entrydebitaccout.id") != 0;
            // 是否借贷方一致
            boolean dc = CheckRecordHelper.isDc(head.getLong("model.id"), isDebit ? item.getLong("entrydebitaccout.id")
                    : item.getLong("entrycreditaccout.id"));
            // 判断当前行是否是我方
            boolean isMy = item.getLong("entrymyaccount.id") != 0;
            // Above, isSameAb holds when the row's internal company number equals the header's
            // opposite entity number, isDebit when the row has a debit account, isMy when it has a
            // my-side account. A false isDc for the row's account flips the sign of ec and oc
            // money. These lookups run for every entry column.
            BigDecimal entrydebit =
                    item.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : item.getBigDecimal("entrydebit");
            BigDecimal entrycredit =
                    item.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : item.getBigDecimal("entrycredit");
            BigDecimal entrydebelimval =
                    item.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO
                            : item.getBigDecimal("entrydebelimval");
            BigDecimal entrycreelimval =
                    item.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO
                            : item.getBigDecimal("entrycreelimval");
            // Dimension columns resolve the member in the tree named after the column; every
            // entrydim column uses the user-defined tree.
            if ("entrydatasort".equals(key)) {
                return getMemberShowValue(modelId, key, item, showStyle, "entrydatasort");
            } else if ("entrymultigaap".equals(key)) {
                return getMemberShowValue(modelId, key, item, showStyle, "entrymultigaap");
            } else if ("entryaudittrail".equals(key)) {
                return getMemberShowValue(modelId, key, item, showStyle, "entryaudittrail");
            } else if ("entrychangetype".equals(key)) {
                return getMemberShowValue(modelId, key, item, showStyle, "entrychangetype");
            } else if (key.startsWith("entrydim")) {
                return getMemberShowValue(modelId, key, item, showStyle, key);
            } else if ("entryaccount".equals(key)) {
                // 科目需要根据借方是否有科目去取值
                String memberShowValue = getMemberShowValue(modelId, isDebit ? "entrydebitaccout" :
                        "entrycreditaccout", item, showStyle, isDebit ? "entrydebitaccout" : "entrycreditaccout");
                return memberShowValue;
            } else if ("myentity".equals(key)) {
                // 抬头有展示值时直接显示
                String disPlayName =
                        CheckRecordEntityHelper.getEntityDisplayValue(key, modelId,
                                head.getLong(isSameAb ? "myentity.id" : "oppositeentity.id"), showStyle);
                // getEntityDisplayValue always gets key "myentity", with the header's myentity id
                // when isSameAb and its oppositeentity id otherwise. Without a display value the
                // row's entryorg is shown if it has no entrymycompany, else entrymycompany.
                if (StringUtils.isNotEmpty(disPlayName)) {
                    return disPlayName;
                } else if (item.getLong("entrymycompany.id") == 0) {
                    // 本方
                    return getMemberShowValue(modelId, "entryorg", item, showStyle, "entryorg");
                } else {
                    // 我方企业
                    return getMemberShowValue(modelId, "entrymycompany", item, showStyle, "entrymycompany");
                }
            } else if ("oppositeentity".equals(key)) {
                // 抬头有展示值时直接显示
                String disPlayName = CheckRecordEntityHelper.getEntityDisplayValue(key, modelId,
                        head.getLong(isSameAb ? "oppositeentity.id" : "myentity.id"), showStyle);
                // Mirror of the myentity branch: the header's oppositeentity id when isSameAb,
                // else its myentity id, with the row's internal company as fallback.
                if (StringUtils.isNotEmpty(disPlayName)) {
                    return disPlayName;
                } else {
                    // 根据配置的展示风格返回展示值
                    return getMemberShowValue(modelId, "entrycompany", item, showStyle, "entrycompany");
                }

            } else if ("entryecmoney".equalsIgnoreCase(key)) {
                // Reads the my-side field when the row has a my-side account, else the opposite
                // field; an entryopecmoney of 50 where isDc is false shows -50.
                BigDecimal ecMoney = item.getBigDecimal(isMy ? "entrymyecmoney" : "entryopecmoney");
                return dc ? ecMoney : ecMoney.negate();
            } else if ("entrycvtpath".equalsIgnoreCase(key)) {
                return item.getString(isMy ? "entrymycvtpath" : "entryopcvtpath");
            } else if ("entrycvtmoney".equalsIgnoreCase(key)) {
                // Credit minus debit, not adjusted by dc: credit 0 and debit 80 give -80.
                return entrycredit.subtract(entrydebit);
            } else if ("entryelimmoney".equalsIgnoreCase(key)) {
                // Debit elimination minus credit elimination, the reverse order of the converted
                // money.
                return entrydebelimval.subtract(entrycreelimval);
            } else if ("entrydebit".equalsIgnoreCase(key) || "entrycredit".equalsIgnoreCase(key)
                    || "entrydebelimval".equalsIgnoreCase(key) || "entrycreelimval".equalsIgnoreCase(key)) {
                // Raw stored amounts are returned, possibly null, because the zero-defaulted
                // locals are not used here.
                return item.getBigDecimal(key);
            } else if ("difftype".equalsIgnoreCase(key)) {
                // A difftype of 0 shows ""; any other code shows its DiffTypeEnum name.
                return item.getInt(key) != 0 ? DiffTypeEnum.getEnum(item.getInt(key)).getName() : "";
            } else {
                if ("entryocmoney".equalsIgnoreCase(key)) {
                    BigDecimal ocMoney = item.getBigDecimal("entryocmoney");
                    // Original currency money follows the same dc sign rule as ec money.
                    return dc ? ocMoney : ocMoney.negate();
                } else if ("entrybalancemoney".equalsIgnoreCase(key)) {
                    // 本方折本位差额   借贷金额差 + 抵消值的差
                    return (entrycredit.subtract(entrydebit)).add(entrydebelimval.subtract(entrycreelimval));
                }
            }
            // Balance money above adds converted and elimination money: credit 0, debit 100, debit
            // elimination 100 and credit elimination 0 give -100 + 100 = 0. Other keys return the
            // entry's raw string.
            return item.getString(key);
        }
    }

    /**
     * 是否为差异行
     * 如果借贷都为0,为差异行
     *
     * @param entry 本行数据
     * @return true : 差异行
     */
    private static boolean isDiffitem(DynamicObject entry) {
        // compareTo ignores scale, so debit 0.00 and credit 0 still mark a difference row; any
        // non-zero debit or credit makes it an amount row.
        BigDecimal value1 = entry.getBigDecimal("entrydebit");
        BigDecimal value2 = entry.getBigDecimal("entrycredit");
        return BigDecimal.ZERO.compareTo(value1) == 0 && BigDecimal.ZERO.compareTo(value2) == 0;
    }


}
