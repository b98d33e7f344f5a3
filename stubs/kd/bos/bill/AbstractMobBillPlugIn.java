// Stand-in for the platform's class: the base of mobile bill plug-ins.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
