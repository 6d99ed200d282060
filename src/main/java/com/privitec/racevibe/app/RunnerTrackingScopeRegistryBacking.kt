/*
 * Backing storage: read returns the stored strings, and replace swaps in the whole set and reports
 * success.
 */
package com.privitec.racevibe.app

interface RunnerTrackingScopeRegistryBacking {
    fun read(): Set<String>
    fun replace(values: Set<String>): Boolean
}
