// Stand-in for the app's backend (see stubs/README.md): routes each request by Host header,
// method and path pattern ("{name}" matches one path segment) to its area's handler. Handlers run
// one at a time under the shared State's lock.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder

/** The API hosts of the app's origins; one shared state answers all of them. */
val ApiHosts = setOf(
    "auth.app.example",
    "auth.tracking-service.example",
    "auth.fieldapp.example",
    "auth.service.example",
)

/** A failure answered as {"error_code": code} with the given status. */
class HttpError(val status: Int, val code: String) : RuntimeException(code)

class Request(
    val method: String,
    val host: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val exchange: HttpExchange,
    val body: ByteArray,
) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The body as a JSON object; anything else is 400 invalid_input. */
    @Suppress("UNCHECKED_CAST")
    fun json(): Map<String, Any?> =
        runCatching { Json.parse(body.toString(Charsets.UTF_8)) }.getOrNull() as? Map<String, Any?>
            ?: invalidInput()
}

class Response(val status: Int, val body: ByteArray? = null, val headers: Map<String, String> = emptyMap())

fun json(status: Int, value: Any?, headers: Map<String, String> = emptyMap()) =
    Response(status, Json.write(value).toByteArray(Charsets.UTF_8), headers)

fun noContent() = Response(204)

class Router(private val state: State) : HttpHandler {
    private class Route(val hosts: Set<String>?, val method: String, val segments: List<String>, val handler: (Request) -> Response)

    private val routes = ArrayList<Route>()

    /** hosts null: any host (the /__stub/ controls). */
    fun add(hosts: Set<String>?, method: String, pattern: String, handler: (Request) -> Response) {
        routes += Route(hosts, method, pattern.trim('/').split('/'), handler)
    }

    override fun handle(exchange: HttpExchange) {
        // Offline (POST /__stub/offline): the connection closes with no answer, except for the controls.
        if (state.offline && !exchange.requestURI.path.startsWith("/__stub/")) {
            exchange.close()
            return
        }
        val response = try {
            dispatch(exchange)
        } catch (error: HttpError) {
            json(error.status, mapOf("error_code" to error.code))
        } catch (error: Exception) {
            error.printStackTrace()
            json(500, mapOf("error_code" to "internal_error"))
        }
        println("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host")}${exchange.requestURI.rawPath} -> ${response.status}")
        exchange.responseHeaders.add("Cache-Control", "private, no-store")
        exchange.responseHeaders.add("X-Content-Type-Options", "nosniff")
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val body = response.body
        if (body == null) {
            exchange.sendResponseHeaders(response.status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(response.status, body.size.toLong())
            exchange.responseBody.write(body)
        }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Response {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val segments = exchange.requestURI.path.trim('/').split('/')
        var pathMatched = false
        for (route in routes) {
            if (route.hosts != null && host !in route.hosts) continue
            val params = match(route.segments, segments) ?: continue
            pathMatched = true
            if (route.method != exchange.requestMethod) continue
            val request = Request(
                method = exchange.requestMethod,
                host = host,
                path = exchange.requestURI.path,
                params = params,
                query = query(exchange.requestURI.rawQuery),
                exchange = exchange,
                body = exchange.requestBody.use { it.readNBytes(1 shl 20) },
            )
            return synchronized(state) { route.handler(request) }
        }
        throw HttpError(if (pathMatched) 405 else 404, if (pathMatched) "method_not_allowed" else "not_found")
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        if (pattern.size != path.size) return null
        val params = HashMap<String, String>()
        for (i in pattern.indices) {
            val part = pattern[i]
            if (part.startsWith('{') && part.endsWith('}')) {
                if (path[i].isEmpty()) return null
                params[part.substring(1, part.length - 1)] = path[i]
            } else if (part != path[i]) {
                return null
            }
        }
        return params
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
}
