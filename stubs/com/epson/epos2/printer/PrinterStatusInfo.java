// Stand-in for the Epson ePOS2 SDK (a device SDK, not served by a registry): the printer's status,
// which the app only logs.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    @Override
    public String toString() {
        return "PrinterStatusInfo{online}";
    }
}
