package org.a.a;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Stand-in for the obfuscated character-set detector that the tag reader
 * (library.scanner.tags.BassTagsContainer) calls: it collects the bytes of a tag and names their
 * most likely character set. The detection is handed on to juniversalchardet's UniversalDetector,
 * whose names (b_2) the tag reader expects.
 */
public class c {

    private final UniversalDetector detector = new UniversalDetector(null);

    /** Starts a new detection. */
    public void c() {
        detector.reset();
    }

    /** Adds the first length bytes of buffer. */
    public void a(byte[] buffer, int length) {
        detector.handleData(buffer, 0, length);
    }

    /** Ends the data and detects its character set. */
    public void b() {
        detector.dataEnd();
    }

    /** The detected character set's name, or null when none was found. */
    public String a() {
        return detector.getDetectedCharset();
    }
}
