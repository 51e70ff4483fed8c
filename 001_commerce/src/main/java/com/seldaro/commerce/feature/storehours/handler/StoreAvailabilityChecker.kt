/*
 * Decides whether a store is open at this moment from its weekly schedule, holidays and
 * special-hour periods. check turns the current instant into the store's local date and time, then
 * tries each override stage in turn, and each stage either returns a result or falls through to
 * the next. The private helpers match holidays and special-hour periods by comparing ISO date
 * strings, and test a local time against a DaySchedule's open, close and break times. The checker
 * keeps no state between calls, and shared() obtains an instance from the Koin container.
 */
package com.seldaro.commerce.feature.storehours.handler

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.storehours.model.DaySchedule
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.log.SeldaroLogger
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Checks whether a store is currently open based on schedule,
 * holidays, special hours, and timezone.
 *
 * Priority order:
 *  1. Permanent flags (isTemporarilyClosed)
 *  2. Holiday override (closed or special hours)
 *  3. Active special hours period
 *  4. 24-hour flag
 *  5. Regular weekly schedule
 */
class StoreAvailabilityChecker {
    /**
     * reason is display text for the stage that decided the result; currentSchedule is set only
     * when a time window was tested, and stays null for closures and the 24-hour case.
     */
    data class AvailabilityResult(
        val isOpen: Boolean,
        val reason: String,
        val currentSchedule: DaySchedule? = null,
    )

    fun check(
        storeHours: StoreHours,
        holidays: List<StoreHoliday> = emptyList(),
        specialHours: List<SpecialHours> = emptyList(),
    ): AvailabilityResult {
        /**
         * An unparseable zone id falls back to UTC instead of throwing, so check always returns a
         * result.
         */
        val timeZone =
            try {
                TimeZone.of(storeHours.timezone)
            } catch (
                _: Exception,
            ) {
                SeldaroLogger.e(
                    TAG,
                    "Invalid timezone '${storeHours.timezone}', falling back to UTC",
                )
                TimeZone.UTC
            }

        val now = Clock.System.now().toLocalDateTime(timeZone)
        val today = now.date
        /**
         * The weekday index computed next maps Monday's ordinal 0 to 1 and Sunday's ordinal 6 to
         * (6+1)%7 = 0, which is the numbering the schedule entries' dayOfWeek is compared against.
         */
        val currentTime = now.time
        // Convert DayOfWeek ordinal (0=Monday) to our format (0=Sunday)
        val dayOfWeek = (today.dayOfWeek.ordinal + 1) % 7

        // 1. Check permanent temporary closure
        if (storeHours.isTemporarilyClosed) {
            // A blank closedMessage is replaced by the default text.
            return AvailabilityResult(
                isOpen = false,
                reason = storeHours.closedMessage.ifBlank { "Temporarily closed" },
            )
        }

        // 2. Check today against holidays
        val todayHoliday = findHolidayForDate(holidays, today)
        if (todayHoliday != null) {
            if (todayHoliday.isClosed) {
                return AvailabilityResult(
                    isOpen = false,
                    reason = "Holiday: ${todayHoliday.name}",
                )
            }
            // Holiday with special hours
            val holidayHours = todayHoliday.specialHours
            // A holiday that is neither closed nor carries special hours does not decide anything,
            // so control continues to the special-hours and regular stages.
            if (holidayHours != null) {
                val isOpen = isTimeWithinSchedule(currentTime, holidayHours)
                return AvailabilityResult(
                    isOpen = isOpen,
                    reason = "Holiday hours: ${todayHoliday.name}",
                    currentSchedule = holidayHours,
                )
            }
        }

        // 3. Check active special hours period
        val activeSpecial = findActiveSpecialHours(specialHours, today)
        if (activeSpecial != null) {
            // Only the first entry for this weekday is used.
            val schedule = activeSpecial.schedule.find { it.dayOfWeek == dayOfWeek }
            if (schedule == null) {
                // No special hours for this day: fall back to the regular schedule
            } else if (!schedule.isOpen) {
                return AvailabilityResult(
                    isOpen = false,
                    reason = "Special hours (closed): ${activeSpecial.name}",
                )
            } else {
                val isOpen = isTimeWithinSchedule(currentTime, schedule)
                return AvailabilityResult(
                    isOpen = isOpen,
                    reason = "Special hours: ${activeSpecial.name}",
                    currentSchedule = schedule,
                )
            }
        }

        // 4. 24-hour stores are always open
        if (storeHours.is24Hours) {
            return AvailabilityResult(isOpen = true, reason = "Open 24 hours")
        }

        // 5. Regular weekly schedule
        val todaySchedule = storeHours.schedule.find { it.dayOfWeek == dayOfWeek }
        /**
         * A weekday with no schedule entry is treated the same as one marked closed.
         */
        if (todaySchedule == null || !todaySchedule.isOpen) {
            return AvailabilityResult(isOpen = false, reason = "Closed today")
        }

        val isOpen = isTimeWithinSchedule(currentTime, todaySchedule)
        return AvailabilityResult(
            isOpen = isOpen,
            reason = "Regular hours",
            currentSchedule = todaySchedule,
        )
    }

    private fun findHolidayForDate(
        holidays: List<StoreHoliday>,
        date: LocalDate,
    ): StoreHoliday? {
        // date.toString() gives a zero-padded ISO date, so substring(5) always yields the "MM-dd"
        // part.
        val dateStr = date.toString() // ISO format: "yyyy-MM-dd"
        val monthDayStr = dateStr.substring(5) // "MM-dd" for recurring matching

        // When several holidays match, the first one in the list wins.
        return holidays.find { holiday ->
            if (holiday.isRecurring) {
                // Match by month-day pattern (e.g., "12-25" matches any year's Dec 25)
                val parts = holiday.date.split("-")
                // A recurring holiday whose date does not split into three dash-separated parts
                // can only match on the exact full date string.
                if (parts.size == 3) {
                    val holidayMonthDay = "${parts[1]}-${parts[2]}"
                    holidayMonthDay == monthDayStr
                } else {
                    holiday.date == dateStr
                }
            } else {
                holiday.date == dateStr
            }
        }
    }

    private fun findActiveSpecialHours(
        specialHours: List<SpecialHours>,
        date: LocalDate,
    ): SpecialHours? {
        val dateStr = date.toString()
        // Plain string comparison orders ISO dates correctly because they are zero-padded. Both
        // bounds are inclusive, and the first active period that matches wins.
        return specialHours.find { sh ->
            sh.isActive && sh.startDate <= dateStr && sh.endDate >= dateStr
        }
    }

    private fun isTimeWithinSchedule(
        currentTime: LocalTime,
        schedule: DaySchedule,
    ): Boolean {
        // If the open or close time cannot be parsed, the store counts as not open.
        val openTime = parseTime(schedule.openTime) ?: return false
        val closeTime = parseTime(schedule.closeTime) ?: return false
        val breakStart = schedule.breakStart?.let { parseTime(it) }
        val breakEnd = schedule.breakEnd?.let { parseTime(it) }

        // Check break period
        if (breakStart != null && breakEnd != null) {
            // The break is half-open: at breakStart the store is closed, and at breakEnd it is
            // open again. The break is ignored unless both of its ends parse.
            if (currentTime >= breakStart && currentTime < breakEnd) {
                return false
            }
        }

        // The open time is inclusive and the close time exclusive. For example, with 09:00 to
        // 17:00, 09:00 is open and 17:00 is closed.
        return currentTime >= openTime && currentTime < closeTime
    }

    private fun parseTime(time: String): LocalTime? =
        try {
            val parts = time.split(":")
            // Only the hour and minute fields are read, so any seconds are ignored. A missing
            // colon, a non-numeric part or an out-of-range value throws, and the catch turns that
            // into a logged null.
            LocalTime(parts[0].toInt(), parts[1].toInt())
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "Failed to parse time '$time': ${e.message}")
            null
        }

    companion object {
        private const val TAG = "StoreAvailabilityChecker"

        fun shared(): StoreAvailabilityChecker = SeldaroKoin.get<StoreAvailabilityChecker>()
    }
}
