/*
 * Declares an empty class whose only member is an empty companion object.
 */
package com.galrovex.nrg.player.playback.ui.main.view.playlist

class Marker {
    companion object
}
