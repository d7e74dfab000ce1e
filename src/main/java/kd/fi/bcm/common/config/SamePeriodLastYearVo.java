package kd.fi.bcm.common.config;

import java.io.Serializable;

/**
 * One entry of parameter CM056 (same period of last year): in a scenario, last year's data of a
 * period is read at the exchange period.
 */
public class SamePeriodLastYearVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sceario;

    private final String currentPeriod;

    private final String exchangePeriod;

    public SamePeriodLastYearVo(String sceario, String currentPeriod, String exchangePeriod) {
        this.sceario = sceario;
        this.currentPeriod = currentPeriod;
        this.exchangePeriod = exchangePeriod;
    }

    public String getSceario() {
        return sceario;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public String getExchangePeriod() {
        return exchangePeriod;
    }
}
