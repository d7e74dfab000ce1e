package kd.fi.bcm.formplugin.taskmanage;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * The task records (bcm_taskrecord) a list shows: those of the model; with onlyOwn, only those in
 * which the current user has a user task (bcm_usertask of the record whose executors include the
 * user), unless the user administers the model.
 */
public class TaskRecordListProvider extends ListDataProvider {

    private final long modelId;

    private final boolean onlyOwn;

    private boolean filtered;

    public TaskRecordListProvider(long modelId, boolean onlyOwn) {
        this.modelId = modelId;
        this.onlyOwn = onlyOwn;
    }

    private void addFilters() {
        if (filtered) {
            return;
        }
        filtered = true;
        getQFilters().add(new QFilter("model", "=", modelId));
        long userId = RequestContext.get().getCurrUserId();
        if (onlyOwn && !MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            Set<Long> ids = new HashSet<>(16);
            QueryServiceHelper.query("bcm_usertask", "taskrecord", new QFilter[]{new QFilter("executor", "=", userId)})
                    .forEach(r -> ids.add(r.getLong("taskrecord")));
            getQFilters().add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public int getRealCount() {
        addFilters();
        return super.getRealCount();
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        addFilters();
        return super.getData(start, limit);
    }
}
