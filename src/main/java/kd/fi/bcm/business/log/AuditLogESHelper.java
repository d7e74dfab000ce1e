package kd.fi.bcm.business.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Conditions for querying the cube audit log (the data-change log kept in the search server).
 */
public class AuditLogESHelper {

    /**
     * Currency members that stand for an org's own currency: entity (EC), default (DC) and
     * parent (PC) currency.
     */
    public static final Set<String> SPECIAL_CURRENCY = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("EC", "DC", "PC")));

    private static final String TRANSACTION_TAG = "transactiontag";

    private AuditLogESHelper() {
    }

    /**
     * For one org, the processes and the currencies a special currency stands for there: the
     * special member itself and the actual currency it resolves to at the org (a log entry may
     * carry either). A currency that resolves to nothing keeps only its own number.
     */
    public static List<CurrencyConditionGrp> buildCurrencyConditionGroup(long modelId, String entityNumber, Set<String> processNums, Set<String> currencyNums) {
        List<CurrencyConditionGrp> groups = new ArrayList<>(1);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, entityNumber);
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            return groups;
        }
        Set<String> currencies = new LinkedHashSet<>(4);
        for (String currency : currencyNums) {
            currencies.add(currency);
            DynamicObject actual = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, org.getId(), currency);
            if (actual != null && actual.getString("number") != null) {
                currencies.add(actual.getString("number"));
            }
        }
        groups.add(new CurrencyConditionGrp(entityNumber, new LinkedHashSet<>(processNums), currencies));
        return groups;
    }

    /**
     * Narrows the query to the log entries of one transaction.
     */
    public static void buildTransactionTag(BoolQueryBuilder conditionBuilder, String transactionTag) {
        if (transactionTag != null && !transactionTag.isEmpty()) {
            conditionBuilder.must(QueryBuilders.termQuery(TRANSACTION_TAG, transactionTag));
        }
    }

    /**
     * An org with its processes and the currency numbers to match.
     */
    public static class CurrencyConditionGrp implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String entityNumber;
        private final Set<String> processNums;
        private final Set<String> currencyNums;

        public CurrencyConditionGrp(String entityNumber, Set<String> processNums, Set<String> currencyNums) {
            this.entityNumber = entityNumber;
            this.processNums = processNums;
            this.currencyNums = currencyNums;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public Set<String> getProcessNums() {
            return processNums;
        }

        public Set<String> getCurrencyNums() {
            return currencyNums;
        }
    }
}
