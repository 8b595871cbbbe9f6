/*
 * Holds a preset's id and display title as handed to PresetStore callbacks; both are set once in
 * the constructor.
 */
package com.galrovex.nrg.skins.presets;

public final class SkinEntry {
    private long id;
    private String title;

    public SkinEntry(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }
    public final long getId() {
        return id;
    }
}
