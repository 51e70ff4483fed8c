/*
 * Offers pure helpers over a list of bin assignments, with its repository and shared instance both
 * taken from the SeldaroKoin container.
 */
package com.seldaro.commerce.feature.inventory.binAssignment.handler

import com.seldaro.commerce.feature.inventory.binAssignment.repository.BinAssignmentRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.location.model.BinAssignment
import com.seldaro.core.handler.DomainHandler

/**
 * Use cases for precise storage locations (SKU ↔ bin).
 */
class BinAssignmentHandler : DomainHandler<Any>() {
    val repository: BinAssignmentRepository = SeldaroKoin.get()

    /**
     * The primary bin is the first entry whose isPrimary is 1; an empty list or one with no such
     * entry gives null.
     */
    fun primaryAssignmentForProduct(assignments: List<BinAssignment>): BinAssignment? =
        assignments.firstOrNull { it.isPrimary == 1 }

    /**
     * Adds up quantity across all entries; an empty list gives 0.
     */
    fun totalQuantity(assignments: List<BinAssignment>): Long =
        assignments.sumOf { it.quantity }

    companion object {
        fun shared(): BinAssignmentHandler = SeldaroKoin.get()
    }
}
