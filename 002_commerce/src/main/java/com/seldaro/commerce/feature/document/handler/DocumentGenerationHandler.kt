/*
 * Keeps client-side copies of document configs, templates and generated documents, and each public
 * method runs one network call to load or change them. Every method starts a coroutine on the
 * handler's own scope, sets the shared loading flag, builds one request object and passes a
 * callback to DocumentNetwork. That callback updates the matching StateFlow when a payload arrives
 * and logs an error otherwise. Observers read the read-only StateFlows, which change only inside
 * those callbacks. Methods return at once, so callers cannot order the results of overlapping
 * calls.
 */
package com.seldaro.commerce.feature.document.handler

import com.seldaro.core.feature.document.model.DocumentConfig
import com.seldaro.core.feature.document.model.DocumentTemplate
import com.seldaro.core.feature.document.model.GeneratedDocument
import com.seldaro.core.feature.document.network.CreateDocumentConfigRequest
import com.seldaro.core.feature.document.network.CreateDocumentTemplateRequest
import com.seldaro.core.feature.document.network.DeleteDocumentConfigRequest
import com.seldaro.core.feature.document.network.DeleteDocumentTemplateRequest
import com.seldaro.core.feature.document.network.DocumentNetwork
import com.seldaro.core.feature.document.network.GenerateDocumentRequest
import com.seldaro.core.feature.document.network.RetrieveAllDocumentTemplatesRequest
import com.seldaro.core.feature.document.network.RetrieveAllGeneratedDocumentsRequest
import com.seldaro.core.feature.document.network.RetrieveDocumentConfigRequest
import com.seldaro.core.feature.document.network.RetrieveGeneratedDocumentRequest
import com.seldaro.core.feature.document.network.UpdateDocumentConfigRequest
import com.seldaro.core.feature.document.network.UpdateDocumentTemplateRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class DocumentGenerationHandler {

    companion object {
        /**
         * Resolves the instance from the global Koin container, so Koin must be started first;
         * callers share state only if that definition yields a single instance.
         */
        fun shared(): DocumentGenerationHandler {
            return KoinPlatform.getKoin().get<DocumentGenerationHandler>()
        }

        private const val TAG = "DocumentGenerationHandler"
    }

    /**
     * Resolved once at construction from the same Koin container, so building this handler also
     * needs a DocumentNetwork definition.
     */
    private val network: DocumentNetwork = KoinPlatform.getKoin().get()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls, and
     * uncaught exceptions from launched coroutines go to the handler built with this TAG.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    // State
    private val _isLoading = MutableStateFlow(false)
    /**
     * A single flag for every operation: each callback sets it false when it runs, even if other
     * requests started here are still waiting.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _configs = MutableStateFlow<List<DocumentConfig>>(emptyList())
    val configs: StateFlow<List<DocumentConfig>> = _configs.asStateFlow()

    private val _templates = MutableStateFlow<List<DocumentTemplate>>(emptyList())
    val templates: StateFlow<List<DocumentTemplate>> = _templates.asStateFlow()

    private val _generatedDocuments = MutableStateFlow<List<GeneratedDocument>>(emptyList())
    val generatedDocuments: StateFlow<List<GeneratedDocument>> = _generatedDocuments.asStateFlow()

    /**
     * Holds the document from the most recent successful generate or single fetch, whichever
     * callback ran last; it starts as null.
     */
    private val _lastGenerated = MutableStateFlow<GeneratedDocument?>(null)
    val lastGenerated: StateFlow<GeneratedDocument?> = _lastGenerated.asStateFlow()

    // Fetch Configs

    fun fetchConfigs(businessId: String, type: String? = null) {
        // Launching only builds the request and hands it to the network with a callback; the list
        // is updated when that callback runs, not when this method returns.
        scope.launch {
            _isLoading.value = true

            val request = RetrieveDocumentConfigRequest(businessId, type)

            network.retrieveConfig(request) { result ->
                val payload = result?.payload

                // A null result and a result with a null payload take the same branch and leave
                // the previous list in place.
                if (payload != null) {
                    // Replaces the whole list, so configs added locally by createConfig and not
                    // returned by this fetch are dropped.
                    _configs.value = payload
                    SeldaroLogger.d(TAG, "fetchConfigs: ${payload.size} configs loaded")
                } else {
                    SeldaroLogger.e(TAG, "fetchConfigs: null result")
                }

                // Runs on both branches, so a failed request still clears the loading flag.
                _isLoading.value = false
            }
        }
    }


    // Create Config

    fun createConfig(config: DocumentConfig) {
        scope.launch {
            _isLoading.value = true

            val request = CreateDocumentConfigRequest(config)

            network.createConfig(request) { result ->
                val payload = result?.payload

                if (payload != null) {
                    // Appends the server's returned config, not the argument, and makes no
                    // duplicate check, so two successful creates add two entries.
                    _configs.value = _configs.value + payload
                    SeldaroLogger.d(TAG, "createConfig: success")
                } else {
                    SeldaroLogger.e(TAG, "createConfig: null result")
                }

                _isLoading.value = false
            }
        }
    }


    // Update Config

    fun updateConfig(configId: String, config: DocumentConfig) {
        scope.launch {
            _isLoading.value = true

            val request = UpdateDocumentConfigRequest(configId, config)

            network.updateConfig(request) { result ->
                val payload = result?.payload

                if (payload != null) {
                    // Replaces every entry whose id equals configId with the returned payload; if
                    // no entry matches, the list keeps its contents.
                    _configs.value = _configs.value.map {
                        if (it.id == configId) payload else it
                    }
                    SeldaroLogger.d(TAG, "updateConfig: success")
                } else {
                    SeldaroLogger.e(TAG, "updateConfig: null result")
                }

                _isLoading.value = false
            }
        }
    }


    // Delete Config

    fun deleteConfig(configId: String) {
        scope.launch {
            _isLoading.value = true

            val request = DeleteDocumentConfigRequest(configId)

            network.deleteConfig(request) { result ->
                if (result != null) {
                    // Removes every entry with this id; an id not in the list leaves it unchanged.
                    _configs.value = _configs.value.filter { it.id != configId }
                    SeldaroLogger.d(TAG, "deleteConfig: success")
                } else {
                    SeldaroLogger.e(TAG, "deleteConfig: null result")
                }

                _isLoading.value = false
            }
        }
    }


    // Fetch Templates

    fun fetchTemplates(businessId: String, type: String? = null) {
        scope.launch {
            _isLoading.value = true

            val request = RetrieveAllDocumentTemplatesRequest(businessId, type)

            network.retrieveAllTemplates(request) { result ->
                val payload = result?.payload

                if (payload != null) {
                    // Replaces the template list wholesale, in the same way fetchConfigs replaces
                    // the configs.
                    _templates.value = payload
                    SeldaroLogger.d(TAG, "fetchTemplates: ${payload.size} templates loaded")
                } else {
                    SeldaroLogger.e(TAG, "fetchTemplates: null result")
                }

                _isLoading.value = false
            }
        }
    }


    // Create Template
  
    fun createTemplate(template: DocumentTemplate) {
        scope.launch {
            _isLoading.value = true

            val request = CreateDocumentTemplateRequest(template)

            network.createTemplate(request) { result ->
                val payload = result?.payload

                if (payload != null) {
                    // Appends the template the server returned, with no check for an entry that
                    // has the same id.
                    _templates.value = _templates.value + payload
                    SeldaroLogger.d(TAG, "createTemplate: success")
                } else {
                    SeldaroLogger.e(TAG, "createTemplate: null result")
                }

                _isLoading.value = false
            }
        }
    }

 
    // Update Template

    fun updateTemplate(templateId: String, template: DocumentTemplate) {
        scope.launch {
            _isLoading.value = true

            val request = UpdateDocumentTemplateRequest(templateId, template)

            network.updateTemplate(request) { result ->
                val payload = result?.payload

                if (payload != null) {
                    // Matches on templateId, not on the id inside the template argument, so the
                    // two may differ and only templateId selects the entries.
                    _templates.value = _templates.value.map {
                        if (it.id == templateId) payload else it
                    }
                    SeldaroLogger.d(TAG, "updateTemplate: success")
                } else {
                    SeldaroLogger.e(TAG, "updateTemplate: null result")
                }

                _isLoading.value = false
            }
        }
    }

   
    // Delete Template
   
    fun deleteTemplate(templateId: String) {
        scope.launch {
            _isLoading.value = true

            val request = DeleteDocumentTemplateRequest(templateId)

            network.deleteTemplate(request) { result ->
                if (result != null) {
                    _templates.value = _templates.value.filter { it.id != templateId }
                    SeldaroLogger.d(TAG, "deleteTemplate: success")
                } else {
                    SeldaroLogger.e(TAG, "deleteTemplate: null result")
                }

                _isLoading.value = false
            }
        }
    }

    
    // Generate Document
  
    fun generateDocument(
        businessId: String,
        type: String,
        configId: String? = null,
        templateId: String? = null,
        referenceId: String = "",
        referenceType: String = "",
    ) {
        scope.launch {
            _isLoading.value = true

            // Optional ids and the reference defaults go into the request unchanged; this method
            // does not check or fill them.
            val request = GenerateDocumentRequest(
                businessId = businessId,
                type = type,
                configId = configId,
                templateId = templateId,
                referenceId = referenceId,
                referenceType = referenceType,
            )

            network.generate(request) { result ->
                val payload = result?.payload

                if (payload != null) {
                    // Generation updates two flows, setting lastGenerated first and then appending
                    // to generatedDocuments, so an observer of the list alone still sees the new
                    // document.
                    _lastGenerated.value = payload
                    _generatedDocuments.value = _generatedDocuments.value + payload
                    SeldaroLogger.d(TAG, "generateDocument: success, url=${payload.url}")
                } else {
                    SeldaroLogger.e(TAG, "generateDocument: null result")
                }

                _isLoading.value = false
            }
        }
    }

   
    // Fetch Generated Document
   
    fun fetchGeneratedDocument(documentId: String) {
        scope.launch {
            _isLoading.value = true

            val request = RetrieveGeneratedDocumentRequest(documentId)

            network.retrieveGenerated(request) { result ->
                val payload = result?.payload

                if (payload != null) {
                    // Unlike generateDocument, this only sets lastGenerated and does not add the
                    // fetched document to generatedDocuments.
                    _lastGenerated.value = payload
                    SeldaroLogger.d(TAG, "fetchGeneratedDocument: success")
                } else {
                    SeldaroLogger.e(TAG, "fetchGeneratedDocument: null result")
                }

                _isLoading.value = false
            }
        }
    }

    
    // Fetch All Generated Documents
   
    fun fetchAllGenerated(
        businessId: String,
        type: String? = null,
        page: Int = 0,
        limit: Int = 50,
    ) {
        scope.launch {
            _isLoading.value = true

            // Page and limit go to the request unchanged; with the defaults this asks for page 0
            // with a limit of 50.
            val request = RetrieveAllGeneratedDocumentsRequest(businessId, type, page, limit)

            network.retrieveAllGenerated(request) { result ->
                val payload = result?.payload

                if (payload != null) {
                    // Replaces the list rather than appending, so fetching page 1 after page 0
                    // leaves only page 1's documents, and documents added by generateDocument are
                    // dropped.
                    _generatedDocuments.value = payload
                    SeldaroLogger.d(TAG, "fetchAllGenerated: ${payload.size} documents loaded")
                } else {
                    SeldaroLogger.e(TAG, "fetchAllGenerated: null result")
                }

                // As in every other method, the flag is cleared inside the callback on both
                // branches.
                _isLoading.value = false
            }
        }
    }
}
