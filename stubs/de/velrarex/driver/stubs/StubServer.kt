// Stand-in for the app's servers: a small HTTP server on 127.0.0.1 that the tests and the start run.
package de.velrarex.driver.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class StubReply(
    val status: Int,
    val body: String = "",
    val headers: Map<String, String> = emptyMap(),
    val bytes: ByteArray? = null,
) {
    companion object {
        fun data(obj: Any, status: Int = 200) =
            StubReply(status, JSONObject().put("api_version", "1").put("data", obj).toString())

        fun error(status: Int, code: String) =
            StubReply(status, JSONObject().put("error", JSONObject().put("code", code)).toString())
    }
}

/** Thrown by a handler to answer with [reply] at once. */
class StubFailure(val reply: StubReply) : RuntimeException(reply.body)

class StubCall(
    val method: String,
    val path: String,
    val groups: List<String>,
    val query: Map<String, String>,
    val body: String,
    private val headers: Map<String, String>,
) {
    fun header(name: String): String? = headers[name.lowercase()]

    val token: String? get() = header("Authorization")?.removePrefix("Bearer ")

    fun json(): JSONObject = try {
        JSONObject(body)
    } catch (_: Exception) {
        throw StubFailure(StubReply.error(400, "invalid_json"))
    }

    /** The user id of the bearer token; a missing, unknown or expired token answers 401. */
    fun actor(): String = StubServer.userOf(token) ?: throw StubFailure(StubReply.error(401, "unauthenticated"))
}

object StubServer {
    class User(val id: String, val name: String, val password: String, val code: String? = null, val review: Boolean = false)
    private class Route(val method: String, val host: String, val path: Regex, val handler: (StubCall) -> StubReply)
    private class Grant(val user: String, val expires: Long)

    const val DRIVER = "3f2a9c4e-5b6d-4e7f-8a9b-0c1d2e3f4a5b"
    val users = listOf(
        User(DRIVER, "fahrer", "geheim"),
        User("7b1e2d3c-4a5b-4c6d-8e7f-9a0b1c2d3e4f", "fahrer2fa", "geheim", code = "123456"),
        User("5c6d7e8f-9a0b-4c1d-8e2f-3a4b5c6d7e8f", "review", "geheim", review = true),
    )
    private val routes = CopyOnWriteArrayList<Route>()
    private val resets = CopyOnWriteArrayList<() -> Unit>()
    private val grants = ConcurrentHashMap<String, Grant>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    fun route(method: String, path: Regex, host: String = "driver-api.example", handler: (StubCall) -> StubReply) {
        routes += Route(method, host, path, handler)
    }

    fun onReset(action: () -> Unit) {
        resets += action
    }

    /** Forgets every token and every area's state. */
    fun reset() {
        grants.clear()
        resets.forEach { it() }
    }

    fun user(name: String): User? = users.firstOrNull { it.name == name }

    /** A new random token of [length] URL-safe characters. */
    fun secret(length: Int = 43): String {
        val bytes = ByteArray(length)
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).take(length)
    }

    fun issueToken(user: String, seconds: Long): String =
        secret().also { grants[it] = Grant(user, System.currentTimeMillis() / 1000 + seconds) }

    fun expiresAt(token: String): Long? = grants[token]?.expires

    fun revokeToken(token: String) {
        grants.remove(token)
    }

    fun userOf(token: String?): String? {
        val grant = grants[token ?: return null] ?: return null
        return grant.user.takeIf { grant.expires > System.currentTimeMillis() / 1000 }
    }

    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val address = InetAddress.getLoopbackAddress()
        val created = try {
            HttpServer.create(InetSocketAddress(address, Integer.getInteger("driver.stub.port", 0)), 0)
        } catch (_: java.io.IOException) {
            HttpServer.create(InetSocketAddress(address, 0), 0)
        }
        created.createContext("/") { exchange -> exchange.use { answer(it) } }
        created.executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
        created.start()
        server = created
        System.setProperty("driver.stub.port", created.address.port.toString())
        return created.address.port
    }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val raw = exchange.requestURI.rawPath
            val host = raw.removePrefix("/").substringBefore('/')
            val path = "/" + raw.removePrefix("/").substringAfter('/', "")
            val method = exchange.requestMethod
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val match = routes.firstNotNullOfOrNull { route ->
                if (route.method != method || route.host != host) null
                else route.path.matchEntire(path)?.let { route to it }
            }
            if (match == null) StubReply.error(404, "not_found")
            else match.first.handler(StubCall(method, path, match.second.groupValues.drop(1), query, body, headers))
        } catch (failure: StubFailure) {
            failure.reply
        } catch (error: Exception) {
            StubReply.error(400, "bad_request")
        }
        val bytes = reply.bytes ?: reply.body.toByteArray(Charsets.UTF_8)
        if (reply.bytes == null && reply.body.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/json")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    /** A fresh canonical UUID text. */
    fun uuid(): String = UUID.randomUUID().toString()
}
