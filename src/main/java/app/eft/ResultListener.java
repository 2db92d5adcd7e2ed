package app.eft;

/**
 *
 * A listener used for returning results to method calls back to the user of the library.
 *
 */
public interface ResultListener
{
     /**
      * When delivered by the dispatcher, this runs on a pool thread and not on the caller's
      * thread.
      */
     public void onReportResult(TerminalInfoType infotype, String result, DeviceStatus success, Device device);
}
