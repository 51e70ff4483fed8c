/*
 * Sets out how tags are retrieved, created, updated and deleted over the network, with every
 * result passed to a callback as a possibly null response.
 */
package com.seldaro.commerce.feature.inventory.network.tag

import com.seldaro.core.feature.inventory.network.DeleteTagRequest
import com.seldaro.core.feature.inventory.network.DeleteTagResponse
import com.seldaro.core.feature.inventory.tag.network.CreateTagRequest
import com.seldaro.core.feature.inventory.tag.network.CreateTagResponse
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagRequest
import com.seldaro.core.feature.inventory.tag.network.RetrieveTagResponse
import com.seldaro.core.feature.inventory.tag.network.UpdateTagRequest
import com.seldaro.core.feature.inventory.tag.network.UpdateTagResponse

/**
 * Callers need a coroutine scope to call these suspend functions, and any code that depends on the
 * outcome belongs in onResult, since nothing is returned directly.
 */
interface ITagNetwork {
    suspend fun retrieve(request: RetrieveTagRequest,
                         onResult: (RetrieveTagResponse?) -> Unit
    )

    suspend fun create(request: CreateTagRequest,
                       onResult: (CreateTagResponse?) -> Unit
    )

    suspend fun update(request: UpdateTagRequest,
                       onResult: (UpdateTagResponse?) -> Unit
    )

    suspend fun delete(request: DeleteTagRequest,
                       onResult: (DeleteTagResponse?) -> Unit
    )

}
