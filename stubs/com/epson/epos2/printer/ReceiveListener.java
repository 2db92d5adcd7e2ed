// Stand-in for the Epson ePOS2 SDK (a device SDK, not served by a registry): the print result.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
