package app.eft;

/**
*
* A listener used for reporting device logs and device messages.
*
*/
public interface DeviceLogListener
{
  /**
        * Called when the logs of a device are ready.
        *
        * @param info
        *        Device logs
        * @param device - Device the logs belong to
        */
     public void onDeviceLogsReady(String info, Device device);

     /**
      * A callback used for reporting a device message.
      * @param errorLevel Error severity
      * @param message Log message
      */
     public void onDeviceMessageLogged(LogLevel errorLevel, String message);
}
