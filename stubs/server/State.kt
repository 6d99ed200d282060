// Stand-in for the app's backend (see stubs/README.md): the one in-memory state shared by every
// host and area. Each area keeps its own data and registers with onReset how to (re)load it from
// stubs/data/seed.json; POST /__stub/reset reads the file again and reloads every area.
package stubs.server

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class State(private val stubs: File) {
    class Mail(val to: String, val kind: String, val code: String, val sentAtMs: Long)

    /** Added to the wall clock for every expiry: POST /__stub/clock moves it forward. */
    var clockOffsetMs = 0L
    val random = SecureRandom()

    /** The mail outbox, oldest first. */
    val mail = ArrayList<Mail>()

    /** Tracking sessions (Tracking.kt), read by the areas that show runners' progress. */
    val tracking = TrackingSessions()

    /** Set by POST /__stub/offline: API calls then fail to connect (Router). */
    @Volatile var offline = false

    private var seed = readSeed()
    private val resets = ArrayList<(Map<String, Any?>) -> Unit>()

    fun now(): Long = System.currentTimeMillis() + clockOffsetMs

    /** Runs load with the seed now and again on every reset. */
    fun onReset(load: (seed: Map<String, Any?>) -> Unit) {
        resets += load
        load(seed)
    }

    fun reset() {
        seed = readSeed()
        clockOffsetMs = 0
        mail.clear()
        resets.forEach { it(seed) }
    }

    fun send(to: String, kind: String, code: String) {
        mail += Mail(to, kind, code, now())
    }

    /** prefix + 32 random bytes in unpadded base64url (43 characters). */
    fun token(prefix: String): String =
        prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    @Suppress("UNCHECKED_CAST")
    private fun readSeed(): Map<String, Any?> =
        Json.parse(File(stubs, "data/seed.json").readText()) as Map<String, Any?>
}

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
