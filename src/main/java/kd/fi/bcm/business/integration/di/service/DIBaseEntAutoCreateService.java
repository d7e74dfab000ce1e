package kd.fi.bcm.business.integration.di.service;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;

/**
 * Creates the storage of the base data lists of a data integration scheme: every list of the scheme that is not
 * a system one and has no entity yet gets its own table (id, number, name) and that table as its entity.
 */
public class DIBaseEntAutoCreateService {

    private static final String BASE_ENT_LIST = "bcm_isbaseentlist";
    private static final String TABLE_PREFIX = "t_bcm_isbd_";

    private final long schemeId;

    public DIBaseEntAutoCreateService(long schemeId) {
        this.schemeId = schemeId;
    }

    public void excute() {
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
}
