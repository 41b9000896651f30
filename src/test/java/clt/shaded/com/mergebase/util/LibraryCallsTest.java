/*
 * Unit tests for the shared utilities. They cover the shell executor's output lines, error lines
 * and exit code, and the choice of repository URL from named git remotes. They also cover the
 * version read from git.properties, and the logger's quiet, debug and stderr switches. The shell
 * test needs a POSIX sh, since it uses ;, >&2 and exit.
 */
package clt.shaded.com.mergebase.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LibraryCallsTest {

    @Test
    void shellExecutorCollectsBothStreamsAndTheExitCode() {
        ShellExecutor shell = new ShellExecutorImpl(false);
        // "one arg" must come back as a single line, which shows the shell, not a word split,
        // handled the quotes.
        String command = "echo \"one arg\"; echo oops >&2; exit 3";
        assertEquals(3, shell.runProcess(Paths.get("."), command, "demo"));
        assertEquals(List.of("one arg"), shell.getLines());
        assertEquals(List.of("oops"), shell.getErrorLines());
        // The same command run through runProcess2 must turn exit code 3 into an exception whose
        // message names the summary and the code.
        ShellExecutionException e = assertThrows(ShellExecutionException.class,
                () -> shell.runProcess2(Paths.get("."), command, "demo"));
        assertTrue(e.getMessage().contains("demo") && e.getMessage().contains("3"), e.getMessage());
    }

    @Test
    void gitInfoPrefersOriginOnGitHub() {
        String mine = "git@github.com:me/app.git";
        String theirs = "https://github.com/them/app";
        // The asserts require this order: origin wins when it is a GitHub URL, in SSH or HTTPS
        // form; otherwise another GitHub remote is taken; with no GitHub remote the result is
        // null.
        assertEquals(mine, GitInfo.locateBestRepository(Map.of("origin", mine, "upstream", theirs)));
        assertEquals(theirs, GitInfo.locateBestRepository(Map.of("origin", "https://gitlab.com/me/app", "upstream", theirs)));
        assertNull(GitInfo.locateBestRepository(Map.of("origin", "https://gitlab.com/me/app")));
    }

    @Test
    void gitPropertiesVersionOrNotAvailable() throws Exception {
        byte[] withVersion = "git.build.version=1.4.0\n".getBytes(StandardCharsets.UTF_8);
        assertEquals("1.4.0", GitPropertiesParser.getVersionFromGitProperties(new ByteArrayInputStream(withVersion)));
        byte[] without = "git.commit.id=abc\n".getBytes(StandardCharsets.UTF_8);
        assertEquals("n/a", GitPropertiesParser.getVersionFromGitProperties(new ByteArrayInputStream(without)));
    }

    @Test
    void loggerIsQuietShowsDebugOnlyWhenAskedAndCanUseStandardError() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        Logger logger = Logger.getLogger();
        // The standard streams are swapped for buffers and restored in finally, and the shared
        // logger's flags are reset, so later tests see the normal console and defaults.
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            logger.setQuiet(true);
            Logger.info("info");
            Logger.debug("hidden");
            logger.setDebug(true);
            logger.setUseStdErr(true);
            Logger.debug("shown");
        } finally {
            System.setOut(out);
            System.setErr(err);
            logger.setQuiet(false);
            logger.setDebug(false);
            logger.setUseStdErr(false);
        }
        // Quiet must suppress info on stdout, debug stays hidden until setDebug(true), and with
        // setUseStdErr the debug text reaches stderr with no prefix.
        assertEquals("", outBytes.toString());
        assertEquals("shown" + System.lineSeparator(), errBytes.toString());
    }
}
