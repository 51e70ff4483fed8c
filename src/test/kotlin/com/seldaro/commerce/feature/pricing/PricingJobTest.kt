/*
 * Drives three pricing handlers through create, update, delete and fetch against the backend, then
 * prices a product with the calculator handler. After each handler call the test waits with
 * eventually on that handler's repository flow, so ids are read only once the previous write shows
 * there. The groups and tiers tests first fetch an unknown key to empty the list and then fetch
 * the real one. The final count then shows only what the backend still holds.
 */
package com.seldaro.commerce.feature.pricing

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.pricing.calculator.handler.PriceCalculatorHandler
import com.seldaro.commerce.feature.pricing.customergroup.handler.CustomerGroupHandler
import com.seldaro.commerce.feature.pricing.schedule.handler.PriceScheduleHandler
import com.seldaro.commerce.feature.pricing.tier.handler.PriceTierHandler
import com.seldaro.commerce.eventually
import com.seldaro.core.feature.pricing.model.PriceCalculationRequest
import com.seldaro.core.feature.pricing.network.CreateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.CreatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.CreatePriceTierRequest
import com.seldaro.core.feature.pricing.network.UpdateCustomerGroupRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceScheduleRequest
import com.seldaro.core.feature.pricing.network.UpdatePriceTierRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class PricingJobTest {
    init { TestStart.ensure() }

    /**
     * Groups and the price calculation share one business id.
     */
    private val business = "business-pricing"

    @Test
    fun `customer groups are created, fetched, updated and deleted`() = runBlocking {
        val groups = CustomerGroupHandler.shared()
        for ((name, percent) in listOf("Trade" to 5.0, "Staff" to 20.0)) {
            groups.createGroup(CreateCustomerGroupRequest(business, name, percent))
            eventually { groups.repository.groups.value.any { it.name == name } }
        }
        // Ids are looked up by name in the repository once both groups show there.
        val (trade, staff) = listOf("Trade", "Staff").map { name -> groups.repository.groups.value.first { it.name == name } }
        groups.updateGroup(UpdateCustomerGroupRequest(trade.id, business, discountPercent = 10.0))
        eventually { groups.repository.groups.value.any { it.discountPercent == 10.0 } }
        groups.deleteGroup(staff.id, business)
        eventually { groups.repository.groups.value.none { it.id == staff.id } }
        // Fetching a business with no groups empties the list, so the later size of 1 comes from
        // the fetch alone: Trade is left after Staff was deleted.
        groups.fetchGroups("business-none")
        eventually { groups.repository.groups.value.isEmpty() }
        groups.fetchGroups(business)
        eventually { groups.repository.groups.value.size == 1 }
        assertEquals(listOf("Trade" to 10.0), groups.repository.groups.value.map { it.name to it.discountPercent })
    }

    @Test
    fun `tiers are created, updated, deleted and fetched by product`() = runBlocking {
        val tiers = PriceTierHandler.shared()
        // Three tiers have minimum quantities 1, 5 and 20. After the 5 tier's price becomes 3.25
        // and the 20 tier is deleted, the two left are (1, 4.0) and (5, 3.25).
        for ((min, price) in listOf(1 to 4.0, 5 to 3.5, 20 to 3.0)) {
            tiers.createTier(CreatePriceTierRequest("product-t", "rule-t", min, price))
            eventually { tiers.repository.tiers.value.any { it.minQuantity == min } }
        }
        // Keyed by minimum quantity, so the tiers to update and delete are picked by quantity.
        val byMin = tiers.repository.tiers.value.filter { it.productId == "product-t" }.associateBy { it.minQuantity }
        tiers.updateTier(UpdatePriceTierRequest(byMin.getValue(5).id, price = 3.25))
        eventually { tiers.repository.tiers.value.any { it.price == 3.25 } }
        tiers.deleteTier(byMin.getValue(20).id)
        eventually { tiers.repository.tiers.value.none { it.minQuantity == 20 && it.productId == "product-t" } }
        tiers.fetchTiersByProduct("product-none")
        eventually { tiers.repository.tiers.value.isEmpty() }
        tiers.fetchTiersByProduct("product-t")
        eventually { tiers.repository.tiers.value.size == 2 }
        assertEquals(setOf(1 to 4.0, 5 to 3.25), tiers.repository.tiers.value.map { it.minQuantity to it.price }.toSet())
    }

    @Test
    fun `a schedule is created, switched on and fetched by product and type, and prices the product`() = runBlocking {
        val schedules = PriceScheduleHandler.shared()
        schedules.createSchedule(CreatePriceScheduleRequest("product-s", "rule-s", "FLASH", false, 6.0))
        eventually { schedules.repository.schedule.value?.productId == "product-s" }
        schedules.updateSchedule(UpdatePriceScheduleRequest(schedules.repository.schedule.value!!.id, "product-s", isActive = true))
        eventually { schedules.repository.schedule.value?.isActive == true }
        schedules.fetchSchedule("product-s", scheduleType = "FLASH")
        // The schedule already has type FLASH and is active before this fetch, so eventually would
        // pass at once. A fixed wait gives the fetch time to land instead.
        delay(300)
        assertEquals("FLASH" to true, schedules.repository.schedule.value.let { it?.scheduleType to it?.isActive })

        val calculator = PriceCalculatorHandler.shared()
        calculator.calculatePrice(PriceCalculationRequest(business, "product-s", 4, 8.0))
        // Waits both for this product's result and for loading to end, so the checks below read a
        // finished calculation.
        eventually { calculator.result.value?.productId == "product-s" && !calculator.isLoading.value }
        // 24.0 matches 4 units at 6.0, the value given to the active schedule, and not 4 at the
        // request's 8.0, which would be 32.0.
        assertEquals(24.0, calculator.result.value?.totalPrice)
        assertEquals(false, calculator.isLoading.value)

        // A schedule the backend does not hold leaves nothing in the repository.
        schedules.fetchSchedule("product-none")
        eventually { schedules.repository.schedule.value == null }
        assertEquals(null, schedules.repository.schedule.value)
    }
}
