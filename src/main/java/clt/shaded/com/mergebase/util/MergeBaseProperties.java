/*
 * Reads the dashboard URL and customer token from system properties or the environment, and stops
 * the JVM when either one is missing. It also finds where a class's code was loaded from, and
 * creates a writable cache folder for each token under the user's home.
 */
package clt.shaded.com.mergebase.util;

import java.io.File;
import java.net.URISyntaxException;

public class MergeBaseProperties {
    private final String url;
    private final String customerToken;

    private MergeBaseProperties(String url, String customerToken) {
        this.url = url;
        this.customerToken = customerToken;
    }

    public static MergeBaseProperties load(boolean debug) {
        String url = setting("MB_URL");
        String customerToken = setting("MB_CUSTOMER_TOKEN");
        if (debug) {
            // Only the URL is printed; the token never is.
            System.err.println("DEBUG: MB_URL=" + url);
        }
        return new MergeBaseProperties(url, customerToken);
    }

    private static String setting(String name) {
        // A system property wins over the environment, but a blank one falls through, so -DMB_URL=
        // with MB_URL set in the environment uses the environment value.
        String value = System.getProperty(name);
        if (value == null || value.isBlank()) {
            value = System.getenv(name);
        }
        if (value == null || value.isBlank()) {
            Logger.error(name + " is not set. Set it as an environment variable or as a system property (-D" + name + "=...).");
            // Ends the whole process with status 1, so callers never receive null; because MB_URL
            // is read first, only its message appears when both are missing.
            System.exit(1);
        }
        return value;
    }

    public String getUrl() {
        return url;
    }

    public String getCustomerToken() {
        return customerToken;
    }

    public static File myJar(Class<?> c) throws URISyntaxException {
        // This is the class's code-source location, which is a jar file or, when running from
        // compiled classes, a folder.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    public static File ensureCltFolder(int tokenHash) {
        File cltFolder = new File(System.getProperty("user.home"), ".mergebase/clt/" + tokenHash);
        // An existing folder is reused; null means it could neither be found nor created, or it is
        // not writable.
        if ((cltFolder.isDirectory() || cltFolder.mkdirs()) && cltFolder.canWrite()) {
            return cltFolder;
        }
        return null;
    }
}
