package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bridge between the support-ticket server wire and this SDK:
 *
 *   • reads the `status`/`message` envelope fields,
 *   • remaps server statuses to what this SDK emits
 *       (`NEW`→`OPEN`, `REOPENED`→`OPEN`, `AWAITING_CUSTOMER`→`WAITING_ON_CUSTOMER`),
 *   • and renames user/reporter fields on ticket rows
 *       (`userId`→`customerId`, `reporterName`→`customerName`, `reporterEmail`→`customerEmail`).
 */
internal object SupportWire {

    /** Server `status` value meaning the envelope succeeded. */
    const val STATUS_SUCCESS = "SUCCESS"

    /**
     * The match is exact and case-sensitive. An absent or JSON-null status gives false, while an
     * object or array status makes jsonPrimitive throw.
     */
    fun isSuccessEnvelope(obj: JsonObject): Boolean =
        obj["status"]?.jsonPrimitive?.contentOrNull == STATUS_SUCCESS

    /** Server `status` field, or empty when absent. */
    fun envelopeStatus(obj: JsonObject): String =
        obj["status"]?.jsonPrimitive?.contentOrNull ?: ""

    /** Server `message` field, or empty when absent. */
    fun envelopeMessage(obj: JsonObject): String =
        obj["message"]?.jsonPrimitive?.contentOrNull ?: ""

    // MARK: - Status mapping (server → this SDK)

    fun statusToSdk(status: String): String = when (status) {
        "NEW", "REOPENED" -> "OPEN"
        "AWAITING_CUSTOMER" -> "WAITING_ON_CUSTOMER"
        else -> status
    }

    /**
     * SDK status → server status: `WAITING_ON_CUSTOMER` is sent as the
     * server's `AWAITING_CUSTOMER`; everything else passes through.
     */
    fun statusToServer(status: String): String = when (status) {
        "WAITING_ON_CUSTOMER" -> "AWAITING_CUSTOMER"
        else -> status
    }

    /**
     * Rebuild a server ticket object into this SDK's ticket shape:
     * status remapped, user/reporter fields renamed. Other fields pass
     * through unchanged.
     */
    fun remapTicketJson(server: JsonObject): JsonObject = buildJsonObject {
        // Keys are written in server order. If the server sends both userId and customerId,
        // whichever comes later overwrites the other.
        for ((key, value) in server) {
            when (key) {
                "status" -> {
                    // A null or non-primitive status becomes "", which passes through statusToSdk
                    // unchanged.
                    val s = (value as? JsonPrimitive)?.contentOrNull ?: ""
                    // The mapping loses information: NEW and REOPENED both become OPEN, and
                    // statusToServer cannot tell them apart again.
                    put("status", JsonPrimitive(statusToSdk(s)))
                }
                "userId" -> put("customerId", value)
                "reporterName" -> put("customerName", value)
                "reporterEmail" -> put("customerEmail", value)
                else -> put(key, value)
            }
        }
    }
}
