package kd.fi.bcm.business.invest.taskjob;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * Starts a background job of the investment elimination papers on a page: the handler task runs with
 * the parameters while the job's progress form shows the title; the page gets the task's result in
 * its closedCallBack under the callback id.
 */
public class InvTaskJobService {

    private final AbstractFormPlugin plugin;

    private final Class<? extends AbstractTask> handler;

    private final String title;

    public InvTaskJobService(AbstractFormPlugin plugin, Class<? extends AbstractTask> handler, String title) {
        this.plugin = plugin;
        this.handler = handler;
        this.title = title;
    }

    public void createTask(Map<String, Object> params, String callBackId) {
        RealTimeJobBuilder builder = new RealTimeJobBuilder().setJobTitle(title).setTaskClassName(handler.getName())
                .setCanBackground(false).setCanStop(false);
        params.forEach(builder::addCustomParams);
        builder.showForm(plugin, new CloseCallBack(plugin, callBackId));
    }
}
