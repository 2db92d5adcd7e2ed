/*
 * Fans each incoming device, connection, log, message and result event out to the listeners of the
 * matching type held in one of five sets, acting as a single shared instance that itself
 * implements all five listener interfaces. Every callback and the registration method are
 * synchronized on that instance, so the sets are read and changed under one lock. For each
 * listener a callback submits one task to a shared fixed pool and returns at once, so listeners
 * run later on pool threads and in no set order. A failure to submit a task is logged at Debug
 * level and the loop goes on with the next listener.
 */
package app.eft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is used to deliver events to the registered users of the interface. Whenever one of
 * its methods is called with the appropriate data, this class forwards it to each registered
 * listener of the matching type. For each type of listener, a backing set is kept and only those
 * clients that have been registered get the callbacks delivered, each run on a shared thread pool.
 * 
 * Notice that this is a singleton instance.
 * 
 */
final class CallbackDispatcher implements DeviceListener, ConnectionListener, DeviceLogListener,
        MessageListener, ResultListener
{

     /**
      * Created eagerly when the class loads, so every getInstance call returns this same object.
      */
     private static final CallbackDispatcher instance        = new CallbackDispatcher();
     /**
      * At most 20 listener tasks run at the same time; further tasks wait in the pool's queue
      * until a thread is free.
      */
     private static final ExecutorService    executor        = Executors.newFixedThreadPool(20);

     /**
      * HashSet ignores a listener that is already present and iterates in no fixed order, so the
      * order of delivery is not the order of registration.
      */
     private final Set<DeviceListener> deviceListeners = new HashSet<DeviceListener>();
     private final Set<ConnectionListener> connectionListeners = new HashSet<ConnectionListener>();
     private final Set<DeviceLogListener> deviceLogListeners = new HashSet<DeviceLogListener>();
     private final Set<MessageListener> messageListeners = new HashSet<MessageListener>();
     private final Set<ResultListener> resultListeners = new HashSet<ResultListener>();

     /**
      * Hands out the eagerly built instance; no object is created here.
      */
     public  static synchronized CallbackDispatcher getInstance()
     {
          return instance;
     }
     
     // Hide in a singleton type of factory
     private CallbackDispatcher()
     {
          
     }
     
     /**
      * Delivers to each registered MessageListener, the same set that also receives onLogRecorded.
      */
     @Override
     public   synchronized    void onMessageLogged(final TransactionResult result, final Device device) {
        for (final MessageListener listener : messageListeners) {
            try {
                // The task only captures the final parameters; it runs after this method has
                // returned and released the lock.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessageLogged(result,device   );
                    }
                });
            } catch (Exception ex){
                // Only failures from execute itself land here, such as a rejected task; an
                // exception thrown by the listener occurs on a pool thread, outside this try.
                SdkLog.log(LogLevel.Debug, "Unable to send onMessageLogged successfully to the "
                        + "user of the hapi-interface");
            }
        }
     }

     /**
      * Each ConnectionListener gets its own task, so a slow listener does not hold up the others
      * beyond the pool's 20 threads.
      */
     @Override
     public synchronized void onStateChanged(final ConnectionState state, final Device device) {
          // The ConnectionListener set receives both onStateChanged and onStatus.
          for(final ConnectionListener l : connectionListeners) {
                try {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            l.onStateChanged(state, device);
                        }
                    });
                    
                } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to send connectionStatusChanged successfully to the "
                            + "user of the hapi-interface");
                }
          }
     }

     /**
      * Delivery is limited to the message-listener set, the same set used by onMessageLogged.
      */
     @Override
     public   synchronized    void onLogRecorded(final Device device) {
        for (final MessageListener listener : messageListeners) {
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLogRecorded(device);
                    }
                });
            } catch (Exception ex) {
                SdkLog.log(LogLevel.Debug, "Unable to send onMessageLogged successfully to the "
                        + "user of the hapi-interface");
            }
        }
     }

     /**
      * Goes to the DeviceLogListener set, which also receives onDeviceMessageLogged.
      */
     @Override
     public synchronized void onDeviceLogsReady(final String info,final Device device ) {
          for(final DeviceLogListener l : deviceLogListeners) {
                try {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            l.onDeviceLogsReady(info, device);
                        }
                    });
                    
                } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to send deviceLogsReady successfully to the "
                            + "user of the hapi-interface");
                }
         }
     }

     /**
      * All four arguments are passed unchanged to every ResultListener in its own task.
      */
     @Override
     public synchronized void onReportResult(final TerminalInfoType infoType, final String result, final DeviceStatus status, final Device device) {
          for(final ResultListener listener : resultListeners) {
               try {
                   executor.execute(new Runnable() {
                       @Override
                       public void run() {
                           listener.onReportResult(infoType, result, status, device);
                       }
                   });
                    
               } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to send reportResult successfully to the "
                            + "user of the hapi-interface");
               }
        }
     }

     /**
      * Delivery is limited to the DeviceListener set, the set filled by addTransactionListener.
      */
     @Override
     public synchronized void onMessage(final TransactionResult result, final Device device) {
          for(final DeviceListener listener : deviceListeners) {
               try {
                   executor.execute(new Runnable() {
                       @Override
                       public void run() {
                           listener.onMessage(result, device);
                       }
                   });
                    
               } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to send endOfTransaction successfully to the "
                                + "user of the hapi-interface");
               }
          }
     }

     /**
      * The same list reference is handed to every listener's task, so all of them see one shared
      * list object.
      */
     @Override
     public synchronized void onDevicesFound(final List<Device > devices) {
          for(final DeviceListener listener : deviceListeners) {
               try {
                   executor.execute(new Runnable() {
                       @Override
                       public void run() {
                           listener.onDevicesFound(devices);
                       }
                   });
                    
               } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to send deviceDiscoveryFinished successfully to the "
                            + "user of the hapi-interface");
               }
          }
     }

     /**
      * Uses the connection-listener set, the same set that onStateChanged notifies.
      */
     @Override
     public synchronized void onStatus(final StatusInfo status, final Device device) {
          for(final ConnectionListener listener : connectionListeners) {
               try {
                   executor.execute(new Runnable() {
                       @Override
                       public void run() {
                           listener.onStatus(status, device);
                       }
                   });
               } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to send currentTransactionStatus successfully to the "
                            + "user of the hapi-interface");
               }
          }
     }

     /**
      * Each DeviceListener receives the same ConfigParser object together with the device.
      */
     @Override
     public synchronized void onRequest(final ConfigParser config, final Device device) {
          for(final DeviceListener listener : deviceListeners) {
               try {
                   executor.execute(new Runnable() {
                       @Override
                       public void run() {
                           listener.onRequest(config, device);
                       }
                   });
               } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to send signatureRequired successfully to the "
                            + "user of the hapi-interface");
               }
          }
     }

     /**
      * Unlike onDeviceLogsReady, this callback carries no device, only a level and a text.
      */
     @Override
     public   synchronized  void onDeviceMessageLogged(final LogLevel logLevel, final String info ) {
          for( final DeviceLogListener l : deviceLogListeners) {
                try {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            l.onDeviceMessageLogged(logLevel, info);
                        }
                    }
                    
                    );
                } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to send onMessageLogged successfully to the "
                            + "user of the hapi-interface");
                }
          }
     }

     /**
      * Adds a new callback listener to track the events from the interface.
      * 
      * This method simply adds the user-defined callback listener to the internal set
      * of callback listeners.
      * 
      * @param listener
      * 
      *             The callback listener to be used by the interface.
      * 
      * @return
      * 
      *             If the addition was successful, true. Otherwise, false.
      */
     public    synchronized  boolean addTransactionListener(DeviceListener listener)
     {
          // A null listener returns false without touching the set; adding one that is already
          // present also returns false, since HashSet.add reports no change.
          return listener != null && deviceListeners.add(listener);
     }

}
