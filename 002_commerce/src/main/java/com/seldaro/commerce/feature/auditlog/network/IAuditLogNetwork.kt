/*
 * Declares creating an audit log entry and retrieving entries, each as a plain callback function
 * with its own request and response types.
 */
package com.seldaro.commerce.feature.auditlog.network

import com.seldaro.core.feature.auditlog.network.CreateAuditLogRequest
import com.seldaro.core.feature.auditlog.network.CreateAuditLogResponse
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogRequest
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogResponse

/**
 * Audit log calls. onResult gets null on failure.
 */
interface IAuditLogNetwork {

    fun create(request: CreateAuditLogRequest, onResult: (CreateAuditLogResponse?) -> Unit)

    fun retrieve(request: RetrieveAuditLogRequest, onResult: (RetrieveAuditLogResponse?) -> Unit)
}
