/*
 * Manages Bluetooth connections as a single shared ConnectionManager: it reports which connection
 * types are usable, runs device discovery and builds Bluetooth connections and the monitor
 * session. initialise must run first, since it stores the context, takes the default adapter and
 * builds the receiver that reset registers. A discovery started by reset collects unbonded devices
 * as they are found, adds the bonded ones when it finishes, hands the list to the callback
 * dispatcher and then unregisters the receiver.
 */
package app.eft;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides support for connecting to devices over the Bluetooth transport layer.
 */

final class BluetoothTransport extends ConnectionManager
{
    private static BluetoothTransport instance = new BluetoothTransport();

    private BluetoothAdapter adapter;

    private Context context;

    /**
     * Collects unbonded devices during one discovery; replaced by a new list after each delivery
     * so the dispatched list is not added to later.
     */
    private List<Device> foundDevices;

    /**
     * Time of the last enable prompt in milliseconds; starting at 0 lets the first check prompt at
     * once.
     */
    private long lastEnableRequest;

    private BroadcastReceiver receiver;

    private BluetoothTransport()
    {
    }

    public static BluetoothTransport getInstance()
    {
        return instance;
    }

    @Override
    protected AbstractConnection createSession()
    {
        BluetoothConnectionMonitor session = BluetoothConnectionMonitor.getInstance();
        // Each session request reattaches the shared monitor to this transport and the stored
        // context.
        session.attach(this, context);

        return session;
    }

    @Override
    protected boolean isConnectionTypeAvailable(ConnectionType connectionType)
    {
        // The simulator needs no hardware, so it counts as available whatever the adapter state.
        if (connectionType == ConnectionType.SIMULATOR)
            return true;

        if (connectionType == ConnectionType.BLUETOOTH)
        {
            // A null default adapter means the platform has no Bluetooth, so the check throws
            // instead of returning false, and reset and getDiscoveredDevices throw with it.
            if (adapter == null)
                throw new UnsupportedOperationException("Device does not support bluetooth");

            if (adapter.isEnabled())
                return true;

            // Limits the enable prompt to one per 5000 ms: a check 3 s after a prompt only returns
            // false, while one 6 s after prompts again.
            if (lastEnableRequest + 5000 < System.currentTimeMillis())
            {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The new-task flag is needed to start an activity from a context that is not an
                // activity.
                enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(enableIntent);

                lastEnableRequest = System.currentTimeMillis();
            }

            return false;
        }

        // Any other connection type is reported unavailable.
        return false;
    }

    @Override
    public void reset(ConnectionType connectionType)
    {
        // Returns early, possibly after prompting to enable Bluetooth, when the adapter is off;
        // the simulator passes this check but starts no scan.
        if (!isConnectionTypeAvailable(connectionType))
            return;

        if (connectionType == ConnectionType.BLUETOOTH)
        {
            IntentFilter filter = new IntentFilter((BluetoothDevice.ACTION_FOUND));
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            // The receiver unregisters itself when discovery finishes or the adapter turns off, so
            // each reset registers it again before scanning.
            context.registerReceiver(receiver, filter);
            BluetoothScanner.startScan(adapter);
        }
    }

    @Override
    protected BluetoothConnection createBluetoothConnection(Device device,
                                              ReaderConnection.ReconnectMode reconnectMode)
    {
        return new BluetoothConnection(device, reconnectMode, adapter);
    }

    @Override
    protected ReaderConnection createHttpsConnection(Device device, ReaderConnection.ReconnectMode reconnectMode)
    {
        return null;
    }

    /**
     * Returns only bonded devices; unbonded ones reach callers through the discovery callback. An
     * unavailable or non-Bluetooth type gives an empty list.
     */
    public List<Device> getDiscoveredDevices(ConnectionType connectionType)
    {
        if (!isConnectionTypeAvailable(connectionType))
        {
            return new ArrayList<Device>();
        }

        if (connectionType == ConnectionType.BLUETOOTH)
            return BluetoothScanner.listBondedDevices(adapter);

        return new ArrayList<Device>();
    }

    public void initialise(Context context)
    {
        this.context = context;
        this.foundDevices = new ArrayList<Device>();

        adapter = BluetoothAdapter.getDefaultAdapter();
        // Throws UnsupportedOperationException when there is no adapter, before the receiver is
        // built; when Bluetooth is off it may also start the enable prompt.
        if (!isConnectionTypeAvailable(ConnectionType.BLUETOOTH))
            SdkLog.log(LogLevel.Info, "Please turn on bluetooth");

    	// Create a BroadcastReceiver for discovery results and adapter state changes
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action))
                {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null)
                        return;

                    SdkLog.debug("Found device: " + device.getName() + ", Address: " + device.getAddress());
                    // Bonded devices are skipped here because the finish branch adds the whole
                    // bonded list, which keeps them from being listed twice.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                    {
                        Device dev = new Device(device.getName(), device.getAddress(), "", ConnectionType.BLUETOOTH);
                        foundDevices.add(dev);
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {
                    SdkLog.debug("Discovery finished");
                    // Bonded devices are appended after the unbonded finds; if Bluetooth was
                    // turned off meanwhile, the availability check adds none.
                    foundDevices.addAll(getDiscoveredDevices(ConnectionType.BLUETOOTH));

                    CallbackDispatcher.getInstance().onDevicesFound(foundDevices);
                    foundDevices = new ArrayList<Device>();
                    try
                    {
                        // Android throws IllegalArgumentException for a receiver that is not
                        // registered, which is ignored here.
                        context.unregisterReceiver(receiver);
                    } catch (IllegalArgumentException ignore)
                    {
                    }
                }
                else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                    // The adapter switching off ends discovery without delivering the found
                    // devices; the receiver is unregistered so a later reset can register it
                    // again.
                    if (BluetoothAdapter.STATE_OFF == adapter.getState() || BluetoothAdapter.STATE_TURNING_OFF == adapter.getState())
                    {
                        SdkLog.debug("Discovery failed");

                        try
                        {
                            context.unregisterReceiver(receiver);
                        } catch (IllegalArgumentException ignore)
                        {
                        }
                    }
                }
            }
        };
    }
}
