// Stand-in for the search server's query clause type, written from its callers.
package org.elasticsearch.index.query;

public interface QueryBuilder {
}
