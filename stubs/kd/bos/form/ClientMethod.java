// Stand-in for the platform's class: methods of the phone app that a mobile view may call.
package kd.bos.form;

public enum ClientMethod {
    ScanQRCode("scanQRCode");

    private final String value;

    ClientMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
