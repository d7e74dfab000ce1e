// Stand-in for the host platform's list data provider (kd.bos): the listed entity's rows from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private List<ListField> listFields = new ArrayList<>();
    private List<ListField> keyFields = new ArrayList<>();

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<ListField> getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(List<ListField> keyFields) {
        this.keyFields = keyFields;
    }

    /** How many rows pass the filters. */
    public int getRealCount() {
        return QueryServiceHelper.queryPrimaryKeys(entityType.getName(),
                qFilters.toArray(new QFilter[0]), orderByExpr, -1).size();
    }

    /** The rows shown: all rows that pass the filters. */
    public QueryResult getQueryResult() {
        QueryResult r = new QueryResult();
        int count = getRealCount();
        r.setCollection(getData(0, count));
        r.setDataCount(count);
        return r;
    }

    /** One page of the entity's rows that pass the filters, in the order asked. */
    public DynamicObjectCollection getData(int start, int limit) {
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !standin.RefIdProperty.is(p)) {
                fields.append(fields.length() == 0 ? "" : ",").append(p.getName());
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityType.getName(),
                fields.toString(), qFilters.toArray(new QFilter[0]), orderByExpr, start + limit);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int i = start; i < rows.size(); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
