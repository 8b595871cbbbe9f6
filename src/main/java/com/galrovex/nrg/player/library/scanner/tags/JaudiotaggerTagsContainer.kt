/*
 * Reads song metadata with the jaudiotagger library. The constructor turns on the library's
 * Android option, reads the file, and keeps its tag (creating a default one when the file has
 * none) together with its audio header. Text getters return the first value stored for each field
 * key. Track and year pass through readIntField, duration is the header's track length, and cover
 * art is the first artwork entry that has bytes. reset does nothing here.
 */
package com.galrovex.nrg.player.library.scanner.tags

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.galrovex.nrg.player.utils.Logger
import java.io.File
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.audio.AudioHeader
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.TagOptionSingleton

class JaudiotaggerTagsContainer(songFile: File) : SongInfo {

    private val logTag = "JaudiotaggerTagsContainer"
    private val audioFile: AudioFile
    private val tag: Tag
    private val audioHeader: AudioHeader

    init {
        // This is set before AudioFileIO.read so that it applies to that read.
        TagOptionSingleton.getInstance().setAndroid(true)
        // A read failure throws out of the constructor, so no instance is created.
        audioFile = AudioFileIO.read(songFile)
        tag = audioFile.tagOrCreateDefault
        audioHeader = audioFile.audioHeader

    }

    override fun reset() {

    }

    override fun isValid(): Boolean {
        // A default tag created for an untagged file has no fields, so such a file counts as
        // invalid.
        return !tag.isEmpty && audioFile.file.exists()
    }

    override fun getTitle(): String {
        return tag.getFirst(FieldKey.TITLE)
    }

    override fun getArtist(): String {
        return tag.getFirst(FieldKey.ARTIST)
    }

    override fun getAlbum(): String {
        return tag.getFirst(FieldKey.ALBUM)
    }

    override fun getDuration(): Int {
        return audioHeader.trackLength
    }

    override fun getTrackNumber(): Int {
        return readIntField(FieldKey.TRACK)
    }

    override fun getGenre(): String {
        return tag.getFirst(FieldKey.GENRE)
    }

    override fun getYear(): Int {
        return readIntField(FieldKey.YEAR)
    }

    override fun getComment(): String {
        return tag.getFirst(FieldKey.COMMENT)
    }

    override fun getCoverArt(): Bitmap? {
        try {
            val artworkList = tag.artworkList
            if (artworkList.isNotEmpty()) {
                // Entries with empty binary data are skipped.
                val artwork = artworkList.firstOrNull { art -> art.binaryData.isNotEmpty() }
                if (artwork != null) {
                    // This gives null when the bytes are not a decodable image.
                    return BitmapFactory.decodeByteArray(artwork.binaryData, 0, artwork.binaryData.size)
                }
            }
        } catch (e: Exception) {
            Logger.errorWithThrowable(logTag, "Failed to parse cover art ${audioFile.file.absolutePath}", e)
        }
        return null
    }

    /**
     * A null, empty or non-numeric value gives 0; a value written as number over total gives the
     * number.
     */
    private fun readIntField(key: FieldKey): Int {
        val result = tag.getFirst(key)
        // For example, "07/12" becomes "07", which parses to 7.
        return if (result == null) 0 else result.substringBefore('/').trim().toIntOrNull() ?: 0
    }


}
