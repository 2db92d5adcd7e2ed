package app.eft;

/**
 *
 * A listener used for reporting messages that the user should be notified about.
 *
 */
public interface MessageListener
{
     /**
      * A callback used for reporting a message to the user of the library.
      * @param response Information about the message's content
      * @param device - Device the message relates to
      */
     public void onMessageLogged(TransactionResult response, Device device);

     /**
      * Called on a dispatcher pool thread. It passes only the device and no log content.
      */
     public void onLogRecorded(Device device);
}
