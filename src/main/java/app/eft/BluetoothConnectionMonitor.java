/*
 * Watches Android Bluetooth ACL broadcasts and turns device connect and disconnect events into
 * start and stop notifications carrying the device address. One shared instance exists; attach
 * supplies the owning manager and the context and builds the receiver, and open must come after
 * attach because it registers that receiver on the stored context. open and close toggle a
 * volatile monitoring flag, so a repeated open or close only logs instead of registering or
 * unregistering twice.
 */
package app.eft;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Provides a bluetooth broadcast receiver.
 */

public final class BluetoothConnectionMonitor extends AbstractConnection
{
    /**
     * Created eagerly; the private constructor keeps other classes from making a second instance.
     */
    private static BluetoothConnectionMonitor instance = new BluetoothConnectionMonitor();

    private Context context;

    private BroadcastReceiver receiver;

    /**
     * Volatile so a change made by open or close on one thread is seen by others checking the
     * flag.
     */
    private volatile boolean monitoring;

    private BluetoothConnectionMonitor()
    {
    }

    public static BluetoothConnectionMonitor getInstance()
    {
        return instance;
    }

    @Override
    public void open()
    {
        if (monitoring)
        {
            SdkLog.log(LogLevel.Full, "The connection monitor was already running");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Uses the context and receiver set by attach; only the three actions added above reach
        // onReceive.
        context.registerReceiver(receiver, filter);

        monitoring = true;
        SdkLog.log(LogLevel.Full, "Started monitoring active connections");
    }

    @Override
    public void close()
    {
        if (monitoring)
        {
            try
            {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // it is ignored so the flag is still cleared.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignore)
            {
            }
            monitoring = false;

            SdkLog.log(LogLevel.Full, "Stopped monitoring active connections");
        }
        else
            SdkLog.log(LogLevel.Full, "The connection monitor was not running");
    }

    /**
     * Replaces the stored context and receiver on each call; the new receiver reports to this
     * instance through notifyBluetoothStart and notifyBluetoothStop.
     */
    public void attach(ConnectionManager manager, Context context)
    {
        super.attach(manager);
        this.context = context;

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Broadcasts without a device extra are dropped, since only the device address is
                // passed on.
                if (device == null)
                    return;

                // Just concerned with device address
                String address = device.getAddress();
                // Events whose address ByteUtils.isBlank rejects produce no notification.
                if (ByteUtils.isBlank(address))
                    return;

                // A connect sends a start tagged BLUETOOTH; a requested disconnect is ignored and
                // only a completed disconnect sends a stop.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
                {
                    SdkLog.log(LogLevel.Full, "A bluetooth device has connected.");
                    BluetoothConnectionMonitor.this
                            .notifyBluetoothStart(ConnectionType.BLUETOOTH, address);
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action))
                {
                    //Doing nothing
                }
                else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                {
                    SdkLog.log(LogLevel.Full, "A bluetooth device has disconnected.");
                    BluetoothConnectionMonitor.this.notifyBluetoothStop(ConnectionType.BLUETOOTH, address);
                }
            }
        };

    }
}
