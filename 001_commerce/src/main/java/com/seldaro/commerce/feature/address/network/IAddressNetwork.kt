/*
 * Defines a callback-based contract for address network calls: each operation takes its request
 * object, returns nothing directly, and delivers its result only through onResult, whose response
 * type is nullable, so every caller must handle null.
 */
package com.seldaro.commerce.feature.address.network

import com.seldaro.core.feature.address.network.CreateAddressRequest
import com.seldaro.core.feature.address.network.CreateAddressResponse
import com.seldaro.core.feature.address.network.DeleteAddressRequest
import com.seldaro.core.feature.address.network.DeleteAddressResponse
import com.seldaro.core.feature.address.network.FindZipCodeRequest
import com.seldaro.core.feature.address.network.FindZipCodeResponse
import com.seldaro.core.feature.address.network.RetrieveAddressRequest
import com.seldaro.core.feature.address.network.RetrieveAddressResponse
import com.seldaro.core.feature.address.network.UpdateAddressRequest
import com.seldaro.core.feature.address.network.UpdateAddressResponse

interface IAddressNetwork {
    /**
     * The response reaches the caller only through onResult. The declared type allows null, so
     * handlers must check it before reading fields.
     */
    fun create(request: CreateAddressRequest, onResult: (CreateAddressResponse?) -> Unit)
    fun update(request: UpdateAddressRequest, onResult: (UpdateAddressResponse?) -> Unit)
    fun retrieve(request: RetrieveAddressRequest, onResult: (RetrieveAddressResponse?) -> Unit)
    /**
     * Like the other operations, delete reports its outcome only through the callback, never as a
     * return value.
     */
    fun delete(request: DeleteAddressRequest, onResult: (DeleteAddressResponse?) -> Unit)
    fun findPinCode(request: FindZipCodeRequest, onResult: (FindZipCodeResponse?) -> Unit)
}
