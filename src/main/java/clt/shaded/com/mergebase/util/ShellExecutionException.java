/*
 * Checked, message-only exception; runProcess2 throws it on a non-zero exit.
 */
package clt.shaded.com.mergebase.util;

public class ShellExecutionException extends Exception {

    public ShellExecutionException(String message) {
        super(message);
    }
}
