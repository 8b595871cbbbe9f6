package com.galrovex.nrg.player.utils.ui.listeners;

/**
 * Result of a menu or dialog action.
 */
public interface ContextMenuListener {
    boolean onSuccess(String text);

    boolean onFailure(String text);
}
