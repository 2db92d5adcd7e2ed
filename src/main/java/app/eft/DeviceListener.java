/*
 * Receives discovered device lists, and transaction results and configuration requests from a
 * given device.
 */
package app.eft;

import java.util.List;

public interface DeviceListener
    {
        void onDevicesFound(List<Device> devices);

        void onMessage(TransactionResult transactionResult, Device dev);

        void onRequest(ConfigParser cp, Device device);
    }
