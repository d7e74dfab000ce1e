package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A task template (a row of bcm_tasktemplate): the template a task record was started from.
 */
public class TaskTemplateModel {

    public static final String ENTITY = "bcm_tasktemplate";

    private Long id;
    private String number;
    private String name;

    public static TaskTemplateModel dynToModel(Long id) {
        TaskTemplateModel m = new TaskTemplateModel();
        m.id = id;
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,number,name", new QFilter("id", "=", id).toArray());
        if (row != null) {
            m.number = row.getString("number");
            m.name = row.getString("name");
        }
        return m;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
