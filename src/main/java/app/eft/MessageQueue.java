package app.eft;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Represents a MessageQueue class. */
class MessageQueue {

  /**
   * Holds whatever pollNext last returned. It is null after polling an empty queue.
   */
  private byte[] lastResponse;
  /** True if there is a need to send an ACK packet. */
  public boolean ackPending;
  /** True if there is a need to send a NAK packet. */
  public boolean nakPending;
  /** The ACK packet. */
  private byte[] ackBytes;
  /** The NAK packet. */
  private byte[] nakBytes;
  /** The outbound queue. */
  private ConcurrentLinkedQueue<byte[]> outbound;

  /** Initializes a new instance of the {@link MessageQueue} class. */
  public MessageQueue() {
    this.ackBytes =
        new byte[] {
          Frame.ControlChar.DLE.getByte(), Frame.ControlChar.ACK.getByte()
        };
    this.nakBytes =
        new byte[] {
          Frame.ControlChar.DLE.getByte(), Frame.ControlChar.NAK.getByte()
        };

    // A concurrent queue lets enqueue and pollNext run on different threads without extra locking.
    outbound = new ConcurrentLinkedQueue<byte[]>();
  }

  /** Last polled outbound buffer */
  public byte[] getLastResponse() {
    return this.lastResponse;
  }

    /**
     * Dequeue oldest available buffer and remember it as the last one.
     * @return a byte buffer
     */
  public byte[] pollNext() {
    // This overwrites the previous value even when the queue is empty.
    this.lastResponse = outbound.poll();
    return this.lastResponse;
  }

  public boolean hasOutbound() {
    return !outbound.isEmpty();
  }

  /**
   * Gets the ACK packet.
   *
   * @return The ACK packet.
   */
  public byte[] takeAck() {
    // Clears the pending flag and returns the same array instance on every call, so callers must
    // not modify it.
    ackPending = false;
    return ackBytes;
  }

  public byte[] takeNak() {
    nakPending = false;
    return nakBytes;
  }

  public void enqueue(List<Frame> frames) {
    for (Frame f : frames) {
      // Each frame is split with a 1024 argument. The pieces are queued in order, after all pieces
      // of earlier frames.
      for (Frame subframe : f.splitFrames(1024)) {
        outbound.add(subframe.toBytes());
      }
    }
  }
}
