package kd.fi.bcm.common.cache.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One business change record of an org (bcm_entitymembertree.bizchangerds): its id, change type
 * number and the days from and until which it is in effect.
 */
public class EntityBizRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String changType;

    private final Date effDate;

    private final Date expDate;

    public EntityBizRecord(long id, String changType, Date effDate, Date expDate) {
        this.id = id;
        this.changType = changType;
        this.effDate = effDate;
        this.expDate = expDate;
    }

    public long getId() {
        return id;
    }

    public String getChangType() {
        return changType;
    }

    public Date getEffDate() {
        return effDate;
    }

    public Date getExpDate() {
        return expDate;
    }
}
