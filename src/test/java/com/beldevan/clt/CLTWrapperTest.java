package com.beldevan.clt;

import clt.shaded.com.mergebase.util.MergeBaseProperties;
import com.google.gson.Gson;
import dashboard.DashboardStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class CLTWrapperTest {
    @TempDir
    Path home;

    record Run(int exit, String out) {
    }

    private Run wrapper(String classpath, String url, String token, String... args) throws Exception {
        // The home path contains a space, so every cache path the wrapper builds and passes on
        // contains one too.
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", classpath, "-Duser.home=" + home.resolve("user home")));
        // -D arguments go before the class name as JVM options and the rest follow as program
        // arguments, so the test can check which system properties reach the scanner.
        Arrays.stream(args).filter(a -> a.startsWith("-D")).forEach(cmd::add);
        cmd.add(CLTWrapper.class.getName());
        Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(cmd::add);
        // stderr is merged into stdout, so one string holds all output, warnings included.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Any inherited MB_URL is removed, so a null url truly leaves it unset, as the missing-URL
        // test needs.
        pb.environment().remove("MB_URL");
        pb.environment().put("MB_CUSTOMER_TOKEN", token);
        if (url != null) {
            pb.environment().put("MB_URL", url);
        }
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), out);
    }

    private Run wrapper(DashboardStub stub, String token, String... args) throws Exception {
        return wrapper(System.getProperty("java.class.path"), "http://localhost:" + stub.port(), token, args);
    }

    private long downloads(DashboardStub stub) {
        // Jar requests are counted whatever their status, since the stub logs each one as "METHOD
        // path status".
        return stub.requests.stream().filter(r -> r.contains("mergebase.jar")).count();
    }

    @Test
    void downloadsReusesUpgradesAndRestoresTheScanner() throws Exception {
        DashboardStub stub = new DashboardStub(0, "t0ken", "1.0.0");
        String folder = Files.createDirectory(home.resolve("my project")).toString();
        try {
            // First run with no cached jar: the scanner is downloaded, and the fake scanner prints
            // the version, arguments and MB/proxy properties it received, which shows they arrive
            // with their spaces intact.
            Run first = wrapper(stub, "t0ken", "-DMB_PROJECT=my project", "-Dhttps.proxyHost=proxy.example", "--name=my app", folder);
            assertEquals(0, first.exit(), first.out());
            assertTrue(first.out().contains("Downloading mergebase-actual.jar... 1.0.0"), first.out());
            assertTrue(first.out().contains("Scanner version 1.0.0"), first.out());
            assertTrue(first.out().contains("Argument: --name=my app\n"), first.out());
            assertTrue(first.out().contains("Property: MB_PROJECT=my project\n"), first.out());
            assertTrue(first.out().contains("Property: https.proxyHost=proxy.example\n"), first.out());
            Path jar;
            // The cache folder name depends on a token hash, so the jar is found by search, at
            // most two levels below .mergebase/clt.
            try (Stream<Path> found = Files.find(home.resolve("user home/.mergebase/clt"), 2, (p, a) -> p.endsWith("mergebase-actual.jar"))) {
                jar = found.findFirst().orElseThrow();
            }

            // A missing scan folder makes the scanner exit 1; the point here is that an unchanged
            // served version causes no second download.
            Run reuse = wrapper(stub, "t0ken", home.resolve("no-such-folder").toString());
            assertEquals(1, reuse.exit(), reuse.out());
            assertFalse(reuse.out().contains("Downloading"), reuse.out());
            assertEquals(1, downloads(stub));

            stub.version = "1.1.0";
            // The served version moves to 1.1.0: the old jar must be kept as
            // mergebase-previous.jar beside the new one, and --debug must show the version
            // comparison and the command line.
            Run upgrade = wrapper(stub, "t0ken", "--debug", folder);
            assertTrue(upgrade.out().contains("Scanner version 1.1.0"), upgrade.out());
            assertTrue(Files.exists(jar.resolveSibling("mergebase-previous.jar")));
            for (String debugLine : List.of("DEBUG: MB_URL=http://localhost:", "DEBUG: MERGEBASE-JAR IS: " + jar,
                    "VERSION=1.0.0 UPSTREAM=1.1.0 doUpgrade=true", "MergeBase.CLTWrapper executing: java", "Argument: --debug")) {
                assertTrue(upgrade.out().contains(debugLine), debugLine + " in " + upgrade.out());
            }

            stub.version = "2.0.0";
            // The download answers 503, so the wrapper must abandon the upgrade and still run the
            // 1.1.0 scanner.
            stub.failDownloads = true;
            Run restored = wrapper(stub, "t0ken", folder);
            assertTrue(restored.out().contains("Abandoning self-upgrade"), restored.out());
            assertTrue(restored.out().contains("Scanner version 1.1.0"), restored.out());

            stub.failDownloads = false;
            // A version ending in -PRE-RELEASE must not trigger a download.
            stub.version = "2.0.0-PRE-RELEASE";
            long before = downloads(stub);
            assertTrue(wrapper(stub, "t0ken", folder).out().contains("Scanner version 1.1.0"));
            assertEquals(before, downloads(stub));

            // Overwriting the cached jar with 10 zero bytes leaves it unreadable, which must force
            // a fresh download, here of 2.0.0-PRE-RELEASE.
            Files.write(jar, new byte[10]);
            assertTrue(wrapper(stub, "t0ken", folder).out().contains("Downloading mergebase-actual.jar"));
            assertEquals(before + 1, downloads(stub));
        } finally {
            stub.stop();
        }
        // With the server stopped, the wrapper must warn, exit 0 and run the cached jar, which now
        // holds 2.0.0-PRE-RELEASE.
        Run unreachable = wrapper(stub, "t0ken", folder);
        assertEquals(0, unreachable.exit(), unreachable.out());
        assertTrue(unreachable.out().contains("WARN: cannot reach"), unreachable.out());
        assertTrue(unreachable.out().contains("Scanner version 2.0.0-PRE-RELEASE"), unreachable.out());
    }

    @Test
    void mistakesExitWithTheirMessage() throws Exception {
        DashboardStub stub = new DashboardStub(0, "t0ken", "1.0.0");
        try {
            // --offline must exit 1 with a message about the enterprise version.
            Run offline = wrapper(stub, "t0ken", "--offline", home.toString());
            assertEquals(1, offline.exit());
            assertTrue(offline.out().contains("enterprise version"), offline.out());
            Run noUrl = wrapper(System.getProperty("java.class.path"), null, "t0ken", home.toString());
            assertEquals(1, noUrl.exit());
            assertTrue(noUrl.out().contains("MB_URL is not set"), noUrl.out());
            // Neither mistake may reach the server, so no request is recorded.
            assertTrue(stub.requests.isEmpty(), stub.requests.toString());

            Run wrongToken = wrapper(stub, "wrong", home.toString());
            assertNotEquals(0, wrongToken.exit());
            assertTrue(wrongToken.out().contains("HTTP 401"), wrongToken.out());
        } finally {
            stub.stop();
        }
    }

    @Test
    void developmentModeRunsTheInoculatorJarBeside() throws Exception {
        Path classes = MergeBaseProperties.myJar(CLTWrapper.class).toPath();
        // Builds mb/clt/target/clt-1.0-SNAPSHOT.jar beside
        // mb/inoculator/target/inoculator-1.0-SNAPSHOT.jar; a wrapper started from such a jar is
        // expected to run the sibling scanner.
        Path wrapperJar = home.resolve("mb/clt/target/clt-1.0-SNAPSHOT.jar");
        Path inoculatorJar = home.resolve("mb/inoculator/target/inoculator-1.0-SNAPSHOT.jar");
        Files.createDirectories(wrapperJar.getParent());
        Files.createDirectories(inoculatorJar.getParent());
        Files.write(inoculatorJar, DashboardStub.scannerJar("dev-build"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(wrapperJar));
             Stream<Path> files = Files.walk(classes)) {
            // Packs every file from the folder that CLTWrapper's classes load from into the
            // wrapper jar, with entry names using forward slashes as the jar format requires.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, jar);
            }
        }
        // Gson's jar is added because the built wrapper jar holds only the classes from that one
        // folder.
        String classpath = wrapperJar + File.pathSeparator + MergeBaseProperties.myJar(Gson.class);
        // The URL points at port 1, and the asserts require exit 0 with no WARN, so in this layout
        // the wrapper must run without the dashboard.
        Run dev = wrapper(classpath, "http://localhost:1", "t0ken", home.toString());
        assertEquals(0, dev.exit(), dev.out());
        assertTrue(dev.out().contains("Scanner version dev-build"), dev.out());
        assertFalse(dev.out().contains("WARN"), dev.out());
    }
}
