// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.audit;

public class AuditLogQueryParam {
    private String transactionTag;
    private boolean history;

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }
}
