/*
 * The engine's state sits in static maps guarded by the class lock. Each handle's Channel is built
 * from jaudiotagger's header, and play, pause, stop and set-position move its clock-based
 * position. End syncs are collected under the lock and fired after it is released, either by a
 * call that reads the state or by the timer.
 */
package com.un4seen.bass;

import android.os.SystemClock;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BASS native audio engine (a device that no registry serves), with the members
 * the player, the scanner and the tag readers call. It decodes no sound but keeps the engine's
 * state for real: a handle per opened file that jaudiotagger can read (0 and an error code
 * otherwise), the length from the file's audio header (16-bit PCM bytes), a position that advances
 * with SystemClock's elapsed time while the channel plays (a Robolectric test moves that clock),
 * play/pause/stop, attributes and effect parameters as set, and the end sync fired when the
 * position reaches the end (by a timer, and checked on each call that reads the state). Tags come
 * from jaudiotagger (TAGS) and from the file's Lyrics3 block.
 */
public class BASS {

    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_TAG_LYRICS3 = 10;
    public static final int BASS_FX_DX8_PARAMEQ = 7;
    public static final int BASS_FX_DX8_REVERB = 8;
    public static final int BASS_MUSIC_PRESCAN = 0x20000;
    public static final int BASS_STREAM_DECODE = 0x200000;

    private static final int ACTIVE_STOPPED = 0;
    private static final int ACTIVE_PAUSED = 3;
    private static final int ERROR_FILEOPEN = 2;
    private static final int ERROR_HANDLE = 5;
    private static final int ERROR_NOTAUDIO = 41;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter;
        public float fBandwidth;
        public float fGain;
    }

    public static class BASS_DX8_REVERB {
        public float fReverbMix;
    }

    private static final class Sync {
        final int handle;
        final int channel;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int channel, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.channel = channel;
            this.proc = proc;
            this.user = user;
        }
    }

    static final class Channel {
        final AudioFile audio;
        final int flags;
        final long length;
        final long bytesPerSecond;
        long position;
        long startedAt;
        int state = ACTIVE_STOPPED;
        ScheduledFuture<?> endTask;
        final List<Sync> endSyncs = new ArrayList<>();
        final Map<Integer, Float> attributes = new HashMap<>();

        Channel(AudioFile audio, int flags) {
            this.audio = audio;
            this.flags = flags;
            AudioHeader header = audio.getAudioHeader();
            bytesPerSecond = (long) header.getSampleRateAsNumber() * channelCount(header.getChannels()) * 2;
            length = align((long) (header.getPreciseTrackLength() * bytesPerSecond));
        }

        long align(long bytes) {
            return bytes - bytes % 4;
        }

        long position() {
            if (state != BASS_ACTIVE_PLAYING) {
                return position;
            }
            long played = (SystemClock.elapsedRealtimeNanos() - startedAt) * bytesPerSecond / 1_000_000_000L;
            return Math.min(length, align(position + played));
        }
    }

    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static final Map<Integer, Object> effects = new HashMap<>();
    private static final Map<Integer, Integer> effectChannels = new HashMap<>();
    private static final Map<Integer, Integer> config = new HashMap<>();
    private static final ThreadLocal<Integer> lastError = new ThreadLocal<>();
    private static int nextHandle = 1;
    private static ScheduledExecutorService clock;

    static int channelCount(String channels) {
        String digits = channels == null ? "" : channels.replaceAll("\\D", "");
        if (!digits.isEmpty()) {
            return Integer.parseInt(digits);
        }
        return channels != null && channels.toLowerCase().contains("mono") ? 1 : 2;
    }

    private static boolean ok(boolean result, int error) {
        lastError.set(result ? 0 : error);
        return result;
    }

    /** The channel of a handle, or null with the "invalid handle" error. Call with the lock held. */
    private static Channel channel(int handle) {
        Channel channel = channels.get(handle);
        lastError.set(channel == null ? ERROR_HANDLE : 0);
        return channel;
    }

    static synchronized AudioFile audioFile(int handle) {
        Channel channel = channel(handle);
        return channel == null ? null : channel.audio;
    }

    static int open(String path, int flags) {
        File file = new File(path);
        if (!file.isFile()) {
            lastError.set(ERROR_FILEOPEN);
            return 0;
        }
        Channel channel;
        try {
            channel = new Channel(AudioFileIO.read(file), flags);
        } catch (Exception e) {
            lastError.set(ERROR_NOTAUDIO);
            return 0;
        }
        synchronized (BASS.class) {
            int handle = nextHandle++;
            channels.put(handle, channel);
            lastError.set(0);
            return handle;
        }
    }

    /**
     * In this stub this ignores device, rate and flags and always succeeds, whereas BASS
     * initializes an output device and can fail, for example when it is already initialized.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        return ok(true, 0);
    }

    public static int BASS_ErrorGetCode() {
        Integer error = lastError.get();
        return error == null ? 0 : error;
    }

    /**
     * The value is only stored and nothing in this stub reads it, unlike BASS, where options
     * change how the engine behaves.
     */
    public static synchronized boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok(true, 0);
    }

    /** Frees the output device: every channel that plays on it goes; decoding channels stay. */
    public static synchronized boolean BASS_Free() {
        Iterator<Map.Entry<Integer, Channel>> it = channels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Channel> entry = it.next();
            if ((entry.getValue().flags & BASS_STREAM_DECODE) == 0) {
                cancelEnd(entry.getValue());
                removeEffects(entry.getKey());
                it.remove();
            }
        }
        return ok(true, 0);
    }

    /**
     * Always succeeds and ignores the handle in this stub, whereas BASS reports an error for a
     * handle that is not a loaded plugin.
     */
    public static boolean BASS_PluginFree(int handle) {
        return ok(true, 0);
    }

    /**
     * Offset and length are ignored and the whole file is opened, whereas BASS opens only the
     * given part of the file.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        return open(file, flags);
    }

    /**
     * BASS loads tracker music here (MOD, XM, IT and the like). This stub opens any file
     * jaudiotagger can read, and it ignores offset, length and freq.
     */
    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        return open(file, flags);
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Channel channel = channels.remove(handle);
        if (channel != null) {
            cancelEnd(channel);
            removeEffects(handle);
        }
        return ok(channel != null, ERROR_HANDLE);
    }

    public static boolean BASS_MusicFree(int handle) {
        return BASS_StreamFree(handle);
    }

    /** The Lyrics3 block for BASS_TAG_LYRICS3, else null. */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        AudioFile audio = audioFile(handle);
        if (audio == null || tags != BASS_TAG_LYRICS3) {
            return null;
        }
        return readLyrics3(audio.getFile());
    }

    /** Lyrics3 v2: "LYRICSBEGIN" ... six-digit size "LYRICS200", before the 128-byte ID3v1 tag if any. */
    private static String readLyrics3(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (long end : new long[]{in.length(), in.length() - 128}) {
                if (end < 15) {
                    continue;
                }
                byte[] footer = new byte[15];
                in.seek(end - 15);
                in.readFully(footer);
                String text = new String(footer, StandardCharsets.ISO_8859_1);
                if (text.endsWith("LYRICS200") && text.substring(0, 6).matches("\\d{6}")) {
                    int size = Integer.parseInt(text.substring(0, 6));
                    if (size + 15 <= end) {
                        byte[] block = new byte[size + 15];
                        in.seek(end - 15 - size);
                        in.readFully(block);
                        return new String(block, StandardCharsets.ISO_8859_1);
                    }
                }
            }
        } catch (Exception e) {
            lastError.set(ERROR_FILEOPEN);
        }
        return null;
    }

    /**
     * mode is ignored and the length is always in bytes, whereas BASS can also answer in other
     * units such as music orders.
     */
    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Channel channel = channel(handle);
        return channel == null ? -1 : channel.length;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        List<Sync> ended;
        long position;
        synchronized (BASS.class) {
            Channel channel = channel(handle);
            if (channel == null) {
                return -1;
            }
            ended = checkEnd(channel);
            position = channel.position();
        }
        fire(ended);
        return position;
    }

    /**
     * mode is ignored and pos is always taken as bytes, whereas BASS also accepts other position
     * modes.
     */
    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel channel = channel(handle);
        if (channel == null) {
            return false;
        }
        if (pos < 0 || pos > channel.length) {
            return ok(false, 7);
        }
        channel.position = channel.align(pos);
        channel.startedAt = SystemClock.elapsedRealtimeNanos();
        if (channel.state == BASS_ACTIVE_PLAYING) {
            scheduleEnd(handle, channel);
        }
        return true;
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel channel = channel(handle);
        return channel == null || channel.bytesPerSecond == 0 ? -1 : (double) pos / channel.bytesPerSecond;
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel channel = channel(handle);
        return channel == null ? -1 : channel.align((long) (pos * channel.bytesPerSecond));
    }

    /** Starts or resumes the channel; one that has reached its end starts again from the beginning. */
    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel channel = channel(handle);
        if (channel == null) {
            return false;
        }
        if ((channel.flags & BASS_STREAM_DECODE) != 0) {
            return ok(false, 38);
        }
        if (restart || channel.position() >= channel.length) {
            channel.position = 0;
        } else {
            channel.position = channel.position();
        }
        channel.startedAt = SystemClock.elapsedRealtimeNanos();
        channel.state = BASS_ACTIVE_PLAYING;
        scheduleEnd(handle, channel);
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Channel channel = channel(handle);
        if (channel == null) {
            return false;
        }
        if (channel.state != BASS_ACTIVE_PLAYING) {
            return ok(false, 24);
        }
        channel.position = channel.position();
        channel.state = ACTIVE_PAUSED;
        cancelEnd(channel);
        return true;
    }

    public static synchronized boolean BASS_ChannelStop(int handle) {
        Channel channel = channel(handle);
        if (channel == null) {
            return false;
        }
        channel.position = channel.position();
        channel.state = ACTIVE_STOPPED;
        cancelEnd(channel);
        return true;
    }

    public static int BASS_ChannelIsActive(int handle) {
        List<Sync> ended;
        int state;
        synchronized (BASS.class) {
            Channel channel = channel(handle);
            if (channel == null) {
                return ACTIVE_STOPPED;
            }
            ended = checkEnd(channel);
            state = channel.state;
        }
        fire(ended);
        return state;
    }

    /** No sound is decoded, so every channel's output level is silence. */
    public static synchronized int BASS_ChannelGetLevel(int handle) {
        Channel channel = channel(handle);
        return channel == null ? -1 : 0;
    }

    /**
     * Any attribute number is kept, and none of them changes what the channel reports; BASS
     * rejects attributes it does not know.
     */
    public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel channel = channel(handle);
        if (channel != null) {
            channel.attributes.put(attrib, value);
        }
        return channel != null;
    }

    /**
     * Only end syncs are kept and every other type is refused, whereas BASS supports many other
     * sync types.
     */
    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel channel = channel(handle);
        if (channel == null) {
            return 0;
        }
        if (type != BASS_SYNC_END) {
            lastError.set(20);
            return 0;
        }
        int sync = nextHandle++;
        channel.endSyncs.add(new Sync(sync, handle, proc, user));
        return sync;
    }

    /** Adds an effect of the given type to the channel; its handle keeps the parameters as set. */
    public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
        // Any effect type is accepted and the priority is ignored, whereas BASS fails for effect
        // types it does not provide.
        if (channel(handle) == null) {
            return 0;
        }
        int fx = nextHandle++;
        effectChannels.put(fx, handle);
        effects.put(fx, null);
        return fx;
    }

    public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
        boolean removed = Integer.valueOf(handle).equals(effectChannels.get(fx));
        if (removed) {
            effectChannels.remove(fx);
            effects.remove(fx);
        }
        return ok(removed, ERROR_HANDLE);
    }

    public static synchronized boolean BASS_FXSetParameters(int fx, Object params) {
        if (!effects.containsKey(fx)) {
            return ok(false, ERROR_HANDLE);
        }
        try {
            Object copy = params.getClass().getDeclaredConstructor().newInstance();
            copyFields(params, copy);
            effects.put(fx, copy);
            return ok(true, 0);
        } catch (ReflectiveOperationException e) {
            return ok(false, 20);
        }
    }

    /** Fills params with the values last set; an effect never set leaves params as they are. */
    public static synchronized boolean BASS_FXGetParameters(int fx, Object params) {
        if (!effects.containsKey(fx)) {
            return ok(false, ERROR_HANDLE);
        }
        Object stored = effects.get(fx);
        if (stored != null) {
            if (stored.getClass() != params.getClass()) {
                return ok(false, 20);
            }
            try {
                copyFields(stored, params);
            } catch (IllegalAccessException e) {
                return ok(false, 20);
            }
        }
        return ok(true, 0);
    }

    private static void copyFields(Object from, Object to) throws IllegalAccessException {
        for (Field field : from.getClass().getFields()) {
            field.set(to, field.get(from));
        }
    }

    private static void removeEffects(int handle) {
        Iterator<Map.Entry<Integer, Integer>> it = effectChannels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> entry = it.next();
            if (entry.getValue() == handle) {
                effects.remove(entry.getKey());
                it.remove();
            }
        }
    }

    /** The channel's end syncs to fire when it has just reached its end. Call with the lock held. */
    private static List<Sync> checkEnd(Channel channel) {
        if (channel.state != BASS_ACTIVE_PLAYING || channel.position() < channel.length) {
            return null;
        }
        channel.position = channel.length;
        channel.state = ACTIVE_STOPPED;
        cancelEnd(channel);
        return new ArrayList<>(channel.endSyncs);
    }

    private static void fire(List<Sync> syncs) {
        if (syncs == null) {
            return;
        }
        for (Sync sync : syncs) {
            sync.proc.SYNCPROC(sync.handle, sync.channel, 0, sync.user);
        }
    }

    private static void scheduleEnd(final int handle, Channel channel) {
        cancelEnd(channel);
        if (clock == null) {
            clock = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "BASS clock");
                thread.setDaemon(true);
                return thread;
            });
        }
        // a millisecond past the end, so that the clock has surely reached it
        long remaining = (channel.length - channel.position()) * 1_000_000L / Math.max(1, channel.bytesPerSecond) + 1000;
        channel.endTask = clock.schedule(() -> {
            List<Sync> ended;
            synchronized (BASS.class) {
                Channel current = channels.get(handle);
                ended = current == null ? null : checkEnd(current);
            }
            fire(ended);
        }, remaining, TimeUnit.MICROSECONDS);
    }

    private static void cancelEnd(Channel channel) {
        if (channel.endTask != null) {
            channel.endTask.cancel(false);
            channel.endTask = null;
        }
    }
}
