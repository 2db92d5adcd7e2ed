package com.dorvalin.dorvalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.eft.BluetoothCardReader;
import app.eft.Library;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host's part, under Robolectric: the state of the phone the app runs on (battery, Bluetooth,
 * permissions, printers) and Dart's side of the channel.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private final List<BluetoothDevice> inRange = new ArrayList<>();
    private final Map<String, BluetoothCardReader> readers = new HashMap<>();
    /** Each call the app makes to Dart, as "method arguments". */
    final List<String> dartCalls = new ArrayList<>();
    MainActivity activity;
    MethodChannel dart;

    Host() {
        Library.forgetConnection();
        battery(100, 100);
        shadowOf(adapter).setEnabled(true);
        Discovery.PRESENT.clear();
    }

    /** Starts MainActivity and joins Dart's side of its channel. */
    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new MethodChannel(activity.getFlutterEngine().getDartExecutor().getDartMessenger(), "com.dorvalin.dorvalin");
        dart.setMethodCallHandler((call, result) -> {
            dartCalls.add(call.method + " " + call.arguments);
            System.out.println("dart <- " + call.method + " " + call.arguments);
            result.success(null);
        });
        return activity;
    }

    void battery(int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    void paired(String name, String address) {
        BluetoothDevice device = device(name, address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        paired.add(device);
        shadowOf(adapter).setBondedDevices(paired);
    }

    void inRange(String name, String address) {
        inRange.add(device(name, address));
    }

    void printer(String target, String model, String macAddress, String bdAddress) {
        Discovery.PRESENT.add(new DeviceInfo(target, model, macAddress, bdAddress));
    }

    /** A card reader present at this address, holding this shared secret. */
    void reader(String address, String sharedSecret) {
        readers.put(address, new BluetoothCardReader("Card reader", address, sharedSecret));
    }

    /**
     * The Bluetooth stack's part when the app connects to an address: Robolectric's one RFCOMM
     * socket leads to the card reader there, or its connect fails when none is present.
     */
    private void linkCardReader(String address) {
        try {
            // A fresh socket for each connect, as the stack gives.
            ShadowBluetoothDevice.reset();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            BluetoothCardReader reader = readers.get(address);
            if (reader == null) {
                // Robolectric's socket fails its connect only once closed.
                shadowOf(socket).setConnectException(new IOException("No card reader at " + address));
                socket.close();
            } else {
                reader.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // No permission or no such address: the app's own connect fails the same way.
        }
    }

    /** Calls a method as Dart would and returns the reply as text, after the app has settled. */
    String call(String method, Object arguments) {
        StringBuilder reply = new StringBuilder();
        if (method.endsWith("#handpointConnectBluetooth")) {
            linkCardReader(new MethodCall(method, arguments).argument("deviceAddress"));
        }
        dart.invokeMethod(method, arguments, replyTo(reply));
        playBluetoothDiscovery();
        settle();
        // As the library's caller does, nothing is sold before the reader's init handshake has ended.
        if (method.endsWith("#handpointConnectBluetooth") && reply.toString().startsWith("success")) {
            Library.awaitHandshake();
        }
        return reply.toString();
    }

    /** Writes the app's reply to a call into this text. */
    static MethodChannel.Result replyTo(StringBuilder reply) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.append("success ").append(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.append("error ").append(code).append(": ").append(message).append(" (").append(details).append(")");
            }

            @Override
            public void notImplemented() {
                reply.append("notImplemented");
            }
        };
    }

    /** When a Bluetooth search has started, the stack reports the devices in range, then finishes. */
    private void playBluetoothDiscovery() {
        if (!adapter.isDiscovering()) {
            return;
        }
        for (BluetoothDevice device : inRange) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        adapter.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** Runs the main looper until nothing has reached Dart for a second (at most 30 s). */
    void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        int seen = dartCalls.size();
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (dartCalls.size() != seen) {
                seen = dartCalls.size();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** JSON as Dart's codec hands it over: whole numbers as Integer, objects as Map, arrays as ArrayList. */
    static Object fromJson(String text) throws Exception {
        return text.isEmpty() ? null : convert(new JSONTokener(text).nextValue());
    }

    private static Object convert(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
                && Math.abs(((Number) value).doubleValue()) <= Integer.MAX_VALUE) {
            return ((Number) value).intValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
