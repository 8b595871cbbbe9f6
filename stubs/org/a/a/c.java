package org.a.a;

import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the obfuscated character-set detector that the tag reader
 * (library.scanner.tags.BassTagsContainer) calls: it collects the bytes of a tag and names their
 * most likely character set. The detection is handed on to the platform's ICU detector.
 */
public class c {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    private String charset;

    /** Starts a new detection. */
    public void c() {
        data.reset();
        charset = null;
    }

    /** Adds the first length bytes of buffer. */
    public void a(byte[] buffer, int length) {
        data.write(buffer, 0, length);
    }

    /** Ends the data and detects its character set. */
    public void b() {
        CharsetDetector detector = new CharsetDetector();
        detector.setText(data.toByteArray());
        CharsetMatch match = detector.detect();
        charset = match == null ? null : match.getName();
    }

    /** The detected character set's name, or null when none was found. */
    public String a() {
        return charset;
    }
}
