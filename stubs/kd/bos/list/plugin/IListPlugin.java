// Stand-in for the platform's class: the list events a list plug-in hears (form lists and lists on
// the phone alike); the host's list view fires them to every plug-in that implements this.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin {

    default void setFilter(SetFilterEvent e) {
    }

    default void filterContainerInit(FilterContainerInitArgs args) {
    }

    default void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    default void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    default void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void beforePackageData(BeforePackageDataEvent e) {
    }

    default void packageData(PackageDataEvent e) {
    }
}
