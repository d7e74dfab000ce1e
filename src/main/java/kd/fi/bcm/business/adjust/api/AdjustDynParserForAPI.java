/*
 * Builds unsaved bcm_rptadjust heads and bcm_rptadjustdata rows from number-keyed maps, one head
 * per map with its rows nested under "adjustdatas". Model, scenario, year and period come from ctx
 * and are copied onto every head and row. Row keys that name a dimension, whether fixed in
 * ROW_DIMS or user-defined for the model, are resolved from member number to member id. Amounts
 * and text fields are copied as given, and nothing is saved here.
 */
package kd.fi.bcm.business.adjust.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Turns adjusting entries given by member numbers (as an API client such as the Excel add-in sends
 * them) into bcm_rptadjust heads and their bcm_rptadjustdata rows, members resolved to ids.
 */
public class AdjustDynParserForAPI {

    private static final String ADJUST = "bcm_rptadjust";

    private static final String ADJUST_DATA = "bcm_rptadjustdata";

    /** Row field -> the dimension its member number belongs to. */
    private static final Map<String, String> ROW_DIMS = new HashMap<>(16);

    static {
        // Keys are the row field names the input maps use; values are the dimension numbers passed
        // to MemberReader.findMemberByNumber.
        ROW_DIMS.put("entity", DimTypesEnum.ENTITY.getNumber());
        ROW_DIMS.put("account", DimTypesEnum.ACCOUNT.getNumber());
        ROW_DIMS.put("currency", DimTypesEnum.CURRENCY.getNumber());
        ROW_DIMS.put("audittrail", DimTypesEnum.AUDITTRIAL.getNumber());
        ROW_DIMS.put("internalcompany", DimTypesEnum.INTERCOMPANY.getNumber());
        ROW_DIMS.put("mycompany", DimTypesEnum.MYCOMPANY.getNumber());
        ROW_DIMS.put("changetype", DimTypesEnum.CHANGETYPE.getNumber());
        ROW_DIMS.put("datasort", DimTypesEnum.DATASORT.getNumber());
        ROW_DIMS.put("multigaap", DimTypesEnum.MULTIGAAP.getNumber());
    }

    private AdjustDynParserForAPI() {
    }

    /**
     * ctx: model, scenario, year, period (ids). Each map is a head (id 0 for a new one, which gets
     * a fresh id) with its rows under "adjustdatas"; the heads come back in the given order, the
     * rows by head id. A member number the dimension doesn't hold is refused.
     */
    public static Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> convertNumMapForDynamic(Map<String, Object> ctx, List<Map<String, Object>> datas) {
        // A missing or empty model gives 0 via toLong. The model number resolved from it keys
        // every member lookup below.
        long modelId = toLong(ctx.get("model"));
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Copied per call, so the model's user-defined dimensions added next never enter the
        // shared static map.
        Map<String, String> rowDims = new HashMap<>(ROW_DIMS);
        // The callback gets the dimension number and its row field. The field is lower-cased, so
        // input rows must use the lower-case key to be resolved.
        DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(modelId, false)
                .forEach((dimNumber, field) -> rowDims.put(field.toLowerCase(), dimNumber));
        List<DynamicObject> heads = new ArrayList<>(datas.size());
        Map<Long, List<DynamicObject>> rowsByHead = new HashMap<>(datas.size());
        for (Map<String, Object> data : datas) {
            long id = toLong(data.get("id"));
            DynamicObject head = BusinessDataServiceHelper.newDynamicObject(ADJUST);
            // An id of 0, including a missing or empty one, gets a new global id; any other id is
            // kept.
            head.set("id", id == 0L ? GlobalIdUtil.genGlobalLongId() : id);
            head.set("model", modelId);
            // Scenario, year and period are set as ctx holds them, without the toLong conversion
            // the model gets.
            head.set("scenario", ctx.get("scenario"));
            head.set("year", ctx.get("year"));
            head.set("period", ctx.get("period"));
            head.set("number", data.get("number"));
            head.set("name", data.get("name"));
            head.set("entity", data.get("entity"));
            // The owning org takes the same value as the entity field.
            head.set("belongorg", data.get("entity"));
            head.set("process", data.get("process"));
            head.set("bussnesstype", data.get("bussnesstype"));
            head.set("status", data.get("status"));
            head.set("journaltype", data.get("journaltype"));
            head.set("balancetype", data.get("balancetype"));
            head.set("multiplecurrency", data.get("multiplecurrency"));
            head.set("description", data.get("description"));
            head.set("creator", RequestContext.get().getCurrUserId());
            head.set("createtime", TimeServiceHelper.now());
            // The process number is looked up once per head, and its id goes to every row of that
            // head; a head without a process gives its rows process 0.
            long processId = data.get("process") == null ? 0L
                    : MemberReader.findProcessMemberByNum(modelNumber, (String) data.get("process")).getId();
            List<DynamicObject> rows = new ArrayList<>(16);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rowDatas = (List<Map<String, Object>>) data.get("adjustdatas");
            // A head without "adjustdatas" still comes back, with an empty row list.
            for (Map<String, Object> rowData : rowDatas == null ? new ArrayList<Map<String, Object>>(0) : rowDatas) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ADJUST_DATA);
                long rowId = toLong(rowData.get("id"));
                row.set("id", rowId == 0L ? GlobalIdUtil.genGlobalLongId() : rowId);
                // Set after the head id is final, so rows point at the generated id of a new head.
                row.set("adjust", head.get("id"));
                row.set("model", modelId);
                row.set("scenario", ctx.get("scenario"));
                row.set("year", ctx.get("year"));
                row.set("period", ctx.get("period"));
                row.set("process", processId);
                for (Map.Entry<String, Object> field : rowData.entrySet()) {
                    String dimNumber = rowDims.get(field.getKey());
                    // Keys that map to no dimension, such as debit or dseq, and null values are
                    // skipped here; those fixed fields are set below.
                    if (dimNumber == null || field.getValue() == null) {
                        continue;
                    }
                    // toString lets a member number arrive as a numeric value too.
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimNumber, field.getValue().toString());
                    // The sentinel is compared by identity. One unknown member throws, and the
                    // whole call returns nothing, including heads already built.
                    if (member == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度%1$s没有成员%2$s。", "AdjustDynParserForAPI_0", "fi-bcm-business"),
                                dimNumber, field.getValue()));
                    }
                    row.set(field.getKey(), member.getId());
                }
                BigDecimal debit = toDecimal(rowData.get("debit"));
                BigDecimal credit = toDecimal(rowData.get("credit"));
                row.set("debit", debit);
                row.set("credit", credit);
                // Missing amounts count as zero: debit 100 and credit 30 give summoney 70, while a
                // credit of 50 alone gives -50.
                row.set("summoney", debit.subtract(credit));
                row.set("dseq", rowData.get("dseq"));
                row.set("groupnum", rowData.get("groupnum"));
                row.set("description", rowData.get("description"));
                if (rowData.get("entrysource") != null) {
                    // Stored as text, whatever type the input holds.
                    row.set("entrysource", String.valueOf(rowData.get("entrysource")));
                }
                // an entry given with multiplecurrency "0" holds its rows in its one currency
                row.set("isdefaultcurrency", "0".equals(String.valueOf(data.get("multiplecurrency"))) ? "1" : "0");
                rows.add(row);
            }
            heads.add(head);
            // Rows are keyed by the head's final id. If two input heads share a non-zero id, only
            // the last one's rows remain under it, though both heads are in the list.
            rowsByHead.put(head.getLong("id"), rows);
        }
        return Pair.onePair(heads, rowsByHead);
    }

    private static long toLong(Object value) {
        // Null or empty gives 0. Other text must be a plain integer, since Long.parseLong throws
        // NumberFormatException on "12.5" or letters.
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    private static BigDecimal toDecimal(Object value) {
        // Null or empty gives zero, so an absent amount still subtracts cleanly when summoney is
        // computed.
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
