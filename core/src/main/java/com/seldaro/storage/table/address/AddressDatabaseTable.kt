package com.seldaro.storage.table.address

import com.seldaro.core.feature.address.model.Address
import com.seldaro.storage.table.InMemoryTable

class AddressDatabaseTable : InMemoryTable<Address>("address", { it.id }, { it.businessId }) {

    fun retrieveForBusiness(businessId: String, completion: (List<Address>) -> Unit) = retrieveAll(businessId, completion)

    /** The same rows, looked up by the user they belong to. */
    fun retrieveForUser(userId: String, completion: (List<Address>) -> Unit) =
        InMemoryTable<Address>("address", { it.id }, { it.userId }).retrieveAll(userId, completion)
}
