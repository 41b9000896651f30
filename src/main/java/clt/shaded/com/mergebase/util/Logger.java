/*
 * A single shared logger whose quiet, debug and stderr flags are read each time a method is
 * called. Error and warning text always goes to stderr and ignores quiet. Info is dropped when
 * quiet is set, and debug or trace output appears only when debug is set. Info, debug and trace
 * print to stdout unless useStdErr sends them to stderr. The static helpers are shortcuts onto
 * that same instance.
 */
package clt.shaded.com.mergebase.util;

import java.io.PrintStream;
import java.util.Collection;
import java.util.List;

public class Logger {
    private boolean quiet = false;
    private boolean debug = false;
    private boolean useStdErr = false;
    private static final Logger LOGGER = new Logger();

    private Logger() {
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setUseStdErr(boolean useStdErr) {
        this.useStdErr = useStdErr;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    private PrintStream getPrintStream() {
        return useStdErr ? System.err : System.out;
    }

    /**
     * Follows getCause to the innermost throwable and reports its message, or its simple class
     * name when the message is null. A wrapper around an exception with no message yields just
     * that inner class name.
     */
    private static String findCause(Throwable e) {
        if (e.getCause() == null) {
            return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        } else {
            return findCause(e.getCause());
        }
    }

    public void logError(String s) {
        System.err.println(s);
    }

    public void logError(List<String> lines) {
        for (String line : lines) {
            logError(line);
        }
    }

    public void logWarn(String s) {
        System.err.println(s);
    }

    /**
     * The message and root cause always print; the full stack trace prints only in debug.
     */
    public void logError(String s, Throwable t) {
        System.err.println(s);
        System.err.println("Caused by: " + findCause(t));
        if (debug) {
            t.printStackTrace(System.err);
        }
    }

    public void logDebug(String s, Throwable t) {
        if (debug) {
            System.err.println(s);
            System.err.println("Caused by: " + findCause(t));
            t.printStackTrace(System.err);
        }
    }

    /**
     * Quiet can hide the message, yet the stack trace still prints when debug is on.
     */
    public void logInfo(String s, Throwable t) {
        logInfo(s);
        if (debug) {
            t.printStackTrace(System.err);
        }
    }

    public void logInfo(String s) {
        if (!quiet) {
            out().println(s);
        }
    }

    public void logDebug(String s) {
        if (debug) {
            out().println(s);
        }
    }

    public void logTrace(String s) {
        if (debug) {
            out().println(s);
        }
    }

    /**
     * Each line is indented four spaces and printed only in debug.
     */
    public void logDebug(Collection<String> lines) {
        if (debug) {
            for (String line : lines) {
                out().println("    " + line);
            }
        }
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Static, so the instance methods and the static helpers both pick the stream from the shared
     * instance's current useStdErr flag.
     */
    private static PrintStream out() {
        return LOGGER.getPrintStream();
    }

    public static void error(String s) {
        LOGGER.logError(s);
    }

    public static void error(String s, Throwable t) {
        LOGGER.logError(s, t);
    }

    public static void info(String s) {
        LOGGER.logInfo(s);
    }

    /**
     * log goes to logDebug and debug(String) goes to logTrace; both print only when debug is set.
     */
    public static void log(String s) {
        LOGGER.logDebug(s);
    }

    public static void debug(String s) {
        LOGGER.logTrace(s);
    }

    public static void debug(String s, Exception e) {
        LOGGER.logDebug(s, e);
    }

    public static void debug(Collection<String> lines) {
        LOGGER.logDebug(lines);
    }

    public static boolean debug() {
        return LOGGER.isDebug();
    }
}
