/*
 * Loads a properties stream and returns the trimmed git.build.version value, or "n/a" when that
 * key is missing or blank; the stream stays open.
 */
package clt.shaded.com.mergebase.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GitPropertiesParser {

    public static String getVersionFromGitProperties(InputStream in) throws IOException {
        Properties gitProperties = new Properties();
        gitProperties.load(in);
        String version = gitProperties.getProperty("git.build.version");
        return version == null || version.isBlank() ? "n/a" : version.trim();
    }
}
