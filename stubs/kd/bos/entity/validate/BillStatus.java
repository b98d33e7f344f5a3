// Stand-in for the platform's class: the bill status codes (A saved, B submitted, C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A,
    B,
    C
}
