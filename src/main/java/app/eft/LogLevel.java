package app.eft;

/**
 * Enum that allows configuring the logging level from within the framework
 */
public enum LogLevel {
    /**
     * Levels rise with detail; getLevel gives their order from 0 to 3.
     */
    None(0),
    Info(1),
    Full(2),
    Debug(3);

    private int level = 0;

    private LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }
}
