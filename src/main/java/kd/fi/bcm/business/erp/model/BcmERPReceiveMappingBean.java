/*
 * Copies the id, source id, entity number, target id and operation type of one saved mapping row
 * into final fields when it is built. There are no setters, so each bean is a read-only snapshot,
 * and later changes to the row are not seen.
 */
package kd.fi.bcm.business.erp.model;

import kd.bos.dataentity.entity.DynamicObject;

/** A saved mapping of a received row (bcm_erpreceivemapping). */
public class BcmERPReceiveMappingBean {
    private final Long id;
    private final Long srcId;
    private final String entityNumber;
    private final Long tarId;
    private final String opType;

    /**
     * The row must hold all five fields, as the query in getBcmERPMappingBeanListByQFilter selects
     * them.
     */
    public BcmERPReceiveMappingBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.srcId = row.getLong("srcid");
        this.entityNumber = row.getString("entitynumber");
        this.tarId = row.getLong("tarid");
        this.opType = row.getString("optype");
    }

    public Long getId() {
        return id;
    }

    public Long getSrcId() {
        return srcId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getTarId() {
        return tarId;
    }

    public String getOpType() {
        return opType;
    }
}
