package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.feature.loyalty.network.EarnPointsRequest
import com.seldaro.core.feature.loyalty.network.EnrollCustomerRequest
import com.seldaro.core.feature.loyalty.network.GetHistoryRequest
import com.seldaro.core.feature.loyalty.network.GetLoyaltyBalanceRequest
import com.seldaro.core.feature.loyalty.network.LoyaltyAccountResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyProgramResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionListResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionResponse
import com.seldaro.core.feature.loyalty.network.RedeemPointsRequest
import com.seldaro.core.feature.loyalty.network.RetrieveLoyaltyProgramRequest

/**
 * Every call reports through onResult instead of returning a value. No separate error callback is
 * declared, so each response type, or null on failure, is the only result a caller receives.
 */
interface ILoyaltyCommerceNetwork {
    fun retrieveProgram(request: RetrieveLoyaltyProgramRequest, onResult: (LoyaltyProgramResponse?) -> Unit)
    fun enrollCustomer(request: EnrollCustomerRequest, onResult: (LoyaltyAccountResponse?) -> Unit)
    fun earnPoints(request: EarnPointsRequest, onResult: (LoyaltyTransactionResponse?) -> Unit)
    fun redeemPoints(request: RedeemPointsRequest, onResult: (LoyaltyTransactionResponse?) -> Unit)
    fun getBalance(request: GetLoyaltyBalanceRequest, onResult: (LoyaltyAccountResponse?) -> Unit)
    fun getHistory(request: GetHistoryRequest, onResult: (LoyaltyTransactionListResponse?) -> Unit)
}
