package org.a.a;

/**
 * Stand-in for the obfuscated character-set names of the detector (see c): p is a name the
 * detector gives for Cyrillic text that the tag reader reads as q instead.
 */
public final class b_2 {

    public static final String p = "MACCYRILLIC";

    public static final String q = "windows-1251";
}
