// Stand-in for the host platform's bill status (kd.bos): A saved, B submitted, C audited.
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
