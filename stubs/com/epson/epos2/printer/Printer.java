// Stand-in for the Epson ePOS2 SDK's Printer (a device SDK, not served by a registry). It keeps the
// commands added; connect fails for a target that Discovery.PRESENT does not hold; sendData shows
// what would print (and records it in PRINTED), then answers onPtrReceive with code 0 from another
// thread.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.Discovery;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int MODEL_ANK = 0;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int FONT_C = 2;

    /** What each sendData printed, one entry a job. */
    public static final List<String> PRINTED = new CopyOnWriteArrayList<>();

    private final int series;
    private final List<String> commands = new ArrayList<>();
    private ReceiveListener receiveListener;
    private String target;
    private int jobs;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
        this.series = series;
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        receiveListener = listener;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (!Discovery.isPresent(target)) {
            throw new Epos2Exception("ERR_CONNECT");
        }
        this.target = target;
    }

    public void disconnect() throws Epos2Exception {
        target = null;
    }

    public void clearCommandBuffer() {
        commands.clear();
    }

    public void addText(String data) throws Epos2Exception {
        commands.add(data);
    }

    public void addTextAlign(int align) throws Epos2Exception {
        commands.add("[align " + (align == ALIGN_CENTER ? "center" : align == ALIGN_RIGHT ? "right" : "left") + "]");
    }

    /**
     * color is ignored in this stub, whereas the SDK's addTextStyle uses it to set the text color.
     */
    public void addTextStyle(int reverse, int underline, int bold, int color) throws Epos2Exception {
        commands.add("[style reverse=" + reverse + " underline=" + underline + " bold=" + bold + "]");
    }

    public void addTextSize(int width, int height) throws Epos2Exception {
        commands.add("[size " + width + "x" + height + "]");
    }

    public void addTextFont(int font) throws Epos2Exception {
        commands.add("[font " + (font == FONT_C ? "C" : "default") + "]");
    }

    public void addFeedLine(int line) throws Epos2Exception {
        commands.add("[feed " + line + "]");
    }

    public void addCut(int type) throws Epos2Exception {
        commands.add("[cut " + type + "]");
    }

    /**
     * The drawer and time arguments are dropped here, so every pulse shows as the same tag; the
     * SDK's addPulse uses them to choose the drawer and the pulse length.
     */
    public void addPulse(int drawer, int time) throws Epos2Exception {
        commands.add("[pulse]");
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode,
                         int halftone, double brightness, int compress) throws Epos2Exception {
        commands.add("[image " + width + "x" + height + "]");
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception("ERR_CONNECT");
        }
        String printed = String.join("", commands);
        PRINTED.add(printed);
        System.out.println("[printer " + target + " series " + series + "] printed:\n" + printed);
        String jobId = "job" + (++jobs);
        ReceiveListener listener = receiveListener;
        new Thread(() -> {
            if (listener != null) {
                listener.onPtrReceive(this, 0, new PrinterStatusInfo(), jobId);
            }
        }, "epson-printer").start();
    }
}
