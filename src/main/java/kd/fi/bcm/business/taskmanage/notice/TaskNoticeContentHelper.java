package kd.fi.bcm.business.taskmanage.notice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * The dimensions whose members a task notice's content can name: picking one appends its placeholder
 * ("{dimension number}") to the content, which a notice replaces with the task's member.
 */
public class TaskNoticeContentHelper {

    /** The members every task record is fixed on. */
    private static final List<String> RECORD_DIMS = Arrays.asList("Scenario", "Year", "Period");

    private TaskNoticeContentHelper() {
    }

    /**
     * The combo items of the model's dimensions that a notice can name (a record's scenario, year and period;
     * for an activity's notice the org too), in the model's dimension order, and the tip that tells how they
     * are used.
     */
    public static Pair<List<ComboItem>, String> getNoticeDim(Long modelId, boolean isActivity) {
        List<String> dims = new ArrayList<>(RECORD_DIMS);
        if (isActivity) {
            dims.add("Entity");
        }
        List<ComboItem> items = new ArrayList<>(dims.size());
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", dims)}, "dseq")) {
            items.add(new ComboItem(new LocaleString(dim.getString("name")), "{" + dim.getString("number") + "}"));
        }
        return Pair.onePair(items, ResManager.loadKDString("选择维度后，通知内容中的{维度编码}发送时替换为任务的成员。",
                "TaskNoticeContentHelper_0", "fi-bcm-business", new Object[0]));
    }
}
