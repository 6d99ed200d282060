/*
 * Decodes a staff duty schedule JSON payload into a StaffDutyScheduleSnapshot and returns null as
 * soon as any check fails at any level. decode checks the root object and passes each entry of
 * blocks to block, which in turn decodes its times and people through the shared array helper. At
 * every level, shaped requires a fixed set of keys and rejects any listed forbidden key, but it
 * tolerates keys that appear in neither set. Optional fields come back as small sealed results, so
 * an absent or null value can be told apart from a malformed one.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

/** Strict decoder for the staff duty schedule served at `v1/staff/events/{slug}/duty-schedule`. */
internal object StaffDutyScheduleContract {
  const val Path = "v1/staff/events/%s/duty-schedule"
  /**
   * Size cap handed to StrictJson.objectValue; 524_288 bytes is 512 KiB.
   */
  const val MaximumBytes = 524_288
  const val MaximumBlocks = 400
  const val MaximumTimesPerBlock = 24
  const val MaximumPeoplePerBlock = 64

  /**
   * If any of these keys is present, the object at that level is rejected even when every required
   * key is valid.
   */
  val ForbiddenRootKeys = setOf("revision_ref", "publish_seq", "published_by")
  val ForbiddenBlockKeys = setOf("latitude", "longitude", "revision_ref", "ingested_by", "retain_until_ms")
  val ForbiddenPersonKeys =
    setOf(
      "staff_ref",
      "staff_login_id",
      "phone",
      "phone_enc",
      "phone_last4",
      "last4",
      "claim_code",
    )
  /**
   * All of these are required; optional block fields such as course_label or note are deliberately
   * absent from BlockKeys.
   */
  private val RootKeys =
    setOf("schema_version", "event_slug", "published_at_ms", "expires_at_ms", "server_now_ms", "blocks")
  private val BlockKeys =
    setOf(
      "block_ref",
      "group_label",
      "place_label",
      "timing_mode",
      "times",
      "people",
    )
  private val TimeKeys = setOf("kind_label")
  private val PeopleKeys = setOf("is_me")

  /** True when [value] has every [required] key and none of the [forbidden] ones. */
  private fun shaped(
    value: JSONObject,
    required: Set<String>,
    forbidden: Set<String>,
  ): Boolean {
    // Copies the key iterator into a set so that both containsAll and each forbidden lookup test
    // membership in the same snapshot.
    val keys = value.keys().asSequence().toSet()
    return keys.containsAll(required) && forbidden.none { key -> key in keys }
  }

  fun decode(
    bytes: ByteArray,
    expectedEventSlug: String,
    receivedAtMs: Long,
  ): StaffDutyScheduleSnapshot? {
    // Rejects a non-positive receive time before any parsing work is done.
    if (receivedAtMs <= 0) return null
    val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
    if (!shaped(root, RootKeys, ForbiddenRootKeys) ||
      StrictJson.strictLong(root.opt("schema_version")) != 1L
    ) {
      return null
    }
    val eventSlug = StrictJson.boundedString(root.opt("event_slug"), 3..40)
      ?.takeIf(RunnerIdentityDecoder::validSlug)
      ?: return null
    // The slug must equal the requested one exactly, with the same case, or the payload is treated
    // as another event's schedule.
    if (eventSlug != expectedEventSlug) return null
    val publishedAt = StrictJson.strictLong(root.opt("published_at_ms"))?.takeIf { it > 0 } ?: return null
    // Must be strictly later than publishedAt: 1000 and 1000 fails. serverNow is not compared
    // against either value.
    val expiresAt = StrictJson.strictLong(root.opt("expires_at_ms"))?.takeIf { it > publishedAt } ?: return null
    val serverNow = StrictJson.strictLong(root.opt("server_now_ms"))?.takeIf { it > 0 } ?: return null
    val blocks = root.array("blocks", MaximumBlocks) { item -> block(item) } ?: return null
    // A duplicate block_ref rejects the whole schedule: refs A, B, A give 2 distinct against 3
    // blocks.
    if (blocks.map(StaffDutyScheduleBlock::blockRef).distinct().size != blocks.size) return null
    return StaffDutyScheduleSnapshot(
      eventSlug,
      publishedAt,
      expiresAt,
      serverNow,
      blocks,
      receivedAtMs,
    )
  }

  private fun block(value: Any?): StaffDutyScheduleBlock? {
    val obj = value as? JSONObject ?: return null
    if (!shaped(obj, BlockKeys, ForbiddenBlockKeys)) return null
    val ref = label(obj.opt("block_ref"), 1..32) ?: return null
    val group = label(obj.opt("group_label"), 1..40) ?: return null
    val place = label(obj.opt("place_label"), 1..60) ?: return null
    // The cast filters out Rejected, while an absent field arrives as Present(null) and still lets
    // the block decode.
    val course = obj.optionalLabel("course_label", 1..20) as? OptionalLabel.Present ?: return null
    val shift = obj.optionalLabel("shift_label", 1..20) as? OptionalLabel.Present ?: return null
    val distance = obj.optionalLabel("distance_label", 1..20) as? OptionalLabel.Present ?: return null
    val note = obj.optionalNote() as? OptionalLabel.Present ?: return null
    val timingMode = StaffDutyScheduleTimingMode.fromWire(obj.opt("timing_mode")) ?: return null
    val times = obj.array("times", MaximumTimesPerBlock) { item ->
      time(item)
    } ?: return null
    // Only times that carry use_as are counted, so two times with the same use fail the block,
    // while any number without use_as pass.
    val instantUses = times.mapNotNull(StaffDutyScheduleTime::useAs)
    if (instantUses.distinct().size != instantUses.size) return null
    // An UNTIMED block may list times, but none of them may carry at_ms.
    if (timingMode == StaffDutyScheduleTimingMode.UNTIMED &&
      times.any { it.atMs != null }
    ) {
      return null
    }
    val people = obj.array("people", MaximumPeoplePerBlock) { item ->
      person(item)
    } ?: return null
    return StaffDutyScheduleBlock(
      ref,
      group,
      place,
      course.value,
      shift.value,
      distance.value,
      note.value,
      timingMode,
      times,
      people,
    )
  }

  private fun time(value: Any?): StaffDutyScheduleTime? {
    val obj = value as? JSONObject ?: return null
    if (!shaped(obj, TimeKeys, emptySet())) return null
    val kind = label(obj.opt("kind_label"), 1..20) ?: return null
    // A missing or JSON null at_ms becomes null, but a present non-positive or non-integer value
    // fails this time and so the whole schedule.
    val atMs = if (obj.has("at_ms") && !obj.isNull("at_ms")) {
      StrictJson.strictLong(obj.opt("at_ms"))?.takeIf { it > 0 } ?: return null
    } else {
      null
    }
    val use = if (obj.has("use_as") && !obj.isNull("use_as")) {
      StaffDutyScheduleTimeUse.fromWire(obj.opt("use_as")) ?: return null
    } else {
      null
    }
    return StaffDutyScheduleTime(kind, atMs, use)
  }

  private fun person(value: Any?): StaffDutySchedulePerson? {
    val obj = value as? JSONObject ?: return null
    if (!shaped(obj, PeopleKeys, ForbiddenPersonKeys)) return null
    val name = if (obj.has("person_name") && !obj.isNull("person_name")) {
      label(obj.opt("person_name"), 1..64) ?: return null
    } else {
      null
    }
    val duty = if (obj.has("duty_label") && !obj.isNull("duty_label")) {
      label(obj.opt("duty_label"), 1..20) ?: return null
    } else {
      null
    }
    val isMe = StrictJson.strictBoolean(obj.opt("is_me")) ?: return null
    // An entry flagged as the viewer must carry a name.
    if (isMe && name == null) return null
    val from = obj.optionalInstant("from_at_ms") as? OptionalInstant.Present ?: return null
    val to = obj.optionalInstant("to_at_ms") as? OptionalInstant.Present ?: return null
    val fromMs = from.value
    val toMs = to.value
    // When both bounds are set, to must be strictly after from; either bound alone is accepted.
    if (fromMs != null && toMs != null && toMs <= fromMs) return null
    return StaffDutySchedulePerson(name, duty, isMe, fromMs, toMs)
  }

  /** Decodes each element of the array at [key], failing on a missing array, too many elements or any bad element. */
  private fun <T> JSONObject.array(
    key: String,
    maximum: Int,
    element: (Any?) -> T?,
  ): List<T>? {
    val items = StrictJson.arrayAt(this, key) ?: return null
    // Checks the length before decoding anything, so an oversized array fails without any element
    // work.
    if (items.length() > maximum) return null
    val values = ArrayList<T>(items.length())
    for (index in 0 until items.length()) {
      // The elvis return leaves the function, not just the loop, so one bad element nulls the
      // whole list.
      values += element(items.opt(index)) ?: return null
    }
    return values
  }

  private fun JSONObject.optionalLabel(
    key: String,
    length: IntRange,
  ): OptionalLabel =
    when {
      !has(key) || isNull(key) -> OptionalLabel.Present(null)
      else -> label(opt(key), length)?.let(OptionalLabel::Present) ?: OptionalLabel.Rejected
    }

  private fun JSONObject.optionalNote(): OptionalLabel =
    when {
      !has("note") || isNull("note") -> OptionalLabel.Present(null)
      else -> {
        val note = label(opt("note"), 1..200) ?: return OptionalLabel.Rejected
        // A note that passes label but fails safeNote is dropped to null instead of rejecting the
        // block.
        OptionalLabel.Present(note.takeIf { safeNote(it) })
      }
    }

  private fun JSONObject.optionalInstant(key: String): OptionalInstant =
    when {
      !has(key) || isNull(key) -> OptionalInstant.Present(null)
      else ->
        StrictJson.strictLong(opt(key))?.takeIf { it > 0 }?.let(OptionalInstant::Present)
          ?: OptionalInstant.Rejected
    }

  /** A bounded string that carries no leading or trailing whitespace. */
  private fun label(
    value: Any?,
    range: IntRange,
  ): String? {
    val text = StrictJson.boundedString(value, range) ?: return null
    // Inner spaces are kept, but " Gate" or "Gate " fails because trimming changes it.
    return text.takeIf { it == it.trim() }
  }

  /** Rejects notes that look like they carry contact details: an '@', a run of five digits, or eight digits in total. */
  private fun safeNote(value: String): Boolean {
    if (value.any { character -> character == '@' }) return false
    // Example: "gate 1234 room 5678" has no run of five digits but eight digits in total, so it is
    // rejected at the end.
    var digits = 0
    var run = 0
    for (character in value) {
      if (character in '0'..'9') {
        digits++
        run++
        if (run >= 5) return false
      } else {
        // A non-digit resets only the current run, not the total.
        run = 0
      }
    }
    return digits < 8
  }

  /**
   * Present(null) means the field was absent or null; Rejected means it was present but malformed.
   */
  private sealed interface OptionalLabel {
    data class Present(val value: String?) : OptionalLabel

    data object Rejected : OptionalLabel
  }

  private sealed interface OptionalInstant {
    data class Present(val value: Long?) : OptionalInstant

    data object Rejected : OptionalInstant
  }
}
