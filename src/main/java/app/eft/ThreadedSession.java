package app.eft;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Semaphore;

abstract class ThreadedSession extends ReaderConnection {
    /**
     * Field initialisers run after the super constructor, so getDevice() already returns the
     * device passed in.
     */
    private final Charset charset = getDevice().getCharset();

    /**
     * The postman that exchanges frames with the card reader
     */
    private final EftPostman postman = new EftPostman(this);

    /**
     * The state machine for this session.
     */
    private final CommandProcessor stateMachine;

    /**
     * Buffer for incoming messages
     */
    private final FrameDecoder receiveBuffer;

    public ThreadedSession(Device device, ReconnectMode reconnectMode, SessionFactory sessionFactory) {
        super(device, reconnectMode);
        stateMachine = new CommandProcessor(this, sessionFactory);
        // postman is already set by its initialiser when the decoder is created here.
        receiveBuffer = new FrameDecoder(postman, charset);
    }

    /**
     * Variable indicating whether the reading thread is running
     */
    private volatile boolean reading;

    /**
     * The reading thread allowing reading from socket without blocking the main thread.
     */
    private Thread readerThread;

    /**
     * Locker object for reading
     */
    protected Semaphore readerLock;

    /**
     * Starts the thread that reads from the socket
     */
    private void startReader() {
        // A terminated Thread cannot be started again, so a new one is created; a live thread is
        // left running.
        if (readerThread == null || readerThread.getState() == Thread.State.TERMINATED)
            readerThread = createReaderThread();
        if (!readerThread.isAlive()) {
            readerThread.start();
            SdkLog.log(LogLevel.Full, "Reading thread started");
        }
    }

    /**
     * Starts reader and timer
     */
    private void startSession() {
        postman.start();
        startReader();
    }

    /**
     * Creates the reader task that reads from the socket into a buffer
     */
    private Thread createReaderThread() {
        // Each thread gets a fresh semaphore with no permits. It releases one permit when its loop
        // ends, and stopReader waits for that permit.
        readerLock = new Semaphore(0, true);
        reading = true;//the variable to cancel the task
        return new Thread(new Runnable() {
            @Override
            public void run() {
                int length;
                byte[] buffer = new byte[1024];
                // Only a cleared reading flag ends the loop; an interruption is logged and reading
                // goes on.
                while (reading) {
                    try {
                        if (isReady()) {
                            length = read(buffer);
                            onBytesReceived(buffer, length);
                        } else {
                            SdkLog.log(LogLevel.Debug, "Invalid socket");
                            // This polls once a second until the connection is ready.
                            Thread.sleep(1000);
                        }

                    } catch (InterruptedException e) {
                        SdkLog.log(LogLevel.Full, "Reading thread interrupted.");
                    } catch (IOException i) {
                        SdkLog.log(LogLevel.Debug, "Unable to read from socket. Will disconnect from device");
                        // After a read failure this loop ends for good, and a later startReader
                        // creates a new thread.
                        disconnect();

                        reconnect();

                        reading = false;
                        getPostman().stop();
                    }
                }
                readerLock.release();
                SdkLog.log(LogLevel.Full, "Reading thread stopped");
            }
        });
    }

    /**
     * Disconnects from device
     */
    public void disconnect() {
        receiveBuffer.reset();
        getPostman().setBusy(false);
    }

    private boolean cancelAllowed;

    /**
     * Sets a value indicating that a cancel command can be issued
     *
     * @param allowed
     */
    public void setCancelAllowed(boolean allowed) {
        cancelAllowed = allowed;
    }

    /**
     * Indicates whether a signature response can be send. Will be set to false after each use, to ensure we're only responding when the device has requested a signature
     */
    private boolean signaturePending;

    /**
     * Sets a value indicating whether a signature is pending
     *
     * @param pending
     */
    public void setSignaturePending(boolean pending) {
        this.signaturePending = pending;
    }

    /**
     * Stops reading the socket. This method might block if waiting for  thread to terminate
     */
    public void stopReader() {
        if (readerThread != null && readerThread.isAlive()) {
            SdkLog.log(LogLevel.Full, "Attempting to stop reading thread");
            reading = false;
            // This waits for the permit released at the end of the reader loop. It tries once,
            // waits 100 ms, then closes the device to end a blocked read before waiting without a
            // limit.
            if(!readerLock.tryAcquire()) {
                try {
                    SdkLog.log(LogLevel.Full, "Unable to acquire the lock. Waiting a bit.");
                    Thread.sleep(100); // wait a bit
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(!readerLock.tryAcquire()){
                    SdkLog.log(LogLevel.Full, "Unable to acquire the lock. Harder measures...");
                    close(); // close the device: the current operation will stop
                    readerLock.acquireUninterruptibly(); // wait for thread shutdown
                }
            }
        } else
            SdkLog.log(LogLevel.Full, "Reading thread was not running");
    }

    /**
     * Notifies that bytes were received. Adds the bytes to the buffer and tries to process them as a message
     *
     * @param bytes
     * @param length
     */
    public void onBytesReceived(byte[] bytes, int length) {
        receiveBuffer.processRawData(bytes, length);
    }

    /**
     * Starts the session and requests initialisation when initializing, resets the state machine otherwise
     */
    @Override
    public void notifyStateChanged(ConnectionState connectionState) {
        super.notifyStateChanged(connectionState);
        // Every state other than Initializing resets the state machine.
        if (connectionState == ConnectionState.Initializing) {
            startSession();
            stateMachine.requestInitialisation();
        } else {
            stateMachine.reset(); // reset the running state machine if disconnected
        }
    }

    /**
     * Sends a message to the card reader. Will do nothing unless in connected mode
     */
    @Override
    public final boolean send(Frame.CommandType commandType, Map parameters) {
        // Signature responses and cancels may be sent while a command is running. Other commands
        // go out only when the postman is not busy. All of them need the Connected state.
        boolean issueCommand = false;
        if (commandType == Frame.CommandType.SignatureRequiredResponse) {
            if (!signaturePending) {
                SdkLog.log(LogLevel.Info, "A signature response was not pending. The response will not be sent to the card reader.");
                return false;
            }
            // The flag is cleared here so that one signature request allows exactly one response.
            signaturePending = false;
            issueCommand = true;
        }

        if (commandType == Frame.CommandType.IdleStateRequest) {
            if (!cancelAllowed) {
                SdkLog.log(LogLevel.Info, "Cancel is not allowed at this stage. The response will not be sent to the card reader.");
                return false;
            }
            issueCommand = true;
        }


        //only allow to issue a command only if one should be issued or if there's no command already being executed
        if ((state == ConnectionState.Connected && (issueCommand || !isBusy()))) {
            return stateMachine.sendMessage(commandType, parameters);
        }

        return false;
    }

    @Override
    public boolean canDisconnect(boolean force) {
        // A forced call goes on even while a transaction is running.
        if (getPostman().isBusy() && !force) {
            return false; // there's a transaction in progress. Wait for it to finish or force disconnection
        }

        super.canDisconnect(false);

        // This can block until the reader thread has ended.
        stopReader();

        getPostman().stop();

        return true;
    }

    public Charset getCharset(){
        return charset;
    }

    public CommandProcessor getStateMachine() {
        return stateMachine;
    }

    public EftPostman getPostman() {
        return postman;
    }

    /**
     * This returns the postman's busy flag, which send uses to refuse new commands while one is
     * running.
     */
    public boolean isBusy() {
        return getPostman().isBusy();
    }
}
