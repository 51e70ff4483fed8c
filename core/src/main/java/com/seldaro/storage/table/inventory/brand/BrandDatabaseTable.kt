/*
 * Brand rows in the shared "brand" table, keyed by id and grouped by businessId.
 */
package com.seldaro.storage.table.inventory.brand

import com.seldaro.core.feature.inventory.brand.model.Brand
import com.seldaro.storage.table.InMemoryTable

class BrandDatabaseTable : InMemoryTable<Brand>("brand", { it.id }, { it.businessId })
