// Stand-in for the platform's class: the kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
