// Stand-in for the backend that the library talks to (not in the repo): a generic in-memory
// HTTP server on 127.0.0.1. It keeps what it is sent and answers the envelope
// {"status", "message", "payload"} that the networks decode.
package com.seldaro.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One request as a rule sees it: the resource path, the operation and the JSON body. */
class StubCall(val backend: StubBackend, val resource: String, val op: String, val body: JsonObject)

/**
 * An answer: an HTTP status and the envelope's status, message and payload. A [raw] answer sends
 * the payload alone, for callers that read the body without the envelope.
 */
class StubReply(val httpStatus: Int, val status: String, val message: String, val payload: JsonElement?, val raw: Boolean = false)

/**
 * Routes are `/api/<resource>/<op>`, where `<resource>` may have several segments. The op's words
 * choose what happens: create-like ops store the body (with a new `id` if it has none),
 * list-like ops answer the stored records filtered by the request's fields that the records hold,
 * update-like ops merge the body into the record with that id, delete-like ops remove it, any
 * other op applies the body to the record it names or, naming none, answers the request itself.
 * An unknown id gets HTTP 404 with status "FAILURE". [rules] hold the ops that need another shape.
 */
class StubBackend(port: Int = 0) {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val records = LinkedHashMap<String, LinkedHashMap<String, JsonObject>>()
    private val nextId = AtomicLong(1)
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /**
     * Rules for single ops, keyed by op name (upper case), by `<resource>/<op>` (where one resource
     * segment may be a star, for ids in the path), or by `<resource>/` and a star for every op of
     * one resource; they win over the generic handling.
     */
    val rules = HashMap<String, (StubCall) -> StubReply>(StubRules.all)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        server.createContext("/") { exchange -> serve(exchange) }
    }

    fun start(): StubBackend = apply { server.start() }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.trim('/')
            val text = exchange.requestBody.readBytes().decodeToString()
            val parsed = if (text.isBlank()) JsonObject(emptyMap())
            else json.parseToJsonElement(text) as? JsonObject ?: JsonObject(mapOf("value" to json.parseToJsonElement(text)))
            // A GET names its filters in the query string; they count as body fields.
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                    JsonPrimitive(java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")) as JsonElement
            }
            val body = JsonObject(query + parsed)
            if (!path.startsWith("api/") || path.count { it == '/' } < 2) {
                fail(404, "no route $path")
            } else {
                val resource = path.removePrefix("api/").substringBeforeLast('/')
                val op = path.substringAfterLast('/')
                handle(StubCall(this, resource, op, body))
            }
        } catch (e: Exception) {
            fail(400, "bad request: ${e.message}")
        }
        val envelope = buildJsonObject {
            put("status", reply.status)
            put("message", reply.message)
            put("payload", reply.payload ?: JsonNull)
        }
        val bytes = (if (reply.raw) reply.payload ?: JsonNull else envelope).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.httpStatus, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun handle(call: StubCall): StubReply = synchronized(this) {
        (rules["${call.resource}/${call.op}".uppercase()] ?: wildcard(call) ?: rules["${call.resource}/*".uppercase()] ?: rules[call.op.uppercase()])
            ?.let { return it(call) }
        return generic(call)
    }

    /** A rule for a route with an id in its path: `<resource>/<op>` with one resource segment a star. */
    private fun wildcard(call: StubCall): ((StubCall) -> StubReply)? {
        val segments = call.resource.split('/')
        return segments.indices.firstNotNullOfOrNull { i ->
            rules[(segments.toMutableList().also { it[i] = "*" }.joinToString("/") + "/" + call.op).uppercase()]
        }
    }

    /** The handling an op gets when no rule names it. */
    fun generic(call: StubCall): StubReply = synchronized(this) {
        val words = words(call.op)
        when {
            words.any { it in CREATE } -> ok(create(call.resource, call.body))
            words.any { it in DELETE } -> {
                val id = idIn(call.resource, call.body) ?: return fail(400, "no id")
                val removed = table(call.resource).remove(id) ?: return fail(404, "unknown id $id")
                ok(removed)
            }
            words.any { it in UPDATE } -> {
                val id = idIn(call.resource, call.body) ?: return fail(400, "no id")
                merge(call.resource, id, call.body)?.let { ok(it) } ?: fail(404, "unknown id $id")
            }
            words.any { it in LIST } -> {
                val found = find(call.resource, call.body)
                if (idIn(call.resource, call.body) != null && words.none { it in MANY }) {
                    found.firstOrNull()?.let { ok(it) } ?: fail(404, "not found")
                } else ok(JsonArray(found))
            }
            else -> {
                val id = idIn(call.resource, call.body) ?: return ok(call.body)
                merge(call.resource, id, call.body)?.let { ok(it) } ?: fail(404, "unknown id $id")
            }
        }
    }

    /** Stores [body] under [resource], giving it an `id` when it has none; answers the record. */
    fun create(resource: String, body: JsonObject): JsonObject {
        val given = (body["id"] as? JsonPrimitive)?.takeUnless { it is JsonNull || it.content.isEmpty() || it.content == "0" }
        val id = given?.content ?: nextId.getAndIncrement().toString()
        val record = JsonObject(body + ("id" to (given ?: JsonPrimitive(id))))
        table(resource)[id] = record
        return record
    }

    /** Merges [changes] into the record [id]; null when there is no such record. */
    fun merge(resource: String, id: String, changes: JsonObject): JsonObject? {
        val old = table(resource)[id] ?: return null
        val kept = changes.filterValues { it !is JsonNull }.filterKeys { it != "id" }
        return JsonObject(old + kept).also { table(resource)[id] = it }
    }

    /** The records of [resource] whose fields match every non-empty field of [filter] they hold. */
    fun find(resource: String, filter: JsonObject): List<JsonObject> =
        table(resource).values.filter { record ->
            filter.all { (key, value) ->
                val wanted = (value as? JsonPrimitive)?.takeUnless { it is JsonNull || it.content.isEmpty() }
                val held = record[key] as? JsonPrimitive
                when {
                    wanted == null -> true
                    held == null && key == idKey(resource) -> (record["id"] as? JsonPrimitive)?.content == wanted.content
                    else -> held == null || held.content == wanted.content
                }
            }
        }

    fun table(resource: String): LinkedHashMap<String, JsonObject> = records.getOrPut(resource) { LinkedHashMap() }

    /** The id a request names: its `id`, else `<last resource segment>Id`. */
    fun idIn(resource: String, body: JsonObject): String? =
        listOf("id", idKey(resource)).firstNotNullOfOrNull { key ->
            (body[key] as? JsonPrimitive)?.takeUnless { it is JsonNull || it.content.isEmpty() }?.content
        }

    private fun idKey(resource: String) =
        resource.substringAfterLast('/').let { if (it.endsWith("ss")) it else it.removeSuffix("s") } + "Id"

    companion object {
        private val CREATE = setOf("CREATE", "ADD", "SUBSCRIBE", "SAVE", "REGISTER", "INSERT", "NEW", "PLACE")
        private val DELETE = setOf("DELETE", "REMOVE", "UNSUBSCRIBE", "DESTROY")
        private val UPDATE = setOf("UPDATE", "EDIT", "MODIFY", "PATCH", "SET", "CHANGE")
        private val LIST = setOf("RETRIEVE", "LIST", "GET", "FETCH", "FIND", "SEARCH", "LOAD", "ALL", "READ")
        private val MANY = setOf("ALL", "LIST", "SEARCH")

        /** `CREATE_PRODUCT_BRAND`, `createBrand` and `create-brand` all give their words upper-cased. */
        fun words(op: String): List<String> =
            op.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").split('_', '-', '.').map { it.uppercase() }

        fun ok(payload: JsonElement?) = StubReply(200, "SUCCESS", "OK", payload)

        fun fail(httpStatus: Int, message: String) = StubReply(httpStatus, "FAILURE", message, null)

        /** Starts the stand-in on the port of the setting `SELDARO_BACKEND_PORT` (0: any free port). */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = (System.getProperty("seldaro.backend.port") ?: System.getenv("SELDARO_BACKEND_PORT") ?: "0").toInt()
            val backend = StubBackend(port).start()
            println("stub backend on ${backend.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
