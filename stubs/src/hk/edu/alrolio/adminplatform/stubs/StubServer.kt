// Stand-in for the school's servers, which can't be had here (not part of the app): one small
// in-memory HTTP server that answers for all four origins the app names (school API, timetable,
// attendance portal, photo origin; their paths don't collide), plus the sign-in service's plain
// stand-in page and the calls that office staff and devices make outside the app (/_office/...).
// Tests start it on a free port and point the app's `ttcapp.server.url` setting at baseUrl;
// main() starts it for the README's start command.
package hk.edu.alrolio.adminplatform.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater

class StubServer {
    private var server: HttpServer? = null
    internal val school = School()
    private val router = Router().apply {
        schoolApi(school)
        teacherApi(school)
        timetableApi(school)
        attendanceApi(school)
        outsideApi(school)
    }

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(port: Int = 0): StubServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> router.dispatch(exchange, school) }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        server = null
    }
}

fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stand-in server for the school's servers: ${server.baseUrl}")
    println("Run the app with -Dttcapp.server.url=${server.baseUrl}")
}

// ---- HTTP plumbing shared by every area ----

internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** An error answered as {"detail": text} (also "message"/"error", which other readers take). */
internal class Fail(val status: Int, val text: String, val extra: Map<String, Any?> = emptyMap()) : Exception(text)

internal class Res(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

internal class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

internal class Call(val exchange: HttpExchange, val groups: List<String>, val body: ByteArray) {
    val query: Map<String, List<String>> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .map { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }
        .groupBy({ it.first }, { it.second })
    /** Where the client reached this server, so absolute links come back to the same origin. */
    val base: String = "http://${exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1"}/"

    fun q(name: String): String? = query[name]?.firstOrNull()
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    val english: Boolean get() = (q("lang") ?: q("locale") ?: arg("lang") ?: arg("locale") ?: "").trim().lowercase().startsWith("en")
    fun tr(en: String, zh: String) = if (english) en else zh

    private val multipart = header("Content-Type")?.startsWith("multipart/form-data") == true
    val json: JsonObject by lazy {
        if (multipart || body.isEmpty()) JsonObject()
        else runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }
            .getOrElse { throw Fail(400, "The request body is not a JSON object.") }
    }
    val parts: Map<String, Part> by lazy { if (multipart) parseMultipart() else emptyMap() }

    /** A field from a JSON or multipart body. */
    fun arg(name: String): String? = if (multipart) parts[name]?.text else json.str(name)
    fun need(name: String): String = arg(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "Missing $name.")

    private fun parseMultipart(): Map<String, Part> {
        val boundary = header("Content-Type")!!.substringAfter("boundary=").trim('"', ' ')
        val delimiter = "--$boundary".toByteArray()
        val result = LinkedHashMap<String, Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, headStart)
            if (next < 0 || headStart > body.size) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), headStart)
            if (headEnd in 0 until next) {
                val head = String(body, headStart, headEnd - headStart, Charsets.UTF_8)
                val disposition = head.lines().firstOrNull { it.lowercase().startsWith("content-disposition") }.orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val type = head.lines().firstOrNull { it.lowercase().startsWith("content-type") }?.substringAfter(':')?.trim()
                if (name != null) result[name] = Part(name, filename, type, body.copyOfRange(headEnd + 4, next - 2))
            }
            start = next
        }
        return result
    }
}

private fun String.decode() = URLDecoder.decode(this, "UTF-8")

private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - needle.size) {
        for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

internal fun JsonObject.str(key: String): String? =
    get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
internal fun JsonObject.int(key: String): Int? = str(key)?.trim()?.toIntOrNull()
internal fun JsonObject.bool(key: String): Boolean? = str(key)?.trim()?.lowercase()?.let { it == "true" || it == "1" }
internal fun JsonObject.ints(key: String): List<Int> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.asString.trim().toIntOrNull() }.orEmpty()

internal fun obj(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> = linkedMapOf(*pairs)

internal class Router {
    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Any?)
    private val routes = mutableListOf<Route>()

    /** `{x}` in a path matches one path segment, handed over in Call.groups. */
    fun on(method: String, path: String, handler: (Call) -> Any?) {
        routes += Route(method, Regex(Regex.escape(path).replace("{x}", "\\E([^/]+)\\Q")), handler)
    }
    fun get(path: String, handler: (Call) -> Any?) = on("GET", path, handler)
    fun post(path: String, handler: (Call) -> Any?) = on("POST", path, handler)
    fun delete(path: String, handler: (Call) -> Any?) = on("DELETE", path, handler)

    fun dispatch(exchange: HttpExchange, school: School) {
        val body = exchange.requestBody.readBytes()
        val res = try {
            val path = exchange.requestURI.rawPath
            val matches = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            val (route, match) = matches.firstOrNull { it.first.method == exchange.requestMethod.uppercase() }
                ?: throw Fail(if (matches.isEmpty()) 404 else 405, if (matches.isEmpty()) "Not found." else "Method not allowed.")
            val call = Call(exchange, match.groupValues.drop(1), body)
            when (val result = synchronized(school) { route.handler(call) }) {
                is Res -> result
                else -> json(200, result)
            }
        } catch (fail: Fail) {
            json(fail.status, obj("ok" to false, "detail" to fail.text, "message" to fail.text, "error" to fail.text) + fail.extra)
        } catch (error: Exception) {
            json(500, obj("ok" to false, "detail" to "Internal error: $error"))
        }
        exchange.responseHeaders.add("Content-Type", res.type)
        res.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        if (res.status == 304) {
            exchange.sendResponseHeaders(304, -1)
        } else {
            exchange.sendResponseHeaders(res.status, res.body.size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(res.body) }
        }
        exchange.close()
    }
}

internal fun json(status: Int, value: Any?, headers: Map<String, String> = emptyMap()) =
    Res(status, gson.toJson(value).toByteArray(), "application/json; charset=utf-8", headers)

// ---- Files made in code: a solid-colour PNG and a plain one-font PDF ----

internal fun solidPng(size: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + size * 3).also { r ->
        for (x in 0 until size) { r[1 + x * 3] = (rgb shr 16).toByte(); r[2 + x * 3] = (rgb shr 8).toByte(); r[3 + x * 3] = rgb.toByte() }
    }
    val raw = ByteArrayOutputStream().apply { repeat(size) { write(row) } }.toByteArray()
    val deflater = Deflater().apply { setInput(raw); finish() }
    val packed = ByteArrayOutputStream().apply { val buf = ByteArray(8192); while (!deflater.finished()) write(buf, 0, deflater.deflate(buf)) }.toByteArray()
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val int = { v: Int -> byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte()) }
        out.write(int(data.size))
        val typed = type.toByteArray() + data
        out.write(typed)
        out.write(int(CRC32().apply { update(typed) }.value.toInt()))
    }
    chunk("IHDR", byteArrayOf(0, 0, 0, size.toByte(), 0, 0, 0, size.toByte(), 8, 2, 0, 0, 0))
    chunk("IDAT", packed)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** A PDF of plain text lines (Helvetica, A4, 50 lines a page); non-ASCII text shows as '?'. */
internal fun textPdf(lines: List<String>): ByteArray {
    val pages = lines.ifEmpty { listOf("") }.chunked(50)
    val objects = mutableListOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count ${pages.size} >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    pages.forEachIndexed { i, page ->
        val text = page.joinToString("\n", "BT /F1 10 Tf 40 800 Td 14 TL\n", "\nET") { line ->
            val safe = line.map { if (it.code in 32..126) it else '?' }.joinToString("")
            "(" + safe.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '"
        }
        objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + i * 2} 0 R >>"
        objects += "<< /Length ${text.length} >>\nstream\n$text\nendstream"
    }
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
