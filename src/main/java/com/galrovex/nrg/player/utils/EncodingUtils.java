/*
 * Reinterprets strings under charsets chosen in default preferences. A string's bytes are taken in
 * the charset that encodingMap gives for the chosen name, then decoded again as the chosen name
 * itself, replacing the original. In convertStrings, "default" or a name missing from the map
 * leaves strings unchanged. The tag and file-name encodings are read from preferences on first use
 * and cached in static fields until a setter replaces them.
 */
package com.galrovex.nrg.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.songs.SongInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class EncodingUtils {
    /**
     * Known incompatible encodings and some compatible encodings in the same group<br>
     * Values refers to the same key by default (uncompatible encodings)
     */
    public static final HashMap<String, String> encodingMap = new HashMap<String, String>() {{
        // Mapping to "default" stops every conversion.
        put("default", "default"); //phone's settings
        put("GB2312",   "GB2312");
        put("GBK", 	   "GBK");
        put("Big5",  	"Big5");
        put("ISO-8859-8", "ISO-8859-8");
        put("Cp1255",	"Cp1255");
        put("ISO-2022-JP", "ISO-2022-JP");
        put("EUC-JP", 	"EUC-JP");
        put("EUC-KR", 	"EUC-KR");
        put("KOI8-R", 	"KOI8-R");

        //windows code pages
        put("Cp1250", 	"Cp1252"); // Central Europe
        // Cp1250 and Cp1251 share Cp1252 as the source charset: with Cp1251 chosen, bytes are
        // taken via Cp1252 and decoded as Cp1251.
        put("Cp1251", 	"Cp1252"); // Cyrillic
        put("Cp1252", 	"Cp1252"); // Western Europe

        //latin alphabets
        put("ISO-8859-1", 	"ISO-8859-1"); // West Europe
        put("ISO-8859-2", 	"ISO-8859-2"); // East Europe
    }};

    private static String encoding;
    private static String fileEncoding;

    /**
     * Reads encoding from preferences and remembers it in static field
     */
    public static String getEncoding() {
        // Cached after the first read; setEncoding(null) makes the next call read the preference
        // again.
        if (encoding == null) {
            final Context context = NrgApplication.getAppContext();
            //encoding
            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            final String defaultValue = context.getString(R.string.encoding_default);
            encoding = sharedPreferences.getString(context.getString(R.string.encoding_pref), defaultValue);
        }
        return encoding;
    }

    /**
     * Returns charset alias by charset name
     */
    public static String getCharsetAlias(String charset) {
        return encodingMap.get(charset);
    }

    /**
     * Re-encodes title, album and artist of the song from the compatible charset
     * to the tag encoding chosen in preferences.
     * @param songInfo Information about song
     */
    public static void convertTagEncoding(SongInfo songInfo) {
        String tagEncoding = getEncoding();
        String javaCompatibleEncoding = EncodingUtils.encodingMap.get(tagEncoding);
        // Each non-null field is converted separately. An unsupported charset throws and skips the
        // remaining fields, so fields converted before it keep their new value.
        if (!"default".equals(javaCompatibleEncoding) && songInfo != null) {
            try {
                String songTitle = songInfo.getTitle();
                String albumTitle = songInfo.getAlbum();
                String artistTitle = songInfo.getArtist();
                if(songTitle != null)
                    songInfo.setTitle(new String(songTitle.getBytes(javaCompatibleEncoding), tagEncoding));
                if(albumTitle != null)
                    songInfo.setAlbum(new String(albumTitle.getBytes(javaCompatibleEncoding), tagEncoding));
                if(artistTitle != null)
                    songInfo.setArtist(new String(artistTitle.getBytes(javaCompatibleEncoding), tagEncoding));
            } catch (UnsupportedEncodingException e) {
                Logger.errorWithThrowable("NRG::EncodingUtils", "Fail to change song encoding from " + javaCompatibleEncoding + " to " + tagEncoding, e);
            }
        }
    }

    /**
     * Re-encodes the strings in place using the file name encoding from preferences.
     * @param strings List of strings to decode
     */
    public static void decodeFileNames(final String[] strings) {
        // Uses its own cache and preference key, separate from getEncoding, so tag and file-name
        // encodings can differ.
        if (fileEncoding == null) {
            final Context context = NrgApplication.getAppContext();
            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            final String defaultValue = context.getString(R.string.encoding_default);
            fileEncoding = sharedPreferences.getString(context.getString(R.string.file_encoding_pref), defaultValue);
        }
        String encoding = fileEncoding;
        convertStrings(encodingMap.get(encoding), encoding, strings);
    }

    public static void decodeStrings(final String[] strings) {
        String encoding = getEncoding();
        convertStrings(encodingMap.get(encoding), encoding, strings);
    }

    /**
     * The given charset is both the map key and the target, bypassing preferences.
     */
    public static void decodeWithCharset(final String charset, final String... strings) {
        convertStrings(encodingMap.get(charset), charset, strings);
    }

    /**
     * Strings are replaced inside the caller's array and null entries are skipped. An unsupported
     * charset ends the loop, leaving earlier entries converted and later ones untouched.
     */
    private static void convertStrings(String from, String to, final String... strings) {
        if (!"default".equals(from) && from != null) {
            try {
                for (int i = 0; i < strings.length; i++) {
                    String line = strings[i];
                    if (line != null)
                        strings[i] = new String(line.getBytes(from), to);
                }
            } catch (UnsupportedEncodingException e) {
                Logger.errorWithThrowable("NRG::EncodingUtils", "Fail to change song encoding from " + from + " to " + to, e);
            }
        }
    }

    public static void setFileEncoding(String encoding) {
        fileEncoding = encoding;
    }
    public static void setEncoding(String encoding) {
        EncodingUtils.encoding = encoding;
    }


    /**
     * Matches only the literal key "encoding pref".
     */
    public static boolean isEncodingPreference(final String prefKey) {
        return "encoding pref".equals(prefKey);
    }

}
