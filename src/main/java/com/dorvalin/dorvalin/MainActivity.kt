/*
 * Connects a Flutter method channel to native device services: Epson ePOS2 printer discovery and
 * printing, a HandpointClient payment session, the battery level and a scan trigger. For a print,
 * the printList call runs handlePrintList, which builds a command buffer on a new Printer,
 * connects and sends it. The printer later reports the result through onPtrReceive, which posts
 * disconnectPrinter to the main thread to tear the printer down, clear busy and send printDone
 * with the stored printId back to Dart. Discovered printers arrive in onDiscovery and go to Dart
 * as printerFound. configureFlutterEngine must run first, because every outgoing call uses
 * methodChannel.
 */
package com.dorvalin.dorvalin

import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import com.epson.epos2.ConnectionListener
import com.epson.epos2.Epos2Exception
import com.epson.epos2.discovery.DeviceInfo
import com.epson.epos2.discovery.Discovery
import com.epson.epos2.discovery.DiscoveryListener
import com.epson.epos2.discovery.FilterOption
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener

import handpoint.HandpointClient

import g2.j_2
import g2.o_2

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message

import java.util.Locale

import h0.b_2
import h0.e_2

import k0.f_2

import l0.a_2

import x0.n_2

import y0.w_2

/**
 * The activity is its own discovery, receive and connection listener: it passes `this` to
 * Discovery.start and to setReceiveEventListener, and also hands `this` to the Printer
 * constructor.
 */
class MainActivity : FlutterActivity(), DiscoveryListener, ReceiveListener, ConnectionListener {
    /**
     * Assigned only in configureFlutterEngine. The posted blocks in disconnectPrinter and
     * onDiscovery read it, so they rely on that method having run.
     */
    private lateinit var methodChannel: MethodChannel
    /**
     * A new instance is made for each print job by initializePrinter, and disconnectPrinter sets
     * it back to null once the job ends.
     */
    private var printer: Printer? = null
    /**
     * Replaced on every search call and created on demand by a connect call when still null.
     */
    var handpointSession: HandpointClient? = null
    /**
     * The triggerScan call answers with an error while this is null.
     */
    private var scanner: f_2? = null
    /**
     * Guards printList against overlapping requests. It is set before handlePrintList runs. A job
     * handed to the printer keeps it set until onPtrReceive ends that job; otherwise it is cleared
     * in the finally block, so a throw from the print code cannot leave it stuck.
     */
    private var busy = false

    /**
     * Must match the channel name used on the Dart side. Each method name below starts with it.
     */
    private val channelName = "com.dorvalin.dorvalin"
    private val startPrinterDiscoveryMethod = "com.dorvalin.dorvalin#startPrinterDiscovery"
    private val stopPrinterDiscoveryMethod = "com.dorvalin.dorvalin#stopPrinterDiscovery"
    private val printListMethod = "com.dorvalin.dorvalin#printList"
    /**
     * printDone and printerFound are sent from here to Dart; the other names are incoming calls
     * matched in the channel handler.
     */
    private val printDoneMethod = "com.dorvalin.dorvalin#printDone"
    private val printerFoundMethod = "com.dorvalin.dorvalin#printerFound"
    private val triggerScanMethod = "com.dorvalin.dorvalin#triggerScan"
    private val handpointSearchBluetoothMethod = "com.dorvalin.dorvalin#handpointSearchBluetooth"
    private val handpointConnectBluetoothMethod = "com.dorvalin.dorvalin#handpointConnectBluetooth"
    private val handpointDisconnectBluetoothMethod = "com.dorvalin.dorvalin#handpointDisconnectBluetooth"
    private val handpointStartSaleMethod = "com.dorvalin.dorvalin#handpointStartSale"

    /**
     * Set by handlePrintList and read by disconnectPrinter when the job finishes. busy keeps a
     * second printList from overwriting it while a job sent to the printer is still pending.
     */
    private var printId: String = ""

    private val propertyListener: a_2 = PropertyCallback

    /**
     * Handed to scanner.j by the triggerScan call; its callback only logs what it receives.
     */
    private object PropertyCallback : a_2 {
        override fun a(propertyInfo: b_2?, value: e_2?) {
            Log.e("flutter", "on property callback")
            Log.e("flutter", "on property callback: $propertyInfo")
            Log.e("flutter", "on property callback: $value")
        }
    }

    /**
     * Searches across all port types and models, and each device found arrives in onDiscovery. The
     * method returns "success" even when Discovery.start throws, because that error only goes to
     * Sentry.
     */
    private fun startPrinterDiscovery(): String {
        try {
            val filterOption = FilterOption()
            filterOption.portType = Discovery.PORTTYPE_ALL
            filterOption.deviceModel = Discovery.MODEL_ALL
            Discovery.start(this, filterOption, this)
        } catch (e: Exception) {
            Sentry.captureException(e, "checkEpsonPrintersStart")
        }

        return "success"
    }

    /**
     * Mirrors startPrinterDiscovery: an Epos2 or other exception goes to Sentry and the caller
     * still gets "success".
     */
    private fun stopPrinterDiscovery(): String {
        try {
            Discovery.stop()
        } catch (e: Exception) {
            Sentry.captureException(e, "checkEpsonPrintersStop")
        }

        return "success"
    }

    /**
     * Needs a Printer made by initializePrinter. It returns false when printer is null or connect
     * throws Epos2Exception. Its only caller is sendPrinterData.
     */
    private fun connectPrinter(printerAddress: String): Boolean {
        if (printer == null) {
            Log.e("flutter", "connectPrinter: mPrinter is NULL")
            return false
        }

        try {
            Log.e("flutter", "connectPrinter: Attempt Connect: $printerAddress")
            printer!!.connect(printerAddress, Printer.PARAM_DEFAULT)
            Log.e("flutter", "connectPrinter: Connect Success")
        } catch (e: Epos2Exception) {
            Log.e("flutter", "connectPrinter: Exception on Connect")
            return false
        }

        return true
    }

    /**
     * Ends a print job. It runs from the block that onPtrReceive posts to the main looper. A
     * disconnect failure is logged and then ignored, so the buffer clear, listener removal, reset
     * of busy and the printDone message still happen.
     */
    private fun disconnectPrinter() {
        if (printer == null) {
            Log.e("flutter", "disconnectPrinter: mPrinter is NULL")
            return
        }

        try {
            Log.e("flutter", "disconnectPrinter: Attempt Disconnect")
            printer!!.disconnect()
            Log.e("flutter", "disconnectPrinter: Disconnect Success")
        } catch (e: Epos2Exception) {
            Log.e("flutter", "disconnectPrinter: Exception on Disconnect")
        }

        Log.e("flutter", "disconnectPrinter: Attempt Clear Command Buffer")
        printer!!.clearCommandBuffer()
        Log.e("flutter", "disconnectPrinter: Clear Command Buffer Success")

        // Removing this listener stops the discarded Printer from calling onPtrReceive again.
        Log.e("flutter", "disconnectPrinter: Attempt Clear Receive Event Listener")
        printer!!.setReceiveEventListener(null)
        Log.e("flutter", "disconnectPrinter: Clear Receive Event Listener Success")

        // From here until the next initializePrinter, connect and send calls see a null printer
        // and return false. The job is over, so the next printList may start.
        printer = null
        busy = false

        // Built from the printId of the job that just finished, before the post, so the posted
        // block sends that value.
        val printIdMap = w_2.e(n_2.a("print_id", printId))

        // Flutter channel calls have to run on the main (platform) thread, so the printDone call
        // is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Log.e("flutter", "invoke channel")
            methodChannel.invokeMethod(printDoneMethod, printIdMap)
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent: registerReceiver with a null receiver
     * returns the last broadcast without registering anything. Example: level 45 and scale 100
     * give 45*100/100 = 45 percent.
     */
    private fun getBatteryLevel(): Int {
        val batteryLevel: Int
        val intent = ContextWrapper(applicationContext).registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        batteryLevel = intent!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        return batteryLevel
    }

    /**
     * Maps a discovered model name to a series number for the Printer constructor. Each name
     * appears in only one check, so at most one branch matches, and any unmatched name keeps the
     * start value 6, the same value as the TM-T20 group. Example: "tm-t88v" becomes "TM-T88V" and
     * gives 12.
     */
    private fun getPrinterSeries(printerName: String): Int {
        var printerSeries: Int = 6

        try {
            // Locale.ROOT keeps the uppercasing independent of the device language, for example
            // the Turkish dotted i.
            val localeSeries = printerName.uppercase(Locale.ROOT)

            Log.e("flutter", localeSeries);

            // printer series
            if (localeSeries == "TM-M10") {
                printerSeries = 0
            }
            if (localeSeries == "TM-M30") {
                printerSeries = 1
            }
            if (localeSeries == "TM-M30II" || localeSeries == "TM-M30II-H" || localeSeries == "TM-M30II-NT" || localeSeries == "TM-M30II-S" || localeSeries == "TM-M30_023211") {
                printerSeries = 22
            }
            if (localeSeries == "TM-M50") {
                printerSeries = 24
            }
            if (localeSeries == "TM-P20") {
                printerSeries = 2
            }
            if (localeSeries == "TM-P60") {
                printerSeries = 3
            }
            if (localeSeries == "TM-P60II") {
                printerSeries = 4
            }
            if (localeSeries == "TM-P80") {
                printerSeries = 5
            }
            if (localeSeries == "TM-T20" || localeSeries == "TM-T20II" || localeSeries == "TM-T20II-I" || localeSeries == "TM-T20III" || localeSeries == "TM-T20IIIL" || localeSeries == "TM-T20X") {
                printerSeries = 6
            }
            if (localeSeries == "TM-T60") {
                printerSeries = 7
            }
            if (localeSeries == "TM-T70" || localeSeries == "TM-T70-I" || localeSeries == "TM-T70II" || localeSeries == "TM-T70II-DT" || localeSeries == "TM-T70II-DT2") {
                printerSeries = 8
            }
            if (localeSeries == "TM-T81II" || localeSeries == "TM-T81III") {
                printerSeries = 9
            }
            if (localeSeries == "TM-T82" || localeSeries == "TM-T82II" || localeSeries == "TM-T82II-I" || localeSeries == "TM-T82III" || localeSeries == "TM-T82IIIL" || localeSeries == "TM-T82X") {
                printerSeries = 10
            }
            if (localeSeries == "TM-T83II-I") {
                printerSeries = 11
            }
            if (localeSeries == "TM-T83III") {
                printerSeries = 19
            }
            if (localeSeries == "TM-T88IV" || localeSeries == "TM-T88V" || localeSeries == "TM-T88VI" || localeSeries == "TM-T88V-I" || localeSeries == "TM-T88VI-IHUB" || localeSeries == "TM-T88V-DT" || localeSeries == "TM-T88VI-DT2") {
                printerSeries = 12
            }
            if (localeSeries == "TM-T90") {
                printerSeries = 13
            }
            if (localeSeries == "TM-T100") {
                printerSeries = 20
            }
            if (localeSeries == "TM-U220" || localeSeries == "TM-U220-I") {
                printerSeries = 15
            }
            if (localeSeries == "TM-U330") {
                printerSeries = 16
            }
            if (localeSeries == "TM-L90") {
                printerSeries = 17
            }
            if (localeSeries == "TM-H6000IV" || localeSeries == "TM-H6000V" || localeSeries == "TM-H6000IV-DT") {
                printerSeries = 18
            }
        } catch (e: Exception) {
            Sentry.captureException(e)
        }

        return printerSeries
    }

    /**
     * Expects the arguments printId, a printer map holding an Int printer_series and a String
     * address, and a list of maps with key and value entries. The commands are queued in list
     * order and then sent. It returns "success", "print_failed" or the text of an Epos2Exception.
     * Other exceptions are not caught here and reach the finally block in the channel handler.
     */
    private fun handlePrintList(call: MethodCall): String {
        Log.e("flutter", "handle print list start")

        // Holds the step that was started last. It is only logged when an Epos2Exception is
        // caught.
        var errorLocation = "handlePrintList:Start";

        try {
            // toString turns a missing argument into the text "null" and does not throw.
            printId = call.argument<Any>("printId").toString()

            Log.e("flutter", "printId: $printId")

            val printerMap = call.argument<Map<String, Any>>("printer")
            val listToPrint = call.argument<ArrayList<Map<String, Any>>>("list")

            var printerSeries = printerMap?.get("printer_series") as Int;

            // series 21 is printed as series 22
            if (printerSeries == 21) {
                printerSeries = 22;
            }

            // This holds the discovery target that onDiscovery sent as "address", and it is later
            // passed to Printer.connect.
            val printerAddress = printerMap!!["address"] as String

            errorLocation = "handlePrintList:initiliazePrinter"

            // Replaces any earlier Printer, so commands left over from a previous job are not
            // reused. The Boolean result is not checked.
            initializePrinter(printerSeries)

            if (listToPrint != null) {
                for (itemMap in listToPrint) {
                    val command = itemMap["key"].toString()
                    // Each item needs a non-null value, including drawer and textTip, which never
                    // read it.
                    val data = itemMap["value"]!!

                    // Every case that changes alignment, size, font or emphasis sets it back to
                    // left alignment, 1x1 size, the default font or no emphasis afterwards, so
                    // each item starts from the same format.
                    when (command) {
                        "cut" -> {
                            errorLocation = "handlePrintList:cut"
                            // The cut and feed values must be Int. Any other type throws
                            // ClassCastException, which is not caught here.
                            printer!!.addCut(data as Int)
                        }
                        "drawer" -> {
                            errorLocation = "handlePrintList:drawer"
                            // Sends a drawer pulse with default connector and timing and ignores
                            // the item value.
                            printer!!.addPulse(Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT)
                        }
                        "feed" -> {
                            errorLocation = "handlePrintList:feed"
                            printer!!.addFeedLine(data as Int)
                        }
                        "text" -> {
                            errorLocation = "handlePrintList:text"
                            printer!!.addText(data.toString())
                        }
                        "textBold" -> {
                            errorLocation = "handlePrintList:textBold"
                            printer!!.addTextAlign(Printer.ALIGN_CENTER)
                            // The third flag turns emphasis on for this text; the matching call
                            // after it turns it off again.
                            printer!!.addTextStyle(
                                Printer.FALSE,
                                Printer.FALSE,
                                Printer.TRUE,
                                1
                            )
                            printer!!.addText(data.toString())
                            printer!!.addTextStyle(
                                Printer.FALSE,
                                Printer.FALSE,
                                Printer.FALSE,
                                1
                            )
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "logo" -> {
                            errorLocation = "handlePrintList:logo"
                            // The value is Base64 image data. It is decoded to bytes and then to a
                            // Bitmap.
                            val decodedByteArray = Base64.decode(data as String, Base64.DEFAULT)
                            val logo = BitmapFactory.decodeByteArray(
                                decodedByteArray,
                                0,
                                decodedByteArray.size
                            )

                            printer!!.addTextAlign(Printer.ALIGN_CENTER)
                            // Prints the whole bitmap, from origin 0,0 to its full width and
                            // height.
                            printer!!.addImage(logo,
                                0, 0,
                                logo.width,
                                logo.height,
                                1,
                                0,
                                Printer.PARAM_DEFAULT,
                                Printer.PARAM_DEFAULT.toDouble(),
                                0)
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "textDouble" -> {

                            errorLocation = "handlePrintList:textDouble"

                            // Doubles both width and height for this text only; the next call goes
                            // back to 1x1.
                            printer!!.addTextSize(2, 2)
                            printer!!.addText(data.toString())
                            printer!!.addTextSize(1, 1)
                        }
                        "textDoubleRight" -> {
                            errorLocation = "handlePrintList:textDoubleRight"

                            printer!!.addTextAlign(Printer.ALIGN_RIGHT)
                            printer!!.addTextSize(2, 2)
                            printer!!.addText(data.toString())
                            printer!!.addTextSize(1, 1)
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "textCenter" -> {
                            errorLocation = "handlePrintList:textCenter"
                            printer!!.addTextAlign(Printer.ALIGN_CENTER)
                            printer!!.addText(data.toString())
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "textRight" -> {
                            errorLocation = "handlePrintList:textRight"
                            printer!!.addTextAlign(Printer.ALIGN_RIGHT)
                            printer!!.addText(data.toString())
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "hline" -> {
                            errorLocation = "handlePrintList:hline"
                            printer!!.addTextAlign(Printer.ALIGN_CENTER)
                            // Prints a fixed dash line, centred, in place of a value.
                            printer!!.addText("-----------------------------------------------\n")
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "textSmall" -> {
                            errorLocation = "handlePrintList:textSmall"

                            // FONT_C is used for this text and the font goes back to PARAM_DEFAULT
                            // after it.
                            printer!!.addTextFont(Printer.FONT_C)
                            printer!!.addText(data.toString())
                            printer!!.addTextFont(Printer.PARAM_DEFAULT)
                        }
                        "textIncl" -> {
                            errorLocation = "handlePrintList:taxIncl"

                            printer!!.addTextAlign(Printer.ALIGN_RIGHT)
                            // The value is joined into a right-aligned label line. Example:
                            // "12.50" prints "Incl:" followed by two tabs, then 12.50 and a
                            // newline.
                            printer!!.addText("Incl:\t\t" + data + "\n")
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "textExcl" -> {
                            errorLocation = "handlePrintList:textExcl"

                            printer!!.addTextAlign(Printer.ALIGN_RIGHT)
                            printer!!.addText("Excl:\t\t" + data + "\n")
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "textTax" -> {
                            errorLocation = "handlePrintList:textTax"

                            printer!!.addTextAlign(Printer.ALIGN_RIGHT)
                            printer!!.addText("Tax:\t\t" + data + "\n")
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        "textTip" -> {
                            errorLocation = "handlePrintList:textTip"

                            printer!!.addTextAlign(Printer.ALIGN_RIGHT)
                            // Ignores the value and prints a Tip label followed by spaces and
                            // blank lines.
                            printer!!.addText("\nTip:\t\t    \n\n")
                            printer!!.addTextAlign(Printer.ALIGN_LEFT)
                        }
                        else -> {
                            // An unknown key is logged and skipped, and the rest of the list still
                            // prints. The key is added to errorLocation.
                            errorLocation = "handlePrintList:notCateredFor:$command"
                            Log.e("flutter", "hpl:7.00000")
                            Log.e("flutter", "not catered for: ")
                            Log.e("flutter", command)
                        }
                    }
                }
            }

            // A false result means connect or sendData failed. The channel handler then clears
            // busy because the status is not "success".
            return if (sendPrinterData(printerAddress)) {
                "success"
            } else {
                "print_failed"
            }
        } catch (e: Epos2Exception) {
            Log.e("flutter", "error happened")
            Log.e("flutter", errorLocation)
            Log.e("flutter", e.message.toString())

            val errorMessage = e.message.toString();

            Log.e("flutter", errorMessage);
            // Sends the exception to Sentry together with the call arguments as a string.
            Sentry.captureException(e, call.arguments.toString())

            // Drops the commands queued so far. The Printer object stays set until the next
            // initializePrinter replaces it.
            printer?.clearCommandBuffer()

            // The error text becomes the status, and since it is not "success" the handler
            // releases busy.
            return errorMessage
        }
    }

    /**
     * Creates the Printer for the given series with the MODEL_ANK language, then registers this
     * activity so the job result arrives in onPtrReceive. It returns false if either step throws
     * Epos2Exception.
     */
    private fun initializePrinter(printerSeries: Int): Boolean {
        try {
            Log.e("flutter", "initializePrinter: Attempt Initialize")
            printer = Printer(printerSeries, Printer.MODEL_ANK, this)
            Log.e("flutter", "initializePrinter: Attempt Initialize Success")
            Log.e("flutter", "initializePrinter: Attempt Set Receive Event Listener")
            printer!!.setReceiveEventListener(this)
            Log.e("flutter", "initializePrinter: Set Receive Event Listener Success")
        } catch (e: Epos2Exception) {
            Log.e("flutter", "initializePrinter: Exception on Initialize")
            return false
        }

        return true
    }

    /**
     * Connects and then hands the queued buffer to the printer. true only means the data was
     * accepted; the printed result comes later through onPtrReceive. On a failed connect the
     * buffer is cleared. On a failed send the buffer is cleared and the printer is disconnected.
     */
    private fun sendPrinterData(printerAddress: String): Boolean {
        if (printer == null) {
            Log.e("flutter", "sendPrinterData: mPrinter is NULL")
            return false
        }

        Log.e("flutter", "sendPrinterData: Attempt Printer Connect")
        if (!connectPrinter(printerAddress)) {
            Log.e("flutter", "sendPrinterData: mPrinter Failed To Connect")
            printer!!.clearCommandBuffer()
            return false
        }

        try {
            Log.e("flutter", "sendPrinterData: Attempt Send Data")
            // Uses the SDK default timeout for the send.
            printer!!.sendData(Printer.PARAM_DEFAULT)
            Log.e("flutter", "sendPrinterData: Send Data Success")
        } catch (e: Epos2Exception) {
            Log.e("flutter", "sendPrinterData: Exception on Send Data")
            printer!!.clearCommandBuffer()

            try {
                printer!!.disconnect()
            } catch (e1: Epos2Exception) {
                Log.e("flutter", "sendPrinterData: Exception on Disconnect")
            }

            return false
        }

        return true
    }

    /**
     * Turns an onPtrReceive code into text for the log and the Sentry message. Example: 4 gives
     * "Cover open error occurred". Codes not listed, such as 11, give "Unknown Error Code".
     */
    private fun getErrorDescription(errorCode: Int): String {
        val codeDescription = when (errorCode) {
            0 -> "Print succeeded"
            32 -> "Print command sent while waiting for label removal"
            1 -> "Print timeout occurred"
            2 -> "Printer specified by the device ID does not exist"
            3 -> "Automatic recovery error occurred"
            4 -> "Cover open error occurred"
            5 -> "Auto cutter error occurred"
            6 -> "Mechanical error occurred"
            7 -> "No paper is left in the roll paper end detector"
            8 -> "Unrecoverable error occurred"
            9 -> "Error occurred with the printing system"
            10 -> "Error was detected with the communication port"
            12 -> "Specified print job ID does not exist"
            13 -> "Printing"
            14 -> "Print queue is full"
            15 -> "Battery has run out"
            16 -> "The number of print jobs sent to the printer has exceeded the allowable limit"
            17 -> "The size of the print job data exceeds the capacity of the printer"
            255 -> "Error exists in the requested document syntax"
            else -> "Unknown Error Code"
        }
        return codeDescription
    }

    /**
     * Creates the channel and installs the single handler for all incoming calls. Each branch
     * answers the result before it returns, apart from a branch that throws.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        i0.a_2.l(applicationContext).c(false).a()

        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        methodChannel.setMethodCallHandler { call, result ->
            Log.e("flutter", "========================= call method:")
            Log.e("flutter", call.method)
            Log.e("flutter", "=========================")
            if (call.method == "getBatteryLevel") {
                val batteryLevel = getBatteryLevel()

                // The error reply is sent only when the computed level equals -1.
                if (batteryLevel != -1) {
                    result.success(batteryLevel)
                } else {
                    result.error("UNAVAILABLE", "Battery level not available.", null)
                }
            }
            else if (call.method == handpointSearchBluetoothMethod) {
                val sharedSecret = call.argument<String>("sharedSecret")

                // Each search call creates a new session, and the previous instance is replaced.
                // sharedSecret is null if the argument is missing.
                handpointSession = HandpointClient(this, sharedSecret, methodChannel)

                result.success("success")
            }
            else if (call.method == handpointConnectBluetoothMethod) {
                val sharedSecret = call.argument<String>("sharedSecret")
                val deviceName = call.argument<String>("deviceName")
                val deviceAddress = call.argument<String>("deviceAddress")

                // Reuses the session from an earlier search when there is one. The Boolean from
                // connect decides between the success and error reply.
                if (handpointSession === null) {
                    handpointSession = HandpointClient(this, sharedSecret, methodChannel)
                }

                val status = handpointSession!!.connect(deviceName, deviceAddress, sharedSecret)

                if (status) {
                    result.success("success")
                } else {
                    result.error("failed", "Could Not Connect To Device", "None")
                }
            }
            else if (call.method == handpointDisconnectBluetoothMethod) {
                if (handpointSession !== null) {
                    handpointSession!!.disconnect()

                    result.success("success")
                } else {
                    result.error("failed", "Instance is Null", "None")
                }
            }
            else if (call.method == handpointStartSaleMethod) {
                val amountInCents = call.argument<String>("amountInCents")
                val currency = call.argument<String>("currency")

                // Needs a session made by a search or connect call. The sale result is only
                // logged, and the reply is always "1".
                val payResult = handpointSession!!.startSale(amountInCents, currency)

                Log.e("flutter", "payResult: ${payResult}")

                result.success("1")
            }
            else if (call.method == startPrinterDiscoveryMethod) {
                val status = startPrinterDiscovery()

                result.success(status)
            }
            else if (call.method == stopPrinterDiscoveryMethod) {
                val status = stopPrinterDiscovery()

                result.success(status)
            }
            else if (call.method == printListMethod) {
                // The channel handler and onPtrReceive's teardown run on the main thread, so this
                // check and each reset happen in call order.
                if (!busy) {
                    busy = true
                    var status = ""

                    try {
                        status = handlePrintList(call)

                        result.success(status)
                    } finally {
                        // Example: "success" keeps busy true until onPtrReceive runs
                        // disconnectPrinter. "print_failed" or an error text clears busy at once.
                        // If handlePrintList throws, status stays empty, busy is cleared and the
                        // exception leaves the handler.
                        busy = status == "success"
                    }
                } else {
                    // A printList that arrives while a job is pending is refused without touching
                    // the printer.
                    result.error("print_failed", "Printer Busy", "Printer Was Busy")
                }
            }
            else if (call.method == triggerScanMethod) {
                // Passes propertyListener, whose callback only logs.
                if (scanner != null) {
                    scanner!!.j(propertyListener)

                    result.success("success")
                } else {
                    result.error("SocketMobileError", "No Device Connected", null)
                }
            }
            else {
                // Any method name not matched above is reported to Dart as not implemented.
                result.notImplemented()
            }
        }
    }

    /**
     * Only logs the connection event and does not change printer or busy.
     */
    override fun onConnection(deviceObj: Any?, eventType: Int) {
        Log.e("flutter", "--------------------------------------------------------------------------- onConnection")
        Log.e("flutter", "deviceObj: $deviceObj")
        Log.e("flutter", "eventType: $eventType")
    }

    /**
     * Called for each device that discovery finds. A null deviceInfo is ignored. Otherwise the
     * device fields go to Dart as printerFound. The "address" entry holds the discovery target,
     * which Dart later sends back for printing.
     */
    override fun onDiscovery(deviceInfo: DeviceInfo?) {
        try {
            Log.e("flutter", "some discovery !!!!!!!!!!!!!")

            if (deviceInfo == null) {
                Log.e("flutter", "deviceinfo is null !!!!!!!!!!!!!")
                return
            } else {
                Log.e("flutter", "target -- ${deviceInfo.target}")
                Log.e("flutter", "mac address -- ${deviceInfo.macAddress}")
                Log.e("flutter", "bd address -- ${deviceInfo.bdAddress}")
            }

            val target = deviceInfo.target
            val ipAddress = deviceInfo.macAddress
            val bluetoothAddress = deviceInfo.bdAddress
            val deviceModel = deviceInfo.deviceName
            // Dart returns this value as printer_series in printList, and handlePrintList passes
            // it to the Printer constructor.
            val printerSeries = getPrinterSeries(deviceModel)

            Log.e("flutter", "printer series -- $printerSeries")

            var chosenAddress = ipAddress
            var deviceType = "ip"

            // An empty MAC address switches to the Bluetooth address. Example: macAddress "" with
            // a bdAddress set gives serial_number equal to that bdAddress and type "bluetooth".
            if (ipAddress == "") {
                chosenAddress = bluetoothAddress
                deviceType = "bluetooth"
            }

            val deviceMap = w_2.e(
                n_2.a("serial_number", chosenAddress),
                n_2.a("description", deviceInfo.deviceName),
                n_2.a("address", target),
                n_2.a("make", "Epson"),
                n_2.a("model", deviceInfo.deviceName),
                n_2.a("type", deviceType),
                n_2.a("printer_series", printerSeries),
                n_2.a("status", "online")
            )

            Log.e("flutter", "device map done!")

            // Posted to the main looper because channel calls must run on the platform thread.
            Handler(Looper.getMainLooper()).post {
                Log.e("flutter", "invoke channel")

                methodChannel.invokeMethod(printerFoundMethod, deviceMap)
            }
        } catch (e: Exception) {
            // Any failure while building or posting the device data goes to Sentry with deviceInfo
            // as text. The string template handles a null deviceInfo.
            Sentry.captureException(e, deviceInfo.toString())
        }
    }

    /**
     * Receives the result of a sent job. All the work, including the reset of busy, is posted to
     * the main looper, so it runs on the same thread as the channel handler. Each code, success or
     * failure, ends the job with disconnectPrinter.
     */
    @j_2(threadMode = o_2.MAIN)
    override fun onPtrReceive(printerObj: Printer, code: Int, printerStatus: PrinterStatusInfo?, printJobId: String?) {
        Log.e("flutter", "----------------------------------- onPtrReceive")

        val handler = Handler(Looper.getMainLooper())

        handler.post {
            val codeDescription = getErrorDescription(code)

            Log.e("flutter", "printerObj: ${printerObj.toString()}")
            Log.e("flutter", "code: $code")
            Log.e("flutter", "codeDescription: $codeDescription")
            Log.e("flutter", "status: $printerStatus")
            Log.e("flutter", "printJobId: ${printJobId.toString()}")

            // Code 0 means success and creates no event. Example: code 7 sends a WARNING event
            // reading "Epson PtrReceive: No paper is left in the roll paper end detector".
            if (code > 0) {
                val sentryEvent = SentryEvent()

                val message = Message()
                message.message = "Epson PtrReceive: $codeDescription"

                sentryEvent.message = message
                sentryEvent.level = SentryLevel.WARNING

                Sentry.captureEvent(sentryEvent)
            }

            // Runs even after a failure code, so busy is released and Dart gets printDone for
            // every finished job.
            disconnectPrinter()
        }
    }
}
