/*
 * Declares gift card operations on one interface: creating, fetching one or all, redeeming and
 * checking a balance, each passing a core-module request and getting the answer through a
 * callback.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.feature.giftcard.network.CheckBalanceRequest
import com.seldaro.core.feature.giftcard.network.CreateGiftCardRequest
import com.seldaro.core.feature.giftcard.network.GiftCardListResponse
import com.seldaro.core.feature.giftcard.network.GiftCardResponse
import com.seldaro.core.feature.giftcard.network.GiftCardTransactionResponse
import com.seldaro.core.feature.giftcard.network.RedeemGiftCardRequest
import com.seldaro.core.feature.giftcard.network.RetrieveAllGiftCardsRequest
import com.seldaro.core.feature.giftcard.network.RetrieveGiftCardRequest

/** Every call reports through onResult, with null on any failure. */
interface IGiftCardCommerceNetwork {
    fun create(request: CreateGiftCardRequest, onResult: (GiftCardResponse?) -> Unit)
    fun retrieve(request: RetrieveGiftCardRequest, onResult: (GiftCardResponse?) -> Unit)
    fun retrieveAll(request: RetrieveAllGiftCardsRequest, onResult: (GiftCardListResponse?) -> Unit)
    /**
     * redeem answers with GiftCardTransactionResponse, while create, retrieve and checkBalance all
     * answer with the same GiftCardResponse.
     */
    fun redeem(request: RedeemGiftCardRequest, onResult: (GiftCardTransactionResponse?) -> Unit)
    fun checkBalance(request: CheckBalanceRequest, onResult: (GiftCardResponse?) -> Unit)
}
