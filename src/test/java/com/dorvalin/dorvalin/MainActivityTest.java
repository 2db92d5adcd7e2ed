/*
 * Robolectric tests for the non-payment channel methods: battery level, printer discovery,
 * printing, scanning and unknown methods. Host supplies the sticky battery broadcast and fills
 * Discovery.PRESENT. The Printer stub records each job's rendered commands in PRINTED, so the
 * tests compare that text and host.dartCalls with exact lists.
 */
package com.dorvalin.dorvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epson.epos2.printer.Printer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String P = "com.dorvalin.dorvalin#";

    private Host host;

    @Before
    public void start() {
        host = new Host();
        // PRINTED is static, so it is cleared to keep jobs from earlier tests out of these
        // assertions.
        Printer.PRINTED.clear();
        host.start();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // The arguments alternate key and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void batteryLevelIsThePercentOfTheStickyBroadcast() {
        host.battery(37, 50);
        // The level 37 on a scale of 50 is 74 percent.
        assertEquals("success 74", host.call("getBatteryLevel", null));
        host.battery(-1, 100);
        // A level of -1 is reported as an error rather than a percentage.
        assertEquals("error UNAVAILABLE: Battery level not available. (null)", host.call("getBatteryLevel", null));
    }

    @Test
    public void discoveredPrintersReachDartWithTheirSeries() {
        host.printer("BT:00:01:90:C2:AA:BB", "TM-T88VI", "", "00:01:90:C2:AA:BB");
        assertEquals("success success", host.call(P + "startPrinterDiscovery", null));
        // The printer's MAC address is empty here, so serial_number carries the Bluetooth address,
        // and this model maps to printer_series 12.
        assertEquals(Arrays.asList(P + "printerFound {serial_number=00:01:90:C2:AA:BB, description=TM-T88VI, address=BT:00:01:90:C2:AA:BB,"
                + " make=Epson, model=TM-T88VI, type=bluetooth, printer_series=12, status=online}"), host.dartCalls);
        assertEquals("success success", host.call(P + "stopPrinterDiscovery", null));
    }

    @Test
    public void printListPrintsThenReportsDone() {
        host.printer("TCP:printer.local", "TM-m30II", "00:01:90:AA:BB:CC", "");
        List<Map<String, Object>> list = new ArrayList<>(Arrays.asList(map("key", "textDouble", "value", "Total"), map("key", "textTax", "value", "1.50"),
                map("key", "unknown", "value", "skipped"), map("key", "feed", "value", 2), map("key", "cut", "value", 1)));
        String reply = host.call(P + "printList", map("printId", "job-7", "printer", map("printer_series", 21, "address", "TCP:printer.local"), "list", list));

        assertEquals("success success", reply);
        // Trace: textDouble wraps "Total" in size 2x2 and then 1x1; textTax right-aligns
        // "Tax:\t\t1.50\n" and then aligns left again; the unknown key adds nothing; feed and cut
        // pass their values 2 and 1.
        assertEquals(Arrays.asList("[size 2x2]Total[size 1x1][align right]Tax:\t\t1.50\n[align left][feed 2][cut 1]"), Printer.PRINTED);
        assertEquals(Arrays.asList(P + "printDone {print_id=job-7}"), host.dartCalls);
    }

    @Test
    public void aPrintBeforeTheLastOneIsAnsweredIsRefusedAndTheAnswerKeepsItsId() {
        host.printer("TCP:printer.local", "TM-m30II", "00:01:90:AA:BB:CC", "");
        StringBuilder first = new StringBuilder();
        StringBuilder second = new StringBuilder();
        // Both calls come before the main looper runs the first job's onPtrReceive.
        host.dart.invokeMethod(P + "printList", printJob("job-1"), Host.replyTo(first));
        host.dart.invokeMethod(P + "printList", printJob("job-2"), Host.replyTo(second));
        host.settle();

        assertEquals("success success", first.toString());
        // The second job is refused because the first job's receive callback has not yet run.
        assertEquals("error print_failed: Printer Busy (Printer Was Busy)", second.toString());
        assertEquals(Arrays.asList(P + "printDone {print_id=job-1}"), host.dartCalls);
        assertEquals("success success", host.call(P + "printList", printJob("job-3")));
        // printJob prints its own id as text, so PRINTED names the jobs; job-2 never reached the
        // printer.
        assertEquals(Arrays.asList("job-1", "job-3"), Printer.PRINTED);
    }

    private static Map<String, Object> printJob(String printId) {
        return map("printId", printId, "printer", map("printer_series", 22, "address", "TCP:printer.local"),
                "list", new ArrayList<>(Arrays.asList(map("key", "text", "value", printId))));
    }

    @Test
    public void printListToAPrinterNotPresentFails() {
        String reply = host.call(P + "printList", map("printId", "job-8", "printer", map("printer_series", 6, "address", "TCP:nowhere"),
                "list", new ArrayList<>(Arrays.asList(map("key", "text", "value", "x")))));
        // The failure comes back as a success reply whose value is print_failed, because the
        // stub's connect throws for a target that is not in PRESENT.
        assertEquals("success print_failed", reply);
        assertTrue(Printer.PRINTED.isEmpty());
        assertTrue(host.dartCalls.isEmpty());
    }

    @Test
    public void scanWithoutScannerAndUnknownMethodsAreRefused() {
        assertEquals("error SocketMobileError: No Device Connected (null)", host.call(P + "triggerScan", null));
        // A method the app does not handle gets notImplemented.
        assertEquals("notImplemented", host.call(P + "nothingLikeThis", null));
    }
}
