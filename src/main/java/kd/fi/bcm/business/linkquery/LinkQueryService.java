package kd.fi.bcm.business.linkquery;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * Shows where a traced cube value came from: opens the source dialog of the trace for the cell's
 * org, year and period.
 */
public class LinkQueryService {

    private final long modelId;
    private final IFormView view;

    public LinkQueryService(long modelId, IFormView view) {
        this.modelId = modelId;
        this.view = view;
    }

    /**
     * Opens the dialog of the trace at the members (dimension number -> member number) and gives
     * the page id of the dialog.
     */
    public String link(DataTraceFrom dtf, Map<String, String> memberMap, boolean isEntityTab, Map<String, Object> commParam) {
        FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(isEntityTab, JacksonUtils.toJson(dtf),
                memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), commParam, LinkQueryUtil.createDimMember(memberMap, modelId));
        parameter.setCustomParam("model", modelId);
        view.showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * Shows the source of a value that a data integration scheme put into the cube: the trace
     * dialog of the cell's org, year and period with the integration source as the entity tab.
     */
    public String linkDiByDataTrace(DataTraceFrom dtf, Map<String, String> memberMap) {
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("org", memberMap.get("Entity"));
        commParam.put("fy", memberMap.get("Year"));
        commParam.put("period", memberMap.get("Period"));
        commParam.put("model", modelId);
        commParam.put("memberMap", memberMap);
        return link(dtf, memberMap, true, commParam);
    }

    /** The screen plugin the link query is made from. */
    private transient AbstractFormPlugin plugin;

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }
}
