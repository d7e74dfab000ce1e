package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.formula.ParseException;

/**
 * The kinds of check formulas: formulas on report cells (V(...) references), on extended data
 * (XDM(...) references), and judge formulas that reference no data.
 */
public class ChkFormulaServiceHelper {

    private static final Pattern XDM = Pattern.compile("XDM\\(([^()]*)\\)", Pattern.CASE_INSENSITIVE);

    private ChkFormulaServiceHelper() {
    }

    /** Whether the formula references no data (no V or XDM reference), so it locates no cell. */
    public static boolean isJudgeFormula(String formula) {
        return formula == null || (!formula.contains("V(") && !XDM.matcher(formula).find());
    }

    /** Whether the formula references extended data (XDM). */
    public static boolean isXdmFormula(String formula) {
        return formula != null && XDM.matcher(formula).find();
    }

    /** Whether the formula references extended data (XDM); the same as isXdmFormula. */
    public static boolean hasXdmFormula(String formula) {
        return isXdmFormula(formula);
    }

    /** The XDM references of the formula ("XDM(...)" each), in their order. */
    public static List<String> getXList(String formula) {
        List<String> list = new ArrayList<>(4);
        Matcher m = formula == null ? null : XDM.matcher(formula);
        while (m != null && m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /**
     * The arguments of the formula's first XDM reference ("key=value" conditions and
     * "Dimension.member" members), serialized (see ObjectSerialUtil).
     */
    public static String parseXdmFormula(String formula) {
        Matcher m = formula == null ? null : XDM.matcher(formula);
        if (m == null || !m.find()) {
            throw new ParseException("not an XDM formula: " + formula);
        }
        return ObjectSerialUtil.toByteSerialized(parseXdmFormulaModel(m.group()));
    }

    /**
     * The arguments of an XDM reference read into a model: "key=value" conditions and "Dimension.member"
     * members. The condition extendsmdfieldvalue holds a JSON array of [field panel, operator, selected
     * items] and is read as a list of triples, the items as JSON text (see XdmExpressionGenerator).
     */
    public static CommonFormulaModel parseXdmFormulaModel(String xdm) {
        Matcher m = xdm == null ? null : XDM.matcher(xdm);
        if (m == null || !m.find()) {
            throw new ParseException("not an XDM formula: " + xdm);
        }
        CommonFormulaModel model = new CommonFormulaModel();
        for (String arg : splitArgs(m.group(1))) {
            int eq = arg.indexOf('=');
            if (eq > 0 && arg.substring(eq + 1).trim().startsWith("[")) {
                model.addCondition(arg.substring(0, eq).trim().replace("\"", ""), readTriples(arg.substring(eq + 1).trim()));
                continue;
            }
            String token = arg.replace("\"", "").trim();
            eq = token.indexOf('=');
            int dot = token.indexOf('.');
            if (eq > 0) {
                model.putCondition(token.substring(0, eq).trim(), token.substring(eq + 1).trim());
            } else if (dot > 0) {
                model.putDim(token.substring(0, dot), token.substring(dot + 1));
            }
        }
        return model;
    }

    /** The arguments split at the commas outside brackets and quotes. */
    private static List<String> splitArgs(String args) {
        List<String> list = new ArrayList<>(8);
        int depth = 0;
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '[' || c == '{')) {
                depth++;
            } else if (!quoted && (c == ']' || c == '}')) {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                list.add(args.substring(from, i));
                from = i + 1;
            }
        }
        list.add(args.substring(from));
        return list;
    }

    private static List<Tuple<String, String, String>> readTriples(String json) {
        List<Tuple<String, String, String>> triples = new ArrayList<>(4);
        for (Object o : com.alibaba.fastjson.JSONArray.parseArray(json)) {
            com.alibaba.fastjson.JSONArray t = (com.alibaba.fastjson.JSONArray) o;
            Object items = t.size() > 2 ? t.get(2) : null;
            triples.add(Tuple.create(t.getString(0), t.size() > 1 ? t.getString(1) : null,
                    items == null ? null : items instanceof String ? (String) items : com.alibaba.fastjson.JSON.toJSONString(items)));
        }
        return triples;
    }

    /** The comparison of a formula by its code (comparetype): 1 =, 2 >, 3 <, 4 >=, 5 <=, 6 <>; "" for another. */
    public static String changeNum2Symbol(String compareType) {
        String[] symbols = {"=", ">", "<", ">=", "<=", "<>"};
        try {
            int index = Integer.parseInt(compareType == null ? "" : compareType.trim());
            return index >= 1 && index <= symbols.length ? symbols[index - 1] : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** V(...) and X(...) value references of a check formula. */
    private static final Pattern VX_REF = Pattern.compile("\\b([VX])\\(([^()]*)\\)");

    /**
     * The formula with each V(...) / X(...) reference written for a view (type 1 names, 2 numbers): its
     * template in brackets and its members of the dimensions the display setting selects (selectdims; the
     * Account dimension when none), joined by "."; e.g. "[T01]1001" or "[Balance sheet]Cash".
     */
    public static String tranFormulasQuick(String formula, Long modelId, int type, DynamicObject setting,
            DynamicObjectCollection templates) {
        return tranFormulasQuick(formula, modelId, type, setting, templates, (String) null);
    }

    /** tranFormulasQuick in a language (the names are kept in one language here). */
    public static String tranFormulasQuick(String formula, Long modelId, int type, DynamicObject setting,
            DynamicObjectCollection templates, Lang lang) {
        return tranFormulasQuick(formula, modelId, type, setting, templates, (String) null);
    }

    /**
     * tranFormulasQuick; with form "mix" the names view writes number and name ("T01 Balance sheet",
     * "1001 Cash").
     */
    public static String tranFormulasQuick(String formula, Long modelId, int type, DynamicObject setting,
            DynamicObjectCollection templates, String form) {
        if (formula == null || formula.isEmpty()) {
            return formula == null ? "" : formula;
        }
        List<String> dims = new ArrayList<>(4);
        String selected = setting == null ? null : setting.getString("selectdims");
        if (selected != null) {
            for (String dim : selected.split(";")) {
                if (!dim.isEmpty()) {
                    dims.add(dim);
                }
            }
        }
        if (dims.isEmpty()) {
            dims.add(DimTypesEnum.ACCOUNT.getNumber());
        }
        Map<String, String> templateNames = new HashMap<>(16);
        if (templates != null) {
            templates.forEach(t -> templateNames.putIfAbsent(t.getString("number"), t.getString("name")));
        }
        Matcher m = VX_REF.matcher(formula);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String text = translate(m.group(), modelId, type, form, dims, templateNames, null);
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * One V(...) / X(...) reference written for a view as tranFormulasQuick does (all its members), each of its
     * dimension short numbers handed to the check first.
     */
    public static String translateChkformla(String reference, long modelId, int type, Consumer<String> dimCheck,
            boolean withAllDims) {
        return translate(reference, modelId, type, null, null, new HashMap<>(0), dimCheck);
    }

    private static String translate(String reference, long modelId, int type, String form, List<String> dims,
            Map<String, String> templateNames, Consumer<String> dimCheck) {
        Matcher m = VX_REF.matcher(reference);
        if (!m.find()) {
            return reference;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> shortToNumber = new HashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            shortToNumber.put(dim.getString("shortnumber"), dim.getString("number"));
        }
        boolean names = type == 1;
        boolean mix = "mix".equals(form);
        String template = null;
        List<String> parts = new ArrayList<>(4);
        for (String arg : m.group(2).replace("\"", "").split("[,|;]")) {
            String token = arg.trim();
            if (token.startsWith("@TMP.")) {
                template = token.substring("@TMP.".length());
                continue;
            }
            int dot = token.indexOf('.');
            if (dot <= 0) {
                continue;
            }
            String shortNumber = token.substring(0, dot);
            String memberNumber = token.substring(dot + 1);
            if (dimCheck != null) {
                dimCheck.accept(shortNumber);
            }
            String dimNumber = shortToNumber.getOrDefault(shortNumber, shortNumber);
            if (dims != null && !dims.contains(dimNumber)) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
            String name = node == null || node == IDNumberTreeNode.NotFoundTreeNode ? memberNumber : node.getName();
            parts.add(!names ? memberNumber : mix ? memberNumber + " " + name : name);
        }
        StringBuilder text = new StringBuilder();
        if (template != null) {
            String name = templateNames.getOrDefault(template, template);
            text.append('[').append(!names ? template : mix ? template + " " + name : name).append(']');
        }
        text.append(String.join(".", parts));
        return text.toString();
    }
}
