/*
 * Edit plug-in of a physical card: the bill plug-in that the opening physical card's plug-in
 * builds on; the events its subclass passes on through super are the bill plug-in's own.
 */
package kd.fi.fa.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * @Description 实物卡片编辑插件
 */
public class FaCurCardRealEditPlugin extends AbstractBillPlugIn {
}
