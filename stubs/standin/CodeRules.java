// Stand-in for the host platform's code rule engine: numbering rules kept in the data store.
package standin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rules are rows of entity "bos_coderule": {"id", "bizobject": "<entity>", "prefix": "CR-", "length": 4,
 * "current": 0 (last serial used), "recycled": ["CR-0003"], "isaddview": true, "ismodifiable": true}.
 * The next number is the smallest recycled one, else prefix + (current + 1) padded with zeros to length.
 * An entity without a rule gets no number (null).
 */
public class CodeRules implements ICodeRuleService {

    private static Map<String, Object> rule(String entity) {
        if (!DataStore.get().hasEntity("bos_coderule")) {
            return null;
        }
        for (Map<String, Object> r : DataStore.get().rows("bos_coderule")) {
            if (entity.equals(r.get("bizobject"))) {
                return r;
            }
        }
        return null;
    }

    private static List<Object> recycled(Map<String, Object> rule) {
        Object r = rule.get("recycled");
        if (!(r instanceof List)) {
            r = new JSONArray();
            rule.put("recycled", r);
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) r;
        list.sort((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
        return list;
    }

    private static String format(Map<String, Object> rule, long serial) {
        String prefix = rule.get("prefix") == null ? "" : rule.get("prefix").toString();
        int length = rule.get("length") == null ? 0 : DataStore.Values.toNumber(rule.get("length")).intValue();
        StringBuilder s = new StringBuilder(Long.toString(serial));
        while (s.length() < length) {
            s.insert(0, '0');
        }
        return prefix + s;
    }

    private static long current(Map<String, Object> rule) {
        return rule.get("current") == null ? 0 : DataStore.Values.toNumber(rule.get("current")).longValue();
    }

    private synchronized String take(String entity) {
        Map<String, Object> rule = rule(entity);
        if (rule == null) {
            return null;
        }
        List<Object> recycled = recycled(rule);
        String number = recycled.isEmpty() ? null : String.valueOf(recycled.remove(0));
        if (number == null) {
            long next = current(rule) + 1;
            rule.put("current", next);
            number = format(rule, next);
        }
        DataStore.get().change("update bos_coderule " + entity + " gave " + number);
        return number;
    }

    /**
     * This stub ignores the data object and the org id, so each number depends only on the
     * entity's rule in bos_coderule, whereas the platform's code rules can differ by organisation
     * and take segments from fields of the bill being numbered.
     */
    @Override
    public String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return take(entityNumber);
    }

    @Override
    public String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String n = take(entityNumber);
            if (n == null) {
                return new String[0];
            }
            numbers.add(n);
        }
        return numbers.toArray(new String[0]);
    }

    @Override
    public String readNumber(String entityNumber, DynamicObject data, String orgId) {
        Map<String, Object> rule = rule(entityNumber);
        if (rule == null) {
            return null;
        }
        List<Object> recycled = recycled(rule);
        return recycled.isEmpty() ? format(rule, current(rule) + 1) : String.valueOf(recycled.get(0));
    }

    @Override
    public CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        Map<String, Object> rule = rule(entityNumber);
        return rule == null ? null : new CodeRuleInfo(rule.get("id"), entityNumber,
                rule.get("isaddview") == null || DataStore.Values.toBool(rule.get("isaddview")),
                rule.get("ismodifiable") == null || DataStore.Values.toBool(rule.get("ismodifiable")));
    }

    @Override
    public synchronized boolean recycleNumber(CodeRuleInfo info, DynamicObject data, String number) {
        Map<String, Object> rule = info == null ? null : rule(info.getBizObjectId());
        if (rule == null || number == null || recycled(rule).contains(number)) {
            return false;
        }
        recycled(rule).add(number);
        DataStore.get().change("update bos_coderule " + info.getBizObjectId() + " took back " + number);
        return true;
    }

    @Override
    public boolean recycleBatchNumber(String entityNumber, DynamicObject[] data, String orgId, String[] numbers) {
        boolean all = true;
        CodeRuleInfo info = getCodeRule(entityNumber, null, orgId);
        for (String n : numbers) {
            all &= recycleNumber(info, null, n);
        }
        return all;
    }
}
