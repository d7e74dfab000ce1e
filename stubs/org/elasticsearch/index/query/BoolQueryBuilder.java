// Stand-in for the search server's boolean query builder (clauses that must all hold).
package org.elasticsearch.index.query;

public class BoolQueryBuilder implements QueryBuilder {

    private final java.util.List<QueryBuilder> mustClauses = new java.util.ArrayList<>();

    public BoolQueryBuilder must(QueryBuilder queryBuilder) {
        mustClauses.add(queryBuilder);
        return this;
    }

    public java.util.List<QueryBuilder> must() {
        return mustClauses;
    }
}
