// Stand-in for the platform's class: opens a mobile list.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
