package com.un4seen.bass;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the TAGS add-on of the BASS engine (see BASS): it fills a format such as
 * "%TRCK@%TITL@%ARTI" with the fields of the tags of a BASS handle, read by jaudiotagger.
 * %UTF8(...) asks for the text as it is (Java strings are Unicode already).
 */
public class TAGS {

    private static final int ID3 = 0;
    private static final int ID3V2 = 1;
    private static final int OGG = 2;
    private static final int MP4 = 7;

    private static final Pattern FIELD = Pattern.compile("%(TRCK|TITL|ALBM|ARTI|YEAR|CMNT|GNRE)");
    private static final FieldKey[] KEYS = {FieldKey.TRACK, FieldKey.TITLE, FieldKey.ALBUM, FieldKey.ARTIST,
            FieldKey.YEAR, FieldKey.COMMENT, FieldKey.GENRE};
    private static final String NAMES = "TRCK TITL ALBM ARTI YEAR CMNT GNRE";

    /** The format filled from the file's main tag; empty when the handle or the tag is missing. */
    public static String TAGS_Read(int handle, String format) {
        AudioFile audio = BASS.audioFile(handle);
        return fill(audio == null ? null : audio.getTag(), format);
    }

    /**
     * The format filled from the tag of the given BASS tag type, as bytes: ID3v1 in its own
     * single-byte form, the others in UTF-8. An empty buffer when the file has no such tag.
     */
    public static Object TAGS_ReadExByte(int handle, String format, int tagType) {
        AudioFile audio = BASS.audioFile(handle);
        Tag tag = audio == null ? null : tagOfType(audio, tagType);
        if (tag == null) {
            return ByteBuffer.allocate(0);
        }
        Charset charset = tagType == ID3 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
        return ByteBuffer.wrap(fill(tag, format).getBytes(charset));
    }

    private static Tag tagOfType(AudioFile audio, int tagType) {
        Tag tag = audio.getTag();
        switch (tagType) {
            case ID3:
                return audio instanceof MP3File && ((MP3File) audio).hasID3v1Tag() ? ((MP3File) audio).getID3v1Tag() : null;
            case ID3V2:
                return audio instanceof MP3File && ((MP3File) audio).hasID3v2Tag() ? ((MP3File) audio).getID3v2Tag() : null;
            case OGG:
                return tag instanceof FlacTag ? ((FlacTag) tag).getVorbisCommentTag() : tag instanceof VorbisCommentTag ? tag : null;
            case MP4:
                return tag instanceof Mp4Tag ? tag : null;
            default:
                return null;
        }
    }

    private static String fill(Tag tag, String format) {
        if (tag == null) {
            return "";
        }
        Matcher field = FIELD.matcher(format.replaceAll("%UTF8\\(([^)]*)\\)", "$1"));
        StringBuffer result = new StringBuffer();
        while (field.find()) {
            String value;
            try {
                value = tag.getFirst(KEYS[NAMES.indexOf(field.group(1)) / 5]);
            } catch (RuntimeException e) {
                value = "";
            }
            field.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        field.appendTail(result);
        return result.toString();
    }
}
