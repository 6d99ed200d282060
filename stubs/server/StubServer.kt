// Stand-in for the app's backend, which can't be had (see stubs/README.md): one HTTPS server on
// 127.0.0.1:443 answering every host of the app's origins from one shared in-memory state, seeded
// from stubs/data/seed.json. Run it as its own process: java -cp <classes> stubs.server.StubServerKt <stubs folder>
package stubs.server

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun main(args: Array<String>) {
    val stubs = File(args[0])
    val state = State(stubs)
    val router = Router(state)
    controls(state, router)
    // One line per area.
    val accounts = Accounts(state, router)
    val events = Events(state, router, accounts)
    val runners = Runners(state, router, accounts, events)
    Announcements(state, router, accounts)
    VersionPolicy(state, router)
    Ptt(state, router, accounts)
    val tracking = Tracking(state, router, accounts, events, runners)
    val cheer = Cheer(state, router, accounts, events, runners)
    CheerInbox(state, router, accounts, runners, tracking, cheer)
    Staff(state, router, accounts, events, tracking)

    val password = "racevibe-stub".toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    File(stubs, "tls/server.p12").inputStream().use { keys.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
    val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers.keyManagers, null, null) }
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.createContext("/", router)
    server.executor = Executors.newFixedThreadPool(4)
    server.start()
    println("stub server ready")
}

/** The stand-in's own controls, on any host: mail outbox, reset, clock. */
private fun controls(state: State, router: Router) {
    router.add(null, "GET", "/__stub/mail") { request ->
        val to = request.query["to"] ?: invalidInput()
        val mail = state.mail.lastOrNull { it.to == to } ?: throw HttpError(404, "not_found")
        json(200, mapOf("to" to mail.to, "kind" to mail.kind, "code" to mail.code, "sent_at_ms" to mail.sentAtMs))
    }
    router.add(null, "POST", "/__stub/reset") {
        state.reset()
        noContent()
    }
    router.add(null, "POST", "/__stub/clock") { request ->
        val advance = request.json().long("advance_ms")
        if (advance < 0) invalidInput()
        state.clockOffsetMs += advance
        json(200, mapOf("now_ms" to state.now()))
    }
}
