/*
 * ORM access helpers of the fixed-asset module: property paths as the ORM reads them.
 */
package kd.fi.fa.business.dao.impl;

import kd.fi.fa.common.util.Fa;

public class FaDaoOrmImpl {

    /**
     * 拼接属性路径：实体属性.子属性
     */
    public static String dot(String entity, String property) {
        return Fa.dot(entity, property);
    }
}
