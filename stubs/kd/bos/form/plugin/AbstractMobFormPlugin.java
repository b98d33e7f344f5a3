// Stand-in for the platform's class: the base of mobile form plug-ins.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {

    /** The user pulls the phone page down to refresh it. */
    public void refreshData() {
    }
}
