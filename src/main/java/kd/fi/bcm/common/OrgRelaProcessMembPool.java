package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The process members whose values belong to an organisation relation (a child under its merge
 * parent) rather than to the organisation alone: proportion, consolidation adjustment,
 * elimination and contribution.
 */
public class OrgRelaProcessMembPool {

    private static final Set<String> RELA_PROCESS = Collections.unmodifiableSet(
            new LinkedHashSet<>(Arrays.asList("PRPT", "CADJ", "EJE", "CCADJ", "CC", "CCTotal")));

    private OrgRelaProcessMembPool() {
    }

    public static Set<String> getRelaProcessMembPool() {
        return RELA_PROCESS;
    }

    public static boolean isRelaProcess(String processNumber) {
        return RELA_PROCESS.contains(processNumber);
    }
}
