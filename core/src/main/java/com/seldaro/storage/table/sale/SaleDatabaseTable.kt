/*
 * Sale rows in the shared "sale" table, grouped by businessId.
 */
package com.seldaro.storage.table.sale

import com.seldaro.core.feature.sale.model.Sale
import com.seldaro.storage.table.InMemoryTable

class SaleDatabaseTable : InMemoryTable<Sale>("sale", { it.id }, { it.businessId })
