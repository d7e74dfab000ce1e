package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Turns the relative currency members of a cell into real ones for an organisation:
 * <ul>
 * <li>EC, the entity currency: the organisation's own currency;</li>
 * <li>PC, the parent currency: the currency of the organisation's parent (its own at the
 * root);</li>
 * <li>DC, the default currency: the organisation's own currency on the entity layer (the
 * processes IRpt, RAdj, EIRpt, ERAdj, ERpt, EAdj, or no process) and the parent's currency on
 * the consolidation layer (all other processes, e.g. Rpt, CS, ADJ, CADJ).</li>
 * </ul>
 * Any other currency is real already and comes back as given. The extended-layer processes
 * (ERpt, EIRpt, ERAdj) are stored under their plain ones (Rpt, IRpt, RAdj).
 */
public final class TransMemberUtil {

    private static final Set<String> ENTITY_LAYER_PROCESSES = new HashSet<>(
            Arrays.asList("IRpt", "RAdj", "EIRpt", "ERAdj", "ERpt", "EAdj"));

    private static final Map<String, String> NE_PROCESS = new HashMap<>(4);

    static {
        NE_PROCESS.put("ERpt", "Rpt");
        NE_PROCESS.put("EIRpt", "IRpt");
        NE_PROCESS.put("ERAdj", "RAdj");
    }

    private TransMemberUtil() {
    }

    /**
     * The organisation's number and the real currency number for the process and currency
     * (EC/DC/PC or a real currency). Year and period (0 for "now") are accepted for callers that
     * know them; the member's current currency is used.
     */
    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, long orgId, String processNumber,
            String currencyNumber, long yearId, long periodId) {
        return trans(MemberReader.findEntityMemberById(modelId, orgId), processNumber, currencyNumber);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, Long orgId, String processNumber,
            String currencyNumber, long yearId, long periodId) {
        return transOrgAndCurbyOrgId(modelId, orgId == null ? 0L : orgId.longValue(), processNumber, currencyNumber, yearId, periodId);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, Long orgId, String processNumber,
            String currencyNumber, Long yearId, Long periodId) {
        return transOrgAndCurbyOrgId(modelId, orgId, processNumber, currencyNumber, 0L, 0L);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(Long modelId, long orgId, String processNumber,
            String currencyNumber, long yearId, long periodId) {
        return transOrgAndCurbyOrgId(modelId == null ? 0L : modelId.longValue(), orgId, processNumber, currencyNumber, yearId, periodId);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(Long modelId, Long orgId, String processNumber,
            String currencyNumber, Long yearId, Long periodId) {
        return transOrgAndCurbyOrgId(modelId == null ? 0L : modelId.longValue(), orgId, processNumber, currencyNumber, 0L, 0L);
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(Object model, Object orgId, String processNumber,
            String currencyNumber, long yearId, long periodId) {
        long org = orgId == null ? 0L : Long.parseLong(orgId.toString());
        if (model instanceof Number) {
            return transOrgAndCurbyOrgId(((Number) model).longValue(), org, processNumber, currencyNumber, yearId, periodId);
        }
        return transOrgAndCurbyOrgId(modelNumberOf(String.valueOf(model)), org, processNumber, currencyNumber, yearId, periodId);
    }

    /** The model given by number (or by id as text). */
    public static Pair<String, String> transOrgAndCurbyOrgId(String model, long orgId, String processNumber,
            String currencyNumber, long yearId, long periodId) {
        return trans(MemberReader.findEntityMemberById(modelNumberOf(model), orgId), processNumber, currencyNumber);
    }

    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode orgNode, long modelId, String processNumber,
            String currencyNumber) {
        return trans(orgNode, processNumber, currencyNumber);
    }

    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode orgNode, Object modelId, String processNumber,
            String currencyNumber) {
        return trans(orgNode, processNumber, currencyNumber);
    }

    /** Replaces, in place, the extended-layer processes of the set by the plain ones. */
    public static void toNEProcess(Collection<String> processNumbers) {
        if (processNumbers == null || processNumbers.isEmpty()) {
            return;
        }
        Set<String> result = new LinkedHashSet<>(processNumbers.size());
        for (String number : processNumbers) {
            result.add(NE_PROCESS.getOrDefault(number, number));
        }
        processNumbers.clear();
        processNumbers.addAll(result);
    }

    /** For each organisation, its parent's currency (its own at the root). */
    public static Map<Long, String> getOrgPCCurrencyByOrgId(Set<Long> orgIds, String modelNumber) {
        Map<Long, String> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, orgId);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                result.put(orgId, parentCurrency(node));
            }
        }
        return result;
    }

    private static Pair<String, String> trans(IDNumberTreeNode node, String processNumber, String currencyNumber) {
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(null, currencyNumber);
        }
        String currency = currencyNumber;
        if ("EC".equals(currencyNumber)) {
            currency = node.getCurrency();
        } else if ("PC".equals(currencyNumber)) {
            currency = parentCurrency(node);
        } else if ("DC".equals(currencyNumber)) {
            currency = processNumber == null || processNumber.isEmpty() || ENTITY_LAYER_PROCESSES.contains(processNumber)
                    ? node.getCurrency() : parentCurrency(node);
        }
        return Pair.onePair(node.getNumber(), currency);
    }

    private static String parentCurrency(IDNumberTreeNode node) {
        IDNumberTreeNode parent = node.getParent();
        if (parent == null || parent.getCurrency() == null || parent.getCurrency().isEmpty()) {
            return node.getCurrency();
        }
        return parent.getCurrency();
    }

    private static String modelNumberOf(String model) {
        if (model == null) {
            return null;
        }
        try {
            long id = Long.parseLong(model);
            String number = MemberReader.findModelNumberById(id);
            return number == null || number.isEmpty() ? model : number;
        } catch (NumberFormatException e) {
            return model;
        }
    }
}
