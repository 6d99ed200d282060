/*
 * Orders InboxCheer items by descending sequence, putting sequence 7 before 3.
 */
package com.privitec.racevibe.app

import java.util.Comparator

class RefreshCheerInboxSequenceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as InboxCheer).sequence, (a as InboxCheer).sequence)
}
