/*
 * Specifies the network calls for product colors, covering lookup, creation, update and deletion,
 * each answering through a callback with a response that may be null.
 */
package com.seldaro.commerce.feature.inventory.network.product_color

import com.seldaro.core.feature.inventory.color.network.CreateColorRequest
import com.seldaro.core.feature.inventory.color.network.CreateColorResponse
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorRequest
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorResponse
import com.seldaro.core.feature.inventory.color.network.UpdateColorRequest
import com.seldaro.core.feature.inventory.color.network.UpdateColorResponse
import com.seldaro.core.feature.inventory.network.DeleteColorRequest
import com.seldaro.core.feature.inventory.network.DeleteColorResponse

/**
 * The create and update types use the Color name while retrieve uses ProductColor, and the delete
 * pair is imported from the shared inventory network package instead of the color package.
 */
interface IProductColorNetwork {
    suspend fun retrieve(request: RetrieveProductColorRequest,
                         onResult: (RetrieveProductColorResponse?) -> Unit
    )

    suspend fun create(request: CreateColorRequest,
                       onResult: (CreateColorResponse?) -> Unit
    )

    suspend fun update(request: UpdateColorRequest,
                       onResult: (UpdateColorResponse?) -> Unit
    )

    suspend fun delete(request: DeleteColorRequest,
                       onResult: (DeleteColorResponse?) -> Unit
    )

}
