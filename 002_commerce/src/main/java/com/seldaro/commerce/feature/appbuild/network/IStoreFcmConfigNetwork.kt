/*
 * Declares saving, retrieving and deleting a store's push config as plain callback calls.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.DeleteStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.RetrieveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.SaveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.StoreFcmConfigResponse

/** A store's push (FCM) config. onResult gets null (or false) on any failure. */
interface IStoreFcmConfigNetwork {

    fun saveConfig(request: SaveStoreFcmConfigRequest, onResult: (StoreFcmConfigResponse?) -> Unit)

    fun retrieveConfig(request: RetrieveStoreFcmConfigRequest, onResult: (StoreFcmConfigResponse?) -> Unit)

    /**
     * Delete reports only whether it worked, as a Boolean, instead of a config response.
     */
    fun deleteConfig(request: DeleteStoreFcmConfigRequest, onResult: (Boolean) -> Unit)
}
