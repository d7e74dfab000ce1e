// Stand-in for the door into the application's analysis fetch-formula engine (not in this tree), written from its
// callers: a cell's formula is the members of the page (context) and of the cell's fields; a floating line's formula
// also carries the members each floating field may take. It also reads and writes the V-data fetch formulas (V_DATA,
// VS_DATA) of the V-data formula wizard and the formula list.
package kd.fi.bcm.business.formula.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.integration.model.IntegrateProperty;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataEBVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataIntegrateVo;
import kd.fi.bcm.business.vo.VDataPropertyVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.business.vo.VDataVoucherVo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class VDataFormulaUtils {

    private VDataFormulaUtils() {
    }

    /** The cell's formula: the context members, overridden by the member of each field of the cell that has one. */
    public static VDataFormulaVo parseFormula(RAnalyPosInfo posInfo, CellField cellField, boolean isFix, Map<String, String> ctx,
            String cube) {
        VDataFormulaVo vo = new VDataFormulaVo(cube);
        vo.getMembers().putAll(ctx);
        for (AbstractField field : cellField.getAllFields()) {
            if (field.getMember() != null && (isFix || !field.isFloat())) {
                vo.getMembers().put(field.getNumber(), field.getMember().getNumber());
            }
        }
        return vo;
    }

    // The V-data fetch formulas (V_DATA, VS_DATA) of the V-data formula wizard and the formula list: their text, the
    // formula the wizard's screen shows, the floating lines, the permission and the integration objects' fields.

    /** The (first) V_DATA or VS_DATA call of a formula text as its formula; other text is refused. */
    public static VDataFormulaVo parseFormula(String formula) {
        List<FunctionExpr> calls = formula == null ? Collections.emptyList()
                : FormulaAnalyze.analyticFun(formula);
        FunctionExpr call = calls.isEmpty() ? null : calls.get(0);
        if (call == null || !"V_DATA".equalsIgnoreCase(call.getFuncionName()) && !"VS_DATA".equalsIgnoreCase(call.getFuncionName())
                || call.getParameters().size() < 6) {
            throw new KDBizException(String.format("无法识别的取数公式：%s", formula));
        }
        List<String> params = new ArrayList<>(call.getParameters().size());
        call.getParameters().forEach(p -> params.add(unquote(String.valueOf(p))));
        VDataTypeEnum type = VDataTypeEnum.getByType(params.get(0));
        if (type == null) {
            throw new KDBizException(String.format("无法识别的取数公式：%s", formula));
        }
        VDataFormulaVo vo = new VDataFormulaVo(type, params.get(1), params.get(2), "V_DATA".equalsIgnoreCase(call.getFuncionName()));
        for (String field : params.get(3).split(",")) {
            if (!field.trim().isEmpty()) {
                vo.getReturnFields().add(field.trim());
            }
        }
        vo.setDefaultCon(params.get(4));
        vo.setAgg("1".equals(params.get(5)));
        String modelNumber = modelNumber(vo);
        for (String text : params.subList(6, params.size())) {
            boolean show = !text.startsWith("-");
            String column = show ? text : text.substring(1);
            int op = column.indexOf('=');
            if (op <= 0) {
                throw new KDBizException(String.format("无法识别的取数条件：%s", text));
            }
            VDataRowVo row = createColumn(column.substring(0, op), type);
            row.setShow(show);
            String value = column.substring(op + 1);
            if (value.startsWith(VDataRowVo.FLOAT + "|")) {
                row.setFloatMapping(value.substring(VDataRowVo.FLOAT.length() + 1));
            } else {
                row.setCondition(value);
                if (isMemberColumn(row, type) && !VDataRowVo.ALL.equals(value)) {
                    for (String member : value.split(";")) {
                        int colon = member.lastIndexOf(':');
                        String number = colon < 0 ? member : member.substring(0, colon);
                        int scope = colon < 0 ? 10 : Integer.parseInt(member.substring(colon + 1));
                        ((VDataDimNodeVo) row).getMultiF7Results().getList().add(member(modelNumber, row.getDimNum(), number, scope));
                    }
                }
            }
            vo.getColumnVos().add(row);
        }
        return vo;
    }

    /**
     * The formula the wizard's screen shows: the source and its model (entry fields source, bcmmodel/isext/extmodel,
     * rptmodel, ebmodel/ebmodelsel, metadatatype/iscmetadata, epmtype/epmmodel), the measure (returnvalue), the
     * default condition (radiogroupfield: 1 none) and the rows of entryentity; a dimension's members are those the
     * page cache keeps under "MultiF7_" + the row's field value, where a member "$Cur" of a dimension of dimNumMap
     * takes the member it gives.
     */
    public static VDataFormulaVo parseFormulaFromView(IFormView view, boolean isSingleFormula, Map<String, String> dimNumMap) {
        IDataModel model = view.getModel();
        String source = String.valueOf(model.getValue("source"));
        VDataTypeEnum type;
        String modelNum;
        String extNum = "";
        switch (source) {
            case "2":
                type = VDataTypeEnum.RPT;
                modelNum = string(model.getValue("rptmodel"), "shownumber");
                break;
            case "3":
                type = VDataTypeEnum.EB;
                modelNum = string(model.getValue("ebmodel"), "shownumber");
                extNum = string(model.getValue("ebmodelsel"), "number");
                break;
            case "4":
                type = VDataTypeEnum.ISC;
                modelNum = (String) model.getValue("metadatatype");
                extNum = string(model.getValue("iscmetadata"), "number");
                break;
            case "5":
                type = VDataTypeEnum.EPM;
                modelNum = (String) model.getValue("epmtype");
                extNum = model.getValue("epmmodel") == null ? "" : model.getValue("epmmodel").toString();
                break;
            default:
                boolean ext = Boolean.TRUE.equals(model.getValue("isext"));
                type = ext ? VDataTypeEnum.CM_ETX : VDataTypeEnum.CM;
                modelNum = string(model.getValue("bcmmodel"), "shownumber");
                extNum = ext ? string(model.getValue("extmodel"), "number") : "";
        }
        VDataFormulaVo vo = new VDataFormulaVo(type, modelNum, extNum, isSingleFormula);
        vo.getReturnFields().addAll(returnFields(view, isSingleFormula));
        vo.setDefaultCon("2".equals(model.getValue("radiogroupfield")) ? VDataFormulaVo.DEFAULT_CON_CELL : VDataFormulaVo.DEFAULT_CON_NONE);
        vo.setAgg(!isSingleFormula && Boolean.TRUE.equals(model.getValue("is_sum")));
        String modelNumber = modelNumber(vo);
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            VDataRowVo column = createColumn(row.getString("fieldvalue"), type);
            Object mapping = row.get("mapping");
            if (row.getBoolean("isfloat") && mapping instanceof DynamicObject) {
                DynamicObject dim = (DynamicObject) mapping;
                String shortNumber = dim.getDynamicObjectType().getProperties().containsKey("shortnumber") ? dim.getString("shortnumber") : null;
                column.setFloatMapping(shortNumber == null || shortNumber.isEmpty() ? dim.getString("number") : shortNumber);
            } else {
                column.setCondition(row.getString("condition"));
                String cached = view.getPageCache().get("MultiF7_" + row.getString("fieldvalue"));
                if (isMemberColumn(column, type) && cached != null && !cached.isEmpty()) {
                    for (Object item : com.alibaba.fastjson.JSON.parseArray(cached)) {
                        com.alibaba.fastjson.JSONObject member = (com.alibaba.fastjson.JSONObject) item;
                        String number = member.getString("number");
                        if ("$Cur".equalsIgnoreCase(number) && dimNumMap != null && dimNumMap.containsKey(column.getDimNum())) {
                            number = dimNumMap.get(column.getDimNum());
                        }
                        int scope = member.getString("scope") == null ? 10 : Integer.parseInt(member.getString("scope"));
                        ((VDataDimNodeVo) column).getMultiF7Results().getList().add(member(modelNumber, column.getDimNum(), number, scope));
                    }
                }
            }
            if (!isSingleFormula && row.getDynamicObjectType().getProperties().containsKey("isappear")) {
                column.setShow(row.getBoolean("isappear"));
            }
            vo.getColumnVos().add(column);
        }
        return vo;
    }

    /**
     * The formula for the lines of a floating area (FLOAT_INFO: the report's floating dimension, by short number,
     * -> its members, as numbers or objects with number and scope): a column floating on such a dimension takes its
     * members instead. Without floating lines the formula stays as it is.
     */
    public static VDataFormulaVo transferMultiRow(VDataFormulaVo vo, Map<String, com.alibaba.fastjson.JSONArray> dimMap) {
        if (dimMap == null || dimMap.isEmpty()) {
            return vo;
        }
        String modelNumber = modelNumber(vo);
        for (VDataRowVo column : vo.getColumnVos()) {
            if (!column.isFloat() || !dimMap.containsKey(column.getFloatMapping())) {
                continue;
            }
            List<String> numbers = new ArrayList<>(4);
            List<MultiF7Result> members = new ArrayList<>(4);
            for (Object item : dimMap.get(column.getFloatMapping())) {
                String number = item instanceof com.alibaba.fastjson.JSONObject ? ((com.alibaba.fastjson.JSONObject) item).getString("number") : String.valueOf(item);
                Integer scope = item instanceof com.alibaba.fastjson.JSONObject ? ((com.alibaba.fastjson.JSONObject) item).getInteger("scope") : null;
                numbers.add(number);
                members.add(member(modelNumber, column.getDimNum(), number, scope == null ? 10 : scope));
            }
            column.setFloatMapping(null);
            column.setCondition(String.join(",", numbers));
            if (column instanceof VDataDimNodeVo && isMemberColumn(column, vo.getType())) {
                ((VDataDimNodeVo) column).getMultiF7Results().getList().clear();
                ((VDataDimNodeVo) column).getMultiF7Results().getList().addAll(members);
            }
        }
        return vo;
    }

    /** The fields the formula on the wizard's screen returns, joined by ",". */
    public static String getReturnField(IFormView view, boolean isSingleFormula) {
        return String.join(",", returnFields(view, isSingleFormula));
    }

    /**
     * Refuses (KDBizException) a formula on a consolidation or report model the user may not read (the models of
     * MemberPermHelper.getLimitedModelListByUser).
     */
    public static void hasPermission(VDataFormulaVo vo) {
        if (vo.getType() == VDataTypeEnum.CM || vo.getType() == VDataTypeEnum.CM_ETX || vo.getType() == VDataTypeEnum.RPT) {
            long modelId = MemberReader.findModelIdByShowNum(vo.getModelNum());
            if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
                throw new KDBizException(String.format("没有体系“%s”的数据权限。", vo.getModelNum()));
            }
        }
    }

    /**
     * The fields of an integration object (isc_metadata_schema of the type and number: entry prop_entryentity with
     * prop_name, prop_label, data_type and, for a reference, data_schema, the number of the object referred to,
     * whose fields become the field's children as "field.child"); none without an object.
     */
    public static List<IntegrateProperty> getMetadataProperty(String type, String number) {
        List<IntegrateProperty> props = new ArrayList<>(8);
        if (number == null) {
            return props;
        }
        QFilter filter = new QFilter("number", "=", number);
        if (type != null) {
            filter.and("type", "=", type);
        }
        for (DynamicObject row : QueryServiceHelper.query("isc_metadata_schema",
                "prop_entryentity.prop_name,prop_entryentity.prop_label,prop_entryentity.data_type,prop_entryentity.data_schema",
                new QFilter[]{filter}, "prop_entryentity.seq")) {
            String name = row.getString("prop_entryentity.prop_name");
            if (name == null) {
                continue;
            }
            IntegrateProperty prop = new IntegrateProperty(
                    name, row.getString("prop_entryentity.prop_label"), row.getString("prop_entryentity.data_type"));
            String schema = row.getString("prop_entryentity.data_schema");
            if (schema != null && !schema.isEmpty() && !schema.equals(number)) {
                for (IntegrateProperty child : getMetadataProperty(null, schema)) {
                    prop.getChildPropertyList().add(new IntegrateProperty(
                            name + "." + child.getPropNumber(), child.getPropLabel(), child.getDataType()));
                }
            }
            props.add(prop);
        }
        return props;
    }

    private static List<String> returnFields(IFormView view, boolean isSingleFormula) {
        List<String> fields = new ArrayList<>(4);
        Object measure = view.getModel().getValue("returnvalue");
        if (!isSingleFormula) {
            for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
                boolean shown = !row.getDynamicObjectType().getProperties().containsKey("isappear") || row.getBoolean("isappear");
                String field = row.getString("fieldvalue");
                if (shown && field != null && !fields.contains(field)) {
                    fields.add(field);
                }
            }
        }
        // only an extension model, an integration object or an EPM data model has a measure to choose
        String source = String.valueOf(view.getModel().getValue("source"));
        boolean hasMeasure = "4".equals(source) || "5".equals(source) || "1".equals(source) && Boolean.TRUE.equals(view.getModel().getValue("isext"));
        if (hasMeasure && measure instanceof String && !((String) measure).isEmpty() && !fields.contains(measure)) {
            fields.add((String) measure);
        }
        return fields;
    }

    /** A column of the formula from the wizard's tree node id ("Entity|dim", "Entity|p1|property", ...). */
    private static VDataRowVo createColumn(String nodeId, VDataTypeEnum type) {
        String[] parts = nodeId == null ? new String[0] : nodeId.split("\\|");
        String kind = parts.length < 2 ? "" : parts[parts.length - 1];
        if (type == VDataTypeEnum.EB && ("dim".equals(kind) || "name".equals(kind) || "number".equals(kind))) {
            return new VDataEBVo(parts[0], "dim".equals(kind) ? null : kind);
        }
        switch (kind) {
            case "dim":
            case "ext":
                return new VDataDimNodeVo(kind, parts[0], parts[0]);
            case "integrate":
                return new VDataIntegrateVo(parts[0]);
            case "voucher":
                return new VDataVoucherVo(parts[0]);
            case "name":
            case "number":
                return new VDataPropertyVo(kind, parts[0], kind);
            case "property":
                if (parts.length == 3) {
                    return new VDataPropertyVo(kind, parts[0], parts[1]);
                }
                break;
            default:
                break;
        }
        throw new KDBizException(String.format("无法识别的取数条件：%s", nodeId));
    }

    /** Whether the column's condition is members of a model's dimension (chosen with their scope). */
    private static boolean isMemberColumn(VDataRowVo column, VDataTypeEnum type) {
        return column instanceof VDataDimNodeVo && "dim".equals(column.getType())
                && (type == VDataTypeEnum.CM || type == VDataTypeEnum.CM_ETX || type == VDataTypeEnum.RPT);
    }

    /** The model (number) a consolidation or report formula reads; null for other sources. */
    private static String modelNumber(VDataFormulaVo vo) {
        if (vo.getType() == VDataTypeEnum.CM || vo.getType() == VDataTypeEnum.CM_ETX || vo.getType() == VDataTypeEnum.RPT) {
            return MemberReader.findModelNumberByShowNum(vo.getModelNum());
        }
        return null;
    }

    /** A chosen member, with its id and name when the model holds it (a variable such as $Cur keeps its number). */
    private static MultiF7Result member(String modelNumber, String dim, String number, int scope) {
        IDNumberTreeNode node = modelNumber == null ? null : kd.fi.bcm.common.cache.MemberReader
                .findMemberByNumber(modelNumber, "SourceEntity".equals(dim) ? "Entity" : dim, number);
        boolean found = node != null && node != IDNumberTreeNode.NotFoundTreeNode;
        return new MultiF7Result(found ? node.getId() : 0L, number,
                found ? node.getName() : number, scope, 0L);
    }

    private static String string(Object value, String field) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getString(field) : "";
    }

    /** A quoted formula parameter's text ("" inside standing for "). */
    private static String unquote(String param) {
        String text = param.trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1).replace("\"\"", "\"");
        }
        return text;
    }

    /** The formula over the floating fields' scopes: one line per combination of their members that holds data. */
    public static VDataFormulaVo transferMultiRow_Analy(VDataFormulaVo vo, Map<String, Set<String>> scopes) {
        scopes.forEach((dim, members) -> {
            vo.getMembers().remove(dim);
            vo.getFloatScopes().put(dim, new LinkedHashSet<>(members));
        });
        return vo;
    }

    /**
     * The floating dimensions of the template's float that holds the cell, by the dimension's
     * short number, with the numbers of the members their scopes name (as the fetch formula
     * dialogs take them, "FLOAT_INFO"); empty when the cell lies in no float.
     */
    public static Map<String, Set<String>> getFloatDimensionScope(TemplateModel template, int row, int col) {
        Map<String, Set<String>> scopes = new LinkedHashMap<>(4);
        String data = template == null ? null : template.getData();
        if (data == null || data.isEmpty()) {
            return scopes;
        }
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
        Map<String, String> number2Short = new HashMap<>(16);
        MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(template.getModelId()))
                .forEach((shortNumber, number) -> number2Short.put(number, shortNumber));
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bp : ps.getBasePoints()) {
                if (bp.getDynaRange() == null || !new RangeModel(bp.getDynaRange()).isInArea(col, row)) {
                    continue;
                }
                for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                    if (!line.isFloated() || line.getDimension() == null) {
                        continue;
                    }
                    String number = line.getDimension().getNumber();
                    Set<String> members = scopes.computeIfAbsent(number2Short.getOrDefault(number, number), k -> new LinkedHashSet<>());
                    line.getDynaMembScopes().forEach(scope -> {
                        if (scope.getMember() != null) {
                            members.add(scope.getMember().getNumber());
                        }
                    });
                }
            }
        }
        return scopes;
    }
}
