package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.datasource.DatasouceColumnExt;

/**
 * Creates the storage of the base data lists of a data integration scheme: every list of the scheme that is not
 * a system one and has no entity yet gets its own table (id, number, name) and that table as its entity.
 */
public class DIBaseEntAutoCreateService {

    private static final String BASE_ENT_LIST = "bcm_isbaseentlist";
    private static final String TABLE_PREFIX = "t_bcm_isbd_";

    private final long schemeId;

    private List<DatasouceColumnExt> dataSouceColumnExtList;

    public DIBaseEntAutoCreateService(long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * The columns of the scheme's data source: each column that is no measure becomes a base data
     * list of the scheme (by its number and name) when the scheme has none of that number.
     */
    public void setDataSouceColumnExtList(List<DatasouceColumnExt> columns) {
        this.dataSouceColumnExtList = columns;
    }

    public void excute() {
        addColumnLists();
        QFilter filter = new QFilter("scheme", "=", schemeId);
        filter.and("issys", "=", Boolean.FALSE);
        DynamicObject[] lists = BusinessDataServiceHelper.load(BASE_ENT_LIST, "number,name,issys,entitynumber",
                new QFilter[]{filter});
        for (DynamicObject list : lists) {
            String entityNumber = list.getString("entitynumber");
            if (entityNumber != null && !entityNumber.trim().isEmpty()) {
                continue;
            }
            String table = TABLE_PREFIX + list.getLong("id");
            if (!DB.exitsTable(BCMConstant.DBROUTE, table)) {
                DB.execute(BCMConstant.DBROUTE, "create table " + table
                        + " (fid bigint not null primary key, fnumber varchar(255), fname varchar(255))");
            }
            list.set("entitynumber", table.toLowerCase(Locale.ENGLISH));
        }
        if (lists.length > 0) {
            SaveServiceHelper.save(lists);
        }
    }

    private void addColumnLists() {
        if (dataSouceColumnExtList == null || dataSouceColumnExtList.isEmpty()) {
            return;
        }
        Set<String> numbers = new HashSet<>(16);
        QueryServiceHelper.query(BASE_ENT_LIST, "number", new QFilter[]{new QFilter("scheme", "=", schemeId)})
                .forEach(row -> numbers.add(row.getString("number").toLowerCase(Locale.ENGLISH)));
        List<DynamicObject> added = new ArrayList<>(8);
        for (DatasouceColumnExt column : dataSouceColumnExtList) {
            if (column.isMoney() || !numbers.add(column.getNumber().toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            DynamicObject list = BusinessDataServiceHelper.newDynamicObject(BASE_ENT_LIST);
            list.set("scheme", schemeId);
            list.set("number", column.getNumber());
            list.set("name", column.getName());
            list.set("issys", Boolean.FALSE);
            added.add(list);
        }
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }
}
