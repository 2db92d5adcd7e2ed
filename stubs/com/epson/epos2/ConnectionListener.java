// Stand-in for the Epson ePOS2 SDK (a device SDK, not served by a registry): connection events.
package com.epson.epos2;

public interface ConnectionListener {
    void onConnection(Object deviceObj, int eventType);
}
