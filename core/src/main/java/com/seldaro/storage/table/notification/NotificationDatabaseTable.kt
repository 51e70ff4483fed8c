/*
 * Notifications in the shared "notification" table, grouped by their business field.
 */
package com.seldaro.storage.table.notification

import com.seldaro.core.feature.notification.model.Notification
import com.seldaro.storage.table.InMemoryTable

class NotificationDatabaseTable : InMemoryTable<Notification>("notification", { it.id }, { it.business }) {
    fun retrieveForBusiness(businessId: String, completion: (List<Notification>) -> Unit) =
        retrieveAll(businessId, completion)

    // Matches the user field over the rows of every business, not just one business.
    fun retrieveForUser(userId: String, completion: (List<Notification>) -> Unit) =
        completion(retrieveWhere { it.user == userId })
}
