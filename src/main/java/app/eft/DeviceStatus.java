/*
 * Turns a device status report, given as a map of field keys to values, into nine string fields.
 * Each field is looked up by its MessageField key and becomes an empty string when the key is
 * absent. toString is the only way the values are read out.
 */
package app.eft;

import java.util.Map;

public class DeviceStatus {
    private final String serialNumber;
    private final String batteryStatus;
    private final String batteryMilliVolts;
    private final String batteryCharging;
    private final String externalPower;
    private final String applicationName;
    private final String applicationVersion;
    private final String statusMessage;
    private final String bluetoothName;

    /**
     * The map must not be null. Because containsKey is checked before get, a key mapped to null
     * keeps null rather than becoming an empty string. For example, a map holding only the serial
     * number key sets serialNumber and leaves the other eight fields empty.
     */
    DeviceStatus(Map<String, String> fields) {
        serialNumber = fields.containsKey(MessageField.SerialNumber.getValue()) ? fields.get(MessageField.SerialNumber.getValue()) : "";
        batteryStatus = fields.containsKey(MessageField.BatteryStatus.getValue()) ? fields.get(MessageField.BatteryStatus.getValue()) : "";
        batteryMilliVolts = fields.containsKey(MessageField.BatterymV.getValue()) ? fields.get(MessageField.BatterymV.getValue()) : "";
        batteryCharging = fields.containsKey(MessageField.BatteryCharging.getValue()) ? fields.get(MessageField.BatteryCharging.getValue()) : "";
        externalPower = fields.containsKey(MessageField.ExternalPower.getValue()) ? fields.get(MessageField.ExternalPower.getValue()) : "";
        applicationName = fields.containsKey(MessageField.ApplicationName.getValue()) ? fields.get(MessageField.ApplicationName.getValue()) : "";
        applicationVersion = fields.containsKey(MessageField.ApplicationVersion.getValue()) ? fields.get(MessageField.ApplicationVersion.getValue()) : "";
        statusMessage = fields.containsKey(MessageField.StatusMessage.getValue()) ? fields.get(MessageField.StatusMessage.getValue()) : "";
        bluetoothName = fields.containsKey(MessageField.BluetoothName.getValue()) ? fields.get(MessageField.BluetoothName.getValue()) : "";
    }

    @Override
    public String toString() {
        // Fields print in declaration order inside single quotes, and batteryMilliVolts is
        // labelled batterymV.
        return "DeviceStatus{" +
                "serialNumber='" + serialNumber + '\'' +
                ", batteryStatus='" + batteryStatus + '\'' +
                ", batterymV='" + batteryMilliVolts + '\'' +
                ", batteryCharging='" + batteryCharging + '\'' +
                ", externalPower='" + externalPower + '\'' +
                ", applicationName='" + applicationName + '\'' +
                ", applicationVersion='" + applicationVersion + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                '}';
    }
}
