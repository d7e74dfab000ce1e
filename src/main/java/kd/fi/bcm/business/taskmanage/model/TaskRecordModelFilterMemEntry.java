package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A fixed member of a task record (entry filtermemberentry of bcm_taskrecord): dimension and member; the id is
 * the record's.
 */
public class TaskRecordModelFilterMemEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long dimensionId;
    private Long memberId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /** The number of the entry's dimension (Scenario, Year, Period, ...); null when the dimension is gone. */
    public String getDimensionNumber() {
        if (dimensionId == null) {
            return null;
        }
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number",
                new QFilter("id", "=", dimensionId).toArray());
        return dimension == null ? null : dimension.getString("number");
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
