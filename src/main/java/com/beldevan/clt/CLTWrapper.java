/*
 * Launcher that finds, downloads or upgrades a cached mergebase-actual.jar and then runs it in a
 * child JVM with the caller's arguments. Outside the special build layout, main asks the server
 * for its version and reuses a cached jar of at least 500,000 bytes or downloads one. It upgrades
 * that jar when the version in its git.properties differs, keeping a backup to restore if the
 * download fails. It then builds a java command that forwards selected system properties and
 * re-quoted arguments, runs it through ShellExecutorImpl, and exits with the child's code when
 * that code is non-zero.
 */
package com.beldevan.clt;

import clt.shaded.com.mergebase.util.GitPropertiesParser;
import clt.shaded.com.mergebase.util.Logger;
import clt.shaded.com.mergebase.util.MergeBaseProperties;
import clt.shaded.com.mergebase.util.RestClientSimple;
import clt.shaded.com.mergebase.util.ShellExecutorImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CLTWrapper {

    private static final String DEBUG_OPTION = "--debug";
    /**
     * Read once at class load; when a forwarded property value is quoted, this picks double quotes
     * on Windows and single quotes elsewhere.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");
    private static final String OFFLINE_OPTION = "--offline";

    public static void main(String[] args) throws Exception {
        // The lower-cased copies serve only flag detection, so --DEBUG also enables debug; the
        // child still receives the original args.
        List<String> lowerCaseArgs = Arrays.stream(args).map((arg) -> arg.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        boolean debug = lowerCaseArgs.contains(DEBUG_OPTION);
        
        if (debug) {
            Logger.getLogger().setDebug(true);
        }

        // --offline stops here with exit code 1, before properties load or any network call.
        if (lowerCaseArgs.contains(OFFLINE_OPTION)) {
            Logger.getLogger().logError("To use --offline mode, you must download the enterprise version." +
                                        "\nContact enterprise@vendor.example for more information.");
            System.exit(1);
        }

        MergeBaseProperties mbp = MergeBaseProperties.load(debug);

        //////////////////////////////////////////////////////////////////
        // Download mergebase.jar, or re-download mergebase.jar if there's a newer version available.
        final String url = mbp.getUrl();
        final String token = mbp.getCustomerToken();
        // Combines token and url into one int passed to ensureCltFolder, so changing either one
        // yields a different value in the usual case.
        final int tokenHash = (token + "#" + url).hashCode();
        final File myJar = MergeBaseProperties.myJar(CLTWrapper.class);
        String path = myJar.getCanonicalPath();

        // Forward slashes let the endsWith test and the substring below work on Windows paths too.
        path = path.replace("\\", "/"); // support dev mode on Windows

        // For /home/u/mb/clt/target/clt-1.0-SNAPSHOT.jar, the clt suffix is cut to leave
        // /home/u/mb, which becomes /home/u/mb/inoculator/target/inoculator-1.0-SNAPSHOT.jar. This
        // branch skips the server call, download and version check.
        final boolean specialDevMode = path.endsWith("mb/clt/target/clt-1.0-SNAPSHOT.jar");
        File mergeBaseJar = null;
        if (specialDevMode) {
            // SPECIAL MODE: Inoculator developers tell this wrapper JAR to fire up the Inoculator JAR in "target" folder for dev/local testing.
            path = path.substring(0, path.length() - "/clt/target/clt-1.0-SNAPSHOT.jar".length());
            path = path + "/inoculator/target/inoculator-1.0-SNAPSHOT.jar";
            mergeBaseJar = new File(path);
            Logger.debug("DEBUG: MERGEBASE-JAR (DEV-MODE) IS: " + mergeBaseJar.getPath());

        } else {

            RestClientSimple restClient = new RestClientSimple();
            // The response's "OKAY" value appears in progress messages and is later read as the
            // upstream version.
            Map<String, Object> serverOkayResponse = restClient.getMergeBaseServerOkay(false, url, token);

            File cltFolder = MergeBaseProperties.ensureCltFolder(tokenHash);
            if (cltFolder == null) {
                throw new RuntimeException("mergebase.jar failure: cannot read/write against ~/.mergebase/clt/");
            }

            // A cached entry of this name that is not a regular file, or is under 500,000 bytes,
            // is deleted. That leaves mergeBaseJar null so a fresh download follows, and a null
            // listing has the same effect.
            File[] cltFiles = cltFolder.listFiles();
            if (cltFiles != null) {
                for (File f : cltFiles) {
                    if ("mergebase-actual.jar".equals(f.getName())) {
                        if (f.isFile() && f.length() >= 500_000) {
                            mergeBaseJar = f;
                        } else {
                            f.delete(); // invalid or corrupted, so remove it
                        }
                    }
                }
            }

            if (mergeBaseJar == null) {
                mergeBaseJar = new File(cltFolder.getPath() + "/mergebase-actual.jar");
                System.err.println("Downloading mergebase-actual.jar... " + serverOkayResponse.get("OKAY"));
                restClient.downloadMergebaseJar(url, token, mergeBaseJar);
            }

            /////////////////////////////////////////////////////////////////////
            // Let's see if there's a newer version of mergebase.jar
            String currentVersion = "UNAVAILABLE";
            // The cast requires the "OKAY" value to be a String or absent.
            String upstreamVersion = (String) serverOkayResponse.get("OKAY");
            boolean downloadLatest;

            // Checks run in order: an unknown upstream keeps the jar, a local version of "n/a"
            // forces a download, a PRE-RELEASE upstream keeps it, and otherwise any difference
            // downloads. Local 1.2 against upstream 1.3 upgrades; against 1.3-PRE-RELEASE it does
            // not.
            if (mergeBaseJar.isFile() && mergeBaseJar.canRead()) {

                ZipFile zf = new ZipFile(mergeBaseJar);
                ZipEntry ze = zf.getEntry("git.properties");
                // The local version comes from the git.properties entry inside the jar.
                try (InputStream in = zf.getInputStream(ze)) {
                    currentVersion = GitPropertiesParser.getVersionFromGitProperties(in);
                }
                zf.close();
                if (upstreamVersion == null) {
                    if (debug) {
                        System.err.println("\nDEBUG: Cannot determine Dashboard version. Skipping mergebase.jar self-upgrade.\n");
                    }
                    downloadLatest = false;
                } else if ("n/a".equals(currentVersion)) {
                    if (debug) {
                        System.err.println("\nDEBUG: Cannot determine local mergebase.jar version. Will re-download from Dashboard.\n");
                    }
                    downloadLatest = true;
                } else if (upstreamVersion.contains("PRE-RELEASE")) {
                    if (debug) {
                        System.err.println("\nDEBUG: Upstream version \"" + upstreamVersion + "\" is not suitable for mergebase.jar self-upgrade.\n");
                    }
                    downloadLatest = false;
                } else if (!upstreamVersion.equals(currentVersion)) {
                    downloadLatest = true;
                } else {
                    downloadLatest = false;
                }
            } else {
                // A missing or unreadable jar is removed and marked for download.
                if (debug) {
                    System.err.println("\nDEBUG: Local mergebase.jar invalid. Attempting delete and re-download.\n");
                }
                mergeBaseJar.delete();
                downloadLatest = true;
            }
            Logger.debug("DEBUG: MERGEBASE-JAR IS: " + mergeBaseJar.getPath() + " VERSION=" + currentVersion +
                         " UPSTREAM=" + upstreamVersion + " doUpgrade=" + downloadLatest);

            if (downloadLatest) {
                ////////////////////////////////////
                // Backup mergebase-actual.jar
                mergeBaseJar = new File(cltFolder.getPath() + "/mergebase-actual.jar");
                File backup = new File(cltFolder.getPath() + "/mergebase-previous.jar");
                if (backup.exists()) {
                    backup.delete();
                    backup.deleteOnExit();
                }
                // When this rename fails, no download is tried and the launch goes ahead with the
                // mergebase-actual.jar path.
                if (mergeBaseJar.renameTo(backup)) {
                    if (debug) {
                        System.err.println("DEBUG: Moved mergebase-actual.jar to mergebase-previous.jar. ");
                        System.err.println("DEBUG: Downloading mergebase-actual.jar... " + serverOkayResponse.get("OKAY") + "\n");
                    }
                    // On failure the new file is deleted and the backup renamed back; if that
                    // rename fails, the launcher ends with an IOException.
                    try {
                        restClient.downloadMergebaseJar(url, token, mergeBaseJar);
                    } catch (Exception e) {
                        System.err.println("WARN: Abandoning self-upgrade because download failed: " + e);
                        System.err.println("WARN: Restoring " + backup.getPath() + " to mergebase-actual.jar \"" + currentVersion + "\"");
                        mergeBaseJar.delete();
                        if (!backup.renameTo(mergeBaseJar)) {
                            throw new IOException("Restoring " + backup.getPath() + " to mergebase-actual.jar failed.");
                        }
                    }
                } else {
                    System.err.println("WARN: Abandoning self-upgrade because backup to mergebase-previous.jar failed.");
                }
            }
        }
        ////////////////////////////////////////////////////////////////////////
        // Invoke mergebase.jar (either the old one, the new one, or the fresh one we downloaded on first run)
        
        if (debug) {
            System.err.println("DEBUG: About to invoke real mergebase.jar using: [" + mergeBaseJar.getPath() + "]");
        }

        // Arguments with spaces are wrapped in double quotes, and only after the first = when one
        // is present. For example, --name=my app becomes --name="my app" and a b becomes "a b",
        // with each piece getting a leading and trailing space.
        StringBuilder argBuilder = new StringBuilder();
        Arrays.stream(args).forEach((s) -> {
            String newArg;
            if (s.contains("=")) {
                if (s.contains(" ")) {
                    int equalSignIndex = s.indexOf("=");
                    newArg = s.substring(0, equalSignIndex + 1) + "\"" + s.substring(equalSignIndex + 1) + "\" ";
                } else {
                    newArg = s + " ";
                }
            } else {
                newArg = s.contains(" ") ? "\"" + s + "\" " : s + " ";
            }
            argBuilder.append(" ").append(newArg);
        });

        // Quoting the jar path keeps a path containing spaces as one classpath entry.
        String classpath = " \"" + mergeBaseJar.getPath() + "\" ";
        StringBuilder cmdBuf = new StringBuilder();
        cmdBuf.append("java ");
        cmdBuf.append("-Dfile.encoding=UTF-8 ");

        // forward MergeBase, proxy and debug system properties to the child JVM
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                String val = (String) value;
                String upperKey = key.toUpperCase(Locale.ROOT);
                // Only String values are forwarded. Their keys must start with MB or MERGE in any
                // case, be a proxy key accepted by RestClientSimple.isProxyKey, or equal DEBUG or
                // javax.net.debug.
                if (upperKey.startsWith("MB") || upperKey.startsWith("MERGE") || RestClientSimple.isProxyKey(key) ||
                    "DEBUG".equals(upperKey) || "JAVAX.NET.DEBUG".equals(upperKey))
                {
                    cmdBuf.append(" -D").append(key).append("=");
                    // A value a b becomes 'a b' on non-Windows systems and "a b" on Windows;
                    // values without any listed character go in bare.
                    if (needsQuotes(val)) {
                        if (IS_WINDOWS) {
                            cmdBuf.append("\"").append(val).append("\" ");
                        } else {
                            cmdBuf.append("'").append(val).append("' ");
                        }
                    } else {
                        cmdBuf.append(val).append(" ");
                    }
                }
            }
        }
        cmdBuf.append(" -cp ").append(classpath);
        // The finished command is java -Dfile.encoding=UTF-8, then the forwarded properties, -cp
        // with the quoted jar, com.beldevan.InoculatorMain, and the rebuilt arguments.
        cmdBuf.append("com.beldevan.InoculatorMain ").append(argBuilder);
        String command = cmdBuf.toString();

        System.err.println();
        
        ShellExecutorImpl shellExecutor = new ShellExecutorImpl(true);

        if (debug) {
            System.err.println("MergeBase.CLTWrapper executing: " + command);
        }
        // The full command doubles as the summary; per ShellExecutor the result is 0 on success
        // and above 0 on failure.
        int exitCode = shellExecutor.runProcess(Paths.get("."), command, command);

        if (debug) {
            System.err.println("MergeBase.CLTWrapper received exit code (from java -jar mergebase.jar): " + exitCode);
        }

        Thread.sleep(250);
        Thread.yield();

        // A zero exit lets main return normally; any other code is passed on through System.exit.
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Characters whose presence in a forwarded property value triggers quoting.
     */
    static final Set<Character> needsQuotes = new TreeSet<>();

    static {
        needsQuotes.add('<');
        needsQuotes.add('>');
        needsQuotes.add('&');
        needsQuotes.add('|');
        needsQuotes.add('!');
        needsQuotes.add('^');
        needsQuotes.add('~');
        needsQuotes.add('[');
        needsQuotes.add(']');
        needsQuotes.add('(');
        needsQuotes.add(')');
        needsQuotes.add(' ');
        needsQuotes.add('\n');
        needsQuotes.add('\r');
        needsQuotes.add('\t');
        needsQuotes.add('$');
        needsQuotes.add('*');
        needsQuotes.add('?');
    }

    /**
     * Returns true at the first listed character, so an empty value needs no quotes.
     */
    private static boolean needsQuotes(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (needsQuotes.contains(c)) {
                return true;
            }
        }
        return false;
    }
}
