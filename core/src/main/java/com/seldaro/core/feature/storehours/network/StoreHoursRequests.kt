/*
 * Request bodies for the store hours, holiday and special-hours endpoints, three per resource: a
 * retrieve keyed by business and store, a create, and an update keyed by id and business. Each
 * create carries every field of the matching model except id. Schedules travel as the model's
 * DaySchedule, so day numbering and time text follow that class.
 */
package com.seldaro.core.feature.storehours.network

import com.seldaro.core.feature.storehours.model.DaySchedule
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStoreHoursRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class CreateStoreHoursRequest(
    val businessId: String = "",
    val storeId: String = "",
    val timezone: String = "UTC",
    val is24Hours: Boolean = false,
    val isTemporarilyClosed: Boolean = false,
    val closedMessage: String = "",
    val schedule: List<DaySchedule> = emptyList(),
)

/**
 * Every field but the two ids is nullable and defaults to null, so an instance built with named
 * arguments holds only the fields the caller set. storeId is not part of an update.
 */
@Serializable
data class UpdateStoreHoursRequest(
    val id: String = "",
    val businessId: String = "",
    val timezone: String? = null,
    val is24Hours: Boolean? = null,
    val isTemporarilyClosed: Boolean? = null,
    val closedMessage: String? = null,
    val schedule: List<DaySchedule>? = null,
)

@Serializable
data class RetrieveStoreHolidayRequest(val businessId: String = "", val storeId: String = "")

@Serializable
data class CreateStoreHolidayRequest(
    val businessId: String = "",
    val storeId: String = "",
    val name: String = "",
    val date: String = "",
    val isRecurring: Boolean = false,
    val isClosed: Boolean = true,
    val specialHours: DaySchedule? = null,
)

/**
 * specialHours is nullable in both create and update, so in an update a null cannot be told apart
 * from leaving the field unset.
 */
@Serializable
data class UpdateStoreHolidayRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String? = null,
    val date: String? = null,
    val isRecurring: Boolean? = null,
    val isClosed: Boolean? = null,
    val specialHours: DaySchedule? = null,
)

@Serializable
data class RetrieveSpecialHoursRequest(val businessId: String = "", val storeId: String = "")

/**
 * isActive defaults to true, so the request holds an active period unless the caller passes false.
 */
@Serializable
data class CreateSpecialHoursRequest(
    val businessId: String = "",
    val storeId: String = "",
    val name: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val isActive: Boolean = true,
    val schedule: List<DaySchedule> = emptyList(),
)

@Serializable
data class UpdateSpecialHoursRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val isActive: Boolean? = null,
    val schedule: List<DaySchedule>? = null,
)
