package kd.fi.bcm.business.serviceHelper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * The formula editor control of the formula dialogs. The control shows a formula as text in which each function
 * call stands as a token {"sign":"name"}: the sign keys the call's formula text in the page cache (sign) and its
 * shown name (sign + "name"). The control is driven by commands {"operate": updateText | getText | addText, ...}.
 */
public class FormulaServiceHelper {

    private static final Pattern TOKEN = Pattern.compile("\\{\"([^\"]+)\":\"([^\"]*)\"\\}");
    private static final String ALPHANUM = "abcdefghijklmnopqrstuvwxyz0123456789";

    private FormulaServiceHelper() {
    }

    /** Shows the text (or formula object) in the control with the functions of hideFunctions hidden. */
    public static JSONObject packUpdateTextWithHide(Object data, String hideFunctions) {
        JSONObject command = packUpdateText(data);
        command.put("hideFunctions", hideFunctions);
        return command;
    }

    /** Shows the text in the control. */
    public static JSONObject packUpdateText(Object data) {
        JSONObject command = new JSONObject();
        command.put("operate", "updateText");
        command.put("data", data);
        return command;
    }

    /** Makes the control send its text back (event "getText"). */
    public static JSONObject packGetText() {
        JSONObject command = new JSONObject();
        command.put("operate", "getText");
        return command;
    }

    /** Inserts the token of a call (its sign and shown name) at the control's cursor. */
    public static JSONObject packAddText(String sign, String name) {
        JSONObject command = new JSONObject();
        command.put("operate", "addText");
        command.put("data", token(sign, name));
        return command;
    }

    /** A new sign of the kind: the kind followed by five random lowercase letters or digits. */
    public static String getComboSign(String kind) {
        StringBuilder sign = new StringBuilder(kind);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < 5; i++) {
            sign.append(ALPHANUM.charAt(random.nextInt(ALPHANUM.length())));
        }
        return sign.toString();
    }

    /** The editor text again, each token showing the name now cached for its sign. */
    public static String rebuildFormula(String text, IPageCache pageCache) {
        Matcher m = TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = pageCache.get(m.group(1) + "name");
            m.appendReplacement(sb, Matcher.quoteReplacement(token(m.group(1), name == null ? m.group(2) : name)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The editor text as "formula@@@name": each token replaced by the formula text cached for its sign (in the
     * formula) and by its shown name (in the name); the rest is kept in both.
     */
    public static String transFormula(String text, IPageCache pageCache) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder formula = new StringBuilder();
        StringBuilder name = new StringBuilder();
        int last = 0;
        while (m.find()) {
            String between = text.substring(last, m.start());
            formula.append(between);
            name.append(between);
            String cached = pageCache.get(m.group(1));
            formula.append(cached == null ? "" : cached);
            name.append(m.group(2));
            last = m.end();
        }
        formula.append(text.substring(last));
        name.append(text.substring(last));
        return formula + "@@@" + name;
    }

    /**
     * The token of one function call of a stored formula: a new sign of its kind ("lyvformulacb" for Lyv, ...)
     * keeps the call and its shown name (the function's text with its parameters shown by displayName) in the
     * page cache.
     */
    public static String analyFullFormula(String item, IPageCache pageCache, long modelId, Function<Object, String> displayName) {
        String function = item.substring(0, item.indexOf('(')).trim();
        String text = function;
        for (FormulaEnum e : FormulaEnum.values()) {
            if (e.getCode().equals(function)) {
                text = e.getText();
            }
        }
        List<IFormula> parts = new ExpressParser().parse(item, new EncoderService()).p2;
        StringBuilder name = new StringBuilder(text).append('(');
        if (!parts.isEmpty()) {
            ParamList params = parts.get(0).getParamList();
            for (int i = 0; i < params.size(); i++) {
                name.append(i > 0 ? "," : "").append(displayName.apply(params.get(i).toString()));
            }
        }
        name.append(')');
        String sign = getComboSign(function.toLowerCase(Locale.ENGLISH) + "formulacb");
        pageCache.put(sign, item);
        pageCache.put(sign + "name", name.toString());
        return token(sign, name.toString());
    }

    /**
     * As analyFullFormula with displayName; when showDisplayName is false (or no displayName is given) the
     * parameters are shown as written.
     */
    public static String analyFullFormula(String item, IPageCache pageCache, long modelId, Function<Object, String> displayName,
            boolean showDisplayName) {
        return analyFullFormula(item, pageCache, modelId, showDisplayName && displayName != null ? displayName : String::valueOf);
    }

    private static String token(String sign, String name) {
        return "{\"" + sign + "\":\"" + (name == null ? "" : name) + "\"}";
    }
}
