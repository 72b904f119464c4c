package net.zenvetra.lib;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 of text, for HTTP Basic authorization.
 */
public class Base64Coder {

    /**
     * UTF-8 bytes of s on one line (no line breaks), e.g. "user:pass" gives "dXNlcjpwYXNz".
     */
    public static String encodeString(String s) {
        return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
