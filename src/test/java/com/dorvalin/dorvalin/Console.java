package com.dorvalin.dorvalin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The console example: it plays Dart's part and the host's. Each line of standard input is either
 * a call (method name, then JSON arguments) or, starting with @, host state:
 * "@battery LEVEL SCALE", "@bluetooth on|off", "@grant PERMISSION...", "@paired NAME ADDRESS",
 * "@inrange NAME ADDRESS", "@printer TARGET MODEL MAC BDADDRESS" (use - for an empty address),
 * "@reader ADDRESS SECRET" (a card reader present there).
 * A method name without '#' other than getBatteryLevel gets the channel's prefix.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean started = false;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
            if (line.startsWith("@")) {
                switch (words[0]) {
                    case "@battery": host.battery(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 100); break;
                    case "@bluetooth": host.bluetooth(args[0].equals("on")); break;
                    case "@grant": host.grant(args); break;
                    case "@paired": host.paired(args[0], args[1]); break;
                    case "@inrange": host.inRange(args[0], args[1]); break;
                    case "@reader": host.reader(args[0], args[1]); break;
                    case "@printer": host.printer(args[0], args[1], dash(args[2]), dash(args[3])); break;
                    default: System.out.println("unknown host line: " + line);
                }
                System.out.println("host: " + line.substring(1));
                continue;
            }
            if (!started) {
                host.start();
                started = true;
            }
            String method = words[0].contains("#") || words[0].equals("getBatteryLevel") ? words[0] : "com.dorvalin.dorvalin#" + words[0];
            System.out.println("dart -> " + method + " " + rest);
            System.out.println("reply: " + host.call(method, Host.fromJson(rest)));
        }
    }

    private static String dash(String value) {
        return value.equals("-") ? "" : value;
    }
}
