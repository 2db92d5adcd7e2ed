// Stand-in for the Epson ePOS2 SDK (a device SDK, not served by a registry): discovery's filter.
package com.epson.epos2.discovery;

public class FilterOption {
    private int portType;
    private int deviceModel;

    public int getPortType() {
        return portType;
    }

    public void setPortType(int portType) {
        this.portType = portType;
    }

    public int getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(int deviceModel) {
        this.deviceModel = deviceModel;
    }
}
