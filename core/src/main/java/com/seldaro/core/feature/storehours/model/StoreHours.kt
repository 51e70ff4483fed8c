package com.seldaro.core.feature.storehours.model

import kotlinx.serialization.Serializable

/** One day of a schedule; [dayOfWeek] counts from 0 = Sunday, times are "HH:mm". */
@Serializable
data class DaySchedule(
    val dayOfWeek: Int = 0,
    val isOpen: Boolean = false,
    val openTime: String = "",
    val closeTime: String = "",
    val breakStart: String? = null,
    val breakEnd: String? = null,
)

/** A store's weekly opening hours and its standing flags. */
@Serializable
data class StoreHours(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val timezone: String = "UTC",
    val is24Hours: Boolean = false,
    val isTemporarilyClosed: Boolean = false,
    val closedMessage: String = "",
    val schedule: List<DaySchedule> = emptyList(),
)

/** A holiday on [date] ("yyyy-MM-dd"; every year when recurring): closed, or open on its own hours. */
@Serializable
data class StoreHoliday(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val name: String = "",
    val date: String = "",
    val isRecurring: Boolean = false,
    val isClosed: Boolean = true,
    val specialHours: DaySchedule? = null,
)

/** A period from [startDate] to [endDate] ("yyyy-MM-dd") with its own weekly schedule. */
@Serializable
data class SpecialHours(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val name: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val isActive: Boolean = true,
    val schedule: List<DaySchedule> = emptyList(),
)
