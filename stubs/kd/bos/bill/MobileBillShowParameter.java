// Stand-in for the platform's class: opens a mobile bill.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
