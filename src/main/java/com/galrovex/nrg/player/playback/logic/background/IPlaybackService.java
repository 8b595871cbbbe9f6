/*
 * Carries playback commands and queries between a client and the playback service over Binder. A
 * caller turns a binder into an IPlaybackService with Stub.asInterface: across processes that is a
 * Proxy, which writes the interface token and then the arguments into a parcel, sends it under a
 * numbered transaction code and reads the reply. The service's Stub.onTransact checks the token,
 * reads the arguments back in the same order, calls the matching abstract method and writes the
 * status and result. Codes 1 to 39, and the order and width of every argument and result, are
 * shared by the two sides only by matching them by hand, so a change to one method means changing
 * its onTransact case, its Proxy method and its declaration together. Booleans travel as ints: 1
 * or 0 is written, and any nonzero int is read back as true.
 */
package com.galrovex.nrg.player.playback.logic.background;

/**
 * Binder interface to the playback service (PlaybackService.PlaybackBinder). The descriptor string and the
 * transaction codes must match in Stub and Proxy, so change both together.
 */
public interface IPlaybackService extends android.os.IInterface
{
    /**
     * Server-side base that the service extends. One object is both the Binder sent to clients and
     * the IPlaybackService itself, so onTransact dispatches straight into the subclass's methods.
     */
    public static abstract class Stub extends android.os.Binder implements com.galrovex.nrg.player.playback.logic.background.IPlaybackService
    {

        /**
         * Written as the interface token by Proxy.start, checked by enforceInterface in every
         * numbered case, and returned for INTERFACE_TRANSACTION. The nested Proxy reads this same
         * private field, so the token the client sends and the one the stub expects cannot drift
         * apart.
         */
        private static final String DESCRIPTOR = "com.galrovex.nrg.player.playback.logic.background.IPlaybackService";

        public Stub()
        {
            // Registers the descriptor, so queryLocalInterface in the same process returns this object.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process is returned as is, with no parceling.
         * Any other binder is wrapped in a Proxy.
         */
        public static com.galrovex.nrg.player.playback.logic.background.IPlaybackService asInterface(android.os.IBinder iBinder)
        {
            if(iBinder == null)
                return null;
            android.os.IInterface iinterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // instanceof is false for null, so a binder with no local interface, or one registered
            // under this descriptor with an unrelated type, falls through to a Proxy instead of
            // failing a cast.
            if(iinterface instanceof com.galrovex.nrg.player.playback.logic.background.IPlaybackService)
                return (com.galrovex.nrg.player.playback.logic.background.IPlaybackService)iinterface;
            return new com.galrovex.nrg.player.playback.logic.background.IPlaybackService.Stub.Proxy(iBinder);
        }

        /**
         * Returns the stub itself, so the Binder handed to clients and the object that runs
         * onTransact are the same.
         */
        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * For remote callers this runs on a Binder thread in the service's process, so the methods
         * it calls can run concurrently with the service's own threads. Each numbered case reads
         * arguments in exactly the order its Proxy method wrote them, calls the method, and writes
         * writeNoException before any result, because the Proxy reads the status with
         * readException before it reads the value. Returning true marks the code as handled.
         */
        public boolean onTransact(int code, android.os.Parcel parcel, android.os.Parcel reply, int flags)
            throws android.os.RemoteException
        {
            switch(code)
            {
            // Answers descriptor queries, such as getInterfaceDescriptor on the client's binder.
            // This case does no enforceInterface check, because such a query carries no token.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case 1:
                // Must come before any read: enforceInterface consumes the token header, so the
                // reads that follow start at the first argument, and a parcel whose token differs
                // is rejected with a SecurityException before the method runs.
                parcel.enforceInterface(DESCRIPTOR);
                stop();
                reply.writeNoException();
                return true;

            case 2:
                parcel.enforceInterface(DESCRIPTOR);
                next();
                reply.writeNoException();
                return true;

            case 3:
                parcel.enforceInterface(DESCRIPTOR);
                // Decodes the flag that Proxy.prev wrote as 1 or 0; any nonzero value counts as
                // true.
                prev(parcel.readInt() != 0);
                reply.writeNoException();
                return true;

            case 4:
                parcel.enforceInterface(DESCRIPTOR);
                // The index is passed on exactly as received; nothing here checks it against the
                // queue size.
                setQueuePosition(parcel.readInt());
                reply.writeNoException();
                return true;

            case 5:
                parcel.enforceInterface(DESCRIPTOR);
                playCurrent();
                reply.writeNoException();
                return true;

            case 6:
                parcel.enforceInterface(DESCRIPTOR);
                pause(parcel.readInt() != 0);
                reply.writeNoException();
                return true;

            case 7:
                parcel.enforceInterface(DESCRIPTOR);
                clearQueue();
                reply.writeNoException();
                return true;

            case 8:
                parcel.enforceInterface(DESCRIPTOR);
                // The result goes after the no-exception status, in the same order that callInt
                // reads them.
                int result8 = getPosition();
                reply.writeNoException();
                reply.writeInt(result8);
                return true;

            case 9:
                parcel.enforceInterface(DESCRIPTOR);
                int result9 = getDuration();
                reply.writeNoException();
                reply.writeInt(result9);
                return true;

            case 10:
                parcel.enforceInterface(DESCRIPTOR);
                // writeString accepts null and the Proxy's readString returns null for it, so a
                // song without a cover path reaches the client as null.
                String result10 = getCoverPath();
                reply.writeNoException();
                reply.writeString(result10);
                return true;

            case 11:
                parcel.enforceInterface(DESCRIPTOR);
                // The position is forwarded unchanged; no clamping to the duration happens at this
                // layer.
                seek(parcel.readInt());
                reply.writeNoException();
                return true;

            case 12:
                parcel.enforceInterface(DESCRIPTOR);
                boolean result12 = isPlaying();
                reply.writeNoException();
                // Encoded as 1 or 0; Proxy.isPlaying turns it back into a boolean by comparing
                // with 0.
                reply.writeInt(result12 ? 1 : 0);
                return true;

            case 13:
                parcel.enforceInterface(DESCRIPTOR);
                play();
                reply.writeNoException();
                return true;

            case 14:
                parcel.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the string is read before the flag,
                // the same order in which Proxy.openQueue wrote them.
                openQueue(parcel.readString(), parcel.readInt() != 0);
                reply.writeNoException();
                return true;

            case 15:
                parcel.enforceInterface(DESCRIPTOR);
                int result15 = getQueuePosition();
                reply.writeNoException();
                reply.writeInt(result15);
                return true;

            case 16:
                parcel.enforceInterface(DESCRIPTOR);
                String result16 = getTitle();
                reply.writeNoException();
                reply.writeString(result16);
                return true;

            case 17:
                parcel.enforceInterface(DESCRIPTOR);
                String result17 = getPath();
                reply.writeNoException();
                reply.writeString(result17);
                return true;

            case 18:
                parcel.enforceInterface(DESCRIPTOR);
                // Both arguments are ints, so this relies on left-to-right evaluation to read
                // index first and songId second; swapping the writes in Proxy.removeSong would
                // exchange the two values with no error at either end.
                removeSong(parcel.readInt(), parcel.readInt());
                reply.writeNoException();
                return true;

            case 19:
                parcel.enforceInterface(DESCRIPTOR);
                String result19 = getArtist();
                reply.writeNoException();
                reply.writeString(result19);
                return true;

            case 20:
                parcel.enforceInterface(DESCRIPTOR);
                String result20 = getGenre();
                reply.writeNoException();
                reply.writeString(result20);
                return true;

            case 21:
                parcel.enforceInterface(DESCRIPTOR);
                String result21 = getAlbum();
                reply.writeNoException();
                reply.writeString(result21);
                return true;

            case 22:
                parcel.enforceInterface(DESCRIPTOR);
                boolean result22 = canSwitch();
                reply.writeNoException();
                reply.writeInt(result22 ? 1 : 0);
                return true;

            case 23:
                parcel.enforceInterface(DESCRIPTOR);
                boolean result23 = hasQueue();
                reply.writeNoException();
                reply.writeInt(result23 ? 1 : 0);
                return true;

            case 24:
                parcel.enforceInterface(DESCRIPTOR);
                // Start index is read first and end index second, matching Proxy.moveQueueItem;
                // for example a move from 2 to 5 arrives as 2 and then 5.
                moveQueueItem(parcel.readInt(), parcel.readInt());
                reply.writeNoException();
                return true;

            case 25:
                parcel.enforceInterface(DESCRIPTOR);
                refreshQueue();
                reply.writeNoException();
                return true;

            case 26:
                parcel.enforceInterface(DESCRIPTOR);
                int result26 = getRating();
                reply.writeNoException();
                reply.writeInt(result26);
                return true;

            case 27:
                parcel.enforceInterface(DESCRIPTOR);
                int result27 = getQueueSize();
                reply.writeNoException();
                reply.writeInt(result27);
                return true;

            case 28:
                parcel.enforceInterface(DESCRIPTOR);
                int result28 = getSongNumber();
                reply.writeNoException();
                reply.writeInt(result28);
                return true;

            case 29:
                parcel.enforceInterface(DESCRIPTOR);
                // The only result written with writeLong; the Proxy must read it with readLong,
                // since readInt would take only part of the 8-byte value and leave the rest
                // unread.
                long result29 = getSongId();
                reply.writeNoException();
                reply.writeLong(result29);
                return true;

            case 30:
                parcel.enforceInterface(DESCRIPTOR);
                refreshWidgets();
                reply.writeNoException();
                return true;

            case 31:
                parcel.enforceInterface(DESCRIPTOR);
                // createStringArray reads the length and then each string that writeStringArray
                // wrote; a null array from the client arrives as null here.
                addFiles(parcel.createStringArray());
                reply.writeNoException();
                return true;

            case 32:
                parcel.enforceInterface(DESCRIPTOR);
                // The playlist id is read as a long first and the autoplay flag as an int after
                // it, matching Proxy.openPlaylist.
                openPlaylist(parcel.readLong(), parcel.readInt() != 0);
                reply.writeNoException();
                return true;

            case 33:
                parcel.enforceInterface(DESCRIPTOR);
                boolean result33 = isQueueLoaded();
                reply.writeNoException();
                reply.writeInt(result33 ? 1 : 0);
                return true;

            case 34:
                parcel.enforceInterface(DESCRIPTOR);
                loadPlaylist(parcel.readString());
                reply.writeNoException();
                return true;

            case 35:
                parcel.enforceInterface(DESCRIPTOR);
                // Reads selection, then the song array, then the start index, matching the write
                // order in Proxy.setQueue.
                setQueue(parcel.readString(), parcel.createStringArray(), parcel.readInt());
                reply.writeNoException();
                return true;

            case 36:
                parcel.enforceInterface(DESCRIPTOR);
                int result36 = getBufferProgress();
                reply.writeNoException();
                reply.writeInt(result36);
                return true;

            case 37:
                parcel.enforceInterface(DESCRIPTOR);
                update();
                reply.writeNoException();
                return true;

            case 38:
                parcel.enforceInterface(DESCRIPTOR);
                refreshPlayer();
                reply.writeNoException();
                return true;

            case 39:
                parcel.enforceInterface(DESCRIPTOR);
                onEqualizerChanged(parcel.readInt() != 0);
                reply.writeNoException();
                return true;

            // Codes this switch does not know go to Binder's own handling, which covers system
            // codes and otherwise reports the call as not handled.
            default:
                return super.onTransact(code, parcel, reply, flags);
            }
        }

        /**
         * Client side for a binder in another process. Each call parcels its arguments, blocks in
         * transact with flags 0, then reads the reply.
         */
        private static final class Proxy implements com.galrovex.nrg.player.playback.logic.background.IPlaybackService
        {
            /**
             * The binder of the service in the other process; every proxied call is a transact on
             * it.
             */
            private android.os.IBinder remote;

            Proxy(android.os.IBinder ibinder)
            {
                remote = ibinder;
            }

            /**
             * Returns the remote binder, not the proxy, so passing it to asInterface again
             * produces a new Proxy for the same service.
             */
            public final android.os.IBinder asBinder()
            {
                return remote;
            }

            /** A parcel that starts with this interface's token, for the arguments of one call. */
            private static android.os.Parcel start()
            {
                // Taken from Parcel's pool; call recycles it once the transaction ends, whether
                // the call succeeds or throws.
                android.os.Parcel parcel = android.os.Parcel.obtain();
                parcel.writeInterfaceToken(DESCRIPTOR);
                return parcel;
            }

            /**
             * Blocks in transact with flags 0 and rethrows any exception the service wrote. The argument
             * parcel goes back to the pool; the caller reads and recycles the reply.
             */
            private android.os.Parcel call(int code, android.os.Parcel parcel)
                throws android.os.RemoteException
            {
                android.os.Parcel reply = android.os.Parcel.obtain();
                try
                {
                    // Flags 0 make the call synchronous: the calling thread waits until the
                    // service's onTransact returns, so calling this from the main thread blocks it
                    // for the whole call.
                    remote.transact(code, parcel, reply, 0);
                    // Reads the status that onTransact wrote with writeNoException; if the service
                    // side wrote an exception instead, it is rethrown here on the caller's thread
                    // and no result is read.
                    reply.readException();
                }
                catch(android.os.RemoteException | RuntimeException e)
                {
                    // On failure the reply never reaches a caller, so it is recycled here before
                    // the exception is rethrown; on success the reply's ownership passes to the
                    // caller.
                    reply.recycle();
                    throw e;
                }
                finally
                {
                    // The argument parcel is recycled on every path, so callers must not touch it
                    // after call returns or throws.
                    parcel.recycle();
                }
                // At this point the reply is positioned after the status header, at the first
                // result value.
                return reply;
            }

            /**
             * Reads one int result and recycles the reply in finally, even if the read itself
             * throws.
             */
            private int callInt(int code, android.os.Parcel parcel)
                throws android.os.RemoteException
            {
                android.os.Parcel reply = call(code, parcel);
                try
                {
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                }
            }

            /**
             * For results written with writeLong; pairs only with getSongId.
             */
            private long callLong(int code, android.os.Parcel parcel)
                throws android.os.RemoteException
            {
                android.os.Parcel reply = call(code, parcel);
                try
                {
                    return reply.readLong();
                }
                finally
                {
                    reply.recycle();
                }
            }

            /**
             * A null written by the service comes back as null from this helper.
             */
            private String callString(int code, android.os.Parcel parcel)
                throws android.os.RemoteException
            {
                android.os.Parcel reply = call(code, parcel);
                try
                {
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
                }
            }

            public final void stop()
                throws android.os.RemoteException
            {
                // A void call's reply holds only the status, which call has already checked, so
                // the reply is recycled at once.
                call(1, start()).recycle();
            }

            public final void next()
                throws android.os.RemoteException
            {
                call(2, start()).recycle();
            }

            public final void prev(boolean fromUser)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // The flag is written as 1 or 0; case 3 treats any nonzero value as true.
                parcel.writeInt(fromUser ? 1 : 0);
                call(3, parcel).recycle();
            }

            public final void setQueuePosition(int index)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // The index is sent as given, with no local range check.
                parcel.writeInt(index);
                call(4, parcel).recycle();
            }

            public final void playCurrent()
                throws android.os.RemoteException
            {
                call(5, start()).recycle();
            }

            public final void pause(boolean fromPlayer)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                parcel.writeInt(fromPlayer ? 1 : 0);
                call(6, parcel).recycle();
            }

            public final void clearQueue()
                throws android.os.RemoteException
            {
                call(7, start()).recycle();
            }

            public final int getPosition()
                throws android.os.RemoteException
            {
                return callInt(8, start());
            }

            public final int getDuration()
                throws android.os.RemoteException
            {
                return callInt(9, start());
            }

            public final String getCoverPath()
                throws android.os.RemoteException
            {
                return callString(10, start());
            }

            public final void seek(int position)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                parcel.writeInt(position);
                call(11, parcel).recycle();
            }

            public final boolean isPlaying()
                throws android.os.RemoteException
            {
                // The int written by case 12 turns back into a boolean here: 1 gives true, 0 gives
                // false.
                return callInt(12, start()) != 0;
            }

            public final void play()
                throws android.os.RemoteException
            {
                call(13, start()).recycle();
            }

            public final void openQueue(String selection, boolean keepSame)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // The string goes first and the flag second; case 14 reads them in that order.
                parcel.writeString(selection);
                parcel.writeInt(keepSame ? 1 : 0);
                call(14, parcel).recycle();
            }

            public final int getQueuePosition()
                throws android.os.RemoteException
            {
                return callInt(15, start());
            }

            public final String getTitle()
                throws android.os.RemoteException
            {
                return callString(16, start());
            }

            public final String getPath()
                throws android.os.RemoteException
            {
                return callString(17, start());
            }

            public final void removeSong(int index, int songId)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // Index is written before songId; both are ints, so this order is all that tells
                // them apart on the other side.
                parcel.writeInt(index);
                parcel.writeInt(songId);
                call(18, parcel).recycle();
            }

            public final String getArtist()
                throws android.os.RemoteException
            {
                return callString(19, start());
            }

            public final String getGenre()
                throws android.os.RemoteException
            {
                return callString(20, start());
            }

            public final String getAlbum()
                throws android.os.RemoteException
            {
                return callString(21, start());
            }

            public final boolean canSwitch()
                throws android.os.RemoteException
            {
                return callInt(22, start()) != 0;
            }

            public final boolean hasQueue()
                throws android.os.RemoteException
            {
                return callInt(23, start()) != 0;
            }

            public final void moveQueueItem(int startIndex, int endIndex)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // Start index first, end index second, as case 24 reads them.
                parcel.writeInt(startIndex);
                parcel.writeInt(endIndex);
                call(24, parcel).recycle();
            }

            public final void refreshQueue()
                throws android.os.RemoteException
            {
                call(25, start()).recycle();
            }

            public final int getRating()
                throws android.os.RemoteException
            {
                return callInt(26, start());
            }

            public final int getQueueSize()
                throws android.os.RemoteException
            {
                return callInt(27, start());
            }

            public final int getSongNumber()
                throws android.os.RemoteException
            {
                return callInt(28, start());
            }

            public final long getSongId()
                throws android.os.RemoteException
            {
                // Goes through callLong because case 29 writes the song id with writeLong.
                return callLong(29, start());
            }

            public final void refreshWidgets()
                throws android.os.RemoteException
            {
                call(30, start()).recycle();
            }

            public final void addFiles(String[] songUris)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // writeStringArray writes a length followed by each string; a null array is sent
                // as a null marker and case 31 rebuilds it as null.
                parcel.writeStringArray(songUris);
                call(31, parcel).recycle();
            }

            public final void openPlaylist(long listId, boolean autoplay)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // The id goes as a full long, then the flag as an int; case 32 reads them with
                // readLong and then readInt.
                parcel.writeLong(listId);
                parcel.writeInt(autoplay ? 1 : 0);
                call(32, parcel).recycle();
            }

            public final boolean isQueueLoaded()
                throws android.os.RemoteException
            {
                return callInt(33, start()) != 0;
            }

            public final void loadPlaylist(String selection)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                parcel.writeString(selection);
                call(34, parcel).recycle();
            }

            public final void setQueue(String selection, String[] songUris, int startIndex)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // Selection, song array and start index must stay in this order to match the reads
                // in case 35.
                parcel.writeString(selection);
                parcel.writeStringArray(songUris);
                parcel.writeInt(startIndex);
                call(35, parcel).recycle();
            }

            public final int getBufferProgress()
                throws android.os.RemoteException
            {
                return callInt(36, start());
            }

            public final void update()
                throws android.os.RemoteException
            {
                call(37, start()).recycle();
            }

            public final void refreshPlayer()
                throws android.os.RemoteException
            {
                call(38, start()).recycle();
            }

            public final void onEqualizerChanged(boolean on)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = start();
                // Encoded as 1 or 0 for case 39.
                parcel.writeInt(on ? 1 : 0);
                call(39, parcel).recycle();
            }

        }
    }

    /**
     * The abstract methods below are what the service implements. onTransact calls them on a
     * Binder thread for remote callers, and a caller in the same process that got the stub from
     * asInterface calls them directly on its own thread.
     */
    public abstract void stop()
        throws android.os.RemoteException;

    public abstract void next()
        throws android.os.RemoteException;

    public abstract void prev(boolean fromUser)
        throws android.os.RemoteException;

    public abstract void setQueuePosition(int index)
        throws android.os.RemoteException;

    public abstract void playCurrent()
        throws android.os.RemoteException;

    public abstract void pause(boolean fromPlayer)
        throws android.os.RemoteException;

    public abstract void clearQueue()
        throws android.os.RemoteException;

    public abstract int getPosition()
        throws android.os.RemoteException;

    public abstract int getDuration()
        throws android.os.RemoteException;

    public abstract String getCoverPath()
        throws android.os.RemoteException;

    public abstract void seek(int position)
        throws android.os.RemoteException;

    public abstract boolean isPlaying()
        throws android.os.RemoteException;

    public abstract void play()
        throws android.os.RemoteException;

    public abstract void openQueue(String selection, boolean keepSame)
        throws android.os.RemoteException;

    public abstract int getQueuePosition()
        throws android.os.RemoteException;

    public abstract String getTitle()
        throws android.os.RemoteException;

    public abstract String getPath()
        throws android.os.RemoteException;

    public abstract void removeSong(int index, int songId)
        throws android.os.RemoteException;

    public abstract String getArtist()
        throws android.os.RemoteException;

    public abstract String getGenre()
        throws android.os.RemoteException;

    public abstract String getAlbum()
        throws android.os.RemoteException;

    public abstract boolean canSwitch()
        throws android.os.RemoteException;

    public abstract boolean hasQueue()
        throws android.os.RemoteException;

    public abstract void moveQueueItem(int startIndex, int endIndex)
        throws android.os.RemoteException;

    public abstract void refreshQueue()
        throws android.os.RemoteException;

    public abstract int getRating()
        throws android.os.RemoteException;

    public abstract int getQueueSize()
        throws android.os.RemoteException;

    public abstract int getSongNumber()
        throws android.os.RemoteException;

    /**
     * The only method whose result crosses as a long; every other numeric result crosses as an
     * int.
     */
    public abstract long getSongId()
        throws android.os.RemoteException;

    public abstract void refreshWidgets()
        throws android.os.RemoteException;

    public abstract void addFiles(String[] songUris)
        throws android.os.RemoteException;

    public abstract void openPlaylist(long listId, boolean autoplay)
        throws android.os.RemoteException;

    public abstract boolean isQueueLoaded()
        throws android.os.RemoteException;

    public abstract void loadPlaylist(String selection)
        throws android.os.RemoteException;

    public abstract void setQueue(String selection, String[] songUris, int startIndex)
        throws android.os.RemoteException;

    public abstract int getBufferProgress()
        throws android.os.RemoteException;

    public abstract void update()
        throws android.os.RemoteException;

    public abstract void refreshPlayer()
        throws android.os.RemoteException;

    /**
     * Uses code 39, the highest code in use; a new method would take a new code, and that same
     * code would have to go into both onTransact and the Proxy.
     */
    public abstract void onEqualizerChanged(boolean on)
        throws android.os.RemoteException;

}
