package kd.fi.bcm.common.cache.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One name change record of an org (bcm_entitymembertree.namechangerds): the name and the days
 * from and until which it is in effect.
 */
public class EntityNameRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final Date effDate;

    private final Date expDate;

    public EntityNameRecord(String name, Date effDate, Date expDate) {
        this.name = name;
        this.effDate = effDate;
        this.expDate = expDate;
    }

    public String getName() {
        return name;
    }

    public Date getEffDate() {
        return effDate;
    }

    public Date getExpDate() {
        return expDate;
    }
}
