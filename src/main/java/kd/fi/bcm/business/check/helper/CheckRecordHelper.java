package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;

/**
 * Helpers on the rows of check (reconciliation) records.
 */
public final class CheckRecordHelper {

    /** drcrdirect of an account whose balance lies on the debit side (debit plus, credit minus). */
    private static final String DEBIT_DIRECTION = "1";

    private CheckRecordHelper() {
    }

    /** Whether the account's balance lies on the debit side, so its amounts keep their sign. */
    public static boolean isDc(long modelId, long accountId) {
        IDNumberTreeNode account = MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId);
        return account != null && DEBIT_DIRECTION.equals(String.valueOf(account.getProperty("drcrdirect")));
    }

    /** Header fields of a check record that the grid shows on every row; they are not entry fields. */
    private static final String[] HEAD_COLUMNS = {"entrynum", "entrytmpl", "status", "diffmode"};

    /** Check entry field -> the adjustment data row field it fills. */
    private static final String[][] ENTRY_TO_DATA = {{"entryorg", "entity"}, {"entrycompany", "internalcompany"},
            {"entrymycompany", "mycompany"}, {"entrychangetype", "changetype"}, {"entryaudittrail", "audittrail"},
            {"entrydatasort", "datasort"}, {"entrymultigaap", "multigaap"}};

    /** The data row field that keeps the id of the check entry it was made from (read by saveAdjustMapping). */
    public static final String CHECK_ENTRY_FIELD = "checkentryid";

    /**
     * The record as confirmed from the rows of the difference page: the same record (same id and
     * head fields), confirmed (status 2, isautoelim "0"), its entries rebuilt from the rows in
     * their order: a row of a stored entry keeps that entry's id and its fields not on the page,
     * every column the page shows is taken from the row.
     */
    public static DynamicObject toCheckDynamicObject(DynamicObject source, DynamicObjectCollection rows) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            if (!"entryentity".equals(p.getName())) {
                record.set(p.getName(), source.get(p.getName()));
            }
        }
        record.set("id", source.getPkValue());
        record.set("status", 2);
        record.set("isautoelim", "0");
        Map<Long, DynamicObject> stored = new HashMap<>(16);
        for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
            stored.put(entry.getLong("id"), entry);
        }
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject row : rows) {
            DynamicObject entry = entries.addNew();
            DynamicObject old = stored.get(row.getLong("id"));
            if (old != null) {
                for (IDataEntityProperty p : old.getDataEntityType().getProperties()) {
                    entry.set(p.getName(), old.get(p.getName()));
                }
            }
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                // the id column of a reference ("entrytmpl_id") goes with the reference
                String name = p.getName();
                boolean referId = name.endsWith("_id") && row.getDataEntityType().getProperties()
                        .get(name.substring(0, name.length() - 3)) instanceof BasedataProp;
                if (!referId && !Arrays.asList(HEAD_COLUMNS).contains(name) && !"seq".equals(name)) {
                    entry.set(p.getName(), row.get(p.getName()));
                }
            }
            entry.set("id", old != null ? old.getPkValue() : DB.genGlobalLongId());
            entry.set("seq", seq++);
        }
        return record;
    }

    /**
     * The elimination journal head (bcm_rptadjust) of a confirmed record: on the record's merge node,
     * scenario, year and period, saved (status B), normal journal, balanced, the process of the
     * record, the record kept in "checkrecord"; its number from the numbering rule of bcm_rptadjust,
     * else the record's number. It gets its id here, so its rows can point at it before it is saved.
     */
    public static DynamicObject buildElimDynamicObject(ICheckContext ctx, DynamicObject record) {
        DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        elim.set("id", DB.genGlobalLongId());
        elim.set("model", ctx.getModel().p1);
        elim.set("scenario", ctx.getCheckParam().getScene().p1);
        elim.set("year", ctx.getCheckParam().getYear().p1);
        elim.set("period", ctx.getCheckParam().getPeriod().p1);
        elim.set("entity", refId(record.get("entity")));
        elim.set("belongorg", refId(record.get("entity")));
        String process = memberNumber(ctx.getModel().p1, "bcm_processmembertree", processOf(record));
        elim.set("process", process);
        elim.set("status", RptAdjustStatusEnum.SAVE.status());
        elim.set("journaltype", JournalTypeEnum.NORMAL.getKey());
        elim.set("balancetype", BalanceTypeEnum.BALANCE.getIndex());
        elim.set("checkrecord", record.getPkValue());
        elim.set("name", record.getString("number"));
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("bcm_rptadjust", elim, null, 1);
        elim.set("number", numbers.length > 0 ? numbers[0] : record.getString("number"));
        elim.set("creator", RequestContext.get().getCurrUserId());
        elim.set("createtime", TimeServiceHelper.now());
        return elim;
    }

    /**
     * The data rows of the elimination entry: one per entry of the record with an elimination
     * amount, on the entry's account (debit or credit one), with the debit / credit elimination
     * amount, the entry's org, counterparty, my company, change type, audit trail, data sort,
     * multi-GAAP and user-defined members (entrydim1.. to the model's user-defined dimensions in
     * their order), the record's process and currency; each row keeps its check entry's id.
     */
    public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject record, DynamicObject elim, EntrySourceEnum source, ICheckContext ctx) {
        DynamicObject proto = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        DynamicObjectCollection rows = new DynamicObjectCollection(proto.getDynamicObjectType(), null);
        List<DynamicObject> userDims = ctx.getUserDefineDims();
        int seq = 0;
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            BigDecimal debit = nvl(entry.getBigDecimal("entrydebelimval"));
            BigDecimal credit = nvl(entry.getBigDecimal("entrycreelimval"));
            if (debit.signum() == 0 && credit.signum() == 0) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("id", DB.genGlobalLongId());
            row.set("adjust", elim.getPkValue());
            row.set("model", elim.get("model"));
            row.set("scenario", elim.get("scenario"));
            row.set("year", elim.get("year"));
            row.set("period", elim.get("period"));
            long account = refId(entry.get("entrydebitaccout"));
            row.set("account", account != 0L ? account : refId(entry.get("entrycreditaccout")));
            for (String[] field : ENTRY_TO_DATA) {
                long member = refId(entry.get(field[0]));
                if (member != 0L) {
                    row.set(field[1], member);
                }
            }
            for (int i = 0; i < userDims.size() && i < 6; i++) {
                long member = refId(entry.get("entrydim" + (i + 1)));
                String column = userDims.get(i).getString("fieldmapped");
                if (member != 0L && column != null && !column.isEmpty()) {
                    row.set(column.toLowerCase(), member);
                }
            }
            long process = processOf(record);
            if (process != 0L) {
                row.set("process", process);
            }
            if (refId(record.get("currency")) != 0L) {
                row.set("currency", refId(record.get("currency")));
            }
            row.set("debit", debit);
            row.set("credit", credit);
            row.set("summoney", AdjustOperationUtils.handleSummoney(debit, credit));
            seq++;
            row.set("dseq", seq);
            row.set("showseq", seq);
            row.set("groupnum", 1);
            row.set("entrysource", String.valueOf(source.getValue()));
            row.set("isdefaultcurrency", "1");
            row.set(CHECK_ENTRY_FIELD, entry.getPkValue());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Marks each head balanced (1) when its rows' debit and credit totals are equal, else
     * unbalanced (2), and sets each row's summoney (debit less credit).
     */
    public static void resetAdjustBalance(Long modelId, List<DynamicObject> heads, DynamicObjectCollection rows) {
        Map<Long, BigDecimal> diff = new HashMap<>(8);
        for (DynamicObject row : rows) {
            BigDecimal debit = nvl(row.getBigDecimal("debit"));
            BigDecimal credit = nvl(row.getBigDecimal("credit"));
            row.set("summoney", AdjustOperationUtils.handleSummoney(debit, credit));
            diff.merge(refId(row.get("adjust")), debit.subtract(credit), BigDecimal::add);
        }
        for (DynamicObject head : heads) {
            boolean balanced = diff.getOrDefault(head.getLong("id"), BigDecimal.ZERO).signum() == 0;
            head.set("balancetype", (balanced ? BalanceTypeEnum.BALANCE : BalanceTypeEnum.UNBALANCE).getIndex());
        }
    }

    /**
     * Saves the link of each data row to the check entry it was made from (bcm_linkadjust_mapping:
     * model, biztype of a check record, linkid the check entry, elim the head, elimentry the row).
     */
    public static void saveAdjustMapping(DynamicObjectCollection rows) {
        List<DynamicObject> links = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long checkEntry = row.getLong(CHECK_ENTRY_FIELD);
            if (checkEntry == 0L) {
                continue;
            }
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            link.set("model", refId(row.get("model")));
            link.set("biztype", LinkAdjustMappingEnum.CHECK_RECORD.getBizType());
            link.set("linkid", checkEntry);
            link.set("elim", refId(row.get("adjust")));
            link.set("elimentry", row.getPkValue());
            links.add(link);
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }

    private static long processOf(DynamicObject record) {
        long process = refId(record.get("process"));
        if (process == 0L) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                process = refId(entry.get("entryprocess"));
                if (process != 0L) {
                    break;
                }
            }
        }
        return process;
    }

    private static String memberNumber(long modelId, String tree, long id) {
        if (id == 0L) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, tree, id);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getNumber();
    }

    private static long refId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString());
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
