// Stand-in for the host platform's bill entity type (kd.bos), written from its callers.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The bill number field: "_billNo" of the entity's _types, else "billno" when the type has it. */
    public String getBillNo() {
        Object spec = standin.DataStore.get().fieldSpec(getName(), "_billNo");
        if (spec != null) {
            return spec.toString();
        }
        return getProperties().containsKey("billno") ? "billno" : null;
    }
}
