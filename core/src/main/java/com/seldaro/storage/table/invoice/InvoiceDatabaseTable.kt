/*
 * Customer invoices in the shared "invoice" table, keyed by id and grouped by businessId. insert
 * reports through its callback after storing, and retrieve passes on one business's invoices.
 */
package com.seldaro.storage.table.invoice

import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.storage.table.InMemoryTable

class InvoiceDatabaseTable : InMemoryTable<CustomerInvoice>("invoice", { it.id }, { it.businessId }) {

    fun insert(rows: List<CustomerInvoice>?, completion: () -> Unit) {
        insert(rows)
        completion()
    }

    fun retrieve(businessId: String, completion: (List<CustomerInvoice>) -> Unit) = retrieveAll(businessId, completion)
}
