// Stand-in for the platform's class: the user's regional settings; the date format is the
// user's "dateformat" field (bos_user), or yyyy-MM-dd when it is not set.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class InteServiceHelper {

    public static String getDateFormat(Long userId) {
        DynamicObject user = userId == null ? null : DataStore.get().load("bos_user", userId);
        String format = user == null ? null : user.getString("dateformat");
        return format == null || format.isEmpty() ? "yyyy-MM-dd" : format;
    }
}
