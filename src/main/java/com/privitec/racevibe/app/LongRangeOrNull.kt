/*
 * Pair of optional Long bounds; either end may be null.
 */
package com.privitec.racevibe.app

data class LongRangeOrNull(val from: Long?, val to: Long?)
