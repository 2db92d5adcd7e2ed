/*
 * Receives notice when Bluetooth starts or stops on a connection.
 */
package app.eft;

interface StateListener {
    void onBluetoothStart();

    void onBluetoothStop();
}
