// Stand-in for the platform's class: ids from the database's sequences.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
