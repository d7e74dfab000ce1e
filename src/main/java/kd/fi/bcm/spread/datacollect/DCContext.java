package kd.fi.bcm.spread.datacollect;

import com.google.common.collect.Multimap;

import java.io.Serializable;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * Context of a batch data collection: model, scenario, year and period, the templates to collect
 * by organisation, the pairs the user picked himself, whether to sort, collect again and clear
 * data first, and the group (run id) the records of the run are kept under.
 */
public class DCContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;

    private final SimpleItem scenario;

    private final SimpleItem fy;

    private final SimpleItem period;

    private final Multimap<Long, Long> dataCollectRowsByOrg;

    private Multimap<Long, Long> realSelectRow;

    private boolean sort;

    private boolean reCollect;

    private boolean needClearData;

    private Long group;

    public DCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period,
                     Multimap<Long, Long> dataCollectRowsByOrg) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
        this.dataCollectRowsByOrg = dataCollectRowsByOrg;
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public Multimap<Long, Long> getDataCollectRowsByOrg() {
        return dataCollectRowsByOrg;
    }

    public void setRealSelectRow(Multimap<Long, Long> realSelectRow) {
        this.realSelectRow = realSelectRow;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setReCollect(boolean reCollect) {
        this.reCollect = reCollect;
    }

    public void setNeedClearData(boolean needClearData) {
        this.needClearData = needClearData;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }
}
