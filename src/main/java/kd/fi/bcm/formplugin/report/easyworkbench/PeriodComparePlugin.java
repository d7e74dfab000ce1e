/*
 * Lets the user pick a fiscal year and a period in a custom control, then returns the pair to the
 * parent form. After data creation, initFYPeriod queries the year and period members of the model
 * named by the KEY_MODEL_ID custom parameter, leaving out those listed in SysMembConstant. It
 * sends them to the yearperiodselect control and seeds the page cache with the current year and
 * period passed in. Change events from the control overwrite those cache entries, and the compare
 * button reads them back and returns them to the parent as a map.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

public class PeriodComparePlugin extends AbstractBaseListPlugin {

    public static final String BTN_COMPARE = "btn_compare";
    public static final String YEAR_NUMBER = "yearNumber";
    public static final String PERIOD_NUMBER = "periodNumber";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners(BTN_COMPARE);
    }

    // 自定义事件处理回调
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        String key = e.getEventArgs();
        // 解析
        try {

            // The event args are parsed as a JSON object. Malformed JSON or a failed cast is
            // logged and leaves the cache unchanged, and unknown event names are parsed but
            // ignored.
            ObjectMapper objectMapper = new ObjectMapper();
            // 使用objectMapper将JSON字符串转换为Map对象
            Map<String,Object> params = objectMapper.readValue(key, Map.class);
            if ("onFiscalYearChange".equals(name)) {
                onFiscalYearChange(params);
            } else if ("onPeriodChange".equals(name)) {
                onPeriodChange(params);
            }
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initFYPeriod();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (BTN_COMPARE.equals(control.getKey())) {
            String yearNumber = this.getPageCache().get(YEAR_NUMBER);
            String periodNumber = this.getPageCache().get(PERIOD_NUMBER);
            // The cache holds the members marked current at load and any later change events. If
            // no year or no period is held, the form closes and the parent gets
            // no data.
            if (StringUtils.isEmpty(yearNumber) || StringUtils.isEmpty(periodNumber)) {
                this.getView().close();
                return;
            }
            Map<String, String> data = MapInitHelper.ofMap(YEAR_NUMBER, yearNumber, PERIOD_NUMBER, periodNumber);
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    /**
     * Builds lists of {id, name} maps, where id is the member number. The entry whose number
     * equals the year or period custom parameter is flagged isCurrent. Only such a match writes
     * the cache, so a current value that is not among the queried members leaves that entry unset,
     * and the compare button then just closes.
     */
    public void initFYPeriod () {

        String currentYear = (String)this.getFormCustomParam(DimTypesEnum.YEAR.getNumber());
        String currentPeriod = (String)this.getFormCustomParam(DimTypesEnum.PERIOD.getNumber());

        Long modelid = (Long)this.getFormCustomParam("KEY_MODEL_ID");
        QFilter modelFilter = new QFilter("model", "=", modelid);
        QFilter yearFilter = new QFilter("number", "not in", SysMembConstant.Years);

        // Years are ordered by level and then dseq, and periods below by longnumber; these orders
        // become the order of the lists handed to the control.
        DynamicObjectCollection yearDoc = QueryServiceHelper.query("bcm_fymembertree", "number,name", new QFilter[]{modelFilter.and(yearFilter)}, "level,dseq");

        Map<String, Object> data = new HashMap<>();

        List<Map<String, Object>> fiscalYears = new ArrayList<>();
        for (DynamicObject yearObj : yearDoc) {
            Map<String,Object> yearMap = new HashMap<>();
            yearMap.put("id", yearObj.getString("number"));
            yearMap.put("name", yearObj.getString("name"));


            if (currentYear != null && currentYear.equals(yearObj.getString("number"))) {
                yearMap.put("isCurrent", true);
                this.getPageCache().put(YEAR_NUMBER, currentYear);
            }
            fiscalYears.add(yearMap);
        }

        // 创建查询条件 探索期间排除动态期，不取动态期
        modelFilter = new QFilter("model", "=", modelid);
        QFilter periodFilter = new QFilter("number", "not in", SysMembConstant.Periods);

        DynamicObjectCollection periodDoc = QueryServiceHelper.query("bcm_periodmembertree", "number,name", new QFilter[]{modelFilter.and(periodFilter)}, "longnumber");

        List<Map<String, Object>> periods = new ArrayList<>();

        for (DynamicObject periodObj : periodDoc) {
            Map<String,Object> periodMap = new HashMap<>();
            periodMap.put("id", periodObj.getString("number"));
            periodMap.put("name", periodObj.getString("name"));

            if (currentPeriod != null && currentPeriod.equals(periodObj.getString("number"))) {
                periodMap.put("isCurrent", true);
                this.getPageCache().put(PERIOD_NUMBER, currentPeriod);
            }
            periods.add(periodMap);
        }

        data.put("fiscalYears", fiscalYears);
        data.put("periods", periods);

        // The control receives {fiscalYears: [...], periods: [...]}, with id, name and isCurrent
        // per entry; its change events send back fiscalYearId or periodId.
        CustomControl reportInfoCtrl = (CustomControl)this.getView().getControl("yearperiodselect");
        reportInfoCtrl.setData(data);
    }

    public void onFiscalYearChange(Map<String, Object> params) {
        // The year from the control is cached as it arrives, with no check against the queried
        // members.
        String yearNum = (String) params.get("fiscalYearId");
        // 处理年份变更事件
        this.getPageCache().put(YEAR_NUMBER,yearNum);
    }

    public void onPeriodChange(Map<String, Object> params) {
        // The period from the control is cached as it arrives, with no check against the queried
        // members.
        String periodNum = (String) params.get("periodId");
        // 处理期间变更事件
        this.getPageCache().put(PERIOD_NUMBER,periodNum);
    }

}
