// Stand-in for the search server's query clause factory, written from its callers.
package org.elasticsearch.index.query;

public class QueryBuilders {

    public static TermQueryBuilder termQuery(String name, Object value) {
        return new TermQueryBuilder(name, value);
    }
}
