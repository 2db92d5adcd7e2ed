/*
 * Process-wide static settings: the log level, defaulting to Info, option flags, a retry count of
 * three, a recovery flag, and the ConnectionManager that PaymentTerminal.setConnection stores.
 */
package app.eft;

public class SdkConfig {

    static LogLevel logLevel = LogLevel.Info;
    static ConnectionManager connection = null;

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static class Options {

        public static boolean enabled = true;
        public static boolean verbose = false;
        public static int retries = 3;
    }

    public static class Settings {

        public static boolean autoRecoverTransactionResult = false;
    }
}
