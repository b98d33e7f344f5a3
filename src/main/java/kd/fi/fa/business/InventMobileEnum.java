/*
 * The state of an inventory record as the phone's lists show it: counted, lost (counted with a
 * shortfall) or still waiting to be counted. getName gives the text shown on the card.
 */
package kd.fi.fa.business;

import kd.bos.dataentity.resource.ResManager;

public enum InventMobileEnum {
    INVENTORYED("InventMobileEnum_0", "已盘点"),
    INVENTORYLOSS("InventMobileEnum_1", "盘亏"),
    WAITINVENTORY("InventMobileEnum_2", "待盘点");

    private final String resKey;
    private final String text;

    InventMobileEnum(String resKey, String text) {
        this.resKey = resKey;
        this.text = text;
    }

    public String getName() {
        return ResManager.loadKDString(text, resKey, "fi-fa-formplugin");
    }
}
