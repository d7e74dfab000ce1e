// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log;

import org.elasticsearch.index.query.BoolQueryBuilder;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;

public class CommonOlapLogListFunction implements IOlapLogListFunction {
    public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
    }
}
