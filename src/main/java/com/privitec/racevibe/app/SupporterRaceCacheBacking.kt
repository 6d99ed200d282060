/*
 * Abstracts one stored string that can be read, replaced as a whole, or cleared.
 */
package com.privitec.racevibe.app

interface SupporterRaceCacheBacking {
    fun read(): String?

    fun replace(value: String)

    fun clear()
}
