package kd.fi.bcm.business.check.helper;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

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
}
