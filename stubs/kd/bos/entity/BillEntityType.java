// Stand-in for the host platform's bill entity type (kd.bos), written from its callers.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
