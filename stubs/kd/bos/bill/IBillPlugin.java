// Stand-in for the platform's class: marks a bill plug-in.
package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
}
