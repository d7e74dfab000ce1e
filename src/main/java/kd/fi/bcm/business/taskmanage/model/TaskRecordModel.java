package kd.fi.bcm.business.taskmanage.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A task record (a row of bcm_taskrecord): a task template started for a model on fixed members (scenario,
 * year, period: the entry filtermemberentry of dimension and member).
 */
public class TaskRecordModel {

    public static final String ENTITY = "bcm_taskrecord";

    private Long id;
    private Long modelId;
    private Long taskTemplateId;
    /** dimension id -> member id, in entry order */
    private final Map<Long, Long> filterMembers = new LinkedHashMap<>(4);
    private transient TaskTemplateModel taskTemplateModel;

    public static TaskRecordModel dynObjToTaskRecordModel(Long id) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
            "id,model,tasktemplate,filtermemberentry.dimension,filtermemberentry.member",
            new QFilter("id", "=", id).toArray());
        TaskRecordModel m = new TaskRecordModel();
        m.id = id;
        for (DynamicObject row : rows) {
            m.modelId = row.getLong("model");
            m.taskTemplateId = row.getLong("tasktemplate");
            long dimId = row.getLong("filtermemberentry.dimension");
            if (dimId != 0L) {
                m.filterMembers.put(dimId, row.getLong("filtermemberentry.member"));
            }
        }
        return m;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getTaskTemplateId() {
        return taskTemplateId;
    }

    public TaskTemplateModel getTaskTemplateModel() {
        if (taskTemplateModel == null) {
            taskTemplateModel = TaskTemplateModel.dynToModel(taskTemplateId);
        }
        return taskTemplateModel;
    }

    /**
     * The record's fixed members by dimension number: (member id, member number, member name). Without
     * withName the number and name are not looked up and stay null.
     */
    public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean withName) {
        Map<String, Tuple<Long, String, String>> map = new LinkedHashMap<>(4);
        filterMembers.forEach((dimId, memberId) -> {
            String dimNumber = MemberReader.getDimensionNumById(dimId);
            String number = null;
            String name = null;
            if (withName) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelId,
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), memberId);
                number = node.getNumber();
                name = node.getName();
            }
            map.put(dimNumber, Tuple.create(memberId, number, name));
        });
        return map;
    }
}
