/*
 * Manages a business's product tags by keeping a shared in-memory list, a local database table and
 * the remote tag service in step. Reading first loads stored tags into the repository, then calls
 * the network only if the repository list is still empty at that moment. Create, update and delete
 * each build a request from the business, the selected store and the signed-in user, and start
 * loading. On a valid reply they patch the repository list, write the database and report through
 * a completion callback. Network callbacks relaunch on scope before emitting to the repository.
 */
package com.seldaro.commerce.feature.inventory.viewModel.tag

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.commerce.feature.inventory.network.tag.TagNetwork
import com.seldaro.commerce.feature.inventory.repository.TagRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.inventory.network.DeleteTagRequest
import com.seldaro.core.feature.inventory.tag.model.Tag
import com.seldaro.core.feature.inventory.tag.network.CreateTagRequest
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagRequest
import com.seldaro.core.feature.inventory.tag.network.UpdateTagRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.inventory.tag.TagDatabaseTable
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The business supplies the business id for every request, and the repository defaults to the Koin
 * instance unless one is passed in.
 */
class TagViewModel(
    val business: Business,
    val repository: TagRepository = KoinPlatform.getKoin().get()) : AppViewModel() {
    /**
     * The store id is read from the selected store when each request is built, so a later store
     * change does not alter a request already sent.
     */
    private val storeRepository: BusinessStoreRepository = KoinPlatform.getKoin().get()

    /**
     * Reads through to the repository, so any other holder of the same repository sees the same
     * list.
     */
    val allTag: StateFlow<List<Tag>> get() = repository.alltag

    /**
     * Selected tag field which is selected in banner action
     */
    val selectedBannerTag: StateFlow<Tag?> get() = repository.selectedBannerTag

    fun fetchAllTag() {
        this.loadFromStorage()
        if (allTag.value.isEmpty()){
            // The store id here comes from the store selected now, while the stored tags loaded
            // just before are keyed only by business id.
            val request = RetrieveTagRequest(
                businessId = business.id,
                storeId = storeRepository.selectedStore.value.id
            )
            scope.launch {
                TagNetwork.shared().retrieve(request) { result ->
                    stopLoading()
                    scope.launch {
                        if (result?.payload != null){
                            // The payload replaces the whole list rather than merging with the
                            // stored tags.
                            repository.emitTagLiveData(result.payload)
                        }else{
                            SeldaroLogger.e("TagViewModel", "fetchAllTag: null response or payload")
                        }
                    }
                    // This write sits outside the launched block, so it does not wait for the emit
                    // to finish.
                    TagDatabaseTable().insert(result?.payload) { }
                }
            }
        }
    }

    /**
     * Delegates to fetchAllTag unchanged.
     */
    fun loadAllTag(){
        this.fetchAllTag()
    }

    /**
     * The retrieve callback relaunches on scope before emitting, so the list updates some time
     * after this method returns.
     */
    private fun loadFromStorage(){
        TagDatabaseTable().retrieve(business.id) { items ->
            scope.launch {
                repository.emitTagLiveData(items)
            }
        }
    }

    fun createNewTag(name: String, description: String, completion: (Boolean) -> Unit){
        val request = CreateTagRequest(
            name = name,
            description = description,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )
        this.startLoading()
        scope.launch {
            TagNetwork.shared().create(request) { result ->
                stopLoading()
                val payload = result?.payload
                // A reply counts as success only with a payload whose id is neither null nor
                // empty; for example, an id of "" reports false.
                if (payload != null && !payload.id.isNullOrEmpty()) {
                    scope.launch {
                        // The new tag is appended to a copy of the current list without any check
                        // for an existing tag with the same id.
                        val newArray = repository.alltag.value.toMutableList()
                        newArray.add(payload)
                        repository.emitTagLiveData(newArray)
                        TagDatabaseTable().insert(payload)
                        // Success is reported only after the emit and the database insert, while
                        // the failure branch calls completion directly inside the network
                        // callback.
                        completion(true)
                    }
                }else{
                    SeldaroLogger.e("TagViewModel", "createNewTag: null response or payload")
                    completion(false)
                }
            }
        }
    }

    fun updateTag(name: String, id: String, description: String, completion: (Boolean) -> Unit){
        val request = UpdateTagRequest(
            name = name,
            description = description,
            id = id,
            businessId = business.id,
            storeId = storeRepository.selectedStore.value.id,
            userId = AuthHandler.shared().userId
        )
        this.startLoading()
        scope.launch {
            TagNetwork.shared().update(request) { result ->
                this@TagViewModel.stopLoading()
                val updated = result?.payload
                if (updated != null && !updated.id.isNullOrEmpty()) {
                    scope.launch {
                        // This replaces by id and keeps the list order; if no tag matches, the
                        // list stays the same but the database still receives the updated tag.
                        val newArray = this@TagViewModel.repository.alltag.value.map {
                            if (it.id == updated.id) updated else it
                        }
                        this@TagViewModel.repository.emitTagLiveData(newArray)
                        TagDatabaseTable().insert(updated)
                        completion(true)
                    }
                }else{
                    SeldaroLogger.e("TagViewModel", "updateTag: null response or payload")
                    completion(false)
                }
            }
        }
    }

    fun deleteTag(id: String, completion: (Boolean) -> Unit){
        // Only the tag id is sent, so deletion does not use the business or store ids.
        val request = DeleteTagRequest(
            productTagId = id
        )
        this.startLoading()
        scope.launch {
            TagNetwork.shared().delete(request) { result ->
                this@TagViewModel.stopLoading()
                // Only the exact status "SUCCESS" counts; a null result or any other status
                // reports false.
                if (result?.status == "SUCCESS") {
                    scope.launch {
                        // The filter drops every entry with this id, so duplicates are removed
                        // too.
                        val newArray = this@TagViewModel.repository.alltag.value.filter { it.id != id }
                        this@TagViewModel.repository.emitTagLiveData(newArray)
                        TagDatabaseTable().delete(id)
                        completion(true)
                    }
                }else{
                    SeldaroLogger.e("TagViewModel", "deleteTag: null response or failed status")
                    completion(false)
                }
            }
        }
    }
}
