/*
 * Keeps the set of ad placements that may show ads, by index into the placements name array. load
 * fills the set from one boolean preference per placement, each defaulting to on. It then drops
 * launch and exit unless a separate preference allows them, and adds a fixed default list if fewer
 * than three remain. setEnabled writes one preference and changes the set at once. isEnabled and
 * nameOf are lookups by index.
 */
package com.galrovex.nrg.player.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class AdPlacements {

    public static final String[] placements = new String[]{
            "general", "launch", "lib_open", "lib_close", "exit", "save_plst", "between_songs", "eq_open",
            "eq_close", "clear_plst", "plst_bro_open", "plst_bro_close", "settings_open", "settings_close"
    };
    /**
     * load adds to this set without clearing it first, so calling load again keeps earlier entries
     * apart from launch and exit.
     */
    private static final Set<Integer> enabledPlacements = new HashSet<>();
    /**
     * These are indexes into placements: between_songs, plst_bro_open, eq_open, plst_bro_close,
     * save_plst, settings_open, lib_open and lib_close; launch and exit are not among them.
     */
    private static final ArrayList<Integer> defaultPlacements = new ArrayList<Integer>() {{
            this.add(6);
            this.add(10);
            this.add(7);
            this.add(11);
            this.add(5);
            this.add(12);
            this.add(2);
            this.add(3);}};

    public static void load(Context ctxt) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctxt);

        for(int i = 0; i < placements.length; ++i) {
            if(preferences.getBoolean(preferenceKey(placements[i]), true)) {
                enabledPlacements.add(Integer.valueOf(i));
            }
        }

        // Indexes 1 and 4 are launch and exit; they stay only when "show launch exit" is true,
        // whatever their own preference says.
        if(!preferences.getBoolean("show launch exit", false)) {
            enabledPlacements.remove(Integer.valueOf(1));
            enabledPlacements.remove(Integer.valueOf(4));
        }

        // too few placements left: fall back to the defaults
        if(enabledPlacements.size() < 3) {
            // Example: if only general and eq_close are enabled, the size is 2, so all eight
            // defaults are added and the set holds ten.
            Iterator iterator = defaultPlacements.iterator();

            while(iterator.hasNext()) {
                int placement = ((Integer)iterator.next()).intValue();
                enabledPlacements.add(Integer.valueOf(placement));
            }
        }

    }

    private static String preferenceKey(String placementName) {
        // Example: "lib_open" becomes "placement_lib_open".
        return String.format("placement_%1$s", new Object[]{placementName});
    }

    /**
     * apply writes the preference in the background, but the in-memory set changes straight away.
     */
    public static void setEnabled(Context ctxt, String placementName, boolean isAllow) {
        PreferenceManager.getDefaultSharedPreferences(ctxt).edit().putBoolean(preferenceKey(placementName), isAllow).apply();
        if(isAllow) {
            enabledPlacements.add(Integer.valueOf(getPlacementByName(placementName)));
        } else {
            enabledPlacements.remove(Integer.valueOf(getPlacementByName(placementName)));
        }

    }

    /**
     * An unknown name maps to index 0, so setEnabled with such a name toggles the general
     * placement.
     */
    private static int getPlacementByName(String placementToSearch) {
        for(int i = 0; i < placements.length; ++i) {
            if(placements[i].equals(placementToSearch)) {
                return i;
            }
        }

        return 0;
    }

    public static String nameOf(int adTypeToSearch) {
        // Indexes out of range fall back to "general".
        return adTypeToSearch >= 0 && adTypeToSearch < placements.length?placements[adTypeToSearch]:placements[0];
    }

    public static boolean isEnabled(int adTypeToSearch) {
        return enabledPlacements.contains(Integer.valueOf(adTypeToSearch));
    }
}
