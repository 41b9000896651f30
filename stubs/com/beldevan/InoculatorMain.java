// Stand-in for the scanner that the dashboard serves (a separate program that can't be had here).
// It shows what the wrapper hands on: its version, its arguments and the forwarded system properties.
package com.beldevan;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class InoculatorMain {

    public static void main(String[] args) throws Exception {
        Properties gitProperties = new Properties();
        try (InputStream in = InoculatorMain.class.getResourceAsStream("/git.properties")) {
            if (in != null) {
                gitProperties.load(in);
            }
        }
        System.out.println("Scanner version " + gitProperties.getProperty("git.build.version", "n/a"));
        for (String arg : args) {
            System.out.println("Argument: " + arg);
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            String upper = key.toUpperCase(Locale.ROOT);
            if (upper.startsWith("MB") || upper.startsWith("MERGE") || upper.contains("PROXY")) {
                System.out.println("Property: " + key + "=" + System.getProperty(key));
            }
        }
        if (args.length == 0 || !new File(args[args.length - 1]).isDirectory()) {
            System.err.println("ERROR: the last argument must be the folder to scan.");
            System.exit(1);
        }
    }
}
