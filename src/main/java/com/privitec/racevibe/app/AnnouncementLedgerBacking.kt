/*
 * Storage contract for ledger text, which is read and replaced per consumer key and wiped entirely
 * by clear.
 */
package com.privitec.racevibe.app

interface AnnouncementLedgerBacking {
    fun read(consumerKey: String): String?
    fun replace(consumerKey: String, value: String)
    fun clear()
}
