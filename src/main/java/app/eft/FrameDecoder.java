/*
 * Turns bytes read from the link into FrameListener events. processRawData appends each chunk to a
 * fixed 10000-byte buffer and repeatedly consumes its head: a DLE followed by ACK, NAK or EOT
 * becomes a control event, while DLE STX starts a frame that is consumed once its DLE ETX or DLE
 * ETB and two checksum bytes have arrived. A complete frame is checksum-checked, unescaped and
 * parsed into a Frame, or reported as faulty. Incomplete data stays buffered, together with state
 * and the multipart flag, until the next call.
 */
package app.eft;

import java.io.ByteArrayOutputStream;
import java.nio.BufferOverflowException;
import java.nio.charset.Charset;

final class FrameDecoder {
    private final static int BUFFER_SIZE = 10000;

    /**
     * Holds unconsumed bytes at indexes 0 to length-1; consumed bytes are removed by shifting the
     * rest to the front.
     */
    private byte[] buffer;
    /**
     * 0 while looking for a header, 1 after DLE STX while waiting for the frame's end.
     */
    private int state;
    private int length;
    /**
     * Taken from the last parsed frame: true after a frame ending in ETB, telling parseFrame that
     * the next frame carries no header.
     */
    private boolean multipart;
    private FrameListener listener;
    private Charset charset;


    public FrameDecoder(FrameListener listener, Charset charset) {
        this.listener = listener;
        this.charset = charset;

        buffer = new byte[BUFFER_SIZE];
        reset();
    }

    /**
     * Collapses doubled DLE bytes in body[start..end) into one: the first DLE of a pair is kept
     * and the second dropped, so A DLE DLE B becomes A DLE B.
     */
    private byte[] unescapeDle(byte[] body, int start, int end)
    {
        boolean dle = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for(int i = start ; i < end; i++) {
            if(body[i] == Frame.ControlChar.DLE.getByte()) {
                if(dle) {
                    dle = false;
                } else {
                    dle = true;
                    stream.write(body[i]);
                }
            } else {
                stream.write(body[i]);
            }
        }
        return stream.toByteArray();
    }

    /**
     * body is the whole buffered frame, from DLE STX through the two checksum bytes, frameLength
     * bytes long; the header fields are read from the unescaped data between them.
     */
    private Frame parseFrame(byte[] body, int frameLength, boolean isMultipart) {

        byte[] command = new byte[4];
        byte[] responseCode = new byte[4];
        byte[] messageLength = new byte[6];
        byte[] eof = new byte[2];


        // Fewer than 7 bytes cannot hold DLE STX, the DLE and end byte, two checksum bytes and any
        // content.
        if (frameLength < 7) {
            throw new IllegalArgumentException("The frame read was too small");
        }
        // the data is demarcated by a start and ending (STX and CHK) command so that should not be counted in the unescaping
        byte[] data = unescapeDle(body, 2, frameLength - 4);
        // commandCount is the running header size: 4 for CODE, 8 when a STATUS follows, then plus
        // 6 for LENGTH, so 10 or 14; the payload starts there.
        int commandCount = 4;

        if(!isMultipart) {

            if (data.length < commandCount) {
                throw new IllegalArgumentException("Frame read was too small. Unable to read CODE.");
            }
            System.arraycopy(data, 0, command, 0, commandCount);

            Frame.CommandType code = Frame.CommandType.fromCode(new String(command, charset));
            if (code == Frame.CommandType.Unknown) {
                throw new IllegalArgumentException("Illegal CODE. Code was Unknown");
            }
            // Is there a [START] RESPONSE [STATUS] CODE ?
            if (command[3] == Frame.ControlChar.RES.getByte()) {

                // commandCount becomes 8 here and is compared in the same expression, so the
                // STATUS must fit in the data.
                if (data.length < (commandCount += 4)) {
                    throw new IllegalArgumentException("Frame read was too small. Unable to read STATUS.");
                }
                System.arraycopy(data, commandCount - 4, responseCode, 0, 4);

                // An unknown STATUS rejects the frame, and the caller reports it as faulty.
                if (Frame.ResponseCode.fromBytes(responseCode) == Frame.ResponseCode.Unknown) {
                    throw new IllegalArgumentException("Illegal STATUS. Status was Unknown.");
                }
            }
            // message length
            if (data.length < (commandCount += 6)) {
                throw new IllegalArgumentException("Frame read was too small. Unable to read LENGTH.");
            }
            System.arraycopy(data, commandCount - 6, messageLength, 0, 6);
        } else {
            // a multipart body carries no header
            commandCount = 0;
        }


        // The payload is everything after the header: 30 data bytes with a 14-byte header give 16
        // payload bytes, and a multipart continuation uses all its data.
        byte[] payload = new byte[(data.length - commandCount)];
        System.arraycopy(data, commandCount, payload, 0, payload.length);

        // eof holds the DLE and end byte just before the checksum; ETB marks a piece followed by
        // more, ETX a final one.
        System.arraycopy(body, frameLength - 2 - 2, eof, 0, 2);
        Frame.FrameType type = (eof[1] == Frame.ControlChar.ETB.getByte()) ? Frame.FrameType.MultipartBody : Frame.FrameType.SingleFrame;
        // For a headerless continuation the CODE, STATUS and LENGTH arrays are passed still
        // unfilled.
        return new Frame(
                Frame.CommandType.fromCode(new String(command, charset)),
                payload,
                Frame.ResponseCode.fromBytes(responseCode),
                type,
                ByteUtils.decodeLength(messageLength));

    }

    /**
     * Scans data[start..length) for a terminator that follows a DLE, toggling a flag on each byte
     * preceded by DLE so the second DLE of a doubled pair is not read as a marker: DLE ETX matches
     * at the ETX index, DLE DLE ETX does not. Returns the terminator's index, or 0 when none is
     * found, which cannot clash with a match because start is at least 1.
     */
    private int findTerminator(byte[] data, int length, int start, byte... terminators) {

        byte previous = 0;
        boolean dle = false;

        for (int i = start; i < length; i++) {
            byte current = data[i];

            if (previous == Frame.ControlChar.DLE.getByte()) {
                dle = !dle;

                if (dle) {
                    for (byte terminator : terminators) {
                        if (current == terminator) {
                            return i;
                        }
                    }
                }
            }
            previous = current;
        }
        return 0;
    }

    /**
     * Removes the first discard bytes by copying the rest through a temporary array to the front
     * and returns the new length; length 10 with discard 3 moves bytes 3..9 to 0..6 and returns 7.
     * Zero discards nothing, and discarding everything just returns 0.
     */
    private int discardBytes(byte[] data, int discard, int originalLength) {

        if (discard == 0) {
            return originalLength;
        }
        int remainder = originalLength - discard;

        if (remainder == 0) {
            return remainder;
        }
        byte[] newdata = new byte[remainder];
        System.arraycopy(data, discard, newdata, 0, newdata.length);
        System.arraycopy(newdata, 0, data, 0, newdata.length);
        return remainder;
    }

    /**
     * length covers the frame through its checksum, so the sum runs over bytes 2 to length-3, end
     * DLE and ETX or ETB included; with length 12 the body is bytes 2..9 and the checksum bytes 10
     * and 11.
     */
    private boolean verifyChecksum(byte[] data, int length) {
        // the body lies between the two header bytes and the two checksum bytes
        int realBodyLength = (length - 4);
        int offset = 2;
        byte[] body = new byte[realBodyLength];
        System.arraycopy(data, offset, body, 0, realBodyLength);

        byte[] incoming = new byte[2];
        System.arraycopy(data, (realBodyLength) + 2, incoming, 0, 2);
        int received = Checksum.fromBytes(incoming);
        int calculated = Checksum.compute(body, 0, realBodyLength);
        return received == calculated;
    }

    /**
     * receivedDataLength counts the valid bytes at the start of rawData; zero or less only
     * re-scans what is buffered. Overflowing the 10000-byte buffer throws before anything is
     * copied, leaving the buffer as it was.
     */
    public void processRawData(byte[] rawData, int receivedDataLength) {

        boolean needToProcessRest = false;
        int bytes;

        if(receivedDataLength > 0) {
            if((length + receivedDataLength) > buffer.length) {
                throw new BufferOverflowException();
            }

            System.arraycopy(rawData, 0, this.buffer, this.length, receivedDataLength);
            length += receivedDataLength;
        }

        do {
            // Default consumption is the two-byte DLE plus control pair used by the ACK, NAK and
            // EOT cases.
            bytes = 2;

            // A single byte cannot hold a header; this break leaves the loop and keeps the byte
            // for the next call.
            if (!(length > 1)) {
                needToProcessRest = true;
                break;
            }

            // bytes to drop when no complete frame follows the header
            int skip = 0;

            switch (this.state) {
                case 0:
                    // initial state
                    if (buffer[0] != Frame.ControlChar.DLE.getByte()) {

                        SdkLog.log(LogLevel.Debug, "First character read is not a DLE. Message must be corrupt." + " Attempting to find a valid header.");

                        int find = findTerminator(buffer, length, 1, Frame.ControlChar.STX.getByte(), Frame.ControlChar.ACK.getByte(), Frame.ControlChar.NAK.getByte(), Frame.ControlChar.EOT.getByte());

                        if (find == 0) {
                            SdkLog.log(LogLevel.Debug, "Did not find a valid header. Throwing corrupt message away: " + ByteUtils.toHexString(buffer, 0, length));
                            length = 0;
                            return;
                        } else {
                            SdkLog.log(LogLevel.Debug, "Found a valid header. Fixing buffer. Throwing corrupt message away." + ByteUtils.toHexString(buffer, 0, find - 1));
                            length = discardBytes(buffer, find - 1, length);
                        }
                    }

                    // Each control pair is reported with a null frame and, through the break,
                    // consumed as the default two bytes.
                    if (buffer[1] == Frame.ControlChar.ACK.getByte()) {
                        this.state = 0;
                        listener.onEvent(FrameListener.FrameEvent.PositiveACKReceived, null);
                        break;
                    }
                    if (buffer[1] == Frame.ControlChar.NAK.getByte()) {
                        this.state = 0;
                        listener.onEvent(FrameListener.FrameEvent.NegativeACKReceived, null);
                        break;
                    }
                    if (buffer[1] == Frame.ControlChar.EOT.getByte()) {
                        this.state = 0;
                        listener.onEvent(FrameListener.FrameEvent.EndOfSessionReceived, null);
                        break;
                    }
                    // Without a break, STX and any other byte after DLE fall straight into case 1,
                    // so a frame already fully buffered is consumed in the same pass.
                    if (buffer[1] == Frame.ControlChar.STX.getByte()) {
                        this.state = 1;
                    } else {
                        skip = 1;
                    }
                case 1:
                    // looking for the stop terminator
                    int expectedEndMessage = findTerminator(buffer, length, 2, Frame.ControlChar.ETB.getByte(), Frame.ControlChar.ETX.getByte());
                    if (expectedEndMessage != 0) {
                        // bytes is the full frame length: an ETX at index 17 gives 17 + 1 + 2 =
                        // 20, which covers the two checksum bytes.
                        bytes = expectedEndMessage + 1 + 2; // plus 2 is for crc

                        if (bytes <= length) {
                            // is there enough data to validate the checksum?

                            if (verifyChecksum(buffer, bytes)) {
                                SdkLog.log(LogLevel.Full, "checksum valid, will process");

                                try {
                                    Frame response = parseFrame(buffer, bytes,  multipart);
                                    // Remembered for the next frame: after an ETB-terminated
                                    // piece, the following frame is parsed without a header.
                                    multipart = response.isMultipart();
                                    listener.onEvent(FrameListener.FrameEvent.FrameReceived, response);
                                } catch (IllegalArgumentException e) {
                                    // An unreadable frame is dropped like a faulty one.
                                    SdkLog.log(LogLevel.Debug, "Unreadable frame. " + e.getMessage());
                                    listener.onEvent(FrameListener.FrameEvent.FaultyFrameReceived, null);
                                }
                            } else {
                                SdkLog.log(LogLevel.Full, "Invalid checksum " + ByteUtils.toHexString(buffer, 0, bytes));
                                listener.onEvent(FrameListener.FrameEvent.FaultyFrameReceived, null);
                            }
                            // Whether good, faulty or unreadable, the frame's bytes are consumed
                            // and the next one is looked for from the header state.
                            this.state = 0;
                        } else {
                            SdkLog.log(LogLevel.Debug, "checksum not yet read");
                            // The checksum has not fully arrived: only skip bytes are consumed,
                            // none after a DLE STX header, and the loop ends; the next call
                            // re-enters state 1 and scans again from index 2.
                            bytes = skip;
                            needToProcessRest = true;
                        }
                    } else {
                        // backup and try again
                        // pop any invalid characters
                        SdkLog.log(LogLevel.Debug, "end not found");
                        length = discardBytes(buffer, skip, length);
                        bytes = skip;
                        needToProcessRest = true;
                    }
                    break;
                default:
                    // ouch Invalid
                    SdkLog.log(LogLevel.Info, "Invalid case in ProcessRawData.");
                    bytes = 0;
                    break;
            }

            if (bytes > 0) {
                SdkLog.log(LogLevel.Debug, "Read: " + ByteUtils.toHexString(buffer, 0, bytes));
            }

            // Consumed bytes are shifted out before the next pass, and the loop continues while
            // bytes remain and no partial frame is waiting.
            length = discardBytes(buffer, bytes, length);
        } while ((length > 0) && (!needToProcessRest));
    }

    /**
     * Drops all buffered bytes and any pending multipart continuation so the next data is read
     * from a fresh header; the constructor uses it for the initial state.
     */
    public void reset() {
        this.state = 0;
        this.length = 0;
        this.multipart = false;
    }
}
