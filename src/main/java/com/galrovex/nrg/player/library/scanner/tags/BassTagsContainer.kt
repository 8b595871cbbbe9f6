/*
 * Reads song metadata through the BASS library and its tag add-on. The constructor opens a stream
 * on the file and reads several tag types in turn, detecting each raw tag's charset before
 * decoding it; if none decodes, it falls back to a UTF-8 formatted read. The decoded string holds
 * seven fields joined by '@' and is split into a list whose positions the index constants name.
 * Getters read from that list, and track and year are parsed to ints. Duration comes from the open
 * stream, so it depends on the handle until reset frees it; cover art comes from a
 * JaudiotaggerTagsContainer on the same file.
 */
package com.galrovex.nrg.player.library.scanner.tags

import android.graphics.Bitmap
import android.text.TextUtils
import com.galrovex.nrg.player.utils.Logger
import com.un4seen.bass.BASS
import com.un4seen.bass.TAGS
import org.mozilla.universalchardet.Constants
import org.mozilla.universalchardet.UniversalDetector
import java.io.File
import java.nio.ByteBuffer

class BassTagsContainer(private val songFile: File) : SongInfo {

    private var streamHandle: Int = 0

    private val tagValues: List<String>?

    init {
        // initialize default output device
        BASS.BASS_Init(-1, 44100, 0)
        // create a stream from the song file
        streamHandle = BASS.BASS_StreamCreateFile(songFile.absolutePath, 0, 0, 0)

        // A zero handle means the stream could not be created; the error is only logged,
        // construction continues, and readTags still runs with that handle.
        if (streamHandle == 0) {
            Logger.error(LOG_TAG, "Fail parse tags " + songFile.absolutePath + " , Error: " + BASS.BASS_ErrorGetCode())
        }
        this.tagValues = readTags()
    }

    /**
     * Tries each type in FIELD_ORDER with TAG_EX_FORMAT and stops at the first one whose decoding
     * gives a non-null string; results shorter than MIN_TAG_LENGTH bytes are skipped, so a 4-byte
     * result moves on to the next type.
     */
    private fun readTags(): List<String>? {
        var str: String? = null
        var buff: ByteBuffer?
        val det = UniversalDetector(null)
        val indexes = FIELD_ORDER.toList().iterator()
        do {
            buff = TAGS.TAGS_ReadExByte(streamHandle, TAG_EX_FORMAT, indexes.next()) as ByteBuffer
            val tagLength = buff.capacity()
            if (tagLength >= MIN_TAG_LENGTH) {
                // Copies into a heap buffer so that array() is available, since a buffer without a
                // backing array would throw there.
                val buf = ByteBuffer.allocate(tagLength)
                buf.put(buff)
                val data = buf.array()
                var len = data.size
                det.reset()
                det.handleData(data, 0, len)
                det.dataEnd()
                var codePage = det.detectedCharset
                if (Constants.CHARSET_MACCYRILLIC == codePage) {
                    codePage = Constants.CHARSET_WINDOWS_1251
                }
                str = decodeTag(codePage, data)
            }
        } while (str == null && indexes.hasNext())
        // An empty or missing result gets one more read using the format that wraps every field in
        // UTF-8 conversion.
        if (TextUtils.isEmpty(str)) {
            str = TAGS.TAGS_Read(streamHandle, TAG_FALLBACK_FORMAT)
        }
        if (str != null && str.isNotEmpty()) {
            // %TRCK@%TITL@%ALBM@%ARTI@%YEAR@%CMNT@%GNRE
            val multiTagsSplitter = Regex("@")
            // The positions follow the format order, so "3@Song@Album@Band@1999@@Rock" gives
            // "1999" at YEAR_INDEX and "" at COMMENT_INDEX.
            return multiTagsSplitter.split(str)
        }
        return null
    }

    override fun reset() {
        if (streamHandle != 0) {
            BASS.BASS_StreamFree(streamHandle)
        }
    }

    /**
     * True only when some tag string was read and split.
     */
    override fun isValid(): Boolean {
        return tagValues != null
    }

    override fun getTitle(): String {
        return getTagValue(TITLE_INDEX)
    }

    override fun getArtist(): String {
        return getTagValue(ARTIST_INDEX)
    }

    override fun getAlbum(): String {
        return getTagValue(ALBUM_INDEX)
    }

    override fun getDuration(): Int {
        // The length is converted from bytes to seconds and truncated, so 215.9 seconds gives 215.
        return BASS.BASS_ChannelBytes2Seconds(streamHandle, BASS.BASS_ChannelGetLength(streamHandle, 0)).toInt()
    }

    override fun getTrackNumber(): Int {
        return getIntValue(TRACK_INDEX)
    }

    override fun getGenre(): String {
        return getTagValue(GENRE_INDEX)
    }

    override fun getYear(): Int {
        return getIntValue(YEAR_INDEX)
    }

    override fun getComment(): String {
        return getTagValue(COMMENT_INDEX)
    }

    override fun getCoverArt(): Bitmap? {
        return JaudiotaggerTagsContainer(songFile).getCoverArt()
    }

    /**
     * Gives "" when no tags were read.
     */
    private fun getTagValue(index: Int): String {
        return if (tagValues != null && tagValues[index] != null) {
            tagValues[index]!!

        } else "";
    }

    /**
     * Any empty or non-numeric value logs a warning and gives 0; "3/12" fails parseInt the same
     * way.
     */
    private fun getIntValue(index: Int): Int {
        val resultStr = getTagValue(index)
        return try {
            Integer.parseInt(resultStr)
        } catch (e: NumberFormatException) {
            Logger.warn(LOG_TAG, "Failed to parse int from $resultStr for ${songFile.absolutePath}")
            0
        }

    }

    companion object {
        private const val LOG_TAG = "BassTagsContainer"
        private const val MIN_TAG_LENGTH = 10
        private const val TAG_EX_FORMAT = "%TRCK@%TITL@%ALBM@%ARTI@%YEAR@%CMNT@%GNRE"
        private const val TAG_FALLBACK_FORMAT = "%UTF8(%TRCK)@%UTF8(%TITL)@%UTF8(%ALBM)@%UTF8(%ARTI)@%UTF8(%YEAR)@%UTF8(%CMNT)@%UTF8(%GNRE)"
        private const val TRACK_INDEX = 0
        private const val TITLE_INDEX = 1
        private const val ALBUM_INDEX = 2
        private const val ARTIST_INDEX = 3
        private const val YEAR_INDEX = 4
        private const val COMMENT_INDEX = 5
        private const val GENRE_INDEX = 6
        // BASS tag types to read, tried in this order
        private val FIELD_ORDER = intArrayOf(6, 1, 2, 7, 0)

        /**
         * Gives null when no charset was detected or the name is not supported, which makes
         * readTags try the next tag type.
         */
        private fun decodeTag(codePage: String?, data: ByteArray): String? {
            try {
                if (codePage != null) {
                    return String(data, 0, data.size, charset(codePage))
                }
            } catch (e: Exception) {
                Logger.errorWithThrowable(LOG_TAG, "Encoding ex", e)
            }

            return null
        }
    }

}
