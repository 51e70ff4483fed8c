/*
 * Checks store hours, holidays and special hours in two ways. One test round-trips each through
 * its shared handler and the backend, clearing the repository and refetching to prove the values
 * were stored. Two tests call the availability checker directly on built models to pin its rules
 * and their order of precedence. Every date is today's UTC date, and the weekday used in schedules
 * is derived from it, so the expected reasons hold on any day the tests run.
 */
package com.seldaro.commerce.feature.storehours

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.eventually
import com.seldaro.commerce.feature.storehours.handler.SpecialHoursHandler
import com.seldaro.commerce.feature.storehours.handler.StoreAvailabilityChecker
import com.seldaro.commerce.feature.storehours.handler.StoreHolidayHandler
import com.seldaro.commerce.feature.storehours.handler.StoreHoursHandler
import com.seldaro.core.feature.storehours.model.DaySchedule
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.feature.storehours.network.CreateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.CreateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.CreateStoreHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateSpecialHoursRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHolidayRequest
import com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StoreHoursJobTest {
    init { TestStart.ensure() }

    private val today = LocalDate.now(ZoneOffset.UTC)
    /**
     * DayOfWeek numbers Monday 1 through Sunday 7, and % 7 maps this onto the 0..6 schedule index
     * with Sunday as 0: Sunday 7 gives 0 and Monday 1 gives 1.
     */
    private val weekday = today.dayOfWeek.value % 7
    /**
     * A schedule open 00:00 to 23:59 on all seven days, so regular hours alone always report the
     * store open.
     */
    private val allDay = (0..6).map { DaySchedule(it, true, "00:00", "23:59") }
    private val checker = StoreAvailabilityChecker.shared()

    @Test
    fun `hours, holidays and special hours are kept on the backend and decide availability`() = runBlocking {
        val hours = StoreHoursHandler.shared()
        hours.createConfig(CreateStoreHoursRequest("h-business", "h-store", schedule = allDay))
        eventually { hours.repository.config.value?.businessId == "h-business" }
        val id = hours.repository.config.value!!.id
        hours.updateConfig(UpdateStoreHoursRequest(id, "h-business", is24Hours = true))
        eventually { hours.repository.config.value?.is24Hours == true }
        // Clearing before the fetch means the config read next can only have come from the
        // backend.
        hours.repository.clear()
        hours.fetchConfig("h-business", "h-store")
        eventually { hours.repository.config.value != null }
        val config = hours.repository.config.value!!
        // With is24Hours set and nothing else in force, the checker reports "Open 24 hours".
        assertEquals("Open 24 hours", checker.check(config).reason)

        val holidays = StoreHolidayHandler.shared()
        holidays.createHoliday(CreateStoreHolidayRequest("h-business", "h-store", "Founders day", today.toString()))
        eventually { holidays.repository.holidays.value.size == 1 }
        holidays.repository.clear()
        holidays.fetchHolidays("h-business", "h-store")
        eventually { holidays.repository.holidays.value.size == 1 }
        val holiday = holidays.repository.holidays.value.single()
        // A closed holiday dated today overrides 24-hour opening, and its name goes into the
        // reason.
        assertEquals("Holiday: Founders day", checker.check(config, holidays.repository.holidays.value).reason)
        holidays.updateHoliday(UpdateStoreHolidayRequest(holiday.id, "h-business", name = "Open day", isClosed = false))
        eventually { holidays.repository.holidays.value.single().name == "Open day" }
        holidays.deleteHoliday(holiday.id, "h-business")
        eventually { holidays.repository.holidays.value.isEmpty() }
        assertTrue(holidays.repository.holidays.value.isEmpty())

        val special = SpecialHoursHandler.shared()
        val closedToday = listOf(DaySchedule(weekday, isOpen = false))
        // The period covers today only and marks today's weekday closed, so it applies on the day
        // of the run.
        special.createSpecialHours(CreateSpecialHoursRequest("h-business", "h-store", "Stocktake", today.toString(), today.toString(), schedule = closedToday))
        eventually { special.getRepository().specialHours.value.size == 1 }
        special.getRepository().clear()
        special.fetchSpecialHours("h-business", "h-store")
        eventually { special.getRepository().specialHours.value.size == 1 }
        val period = special.getRepository().specialHours.value.single()
        assertEquals("Special hours (closed): Stocktake", checker.check(config, specialHours = listOf(period)).reason)
        special.updateSpecialHours(UpdateSpecialHoursRequest(period.id, "h-business", isActive = false))
        eventually { special.getRepository().specialHours.value.single().isActive.not() }
        // Once the period is inactive the checker ignores it, and the 24-hour rule decides again.
        assertEquals("Open 24 hours", checker.check(config, specialHours = special.getRepository().specialHours.value).reason)
        special.deleteSpecialHours(period.id, "h-business")
        eventually { special.getRepository().specialHours.value.isEmpty() }
        assertTrue(special.getRepository().specialHours.value.isEmpty())
    }

    @Test
    fun `a temporary closure wins over a holiday, a closed holiday over special hours, closed special hours over 24 hours`() {
        // A store open 24 hours every day, so any other result must come from a closure, holiday
        // or special period.
        val store = StoreHours(is24Hours = true, schedule = allDay)
        val holiday = StoreHoliday(name = "Fest", date = today.toString(), isClosed = true)
        val special = SpecialHours(name = "Works", startDate = today.minusDays(1).toString(), endDate = today.toString(), schedule = listOf(DaySchedule(weekday, isOpen = false)))
        // A temporary closure outranks a holiday, and its closedMessage is used as the reason when
        // one is set; without one the next line expects the default text.
        assertEquals("Away", checker.check(store.copy(isTemporarilyClosed = true, closedMessage = "Away"), listOf(holiday)).reason)
        assertEquals("Temporarily closed", checker.check(store.copy(isTemporarilyClosed = true)).reason)
        // Given both a closed holiday and a closed special period today, the holiday wins.
        assertEquals("Holiday: Fest", checker.check(store, listOf(holiday), listOf(special)).reason)
        assertEquals("Special hours (closed): Works", checker.check(store, specialHours = listOf(special)).reason)
        // A special period for other days, or ended yesterday, leaves the regular rules in force.
        val otherDay = special.copy(schedule = listOf(DaySchedule((weekday + 1) % 7, isOpen = false)))
        assertEquals("Open 24 hours", checker.check(store, specialHours = listOf(otherDay)).reason)
        assertEquals("Open 24 hours", checker.check(store, specialHours = listOf(special.copy(endDate = today.minusDays(1).toString()))).reason)
    }

    @Test
    fun `recurring holidays match month and day, an open holiday without hours falls through, bad times and breaks close`() {
        // An unknown timezone id does not stop the checks; the assertions below still expect
        // today's UTC date to be matched.
        val store = StoreHours(timezone = "Nowhere/Invalid", schedule = allDay)
        val lastYear = StoreHoliday(name = "Yearly", date = today.minusYears(1).toString(), isRecurring = true)
        // A recurring holiday matches by month and day, so last year's date still counts today.
        assertEquals("Holiday: Yearly", checker.check(store, listOf(lastYear)).reason)
        // The same date without isRecurring is a past day and does not apply, leaving "Regular
        // hours".
        assertEquals("Regular hours", checker.check(store, listOf(lastYear.copy(isRecurring = false))).reason)
        // An open holiday with no hours of its own falls through to the regular schedule.
        assertEquals("Regular hours", checker.check(store, listOf(lastYear.copy(date = today.toString(), isClosed = false))).reason)

        val badTime = DaySchedule(weekday, true, "nine", "17:00")
        // A start time that cannot be parsed closes the day rather than raising an error.
        assertFalse(checker.check(store.copy(schedule = listOf(badTime))).isOpen)
        // A break covering the whole open span leaves no open minute, so the store is closed.
        val allBreak = DaySchedule(weekday, true, "00:00", "23:59", breakStart = "00:00", breakEnd = "23:59")
        assertFalse(checker.check(store.copy(schedule = listOf(allBreak))).isOpen)
        // If the schedule holds only tomorrow's weekday, today has no entry and the reason is
        // "Closed today".
        assertEquals("Closed today", checker.check(store.copy(schedule = listOf(DaySchedule((weekday + 1) % 7, true, "00:00", "23:59")))).reason)
    }
}
