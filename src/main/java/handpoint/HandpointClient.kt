package handpoint

import android.content.Context
import android.os.Handler
import android.os.Looper

import app.eft.ConfigParser
import app.eft.ConnectionType
import app.eft.Currency
import app.eft.Device
import app.eft.DeviceListener
import app.eft.PaymentTerminal
import app.eft.TerminalFactory
import app.eft.TransactionResult

import io.flutter.plugin.common.MethodChannel

/**
 * The app's link to the card reader library. Making one starts a Bluetooth search; the devices
 * found and each transaction result are sent to Dart on the channel.
 */
class HandpointClient(context: Context, sharedSecret: String?, private val methodChannel: MethodChannel) : DeviceListener {
    private val devicesFoundMethod = "com.dorvalin.dorvalin#handpointDevicesFound"
    private val transactionResultMethod = "com.dorvalin.dorvalin#handpointTransactionResult"

    private val terminal: PaymentTerminal = TerminalFactory.create(this, context)

    init {
        terminal.listDevices(ConnectionType.BLUETOOTH)
    }

    fun connect(deviceName: String?, deviceAddress: String?, sharedSecret: String?): Boolean {
        val device = Device(deviceName, deviceAddress, "", ConnectionType.BLUETOOTH)
        terminal.setSharedSecretOnDevice(sharedSecret, device)

        return terminal.connect(device)
    }

    fun disconnect() {
        terminal.disconnect()
    }

    /**
     * An amount or currency that can't be read is passed on as null, which the terminal refuses.
     */
    fun startSale(amountInCents: String?, currency: String?): Boolean {
        val amount = amountInCents?.toBigIntegerOrNull()
        val saleCurrency = Currency.values().firstOrNull { it.name == currency }

        return terminal.startSale(amount, saleCurrency)
    }

    override fun onDevicesFound(devices: List<Device>) {
        val deviceList = devices.map { mapOf("name" to it.name, "address" to it.address) }

        Handler(Looper.getMainLooper()).post {
            methodChannel.invokeMethod(devicesFoundMethod, deviceList)
        }
    }

    override fun onMessage(transactionResult: TransactionResult, dev: Device) {
        val resultMap = mapOf(
            "status" to transactionResult.statusMessage,
            "total_amount" to transactionResult.totalAmount.toString(),
            "authorisation_code" to transactionResult.authorisationCode,
            "merchant_receipt" to transactionResult.merchantReceiptData,
            "customer_receipt" to transactionResult.customerReceiptData,
            "recovered" to transactionResult.isRecovered,
            "details" to transactionResult.toString()
        )

        Handler(Looper.getMainLooper()).post {
            methodChannel.invokeMethod(transactionResultMethod, resultMap)
        }
    }

    /**
     * The channel gives Dart no way to answer a signature request, so it is accepted here.
     */
    override fun onRequest(cp: ConfigParser, device: Device) {
        terminal.sendSignatureResult(true)
    }

    /**
     * Clients on one channel are one listener: the library keeps its listeners in a set, so a new
     * search's client is not registered beside the first, and each event reaches Dart once.
     */
    override fun equals(other: Any?) = other is HandpointClient && other.methodChannel == methodChannel

    override fun hashCode() = methodChannel.hashCode()
}
