// Stand-in for the Epson ePOS2 SDK (a device SDK, not served by a registry): its error, with a status.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public static final int ERR_CONNECT = 2;

    private final int errorStatus;

    public Epos2Exception(int errorStatus, String message) {
        super(message);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
