package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.inventory.supplier.handler.SupplierHandler
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.DeleteSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.RetrieveSupplierRequest
import com.seldaro.core.feature.inventory.supplier.network.UpdateSupplierRequest

/** Runs a suspending callback-style call and hands back what it reported. */
suspend fun <T> reported(block: suspend ((T) -> Unit) -> Unit): T? {
    var result: T? = null
    block { result = it }
    return result
}

/** A short run of group D's jobs against the backend stand-in. */
suspend fun runGroupDJobs() {
    val businessId = BusinessHandler.shared().getMyBusinessId()
    runSupplierJob(businessId)
}

private suspend fun runSupplierJob(businessId: String) {
    val network = SupplierNetwork.shared()
    val created = network.createAsync(CreateSupplierRequest("Northwind", "orders@northwind.test", "555-0100", businessId))
    println("supplier create: ${created.getOrNull()?.payload}")
    val id = created.getOrNull()?.payload?.id ?: return
    println("supplier update: ${reported { network.update(UpdateSupplierRequest(id, phone = "555-0199"), it) }?.payload}")
    val listed = network.retrieveAsync(RetrieveSupplierRequest(businessId)).getOrNull()?.payload.orEmpty()
    SupplierHandler.shared().repository.emitAllSuppliers(listed)
    println("suppliers: ${SupplierHandler.shared().repository.allSuppliers.value}")
    println("supplier delete: ${network.deleteAsync(DeleteSupplierRequest(id)).isSuccess}")
    println("supplier delete again: ${network.deleteAsync(DeleteSupplierRequest(id)).exceptionOrNull()?.message}")
}
