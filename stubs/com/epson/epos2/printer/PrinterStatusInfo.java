// Stand-in for the Epson ePOS2 SDK (a device SDK, not served by a registry): the printer's status.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    private final int connection;

    public PrinterStatusInfo(int connection) {
        this.connection = connection;
    }

    public int getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "PrinterStatusInfo{connection=" + connection + "}";
    }
}
