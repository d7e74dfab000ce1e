package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Parses a formula into its parts: each function call written in it (e.g. Lyv("M01@F01")) is a part, and the
 * formula's text with each part replaced by the code the encoder gives it (A, B, ...) keeps the operators and
 * numbers between them.
 */
public class ExpressParser {

    /**
     * The formula with its function calls replaced by their codes, and the calls in order. A call whose
     * brackets do not close is refused.
     */
    public Pair<String, List<IFormula>> parse(String formula, EncoderService encoder) {
        StringBuilder coded = new StringBuilder();
        List<IFormula> parts = new ArrayList<>(4);
        for (String token : tokens(formula)) {
            if (isCall(token)) {
                String code = encoder.nextCode();
                parts.add(new FunctionFormula(token));
                coded.append(code);
            } else {
                coded.append(token);
            }
        }
        return new Pair<>(coded.toString(), parts);
    }

    /**
     * The operands of the formula in order: each function call (FunctionExpr), each text in quotes (StringExpr)
     * and each bare name (NameExpr); numbers and operators are left out. A call whose brackets do not close,
     * or an unclosed text, is refused.
     */
    public List<Expression> parse2(String formula, EncoderService encoder) {
        List<Expression> operands = new ArrayList<>(4);
        for (String token : tokens(formula)) {
            if (token.charAt(0) == '"') {
                operands.add(new StringExpr(token.substring(1, token.length() - 1)));
            } else if (isCall(token)) {
                operands.addAll(FormulaAnalyze.analyticFun(token));
            } else if (Character.isLetter(token.charAt(0))) {
                operands.add(new NameExpr(token));
            }
        }
        return operands;
    }

    /**
     * The pieces of the formula (without a leading "=") in order: each text in quotes (with its quotes), each
     * function call, each bare name and each other character. An unclosed text or call is refused.
     */
    private static List<String> tokens(String formula) {
        String text = formula == null ? "" : formula.trim();
        if (text.startsWith("=")) {
            text = text.substring(1).trim();
        }
        List<String> tokens = new ArrayList<>(8);
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed text in formula: " + formula);
                }
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isLetter(ch)) {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                if (i < text.length() && text.charAt(i) == '(') {
                    int end = closing(text, i, formula);
                    tokens.add(text.substring(start, end + 1));
                    i = end + 1;
                } else {
                    tokens.add(text.substring(start, i));
                }
            } else {
                tokens.add(String.valueOf(ch));
                i++;
            }
        }
        return tokens;
    }

    /** A function call among the pieces: a name followed by its bracketed parameters. */
    private static boolean isCall(String token) {
        return Character.isLetter(token.charAt(0)) && token.endsWith(")");
    }

    private static int closing(String text, int open, String formula) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) {
                    break;
                }
                i = end;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("unclosed bracket in formula: " + formula);
    }

    /** A function call of a parsed formula: its text as written. */
    public static class FunctionFormula implements IFormula, IFormatParam {

        private final String text;
        private final String uuid = UUID.randomUUID().toString();

        public FunctionFormula(String text) {
            this.text = text;
        }

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public String toString() {
            return text;
        }

        /** The call's parameters as written, text parameters without their quotes. */
        @Override
        public List<Object> formatParam() {
            List<Object> params = new ArrayList<>(8);
            getParamList().forEach(param -> params.add(param.toString()));
            return params;
        }
    }
}
