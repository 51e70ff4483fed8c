/*
 * Declares callback-based calls to send one email, manage email templates and read send logs. It
 * uses template request and response types that differ from those of IEmailMarketingNetwork. Each
 * callback receives a nullable response.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.feature.email.network.DeleteEmailTemplateRequest
import com.seldaro.core.feature.email.network.EmailLogsResponse
import com.seldaro.core.feature.email.network.EmailTemplateResponse
import com.seldaro.core.feature.email.network.EmailTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailLogsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailTemplatesRequest
import com.seldaro.core.feature.email.network.SaveEmailTemplateRequest
import com.seldaro.core.feature.email.network.SendEmailRequest
import com.seldaro.core.feature.email.network.SendEmailResponse

interface IEmailNetwork {

    fun send(request: SendEmailRequest, onResult: (SendEmailResponse?) -> Unit)

    /**
     * One save request covers templates here, whereas marketing templates use separate create and
     * update calls.
     */
    fun saveTemplate(request: SaveEmailTemplateRequest, onResult: (EmailTemplateResponse?) -> Unit)

    fun retrieveTemplates(request: RetrieveEmailTemplatesRequest, onResult: (EmailTemplatesResponse?) -> Unit)

    fun deleteTemplate(request: DeleteEmailTemplateRequest, onResult: (EmailTemplateResponse?) -> Unit)

    /**
     * Logs are only read here; nothing in this interface writes them.
     */
    fun retrieveLogs(request: RetrieveEmailLogsRequest, onResult: (EmailLogsResponse?) -> Unit)
}
