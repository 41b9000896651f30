/*
 * Calls the dashboard over HTTP with a bearer token. getMergeBaseServerOkay reads /clt/okay as a
 * JSON map and turns every failure into an empty map. downloadMergebaseJar streams
 * /clt/mergebase.jar into a file and throws on any status but 200. Both build their connection
 * with open(), which sets only the Authorization header and otherwise keeps HttpURLConnection
 * defaults.
 */
package clt.shaded.com.mergebase.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RestClientSimple {

    public RestClientSimple() {
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMergeBaseServerOkay(boolean quiet, String url, String token) {
        // The path is appended as given, so a URL ending in a slash gives "//clt/okay".
        String okayUrl = url + "/clt/okay";
        try {
            HttpURLConnection conn = open(okayUrl, token);
            int status = conn.getResponseCode();
            if (status == 200) {
                try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    // Gson parses a body such as {"OKAY":"1.0.0"} into a map with key OKAY and
                    // value "1.0.0"; JSON numbers would come back as Double.
                    return new Gson().fromJson(reader, Map.class);
                }
            }
            if (!quiet) {
                Logger.getLogger().logWarn("WARN: " + okayUrl + " answered HTTP " + status);
            }
        } catch (IOException e) {
            if (!quiet) {
                Logger.getLogger().logWarn("WARN: cannot reach " + okayUrl + ": " + e);
            }
        }
        // A non-200 answer and an unreachable server both end here with an empty map; quiet only
        // suppresses the warning, so callers cannot tell the two cases apart from the result.
        return new HashMap<>();
    }

    public void downloadMergebaseJar(String url, String token, File target) throws IOException {
        String jarUrl = url + "/clt/mergebase.jar";
        HttpURLConnection conn = open(jarUrl, token);
        int status = conn.getResponseCode();
        if (status != 200) {
            throw new IOException("Download of " + jarUrl + " failed: HTTP " + status);
        }
        try (InputStream in = conn.getInputStream()) {
            // REPLACE_EXISTING overwrites any file already at target.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static HttpURLConnection open(String url, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        return conn;
    }

    public static boolean isProxyKey(String key) {
        // A case-insensitive substring test, so both "https.proxyHost" and "HTTP_PROXY" count as
        // proxy keys.
        return key.toLowerCase(Locale.ROOT).contains("proxy");
    }
}
