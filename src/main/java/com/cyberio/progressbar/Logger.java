/*
 * Static console logging that does nothing until logEnabled is set. Each entry point builds one
 * line such as "[INFO]: text" or "[ERROR]: text", adds ". " and the throwable's message when one
 * is given, and sends errors to standard error and info to standard output.
 */
package com.cyberio.progressbar;

public class Logger {
    enum MessageType {
        INFO,
        ERROR,
    }

    /**
     * Off by default; ProgressBar sets it from the progress.log.enabled parameter before reading
     * anything else, so calls made earlier print nothing.
     */
    public static boolean logEnabled = false;

    public static void info(String s) {
        log(MessageType.INFO, s, null);
    }

    public static void error(String s) {
        log(MessageType.ERROR, s, null);
    }

    public static void error(Throwable t) {
        log(MessageType.ERROR, "Unexpected error", t);
    }

    public static void error(String s, Throwable t) {
        log(MessageType.ERROR, s, t);
    }

    private static void log(MessageType messageType, String s, Throwable throwable) {
        if (!logEnabled)
            return;

        final StringBuilder sb = new StringBuilder();

        switch (messageType) {
            case INFO:
                sb.append("[INFO]");
                break;
            case ERROR:
                sb.append("[ERROR]");
                break;
        }

        sb.append(": ");
        sb.append(s);
        // Only the throwable's message is kept, with no stack trace; a null message appends as
        // "null".
        if (throwable != null) {
            sb.append(". ");
            sb.append(throwable.getMessage());
        }
        if (messageType == MessageType.ERROR)
            System.err.println(sb.toString());
        else
            System.out.println(sb.toString());
    }
}
