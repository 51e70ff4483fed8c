/*
 * Tag rows in the shared "tag" table, grouped by businessId.
 */
package com.seldaro.storage.table.inventory.tag

import com.seldaro.core.feature.inventory.tag.model.Tag
import com.seldaro.storage.table.InMemoryTable

class TagDatabaseTable : InMemoryTable<Tag>("tag", { it.id }, { it.businessId }) {

    // The callback follows the insert and runs even when rows is null.
    fun insert(rows: List<Tag>?, completion: () -> Unit) {
        insert(rows)
        completion()
    }

    fun retrieve(businessId: String, completion: (List<Tag>) -> Unit) = retrieveAll(businessId, completion)
}
