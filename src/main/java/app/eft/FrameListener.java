package app.eft;

/**
 * Receives each event reported by frame processing, together with the frame concerned.
 */
interface FrameListener {
    enum FrameEvent {
        FrameReceived,
        FaultyFrameReceived,
        PositiveACKReceived,
        NegativeACKReceived,
        EndOfSessionReceived;
    }

    /**
     * Notifies that some event occurred while processing a frame
     *
     * @param event
     * @param frame
     */
    void onEvent(FrameEvent event, Frame frame);

}
