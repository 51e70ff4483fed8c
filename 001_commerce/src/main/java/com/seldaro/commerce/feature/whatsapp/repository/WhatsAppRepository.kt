/*
 * Keeps the WhatsApp state in three private MutableStateFlows and exposes each only as a read-only
 * StateFlow. Writes therefore go through the emit methods or clear. Each flow starts as a default
 * config or an empty list.
 */
package com.seldaro.commerce.feature.whatsapp.repository

import com.seldaro.core.feature.whatsapp.model.WhatsAppConfig
import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class WhatsAppRepository : IWhatsAppRepository {
    private val _config = MutableStateFlow(value = WhatsAppConfig())
    override val config: StateFlow<WhatsAppConfig> = _config
    /**
     * StateFlow drops a value equal to the current one, so emitting an equal config does not
     * notify collectors.
     */
    override suspend fun emitConfig(value: WhatsAppConfig) = _config.emit(value)

    private val _templates = MutableStateFlow<List<WhatsAppTemplate>>(value = mutableListOf())
    override val templates: StateFlow<List<WhatsAppTemplate>> = _templates
    override suspend fun emitTemplates(value: List<WhatsAppTemplate>) = _templates.emit(value)

    private val _messages = MutableStateFlow<List<WhatsAppMessage>>(value = mutableListOf())
    override val messages: StateFlow<List<WhatsAppMessage>> = _messages
    override suspend fun emitMessages(value: List<WhatsAppMessage>) = _messages.emit(value)

    /**
     * Assigns through the value setter, so it needs no coroutine.
     */
    fun clear() {
        _config.value = WhatsAppConfig()
        _templates.value = mutableListOf()
        _messages.value = mutableListOf()
    }

}
