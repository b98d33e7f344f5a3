/*
 * Mobile form base class whose custom events run the platform's default handling first, then
 * FaInventMobUtil.inventInCustomEvent with this plugin.
 */
package kd.fi.fa.inventory.mobile.updaterecord;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.fi.fa.inventory.mobile.FaInventMobUtil;

/**
 * 申请单、确认表基础类
 */
public class AbstractFaMobFormPlugin extends AbstractMobFormPlugin {
	
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		FaInventMobUtil.inventInCustomEvent(this, e);
	}
}
