/*
 * Resolves a TagRepository from Koin's root scope in its field initializer, so building the
 * handler fails if Koin lacks that definition; shared() looks the handler up there too.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.TagRepository
import com.seldaro.commerce.feature.inventory.viewModel.tag.TagViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class TagHandler : DomainHandler<TagViewModel>() {
    
    private val repository: TagRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    
    companion object {
        fun shared(): TagHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
    
        fun getRepository(): TagRepository = repository
}
