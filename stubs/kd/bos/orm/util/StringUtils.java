// Stand-in for the platform's class: the same string checks as kd.bos.dataentity.utils.StringUtils.
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
