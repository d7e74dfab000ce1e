/*
 * Adds two dimension-specific values to the shared received-row fields: a short number and a
 * target id.
 */
package kd.fi.bcm.business.erp.transform.model;

/** A received dimension and the local dimension it is mapped to. */
public class DimReceiveModel extends ReceiveModel {
    private String shortNumber;
    /**
     * Null until setTarId is called, because neither constructor assigns it or the short number.
     */
    private Long tarId;

    public DimReceiveModel() {
    }

    public DimReceiveModel(Long id, String number, String name) {
        super(id, number, name);
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public Long getTarId() {
        return tarId;
    }

    public void setTarId(Long tarId) {
        this.tarId = tarId;
    }
}
