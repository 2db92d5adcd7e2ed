// Stand-in for the Epson ePOS2 SDK (a device SDK, not served by a registry): a printer that
// discovery found.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final String target;
    private final String deviceName;
    private final String macAddress;
    private final String bdAddress;

    public DeviceInfo(String target, String deviceName, String macAddress, String bdAddress) {
        this.target = target;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.bdAddress = bdAddress;
    }

    public String getTarget() {
        return target;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getBdAddress() {
        return bdAddress;
    }

    @Override
    public String toString() {
        return deviceName + " at " + target;
    }
}
