/*
 * Passes a log message to CallbackDispatcher only when its level's number does not exceed that of
 * the static threshold, initially Info.
 */
package app.eft;

final class SdkLog {
    private static LogLevel logLevel = LogLevel.Info;

    static synchronized void log(LogLevel level, String msg) {
        if(logLevel.getLevel() >= level.getLevel()) {

            CallbackDispatcher.getInstance().onDeviceMessageLogged(level, msg);
        }
    }

    static synchronized void debug(Object o) {
        log(LogLevel.Debug, o.toString());
    }

}
