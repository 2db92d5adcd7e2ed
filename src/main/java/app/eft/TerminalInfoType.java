package app.eft;

/**
 * The kinds of terminal information reported through ResultListener.onReportResult.
 */
public enum TerminalInfoType {
    STATUS,
    BLUETOOTHNAME,
    EMVCONFIGURATION
}
