/*
 * A single-slot string store that the cheer cache reads, replaces and clears.
 */
package com.privitec.racevibe.app

interface SupporterCheerCacheBacking {
    fun read(): String?
    fun replace(value: String): Boolean
    fun clear()
}
