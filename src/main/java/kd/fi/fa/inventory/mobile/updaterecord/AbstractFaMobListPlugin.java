/*
 * Mobile list base class whose custom events run the platform's default handling first, then
 * FaInventMobUtil.inventInCustomEvent with this plugin.
 */
package kd.fi.fa.inventory.mobile.updaterecord;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.fi.fa.inventory.mobile.FaInventMobUtil;

/**
 * 申请清单、确认清单基础类
 */
public class AbstractFaMobListPlugin extends AbstractMobListPlugin {

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		FaInventMobUtil.inventInCustomEvent(this, e);
	}
}
