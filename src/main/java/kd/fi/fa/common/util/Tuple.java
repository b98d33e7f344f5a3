/*
 * A pair of two values (item1, item2), as the fixed-asset utilities return them; the same pair
 * as the platform's.
 */
package kd.fi.fa.common.util;

public class Tuple<T1, T2> extends kd.bos.dataentity.Tuple<T1, T2> {

    public Tuple(T1 item1, T2 item2) {
        super(item1, item2);
    }
}
