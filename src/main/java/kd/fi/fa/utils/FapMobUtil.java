/*
 * Opens a mobile form in floating style under app id fap, copying any custom parameters that are
 * given. The second method also registers a close callback on the plugin, so the plugin is
 * notified under actionId when the form closes.
 */
package kd.fi.fa.utils;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class FapMobUtil {

	public static void showMobForm(IFormView view, String formId, Map<String, Object> customParams) {

		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId(formId);
		parameter.setAppId("fap");
		if (customParams != null) {
			parameter.getCustomParams().putAll(customParams);
		}
		parameter.getOpenStyle().setShowType(ShowType.Floating);

		view.showForm(parameter);
	}

	public static void showMobFormWithClosedCallback(AbstractMobFormPlugin plugin, String formId,
			Map<String, Object> customParams, String actionId) {

		IFormView view = plugin.getView();

		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId(formId);
		parameter.setAppId("fap");
		if (customParams != null) {
			parameter.getCustomParams().putAll(customParams);
		}
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		// The callback sends the close event back to this plugin, tagged with actionId.
		parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));

		view.showForm(parameter);
	}

}
