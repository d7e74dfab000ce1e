// Stand-in for the application's spread data save into the multidimensional cube (kd.fi.bcm.spread.model.dao), the door
// into the cube server that isn't here: cells are written into the in-memory cube of kd.fi.bcm.business.sql.OlapCube
// (data-store entity "olap_cell", one row per cell: cube, dimension -> member, measure -> value).
package kd.fi.bcm.spread.model.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.dc.DCResultsMap;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class MDDataHandleService {

    private static final String CWP = "CWP";

    private static final String MYCOMPANY = "MyCompany";

    private MDDataHandleService() {
    }

    /**
     * Writes the changed cube cells of the spread (cells of the data area whose value changed) into the cube, each at
     * the members storedMembers gives (then the currency through the EC supplier, when given). Without
     * isWithCwp the table has no CWP audit trail and cells on it are not written. A cell lacking a member of one of
     * the model's dimensions is not written; the result tells which.
     */
    public static VerifyResult save(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> orgTranECSupplier, IRelaMembSupplier<String, String> periodSupplier,
            boolean isWithCwp) {
        return save(sm, cube, orgSupplier, orgTranECSupplier, periodSupplier, isWithCwp, cell -> true);
    }

    /** As save above, of the changed cube cells the filter accepts alone (the others keep their change). */
    public static VerifyResult save(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> orgTranECSupplier, IRelaMembSupplier<String, String> periodSupplier,
            boolean isWithCwp, Predicate<Cell> filter) {
        VerifyResult vr = new VerifyResult();
        Map<String, String> common = sm.getFilter().getCommonFilterDim2MembNums();
        Set<String> modelDims = modelDimensions(cube);
        for (int i = 0; i < sm.getBook().getSheetCount(); i++) {
            Sheet sheet = sm.getBook().getSheet(i);
            sheet.iteratorCells(cell -> {
                if (!cell.isMdDataDomain() || !cell.isChangeVal() || !filter.test(cell)) {
                    return;
                }
                Map<String, String> members = storedMembers(sheet, cell, common, cube, orgSupplier, periodSupplier);
                resolve(members, PresetConstant.CURRENCY_DIM, orgTranECSupplier);
                if (!isWithCwp && CWP.equals(members.get(PresetConstant.AUDITTRIAL_DIM))) {
                    return;
                }
                for (String dim : modelDims) {
                    if (members.get(dim) == null) {
                        vr.addVerifyMsg(sheet.getSheetName() + "!" + cell.getExcelAxis() + ": no member of " + dim);
                        return;
                    }
                }
                OlapCube.write(cube, members, FacTabFieldDefEnum.FIELD_MONEY.getField(), cellValue(cell.getValue()));
            });
        }
        return vr;
    }

    /**
     * Writes the text values (everything that is not a number, and cleared values) of the cell set into the cube, at
     * the save's fixed members and each cell's members.
     */
    public static void collectAndSaveTXTData(SaveCommandInfo info, CellSet cellSet, String cube) {
        String[] dims = cellSet.getDimensions();
        cellSet.getCells().forEach((cellMembers, values) -> values.forEach((measure, value) -> {
            if (value instanceof Number) {
                return;
            }
            Map<String, String> members = new LinkedHashMap<>(info.getFixedDimensions());
            for (int i = 0; i < dims.length; i++) {
                members.put(dims[i], cellMembers.get(i));
            }
            OlapCube.write(cube, members, measure, cellValue(value));
        }));
    }

    /**
     * The members a data cell of the sheet is kept at in the cube (the page's refresh reads it there, its save writes
     * it there): the sheet's common members (view point, page, filter) overridden by the cell's own, a cell of a float
     * line taking the members its line's head cells (row and column, not data) hold. As the float query keys them: the
     * org goes through the org supplier for a related process alone (parent_son); a relative currency (DC, EC, PC) is
     * the org's currency under the process; the year and period go through the period supplier.
     */
    public static Map<String, String> storedMembers(Sheet sheet, Cell cell, Map<String, String> common,
            String cube, IRelaMembSupplier<String, String> orgSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        Map<String, String> members = new LinkedHashMap<>(common);
        members.putAll(cell.getMemberFromUserObjectDimNumbers());
        lineHeads(sheet, cell).forEach(head -> head.getMemberFromUserObjectDimNumbers().forEach(members::putIfAbsent));
        storedOrgAndCurrency(cube, members, orgSupplier);
        resolve(members, PresetConstant.FY_DIM, periodSupplier);
        resolve(members, PresetConstant.PERIOD_DIM, periodSupplier);
        return members;
    }

    /** The head cells (not data) of the data cell's row and column, the row's first. */
    public static List<Cell> lineHeads(Sheet sheet, Cell cell) {
        List<Cell> heads = new ArrayList<>();
        for (List<Cell> line : Arrays.asList(sheet.getRow(cell.getRow()), sheet.getCol(cell.getCol()))) {
            for (Cell head : line == null ? Collections.<Cell>emptyList() : line) {
                if (head != null && !head.isMdDataDomain()) {
                    heads.add(head);
                }
            }
        }
        return heads;
    }

    /**
     * Keys the org and currency of the members as the cube keeps them: a relative currency (DC, EC, PC) becomes the
     * org's currency under the process, and the org goes through the supplier (parent_son) for a related process alone
     * (an org given as parent_son under another process is the org itself).
     */
    public static void storedOrgAndCurrency(String cube, Map<String, String> members, IRelaMembSupplier<String, String> orgSupplier) {
        String org = members.get(PresetConstant.ENTITY_DIM);
        String process = members.get(PresetConstant.PROCESS_DIM);
        String currency = members.get(PresetConstant.CURRENCY_DIM);
        if (org != null && currency != null) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, PresetConstant.ENTITY_DIM,
                    org.substring(org.indexOf('_') + 1));
            String real = TransMemberUtil.getTransOrgAndCurbyOrgId(node, cube, process, currency).p2;
            if (real != null) {
                members.put(PresetConstant.CURRENCY_DIM, real);
            }
        }
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            resolve(members, PresetConstant.ENTITY_DIM, orgSupplier);
        } else {
            SpreadMemberUtil.dealCellOrgDimMemMap(members);
        }
    }

    /** Puts the member the supplier stores for the dimension's member (when it gives one) in its place. */
    public static void resolve(Map<String, String> members, String dim, IRelaMembSupplier<String, String> supplier) {
        String member = members.get(dim);
        if (supplier != null && member != null) {
            String stored = supplier.access(member);
            if (stored != null) {
                members.put(dim, stored);
            }
        }
    }

    private static Object cellValue(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value == null || value.toString().trim().isEmpty() ? null : value.toString();
    }

    private static Set<String> modelDimensions(String cube) {
        Set<String> dims = new HashSet<>(16);
        List<DynamicObject> rows = QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model.number", "=", cube)});
        rows.forEach(row -> dims.add(row.getString("number")));
        return dims;
    }

    /**
     * The column members of the sheet's column header to query with, as groups of members by
     * column dimension (one group for the whole header); none when the header has no entry.
     */
    public static List<Map<String, Set<String>>> getColDimMemList(SpreadManager sm) {
        Header colHeader = sm.getBook().getSheet(0).getColHeader();
        Map<String, Set<String>> group = new LinkedHashMap<>(8);
        colHeader.iteratorObjects(head -> colHeader.getDimNums().forEach(dim -> {
            String number = head.getMemberNum(dim);
            if (number != null) {
                group.computeIfAbsent(dim, k -> new LinkedHashSet<>(16)).add(number);
            }
        }));
        List<Map<String, Set<String>>> groups = new ArrayList<>(1);
        if (!group.isEmpty()) {
            groups.add(group);
        }
        return groups;
    }

    /**
     * Sets the query's filter of each dimension of the group to the group's members.
     */
    public static void replaceColDimMem(Map<String, Set<String>> group, SelectCommandInfo queryInfo) {
        group.forEach((dim, members) -> {
            queryInfo.getFilter().removeIf(f -> f.getName().equals(dim));
            queryInfo.addFilter(dim, members.toArray(new String[0]));
        });
    }

    /**
     * Whether MyCompany members must be redirected cell by cell: the cube has a MyCompany dimension and the sheet
     * fixes MyCompany on its view point or page.
     */
    public static boolean moveMC2RCFromPV(String cube, List<Tuple<String, String>> view, List<Tuple<String, String>> page) {
        return modelDimensions(cube).contains(MYCOMPANY) && getTupleDim(view, page, MYCOMPANY) != null;
    }

    /**
     * The associated members of the cube's members: dimension number, member number -> number of the member its
     * data is kept on (a member's "assostoremem"); MyCompany, MyCompany -> the model's default conversion of
     * MyCompany (its MyCompany member's "assostoremem", else Current).
     */
    public static com.google.common.collect.Table<String, String, String> getAssoMembs(String cube) {
        com.google.common.collect.Table<String, String, String> assoMembs = com.google.common.collect.HashBasedTable.create();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel", new QFilter[]{new QFilter("model.number", "=", cube)})) {
            String memberEntity = dim.getString("membermodel");
            if (memberEntity == null || memberEntity.isEmpty() || !standin.DataStore.get().hasEntity(memberEntity)) {
                continue;
            }
            for (DynamicObject member : QueryServiceHelper.query(memberEntity, "number,assostoremem.number", new QFilter[]{
                    new QFilter("model.number", "=", cube), new QFilter("assostoremem", "is not null", null)})) {
                String asso = member.getString("assostoremem.number");
                if (asso != null && !asso.isEmpty()) {
                    assoMembs.put(dim.getString("number"), member.getString("number"), asso);
                }
            }
        }
        if (!assoMembs.contains(MYCOMPANY, MYCOMPANY)) {
            assoMembs.put(MYCOMPANY, MYCOMPANY, "Current");
        }
        return assoMembs;
    }

    /** The member a MyCompany member converts to under a float's setting: the setting itself, else MCNone. */
    public static String getMCConvertNum(String autoConvert, String cube) {
        return autoConvert == null || autoConvert.isEmpty() ? "MCNone" : autoConvert;
    }

    /** The member a MyCompany member converts to under a float's conversion setting. */
    public static String getMCConvertNum(PositionInfo.MyCompanyAutoConvent autoConvert,
            String cube) {
        return getMCConvertNum(autoConvert == null ? null : autoConvert.getConvertNumber(), cube);
    }

    /** The members of the map in the order of the dimensions (those the map holds). */
    public static LinkedHashMap<String, String> trans2LinkMap(Map<String, String> members, List<String> seqDims) {
        LinkedHashMap<String, String> linked = new LinkedHashMap<>(seqDims.size());
        for (String dim : seqDims) {
            if (members.containsKey(dim)) {
                linked.put(dim, members.get(dim));
            }
        }
        return linked;
    }

    /**
     * The records of cube data replaced by the consolidation (bcm_datacoverrecord: id and "json", the replaced cell's
     * members) of the cube at those scenarios, organisations, years, periods and currencies.
     */
    public static DynamicObjectCollection getDataRecoverRecords(String cube, Set<String> scenes,
            Set<String> orgs, Set<String> years, Set<String> periods, Set<String> currencies) {
        return QueryServiceHelper.query("bcm_datacoverrecord", "id,json", new QFilter[]{new QFilter("model.number", "=", cube),
                new QFilter("scene", "in", scenes), new QFilter("entity", "in", orgs), new QFilter("year", "in", years),
                new QFilter("period", "in", periods), new QFilter("currency", "in", currencies)});
    }

    /** The data type of each member of the dimensions that has one, keyed "dimension|member". */
    public static Map<String, DataTypeEnum> getDataTypeMap(long modelId, List<String> dims) {
        Map<String, DataTypeEnum> types = new HashMap<>(16);
        for (String dim : dims) {
            String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dim);
            if (memberEntity == null || !standin.DataStore.get().hasEntity(memberEntity)) {
                continue;
            }
            for (DynamicObject member : QueryServiceHelper.query(memberEntity, "number,datatype", new QFilter[]{new QFilter("model", "=", modelId)})) {
                DataTypeEnum type = DataTypeEnum.getDataTypeEnumByIndex(member.getString("datatype"));
                if (type != null) {
                    types.put(dim + "|" + member.getString("number"), type);
                }
            }
        }
        return types;
    }

    /**
     * The data type of a cell at those members: the type of its members of the dimensions in order, a type other than
     * the default overriding; with the "dimension|member" key of the member that gave it (null when no member has one).
     */
    public static Pair<DataTypeEnum, String> getDimCellDataTypeWithEnumKey(
            Map<String, DataTypeEnum> types, Map<String, String> members, List<String> dims) {
        DataTypeEnum type = null;
        String key = null;
        for (String dim : dims) {
            String memberKey = dim + "|" + members.get(dim);
            DataTypeEnum memType = types.get(memberKey);
            if (memType != null && (type == null || memType != DataTypeEnum.DEFAULT)) {
                type = memType;
                key = memberKey;
            }
        }
        return Pair.onePair(type, key);
    }

    /** Whether the dimension is fixed on the sheet's view point or page. */
    public static boolean isViewDim(ViewPointDimDomain view, PageDimDomain page, String dim) {
        return (view != null && view.containsDimension(dim)) || (page != null && page.containsDimension(dim));
    }

    /** (dimension, member) of each dimension of the domain that has a member. */
    public static List<Tuple<String, String>> genTuples(Domain domain) {
        List<Tuple<String, String>> tuples = new ArrayList<>();
        if (domain != null) {
            for (IDimension dim : domain.getDimensions()) {
                if (!dim.getMembers().isEmpty()) {
                    tuples.add(new Tuple<>(dim.getNumber(), dim.getMembers().get(0).getNumber()));
                }
            }
        }
        return tuples;
    }

    /** The (dimension, member) of the dimension from the view point, else from the page; null when neither has it. */
    public static Tuple<String, String> getTupleDim(List<Tuple<String, String>> view, List<Tuple<String, String>> page, String dim) {
        for (List<Tuple<String, String>> tuples : Arrays.asList(view, page)) {
            for (Tuple<String, String> t : tuples) {
                if (dim.equals(t.k)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Writes queried data into the data cells of the range: each result (a DCResultsMap keyed by the members of its
     * query's dimensions joined by "|") gives a cell the value at the cell's members (the sheet's common members
     * overridden by the cell's own, the org through the supplier); a cell with no value is emptied.
     */
    public static void updateCellValues(SpreadManager sm, RangeModel range, Map<Object, Object> results,
            IRelaMembSupplier<String, String> orgSupplier) {
        Map<String, String> common = sm.getFilter().getCommonFilterDim2MembNums();
        for (Object value : results.values()) {
            if (!(value instanceof DCResultsMap)) {
                continue;
            }
            DCResultsMap data = (DCResultsMap) value;
            List<String> dims = data.getQueryInfo() == null ? new ArrayList<>() : data.getQueryInfo().getDimensions();
            sm.getEffectiveSheet().iteratorRangeCells(range, cell -> {
                if (!cell.isMdDataDomain()) {
                    return;
                }
                Map<String, String> members = new LinkedHashMap<>(common);
                members.putAll(cell.getMemberFromUserObjectDimNumbers());
                if (OrgRelaProcessMembPool.isRelaProcess(members.get(PresetConstant.PROCESS_DIM))) {
                    resolve(members, PresetConstant.ENTITY_DIM, orgSupplier);
                }
                List<String> key = new ArrayList<>(dims.size());
                dims.forEach(d -> key.add(members.get(d) == null ? "" : members.get(d)));
                cell.setValue(data.get(String.join("|", key)));
            });
        }
    }
}
