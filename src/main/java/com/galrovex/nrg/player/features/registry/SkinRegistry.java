/*
 * Keeps a list of callbacks for skin updates, guarded by the class lock; subscribing the same
 * callback twice adds it once and unsubscribe drops it.
 */
package com.galrovex.nrg.player.features.registry;

import android.content.Context;

import com.galrovex.nrg.skins.utils.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners that want to hear of a skin update.
 */
public final class SkinRegistry {

    private static final List<Callback> subscribers = new ArrayList<Callback>();

    public static synchronized void subscribe(Context context, Callback callback) {
        // The context is not used; duplicates are found through equals.
        if (!subscribers.contains(callback)) {
            subscribers.add(callback);
        }
    }

    public static synchronized void unsubscribe(Callback callback) {
        subscribers.remove(callback);
    }
}
