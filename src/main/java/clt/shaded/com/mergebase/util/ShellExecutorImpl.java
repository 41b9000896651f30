/*
 * Runs one command line through the platform shell in a given folder and collects its stdout and
 * stderr lines into two lists. getLines and getErrorLines return those lists after the run.
 * runProcess clears both lists first, so they hold only the latest run's output. runProcess2 calls
 * runProcess and turns a non-zero exit code into a ShellExecutionException.
 */
package clt.shaded.com.mergebase.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ShellExecutorImpl implements ShellExecutor {
    /**
     * Decided once, when the class is loaded.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
    private final boolean echo;
    private final List<String> lines = new ArrayList<>();
    private final List<String> errorLines = new ArrayList<>();

    public ShellExecutorImpl(boolean echo) {
        this.echo = echo;
    }

    @Override
    public int runProcess(Path dir, @NotNull String programAndArgs, String summary) {
        lines.clear();
        errorLines.clear();
        // The whole string goes to the shell, so quoting, ;, pipes and redirects inside
        // programAndArgs are interpreted by it, as the test's "echo ...; exit 3" requires.
        ProcessBuilder pb = IS_WINDOWS ? new ProcessBuilder("cmd", "/c", programAndArgs)
                                       : new ProcessBuilder("sh", "-c", programAndArgs);
        // The child reads from the JVM's own standard input.
        pb.directory(dir.toFile()).redirectInput(ProcessBuilder.Redirect.INHERIT);
        try {
            Process process = pb.start();
            // Each stream is drained on its own thread, so a child that fills one pipe cannot
            // stall while the other is being read.
            Thread out = collect(process.getInputStream(), lines, System.out);
            Thread err = collect(process.getErrorStream(), errorLines, System.err);
            // Joining both readers after waitFor makes sure every line is in the lists before the
            // exit code is returned.
            int exitCode = process.waitFor();
            out.join();
            err.join();
            return exitCode;
        } catch (IOException | InterruptedException e) {
            Logger.error(summary, e);
            // A failure to start, or an interruption, is logged and reported as exit code 1, the
            // same value a command exiting 1 gives.
            return 1;
        }
    }

    @Override
    public void runProcess2(Path dir, @NotNull String programAndArgs, String summary) throws ShellExecutionException {
        int exitCode = runProcess(dir, programAndArgs, summary);
        if (exitCode != 0) {
            // For summary "demo" and exit code 3 the message is "demo failed with exit code 3".
            throw new ShellExecutionException(summary + " failed with exit code " + exitCode);
        }
    }

    private Thread collect(InputStream in, List<String> into, PrintStream echoTo) {
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    into.add(line);
                    if (echo) {
                        echoTo.println(line);
                    }
                }
            } catch (IOException e) {
                Logger.debug("Reading process output failed", e);
            }
        });
        t.start();
        return t;
    }

    @Override
    public List<String> getLines() {
        // This returns the live list, not a copy, and the next run clears it.
        return lines;
    }

    @Override
    public List<String> getErrorLines() {
        return errorLines;
    }
}
