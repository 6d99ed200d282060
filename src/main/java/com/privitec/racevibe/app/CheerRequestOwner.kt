/*
 * begin hands out a Ticket stamped with a fresh generation, and commit runs its action only while
 * that ticket is still current. queueRefresh flags a refresh that takeQueuedRefresh returns once
 * and then clears; begin and invalidate drop the flag.
 */
package com.privitec.racevibe.app

class CheerRequestOwner {
    // Every state change bumps the generation so that older tickets stop being current.
    private var generation = 0L
    private var refreshQueued = false

    @Synchronized
    fun begin(accountRef: String, eventId: String): Ticket {
        generation += 1
        refreshQueued = false
        return Ticket(generation, accountRef, eventId)
    }

    @Synchronized
    fun queueRefresh() {
        generation += 1
        refreshQueued = true
    }

    @Synchronized
    fun invalidate() {
        generation += 1
        refreshQueued = false
    }

    @Synchronized
    fun takeQueuedRefresh(): Boolean {
        val queued = refreshQueued
        refreshQueued = false
        return queued
    }

    @Synchronized
    fun isCurrent(ticket: Ticket): Boolean = ticket.generation == generation

    @Synchronized
    fun commit(ticket: Ticket, action: () -> Unit): Boolean {
        // The action runs under the instance lock, so no bump lands between check and action; a
        // generation-3 ticket fails here once queueRefresh makes the generation 4.
        if (!isCurrent(ticket)) return false
        action()
        return true
    }

    class Ticket(
        internal val generation: Long,
        internal val accountRef: String,
        internal val eventId: String
    )
}
