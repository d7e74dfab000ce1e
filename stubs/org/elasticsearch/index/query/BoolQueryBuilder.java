// Stand-in for the search server's boolean query builder (clauses that must all hold).
package org.elasticsearch.index.query;

import java.util.ArrayList;
import java.util.List;

public class BoolQueryBuilder implements QueryBuilder {

    private final List<QueryBuilder> mustClauses = new ArrayList<>();

    public BoolQueryBuilder must(QueryBuilder queryBuilder) {
        mustClauses.add(queryBuilder);
        return this;
    }

    public List<QueryBuilder> must() {
        return mustClauses;
    }
}
