// Stand-in for the search server's term (field equals value) clause, written from its callers.
package org.elasticsearch.index.query;

public class TermQueryBuilder implements QueryBuilder {

    private final String fieldName;
    private final Object value;

    public TermQueryBuilder(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String fieldName() {
        return fieldName;
    }

    public Object value() {
        return value;
    }
}
