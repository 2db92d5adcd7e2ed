/*
 * Lists the lifecycle states a reader connection can report.
 */
package app.eft;

public enum ConnectionState {
    Connected,
    Connecting,
    Disconnected,
    Disconnecting,
    NotConfigured,
    Initializing
}
