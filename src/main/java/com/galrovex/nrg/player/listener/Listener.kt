/*
 * Declares reset plus adding and removing items of type T.
 */
package com.galrovex.nrg.player.listener

interface Listener<T> {

    fun reset()

    fun add(item: T)

    fun remove(item: T)
}
