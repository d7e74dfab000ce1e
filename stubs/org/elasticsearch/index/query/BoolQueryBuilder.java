// Stand-in for the search server's boolean query builder (its only use is as a parameter type of the log list hook).
package org.elasticsearch.index.query;

public class BoolQueryBuilder {
}
