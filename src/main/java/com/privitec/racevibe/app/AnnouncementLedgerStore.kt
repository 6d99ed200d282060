/*
 * Stores each consumer's announcement ledger as a versioned JSON string in a backing store. load
 * decodes what is stored. save trims both lists, encodes them and replaces the stored value.
 * encode and decode use the same field names, and decode accepts only schema_version 1.
 */
package com.privitec.racevibe.app

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class AnnouncementLedgerStore(private val backing: AnnouncementLedgerBacking) {
  /**
   * When nothing is stored or decoding fails, load returns a new default ledger instead of raising
   * an error.
   */
  fun load(consumerKey: String): AnnouncementLedger = backing.read(consumerKey)?.let(::decode) ?: AnnouncementLedger()

  fun save(consumerKey: String, ledger: AnnouncementLedger) {
    // Keeps only the last 200 entries and the last MaximumOutbox receipts in list order, so the
    // oldest items at the front are dropped.
    val trimmed = AnnouncementLedger(
      entries = ledger.entries.takeLast(MaximumEntries),
      outbox = ledger.outbox.takeLast(AnnouncementPopupPolicy.MaximumOutbox),
    )
    // Any failure from the backing write is replaced by a STORAGE_UNAVAILABLE exception, and the
    // original cause is not kept.
    runCatching { backing.replace(consumerKey, encode(trimmed)) }.getOrElse {
      throw AnnouncementException(AnnouncementFailure.STORAGE_UNAVAILABLE)
    }
  }

  fun clear() {
    // Failures here are swallowed, so clear never throws.
    runCatching { backing.clear() }
  }

  private fun encode(ledger: AnnouncementLedger): String {
    val entries = JSONArray()
    ledger.entries.forEach { entry ->
      entries.put(
        JSONObject()
          .put("notice_id", entry.key.noticeId)
          .put("revision", entry.key.revision)
          .put("opened_at_ms", entry.openedAtMs ?: JSONObject.NULL)
          .put("dismissed_at_ms", entry.dismissedAtMs ?: JSONObject.NULL)
          .put("last_presented_at_ms", entry.lastPresentedAtMs ?: JSONObject.NULL),
      )
    }
    val outbox = JSONArray()
    ledger.outbox.forEach { receipt ->
      outbox.put(
        JSONObject()
          .put("notice_id", receipt.key.noticeId)
          .put("revision", receipt.key.revision)
          .put("action", receipt.action.wire)
          .put("occurred_at_ms", receipt.occurredAtMs),
      )
    }
    return JSONObject()
      .put("schema_version", 1)
      .put("entries", entries)
      .put("outbox", outbox)
      .toString()
  }

  private fun decode(value: String): AnnouncementLedger? = runCatching {
    val root = JSONObject(value)
    // A missing version reads as 0 through optInt, so it is rejected like any other wrong version.
    // This return leaves decode with null.
    if (root.optInt("schema_version") != 1) return null
    val entries = root.optJSONArray("entries") ?: JSONArray()
    val outbox = root.optJSONArray("outbox") ?: JSONArray()
    AnnouncementLedger(
      entries = (0 until entries.length()).mapNotNull { index ->
        val item = entries.optJSONObject(index) ?: return@mapNotNull null
        AnnouncementLedgerEntry(
          key = AnnouncementKey(item.optString("notice_id"), item.optLong("revision")),
          openedAtMs = item.optLongOrNull("opened_at_ms"),
          dismissedAtMs = item.optLongOrNull("dismissed_at_ms"),
          lastPresentedAtMs = item.optLongOrNull("last_presented_at_ms"),
        )
      },
      outbox = (0 until outbox.length()).mapNotNull { index ->
        val item = outbox.optJSONObject(index) ?: return@mapNotNull null
        // Receipts whose action matches no known wire value are skipped instead of failing the
        // whole decode.
        AnnouncementAckReceipt(
          key = AnnouncementKey(item.optString("notice_id"), item.optLong("revision")),
          action = AnnouncementAckAction.entries.firstOrNull { it.wire == item.optString("action") } ?: return@mapNotNull null,
          occurredAtMs = item.optLong("occurred_at_ms"),
        )
      },
    )
  }.getOrNull()

  /**
   * isNull is true for a missing key and for JSON null alike. Zero or negative values also become
   * null, for example 0 gives null and 5000 gives 5000.
   */
  private fun JSONObject.optLongOrNull(key: String): Long? = if (isNull(key)) null else optLong(key).takeIf { it > 0 }

  companion object {
    const val MaximumEntries = 200

    /**
     * A valid account reference maps to the 64-character lowercase hex SHA-256 of its UTF-8 bytes.
     * Null or invalid references all share the anonymous key.
     */
    fun consumerKey(accountRef: String?): String = if (accountRef != null && AccountIdentifier.isAccountRef(accountRef)) {
      MessageDigest.getInstance("SHA-256").digest(accountRef.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    } else {
      "anonymous"
    }
  }
}
