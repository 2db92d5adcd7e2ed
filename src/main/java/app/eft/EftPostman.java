/*
 * Runs one worker thread that writes queued outgoing frames through the transport one at a time
 * and reacts to link events that FrameListener callbacks place on a second queue. Pending events
 * are handled before the next send, and a new frame goes out only after the previous one was
 * acknowledged. Received frames are ACKed, joined across multipart pieces and handed to the
 * transport's state machine, while NAKs trigger resends. Each write starts timers whose expiry
 * calls reset(), which empties both queues and clears the send flags. A write failure, an end of
 * session or a third NAK ends the thread after a reset and a reconnect request.
 */
package app.eft;

import java.io.IOException;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

class EftPostman implements FrameListener {

    /**
     * Sale, refund, reversal and connect/send/receive/disconnect codes, whose replies are timed
     * with the FINANCIAL timeout; commandCodes holds the complement, so every CommandType value
     * belongs to exactly one of the two sets.
     */
    private static final EnumSet<Frame.CommandType> financialCodes = EnumSet.of(Frame.CommandType.SaleRequest,
            Frame.CommandType.SaleResponse, Frame.CommandType.RefundRequest, Frame.CommandType.RefundResponse,
            Frame.CommandType.SaleReversalRequest, Frame.CommandType.SaleReversalResponse,
            Frame.CommandType.RefundReversalRequest, Frame.CommandType.RefundReversalResponse,
            Frame.CommandType.ConnectRequest, Frame.CommandType.ConnectResponse,
            Frame.CommandType.SendRequest, Frame.CommandType.SendResponse,
            Frame.CommandType.ReceiveRequest, Frame.CommandType.ReceiveResponse,
            Frame.CommandType.DisconnectRequest, Frame.CommandType.DisconnectResponse);

    private static final EnumSet<Frame.CommandType> commandCodes = EnumSet.complementOf(financialCodes);

    private final ThreadedSession transport;

    /**
     * Bytes of the most recent frame written, resent on each NAK; ByteUtils.EMPTY means there is
     * nothing to resend, and both the thread start and reset() restore it.
     */
    private byte[] lastSent = ByteUtils.EMPTY;

    /**
     * Link events queued by onEvent on the caller's thread and drained only by the postman thread,
     * which handles them before any outgoing frame.
     */
    private Queue<QueuedFrame> eventQueue;

    /**
     * Set by sendFrame and cleared only by reset(); read through isBusy.
     */
    private volatile boolean busy;
    /**
     * NAKs received since the last ACK or reset; the third one ends the session.
     */
    private volatile int nackCount;
    /**
     * True from a write until its ACK or a reset; while set, no further outgoing frame is polled,
     * and a NAK leaves it set so the resend keeps the gate closed.
     */
    private volatile boolean awaitingAck;
    /**
     * Loop condition of the postman thread; cleared by stop() or by the thread itself after an
     * IOException.
     */
    private volatile boolean running;

    private Queue<QueuedFrame> outgoingQueue; // also concurrent

     /**
      * Holds at most one Timer per TimeoutType; expiry of any of them resets this postman.
      */
     private final TimeoutTimers timers = new TimeoutTimers();

    private Thread postmanThread;
    /**
     * Released by the postman thread on exit so stop() can block until the timers are cancelled;
     * recreated with zero permits for every new thread.
     */
    private Semaphore writeDone;


    public EftPostman(ThreadedSession transport) {
        this.outgoingQueue = new ConcurrentLinkedQueue<QueuedFrame>();
        this.eventQueue = new ConcurrentLinkedQueue<QueuedFrame>();
        this.transport = transport;

        this.awaitingAck = false;
        this.nackCount = 0;
    }

    /**
     * Builds, but does not start, a fresh thread with its own zero-permit semaphore, and sets
     * running before the thread begins so its loop does not exit at once.
     */
    private Thread createPostmanThread() {

        writeDone = new Semaphore(0, true);
        running = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                lastSent = ByteUtils.EMPTY;
                // Frame being assembled from a multipart sequence; it lives only in this thread
                // and is cleared after the final piece is processed or rejected.
                QueuedFrame partialResult = null;
                while (running) {
                    try {
                        // The loop polls both queues without blocking: events win, and a frame is
                        // sent only when the event queue is empty.
                        if (eventQueue.isEmpty()) {
                            QueuedFrame frame;
                            // A reset() between the check and the poll leaves nothing to send.
                            if (!awaitingAck && (frame = outgoingQueue.poll()) != null) {
                                awaitingAck = true;
                                byte[] rawData = frame.getFrame().toBytes();
                                // Kept before the write so that a NAK for this frame can resend
                                // the same bytes.
                                lastSent = rawData;

                                // Both branches write the frame and start the acknowledgment
                                // timer; they differ only in the reply timer, COMMAND or
                                // FINANCIAL.
                                if (commandCodes.contains(frame.getFrame().getCommand())) {
                                    SdkLog.log(LogLevel.Debug, ByteUtils.toHexString(rawData));
                                    transport.write(rawData);
                                    timers.startTimer(TimeoutType.AKNOWLEDGMENT);
                                    timers.startTimer(TimeoutType.COMMAND);
                                } else if (financialCodes.contains(frame.getFrame().getCommand())) {
                                    SdkLog.log(LogLevel.Debug, ByteUtils.toHexString(rawData));
                                    transport.write(rawData);
                                    timers.startTimer(TimeoutType.AKNOWLEDGMENT);
                                    timers.startTimer(TimeoutType.FINANCIAL);
                                } else {
                                    SdkLog.log(LogLevel.Debug, "We just wrote a strange frame");
                                }
                            }
                        } else {
                            QueuedFrame event = eventQueue.poll();
                            switch (event.getEvent()) {
                                case FrameReceived:
                                    // A reply cancels the reply timer of its group; the
                                    // acknowledgment timer is left to the ACK event.
                                    if (commandCodes.contains(event.getFrame().getCommand())) {
                                        timers.cancelTimer(TimeoutType.COMMAND);
                                    } else if (financialCodes.contains(event.getFrame().getCommand())) {
                                        timers.cancelTimer(TimeoutType.FINANCIAL);
                                    } else {
                                        SdkLog.log(LogLevel.Debug, "We just received a strange frame");
                                    }
                                    // Every good frame, including each multipart piece, is ACKed
                                    // before it is assembled or processed.
                                    transport.write(Frame.ControlChar.ACK_SEQUENCE);
                                    SdkLog.log(LogLevel.Debug, "We received a good frame");
                                    // The first piece is copied into a new SingleFrame-typed Frame
                                    // and later pieces only append their data, so command,
                                    // response code and expected length come from the first piece.
                                    if(partialResult == null)
                                    {
                                        partialResult = new QueuedFrame(event);
                                    }
                                    else
                                    {
                                        SdkLog.log(LogLevel.Full, "Adding data from partial message");
                                        partialResult.getFrame().append(event.getFrame().getData());
                                    }
                                    // A piece that is not multipart ends the sequence: pieces P1
                                    // (ETB), P2 (ETB), P3 (ETX) give one frame holding the data of
                                    // all three, processed when P3 arrives.
                                    if(!event.getFrame().isMultipart())
                                    {
                                        try {
                                            // When the joined data fails the length check, EOT is
                                            // sent and everything queued is dropped instead of
                                            // processing the frame.
                                            if(partialResult.getFrame().isComplete())
                                            {
                                            transport.getStateMachine().processCommand(partialResult.getFrame());
                                            }
                                            else
                                            {
                                                SdkLog.log(LogLevel.Debug, "Lenght was not validated");
                                                transport.write(Frame.ControlChar.EOT_SEQUENCE);
                                                reset();
                                            }
                                        }
                                        catch(Exception e)
                                        {
                                            // Errors from the state machine are only logged, so
                                            // one bad command does not stop the loop.
                                            SdkLog.log(LogLevel.Full, "Exception caught when decoding frame " + e.getMessage());
                                        }
                                        finally
                                        {
                                            // Cleared on every outcome so the next frame starts a
                                            // new sequence.
                                            partialResult = null;
                                        }
                                    }
                                    break;
                                case FaultyFrameReceived:
                                    // A frame with a bad checksum or an unreadable header is
                                    // answered with NAK so the peer resends it; no timer changes.
                                    transport.write(Frame.ControlChar.NAK_SEQUENCE);
                                    SdkLog.log(LogLevel.Debug, "We received a bad frame");
                                    break;
                                case PositiveACKReceived:
                                    timers.cancelTimer(TimeoutType.AKNOWLEDGMENT);
                                    SdkLog.log(LogLevel.Debug, "We received an ACK");
                                    // Clearing the gate lets the next outgoing frame go out on a
                                    // later iteration.
                                    awaitingAck = false;
                                    nackCount = 0;
                                    break;
                                case NegativeACKReceived:
                                    // Worked count with lastSent set: the first and second NAK
                                    // each resend it and restart the acknowledgment timer; the
                                    // third resends once more, then writes EOT and throws into the
                                    // IOException handler.
                                    nackCount++;
                                    timers.cancelTimer(TimeoutType.AKNOWLEDGMENT);
                                    SdkLog.log(LogLevel.Debug, "We received a NACK");
                                    // With nothing sent since the last reset there is nothing to
                                    // resend, and the NAK only raises the counter.
                                    if (!Arrays.equals(lastSent, ByteUtils.EMPTY))
                                    {
                                        transport.write(lastSent);
                                        timers.startTimer(TimeoutType.AKNOWLEDGMENT);
                                        if (nackCount == 3) {
                                            SdkLog.log(LogLevel.Debug, "No more attempts will be done");
                                            transport.write(Frame.ControlChar.EOT_SEQUENCE);
                                            throw new IOException("Handle will be broken");
                                        }
                                    }
                                    break;
                                case EndOfSessionReceived:
                                    SdkLog.log(LogLevel.Debug, "End of session");
                                    // EOT from the peer takes the same shutdown path as a write
                                    // failure.
                                    throw new IOException("Handle will be broken");
                            }
                        }
                    } catch (IOException ioE) {
                        // Queued work is dropped before the reconnect request, and running is
                        // cleared so the loop ends after this pass; the reader is stopped last.
                        SdkLog.log(LogLevel.Full, "Unable to write to socket.");
                        reset();
                        transport.reconnect();
                        running = false;
                        transport.stopReader();
                    } catch (Exception e) {
                        // Any other exception is logged and the loop keeps running.
                        SdkLog.log(LogLevel.Full, "Butterflies in the EftPostman: " + e.getMessage());
                    }
                }

                // The session is over, so no timeout of it may reset the next one.
                for (TimeoutType type : TimeoutType.values()) {
                    timers.cancelTimer(type);
                }
                // Lets a thread blocked in stop() return; an unused permit is discarded with the
                // semaphore when start() builds the next thread.
                writeDone.release();
                SdkLog.log(LogLevel.Full, "Postman thread stopped");
            }
        });

        return thread;
    }

    @Override
    public void onEvent(FrameEvent event, Frame frame) {
        // Only queues the event, so all handling runs on the postman thread.
        enqueueEvent(event, frame);
    }


    public boolean enqueueEvent(FrameEvent event, Frame frame) {
        return eventQueue.add(new QueuedFrame(event, frame));
    }

    /**
     * Marks the postman busy and queues the frame with no event; the thread sends it once no event
     * is pending and the previous frame was ACKed.
     */
    public boolean sendFrame(Frame frame) {
        setBusy(true);
        return outgoingQueue.add(new QueuedFrame(null, frame));
    }

    /**
     * Returns the result of the last add, which on this unbounded ConcurrentLinkedQueue is true;
     * an empty list returns false and leaves busy unchanged.
     */
    public boolean sendFrames(List<Frame> frames) {
        boolean result = false;
        for (Frame frame: frames) {
            result = this.sendFrame(frame);
        }
        return result;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Empties both queues and clears the ACK gate, NAK count, busy flag and resend buffer, but
     * leaves the thread and its running timers alone; it is called from timer threads and from the
     * postman thread.
     */
    public void reset() {
        outgoingQueue.clear();
        eventQueue.clear();
        awaitingAck = false;
        nackCount = 0;
        setBusy(false);
        lastSent = ByteUtils.EMPTY;
        SdkLog.log(LogLevel.Debug, "Reset EftPostman");
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void start() {
        // A Thread cannot be restarted, so a new one is built only when none exists or the last
        // one has terminated; a built but unstarted thread is started below.
        if (postmanThread == null || postmanThread.getState() == Thread.State.TERMINATED) {
            postmanThread = createPostmanThread();
        }
        if (!postmanThread.isAlive()) {
            postmanThread.start();
            SdkLog.log(LogLevel.Full, "Postman thread started");
        }
    }

    /**
     * Blocks until the postman thread finishes its current pass, cancels all timers and releases
     * writeDone; if the thread already ended, it returns at once.
     */
    public void stop() {
        if (postmanThread != null && postmanThread.isAlive()) {
            SdkLog.log(LogLevel.Full, "Attempting to stop writing thread");
            running = false;
            writeDone.acquireUninterruptibly();
        } else {
            SdkLog.log(LogLevel.Full, "Writing thread was not running");
        }
    }

    /**
     * Pairs a link event with its frame: outgoing entries have a null event, and ACK, NAK, EOT and
     * faulty-frame events from the decoder carry a null frame.
     */
    class QueuedFrame {
        private final Frame frame;

        private final FrameEvent event;

        /**
         * Copy used to start multipart assembly; the new Frame is typed SingleFrame, so the joined
         * result is not itself marked multipart.
         */
        public QueuedFrame(QueuedFrame other) {
            this.frame =  new Frame(other.getFrame().getCommand(),other.getFrame().getData(), other.getFrame().getResponseCode(), Frame.FrameType.SingleFrame,other.getFrame().getExpectedLength());
            this.event = other.getEvent();
        }

        public Frame getFrame() {
            return frame;
        }

        public FrameEvent getEvent() {
            return event;
        }

        public QueuedFrame(FrameEvent event, Frame frame) {
            this.frame = frame;
            this.event = event;
        }
    }

    /**
     * Maps each type to its own java.util.Timer; the methods are synchronized because timers are
     * started and cancelled from the postman thread.
     */
    class TimeoutTimers {

        private final HashMap<TimeoutType, Timer> timers = new HashMap<TimeoutType, Timer>();

        public TimeoutTimers() { /* blank */ }

        public synchronized void startTimer(TimeoutType type) {

            // Cancelling first keeps at most one pending timer per type, so a restart after a NAK
            // replaces the earlier deadline.
            cancelTimer(type);

            Timer timer = new Timer();

            // Expiry resets the enclosing EftPostman, dropping queued frames and events while the
            // postman thread keeps running.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        reset();
                    } catch (ConcurrentModificationException cme) {
                        SdkLog.log(LogLevel.Full, "Unable to cancel timer due to concurrent usage.");
                    }
                }
            }, type.getTimeoutMillis());

            timers.put(type, timer);
        }

        public synchronized void cancelTimer(TimeoutType type) {

            // Cancelled timers are removed, so cancelling a type with none pending does nothing.
            if (timers.containsKey(type)) {
                timers.get(type).cancel();
                timers.remove(type);
            }
        }
    }

    /**
     * AKNOWLEDGMENT bounds the wait for ACK or NAK after each write, and COMMAND and FINANCIAL
     * bound the wait for the reply frame of each group.
     */
    enum TimeoutType {
        AKNOWLEDGMENT(20000L /* 20 seconds */),
        COMMAND(15000L /* 15 seconds */),
        FINANCIAL(45000L /* 45 seconds */);

        private final long timeoutMillis;

        TimeoutType(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }
    }
}
