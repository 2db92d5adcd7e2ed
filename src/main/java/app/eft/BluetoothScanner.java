/*
 * Wraps BluetoothAdapter calls to list paired devices and to start discovery. Both catch any
 * exception and log it at debug level instead of throwing, so on failure a caller gets an empty or
 * partial list, or no scan.
 */
package app.eft;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class BluetoothScanner {
    static List<Device> listBondedDevices(BluetoothAdapter adapter) {
        List<Device> items = new ArrayList<Device>();
        try {
            if (adapter != null) {
                Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    // Each bonded device becomes a Device with an empty serial and the Bluetooth
                    // type. A null adapter skips the loop and yields an empty list.
                    items.add(new Device(device.getName(), device.getAddress(), "", ConnectionType.BLUETOOTH));
                }
            }
        } catch (Exception e) {
            SdkLog.log(LogLevel.Debug, "An error occurred while listing devices: " + e.getMessage());
        }
        return items;
    }

    static void startScan(BluetoothAdapter adapter) {
        startDiscovery(adapter);
    }

    private static void startDiscovery(BluetoothAdapter adapter) {
        try {
            if (adapter.isDiscovering()) {
                // A running discovery is cancelled first so startDiscovery begins a fresh scan.
                // There is no null check here, so a null adapter throws inside the try and is only
                // logged.
                adapter.cancelDiscovery();
            }
            SdkLog.debug("Starting discovery");
            adapter.startDiscovery();
        } catch (Exception e) {
            SdkLog.log(LogLevel.Debug, "An error occurred while listing devices: " + e.getMessage());
        }
    }
}
