// Part of the backend stand-in: the store-document and policy ops whose answer has
// another shape than the generic handling gives. Each rule works on the stored records.
package com.seldaro.stubs.backend.rules

import com.seldaro.stubs.backend.StubBackend.Companion.fail
import com.seldaro.stubs.backend.StubBackend.Companion.ok
import com.seldaro.stubs.backend.StubCall
import com.seldaro.stubs.backend.StubReply
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** The generic handling of [call], answered as the bare record instead of the envelope. */
private fun bare(call: StubCall): StubReply =
    call.backend.generic(call).let { StubReply(it.httpStatus, it.status, it.message, it.payload, raw = it.httpStatus in 200..299) }

/** A store's one config: the first stored record matching the request, bare. */
private fun single(call: StubCall): StubReply =
    call.backend.find(call.resource, call.body).firstOrNull()?.let { StubReply(200, "SUCCESS", "OK", it, raw = true) }
        ?: fail(404, "no ${call.resource} for this store")

/** A data import or export job, looked up by the request's `jobId`. */
private fun job(call: StubCall): StubReply {
    val id = (call.body["jobId"] as? JsonPrimitive)?.content
    return call.backend.table(call.resource)[id]?.let { ok(it) } ?: fail(404, "unknown job $id")
}

/** Stores the request as a new record of [status]. */
private fun createdAs(status: String): (StubCall) -> StubReply = { call ->
    ok(call.backend.create(call.resource, JsonObject(call.body + ("status" to JsonPrimitive(status)))))
}

/** Moves the record the request names to [status]. */
private fun movedTo(status: String): (StubCall) -> StubReply = { call ->
    val id = call.backend.idIn(call.resource, call.body)
    id?.let { call.backend.merge(call.resource, it, JsonObject(mapOf("status" to JsonPrimitive(status)))) }?.let { ok(it) }
        ?: fail(404, "unknown id $id")
}

/** The record the request names by `id`. */
private fun named(call: StubCall): StubReply {
    val id = call.backend.idIn(call.resource, call.body)
    return call.backend.table(call.resource)[id]?.let { ok(it) } ?: fail(404, "unknown id $id")
}

/** Gives or withdraws a user's consent of one type: the one record per user, business and type. */
private fun consent(granted: Boolean): (StubCall) -> StubReply = { call ->
    val record = JsonObject(call.body + ("granted" to JsonPrimitive(granted)))
    val held = call.backend.find(call.resource, call.body).firstOrNull { it["consentType"] == call.body["consentType"] }
    val id = (held?.get("id") as? JsonPrimitive)?.content
    ok(id?.let { call.backend.merge(call.resource, it, record) } ?: call.backend.create(call.resource, record))
}

/** The business's invoices filtered by the request; with a page size, only that page (pages count from 1). */
private fun invoicePage(call: StubCall): StubReply {
    val found = call.backend.find(call.resource, JsonObject(call.body - "page" - "pageSize"))
    val size = (call.body["pageSize"] as? JsonPrimitive)?.intOrNull ?: 0
    val page = (call.body["page"] as? JsonPrimitive)?.intOrNull ?: 1
    return ok(JsonArray(if (size > 0) found.drop((page - 1).coerceAtLeast(0) * size).take(size) else found))
}

/** One invoice, by the request's `invoiceId` (the stored invoice's id). */
private fun singleInvoice(call: StubCall): StubReply {
    val id = (call.body["invoiceId"] as? JsonPrimitive)?.content
    return call.backend.table(call.resource)[id]?.let { ok(it) } ?: fail(404, "unknown invoice $id")
}

/** Creates, or updates (the record named by [idKey]), from the record nested under [key] in the request. */
private fun nested(key: String, idKey: String, update: Boolean): (StubCall) -> StubReply = { call ->
    val record = call.body[key] as? JsonObject ?: JsonObject(emptyMap())
    val id = (call.body[idKey] as? JsonPrimitive)?.content
    if (!update) ok(call.backend.create(call.resource, record))
    else id?.let { call.backend.merge(call.resource, it, record) }?.let { ok(it) } ?: fail(404, "unknown id $id")
}

/** Generates a document from the config and template it names (each must be stored), kept at a URL of its id. */
private fun generate(call: StubCall): StubReply {
    for ((key, resource) in listOf("configId" to "document/config", "templateId" to "document/template")) {
        val id = (call.body[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: continue
        if (call.backend.table(resource)[id] == null) return fail(404, "unknown $key $id")
    }
    val stored = call.backend.create(call.resource, call.body)
    val id = (stored["id"] as JsonPrimitive).content
    return ok(call.backend.merge(call.resource, id, JsonObject(mapOf("url" to JsonPrimitive("documents/$id.${call.body["type"]?.let { (it as JsonPrimitive).content.lowercase() } ?: "doc"}.html")))))
}

/** The business's generated documents, one page of `limit` (pages count from 0). */
private fun generatedPage(call: StubCall): StubReply {
    val found = call.backend.find(call.resource, JsonObject(call.body - "page" - "limit"))
    val limit = (call.body["limit"] as? JsonPrimitive)?.intOrNull ?: 0
    val page = (call.body["page"] as? JsonPrimitive)?.intOrNull ?: 0
    return ok(JsonArray(if (limit > 0) found.drop(page * limit).take(limit) else found))
}

val storeDocumentAndPolicyRules: Map<String, (StubCall) -> StubReply> = mapOf(
    // Return policy and shipping config: one per store; the networks decode the record itself.
    "RETURN/POLICY/RETRIEVE" to ::single,
    "RETURN/POLICY/*" to ::bare,
    "SHIPPING/CONFIG/RETRIEVE" to ::single,
    "SHIPPING/CONFIG/*" to ::bare,
    // Data import and export: a job's status is the stored job.
    "DATA/JOB_STATUS" to ::job,
    // Invoices: listed (a page at a time when asked) and looked up one by one.
    "INVOICE/RETRIEVE_INVOICE" to ::invoicePage,
    "INVOICE/RETRIVE_SINGLE_INVOICE" to ::singleInvoice,
    // Documents: configs and templates travel nested in their requests; generating needs the
    // config and template it names.
    "DOCUMENT/CONFIG/CREATE" to nested("config", "configId", update = false),
    "DOCUMENT/CONFIG/UPDATE" to nested("config", "configId", update = true),
    "DOCUMENT/TEMPLATE/CREATE" to nested("template", "templateId", update = false),
    "DOCUMENT/TEMPLATE/UPDATE" to nested("template", "templateId", update = true),
    "DOCUMENT/GENERATE" to ::generate,
    "DOCUMENT/RETRIEVE_ALL" to ::generatedPage,
    // Compliance: export and deletion requests start pending; a deletion can be cancelled; an
    // export is downloaded by id; consent is one record per user, business and type.
    "COMPLIANCE/EXPORT/CREATE" to createdAs("PENDING"),
    "COMPLIANCE/EXPORT/DOWNLOAD" to ::named,
    "COMPLIANCE/DELETION/CREATE" to createdAs("PENDING"),
    "COMPLIANCE/DELETION/CANCEL" to movedTo("CANCELLED"),
    "COMPLIANCE/CONSENT/GRANT" to consent(true),
    "COMPLIANCE/CONSENT/REVOKE" to consent(false),
)
