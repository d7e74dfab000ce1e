package kd.fi.bcm.business.erp.transform.model;

/** A received row of a flat list (a report template, business rule, check setting, check or paper template). */
public class ListReceiveModel extends ReceiveModel {

    public ListReceiveModel() {
    }

    public ListReceiveModel(Long id, String number, String name) {
        super(id, number, name);
    }
}
