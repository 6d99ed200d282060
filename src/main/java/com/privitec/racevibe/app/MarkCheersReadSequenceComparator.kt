/*
 * Sorts InboxCheer items by descending sequence, so sequences 3 and 7 order 7 first.
 */
package com.privitec.racevibe.app

import java.util.Comparator

class MarkCheersReadSequenceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as InboxCheer).sequence, (a as InboxCheer).sequence)
}
