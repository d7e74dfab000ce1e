// Stand-in for the host platform's list filter parameter (kd.bos), written from its callers: a list's filter parameter.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    private static final long serialVersionUID = 1L;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        super(qFilters, orderBy);
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        super(filter, orderBy);
    }
}
