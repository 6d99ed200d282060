package com.privitec.racevibe.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/** The stand-in server in stubs/, reached through its /__stub/ controls (see stubs/README.md). */
object StubBackend {
    private const val Origin = "https://auth.app.example"

    /**
     * Installs the keystore stand-in, waits until the build's stand-in server accepts connections,
     * then restores its seed state.
     */
    fun reset() {
        AndroidKeyStoreStandIn.install()
        val deadline = System.currentTimeMillis() + 30_000
        while (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "the stand-in server is not running" }
            Thread.sleep(100)
        }
        call("POST", "/__stub/reset")
    }

    /** The code of the latest mail the stand-in sent to [to]. */
    fun mailCode(to: String): String =
        JSONObject(call("GET", "/__stub/mail?to=" + URLEncoder.encode(to, "UTF-8"))).getString("code")

    /** A control or API call; returns the body, failing on any status but 2xx. */
    fun call(method: String, path: String, body: String? = null, host: String = Origin): String {
        val connection = URL(host + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        val text = (if (status < 400) connection.inputStream else connection.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        check(status in 200..299) { "$method $path answered $status $text" }
        return text
    }
}

/** Starts RaceVibeActivity as the launcher does and waits until its stored session is checked. */
fun launchApp(): RaceVibeActivity = Robolectric.buildActivity(RaceVibeActivity::class.java).setup().get()
    .also { activity -> activity.settle() }

/**
 * Waits until the stored session is checked and the main thread has applied the start's results
 * (the worker runs in order, so a marker queued behind them marks their end).
 */
fun RaceVibeActivity.settle() {
    awaitMain { session.state != AccountSessionState.Restoring }
    val marker = worker.submit {}
    awaitMain { marker.isDone }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Signs in off the main thread as the login button does, runs [thenOnWorker] on that thread, then
 * the signed-in loads.
 */
fun RaceVibeActivity.signIn(email: String, password: String, thenOnWorker: () -> Unit = {}) {
    var done = false
    thread {
        session.login(email, password)
        thenOnWorker()
        done = true
    }
    awaitMain { done }
    afterSignIn()
}

/** Runs the main looper until [condition] holds; worker threads keep running meanwhile. */
fun awaitMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Every view below this one, itself included. */
fun View.descendants(): Sequence<View> = sequence {
    yield(this@descendants)
    if (this@descendants is ViewGroup) {
        for (index in 0 until childCount) yieldAll(getChildAt(index).descendants())
    }
}

/** The shown text views whose text equals [text]. */
fun View.withText(text: String): List<TextView> =
    descendants().filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == text }.toList()

/** Clicks the one shown view with this text, after waiting for it. */
fun View.clickText(text: String) {
    awaitMain { withText(text).isNotEmpty() }
    withText(text).first().performClick()
}
