// Stand-in for the Epson ePOS2 SDK (a device SDK, not served by a registry): there is no network
// search. Discovery reports, from its own thread, the printers it is told are present (PRESENT,
// which the console example and the tests fill in); Printer connects only to those.
package com.epson.epos2.discovery;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    public static final int PORTTYPE_ALL = 0;
    public static final int MODEL_ALL = 0;

    /** The printers present on this host. */
    public static final List<DeviceInfo> PRESENT = new CopyOnWriteArrayList<>();

    private static volatile boolean running;

    public static void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
        running = true;
        new Thread(() -> {
            for (DeviceInfo info : PRESENT) {
                if (!running) {
                    return;
                }
                listener.onDiscovery(info);
            }
        }, "epson-discovery").start();
    }

    public static void stop() throws Epos2Exception {
        running = false;
    }

    public static boolean isPresent(String target) {
        for (DeviceInfo info : PRESENT) {
            if (info.getTarget().equals(target)) {
                return true;
            }
        }
        return false;
    }
}
