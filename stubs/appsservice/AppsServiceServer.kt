// Stands in for the apps service, analytics, upload API, Nexudus spaces and custom-login hosts the app calls.
package appsservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AppsServiceServer(val dataDir: File, port: Int = 0) {
    class Recorded(val uri: String, val headers: Map<String, String>)
    class Received(val appId: String, val body: JsonElement)
    class Upload(val mimeType: String?, var bytes: ByteArray? = null)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor = Executors.newCachedThreadPool()
    var clock: () -> Long = { System.currentTimeMillis() }
    val requests = CopyOnWriteArrayList<Recorded>()
    val trackingBatches = CopyOnWriteArrayList<Received>()
    val userMetadata = CopyOnWriteArrayList<Received>()
    val uploads = ConcurrentHashMap<String, Upload>()
    val digitalKeys = ConcurrentHashMap<String, String>()
    // refresh token -> app id; access token -> refresh token it was issued for
    val refreshTokens = ConcurrentHashMap<String, String>()
    val accessTokens = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/") { ex ->
            ex.use { runCatching { handle(it) }.onFailure { e -> json(ex, 500, "{\"error\":\"${e.javaClass.simpleName}\"}") } }
        }
        server.executor = executor
    }

    fun start() = server.start()

    fun url() = "http://127.0.0.1:${server.address.port}"

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    fun addRefreshToken(appId: String, refreshToken: String) {
        refreshTokens[refreshToken] = appId
    }

    fun appFile(appId: String) = File(dataDir, "$appId.json").takeIf { it.isFile }

    // The token the app sends: hex HMAC-SHA256 of the minute number, keyed with "app_<appId>"
    fun token(appId: String, millis: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec("app_$appId".toByteArray(), "HmacSHA256"))
        return mac.doFinal((millis / 60_000).toString().toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path.trimEnd('/')
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val upload = Regex("/dev/files/([\\w-]+)").matchEntire(path)?.let { uploads[it.groupValues[1]] }
        val bytes = ex.requestBody.readBytes()
        val body = String(bytes)
        requests.add(Recorded(ex.requestURI.toString(), ex.requestHeaders.mapValues { it.value.first() }))
        val seg = path.split('/').filter { it.isNotEmpty() }
        val last = seg.lastOrNull()
        val before = seg.getOrNull(seg.size - 2) ?: ""
        when {
            path == "/devices/time" && method == "GET" -> json(ex, 200, "{\"timestamp\":${clock()}}")
            (path.matches(Regex("/(devices/)?apps/[^/]+"))) && (method == "GET" || method == "HEAD") -> {
                val file = appFile(last!!)
                if (method == "HEAD") ex.sendResponseHeaders(if (file != null) 200 else 404, -1)
                else if (file != null) json(ex, 200, file.readText())
                else json(ex, 404, "{\"statusCode\":404,\"message\":\"App $last not found\"}")
            }
            last == "config" && method == "GET" -> {
                val token = query["token"]
                val now = clock()
                when {
                    appFile(before) == null -> json(ex, 404, "{\"error\":\"App $before not found\"}")
                    token == null -> json(ex, 401, "{\"error\":\"Missing token\"}")
                    listOf(now, now - 60_000).none { token(before, it) == token } ->
                        json(ex, 403, "{\"error\":\"Invalid token\"}")
                    else -> json(ex, 200, File(dataDir, "$before.config.json").takeIf { it.isFile }?.readText() ?: "{}")
                }
            }
            seg.size == 4 && path.startsWith("/v1/tracking/") && last == "batch" && method == "POST" ->
                keep(ex, trackingBatches, seg[2], body)
            seg.size == 3 && seg[0] == "apps" && last == "user_metadata" && method == "PUT" ->
                keep(ex, userMetadata, seg[1], body)
            path == "/dev/upload" && method == "POST" -> {
                val id = UUID.randomUUID().toString()
                uploads[id] = Upload(query["mimetype"])
                json(ex, 200, "{\"uploadUrl\":\"${url()}/dev/files/$id\",\"fileUrl\":\"${url()}/dev/files/$id\",\"key\":\"$id\"}")
            }
            upload != null && (method == "PUT" || method == "POST") -> {
                upload.bytes = bytes
                json(ex, 200, "{\"size\":${bytes.size}}")
            }
            path.endsWith("/integrations/salto2/getMobileKey") && method == "GET" -> {
                val device = query["deviceId"]
                if (device.isNullOrEmpty()) json(ex, 400, "{\"error\":\"Missing deviceId\"}")
                else json(ex, 200, "{\"MKey\":\"${digitalKeys.getOrPut(device) { UUID.randomUUID().toString().replace("-", "") }}\"}")
            }
            last == "token" && method == "POST" -> {
                val refresh = runCatching { Json.parseToJsonElement(body).jsonObject["refreshToken"]?.jsonPrimitive?.content }.getOrNull()
                if (refresh == null || refreshTokens[refresh] != before) json(ex, 401, "{\"error\":\"Unknown refresh token\"}")
                else {
                    val access = UUID.randomUUID().toString()
                    accessTokens[access] = refresh
                    json(ex, 200, "{\"accessToken\":\"$access\",\"expireAt\":${clock() / 1000 + 3600}}")
                }
            }
            path.startsWith("/static/") && method == "GET" -> {
                val file = File(dataDir, path.removePrefix("/static/"))
                if (file.isFile) {
                    send(ex, 200, if (file.extension == "json") "application/json" else "application/octet-stream", file.readBytes())
                } else json(ex, 404, "{\"error\":\"Not found\"}")
            }
            else -> json(ex, 404, "{\"error\":\"No such path: $method $path\"}")
        }
    }

    private fun keep(ex: HttpExchange, list: MutableList<Received>, appId: String, body: String) {
        val parsed = runCatching { Json.parseToJsonElement(body) }.getOrNull()
        if (parsed !is JsonObject) return json(ex, 400, "{\"error\":\"Body is not a JSON object\"}")
        list.add(Received(appId, parsed))
        json(ex, 200, "{}")
    }

    private fun json(ex: HttpExchange, code: Int, text: String) = send(ex, code, "application/json", text.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

// Usage: <port> [data folder]
fun main(args: Array<String>) {
    val server = AppsServiceServer(File(args.getOrElse(1) { "stubs/appsservice/sample" }), args.getOrNull(0)?.toInt() ?: 0)
    server.start()
    println("Apps service replacement at ${server.url()}")
}
