/*
 * Maps song paths to numeric format codes and lists the file extensions the player accepts.
 * AudioFormat pairs each format with a label, a code and a matching suffix, or a URL prefix for
 * streams. formatOf checks a song's path against those suffixes in a fixed order, and fromCode
 * turns a code back into a format. SUPPORTED_EXTENSIONS and MODULE_EXTENSIONS are separate lists,
 * and many of their entries have no AudioFormat of their own.
 */
package com.galrovex.nrg.player.playback.service.engine;

import com.galrovex.nrg.player.library.songs.SongInfo;

import java.util.ArrayList;

public final class AudioExtensions {
	/**
	 * Codes are not contiguous (0 to 17 with gaps such as 3, 5 and 6), and all seven MIDI variants
	 * share the label "midi".
	 */
	public enum AudioFormat {
		STREAM("streaming", 16, "http://"),
		UNKNOWN("unknown",0,""),
		MP3("mp3", 1, ".mp3"),
		OGG("ogg", 2, ".ogg"),
		WAV("wav", 4, ".wav"),
		M4A("m4a", 7, ".m4a"),
		MIDI("midi", 8, ".mid"),
		MIDI_XMF("midi", 9, ".xmf"),
		MIDI_MXMF("midi", 10, ".mxmf"),
		MIDI_RTTL("midi", 11, ".rtttl"),
		MIDI_RTX("midi", 12, ".rtx"),
		MIDI_OTA("midi", 13, ".ota"),
		MIDI_IMY("midi", 14, ".imy"),
		FLAC("flac", 15, ".flac"),
		WMA("wma", 17, ".wma");
		public final String label;
		public final int code;

        public final String extension;

		private AudioFormat(String label, int code, String extension) {
			this.label = label;
			this.code = code;
            this.extension = extension;
		}

		/**
		 * Codes 8 through 14 all come back as MIDI, so a variant is lost on the way back: 11 from
		 * a ".rtttl" path returns MIDI, not MIDI_RTTL. Any code with no case, such as 3 or -1,
		 * gives UNKNOWN.
		 */
		public static AudioFormat fromCode(int code) {
			AudioFormat format;

			switch (code) {
				case 1:
					format = MP3;
					break;
				case 2:
					format = OGG;
					break;
				case 4:
					format = WAV;
					break;
				case 7:
					format = M4A;
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					format = MIDI;
					break;
				case 15:
					format = FLAC;
                    break;
                case 16:
                    format = STREAM;
                    break;
                case 17:
					format = WMA;
                    break;
				default:
					format = UNKNOWN;
			}

			return format;
		}
	}

	public static int formatOf(SongInfo song) {
		final String path = song.getPath();

		// A null, empty or whitespace-only path yields code 0 before any suffix test.
		if (path == null || "".equals(path.trim()))
			return AudioFormat.UNKNOWN.code;

		// Suffix tests use this lower-cased, trimmed copy, so "Song.MP3 " matches ".mp3" and gives
		// 1.
		final String ext = path.toLowerCase().trim();

		int code;

        if (path.startsWith(AudioFormat.STREAM.extension))
            code = AudioFormat.STREAM.code;
		else if (ext.endsWith(AudioFormat.MP3.extension))
			code = AudioFormat.MP3.code;
		else if (ext.endsWith(AudioFormat.OGG.extension))
			code = AudioFormat.OGG.code;
		else if (ext.endsWith(AudioFormat.WAV.extension))
			code = AudioFormat.WAV.code;
		else if (ext.endsWith(AudioFormat.M4A.extension))
			code = AudioFormat.M4A.code;
		else if (ext.endsWith(AudioFormat.MIDI.extension))
			code = AudioFormat.MIDI.code;
		else if (ext.endsWith(AudioFormat.MIDI_XMF.extension))
			code = AudioFormat.MIDI_XMF.code;
		else if (ext.endsWith(AudioFormat.MIDI_MXMF.extension))
			code = AudioFormat.MIDI_MXMF.code;
		else if (ext.endsWith(AudioFormat.MIDI_RTTL.extension))
			code = AudioFormat.MIDI_RTTL.code;
		else if (ext.endsWith(AudioFormat.MIDI_RTX.extension))
			code = AudioFormat.MIDI_RTX.code;
		else if (ext.endsWith(AudioFormat.MIDI_OTA.extension))
			code = AudioFormat.MIDI_OTA.code;
		else if (ext.endsWith(AudioFormat.MIDI_IMY.extension))
			code = AudioFormat.MIDI_IMY.code;
		else if (ext.endsWith(AudioFormat.FLAC.extension))
			code = AudioFormat.FLAC.code;
		else if (ext.endsWith(AudioFormat.WMA.extension)) {
			code = AudioFormat.WMA.code;
		} else
			code = AudioFormat.UNKNOWN.code;

		return code;
	}

	/**
	 * Holds the enum suffixes except STREAM, UNKNOWN and WMA, whose ".wma" is added below as a
	 * literal. Extras such as ".aac" or ".mod" are listed here, yet formatOf returns 0 for them.
	 */
	public static final ArrayList<String> SUPPORTED_EXTENSIONS = new ArrayList<String>() {{
		add(AudioFormat.MP3.extension);
		add(AudioFormat.OGG.extension);
		add(AudioFormat.WAV.extension);
		add(AudioFormat.M4A.extension);
        add(AudioFormat.MIDI.extension);
        add(AudioFormat.MIDI_XMF.extension);
        add(AudioFormat.MIDI_MXMF.extension);
        add(AudioFormat.MIDI_RTTL.extension);
        add(AudioFormat.MIDI_RTX.extension);
        add(AudioFormat.MIDI_OTA.extension);
        add(AudioFormat.MIDI_IMY.extension);
        add(AudioFormat.FLAC.extension);

		add(".aif");
		add(".aiff");
		add(".aac");
		add(".m4b");
		add(".mp4");
		add(".ape");
		add(".mp2");
		add(".wv");
		add(".wma");
		add(".mpc");

        add(".mo3");
        add(".it");
        add(".xm");
        add(".s3m");
        add(".mtm");
        add(".mod");
        add(".umx");
	}};

	/**
	 * Each of these module suffixes also appears at the end of SUPPORTED_EXTENSIONS.
	 */
	public static final ArrayList<String> MODULE_EXTENSIONS = new ArrayList<String>() {{
        add(".mo3");
        add(".it");
        add(".xm");
        add(".s3m");
        add(".mtm");
        add(".mod");
        add(".umx");
	}};
}
