// Stand-in for the platform's class: the base of mobile list plug-ins; a mobile form plug-in that
// also hears the list events.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractMobFormPlugin;

public abstract class AbstractMobListPlugin extends AbstractMobFormPlugin implements IListPlugin {
}
