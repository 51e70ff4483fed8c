/*
 * Runs the CRUD calls of the colour, size, unit-of-measure and discount networks against one
 * shared business id. Every list is expected to hold only the records the test created, so the
 * checks depend on nothing else being stored for that business. A second delete of a colour shows
 * how a missing record is reported.
 */
package com.seldaro.commerce.feature.inventory.network

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.network.discount.DiscountNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.ProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.size.SizeNetwork
import com.seldaro.commerce.feature.inventory.network.uom.UOMNetwork
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.color.network.CreateColorRequest
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorRequest
import com.seldaro.core.feature.inventory.color.network.UpdateColorRequest
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteColorRequest
import com.seldaro.core.feature.inventory.network.DeleteDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteSizeRequest
import com.seldaro.core.feature.inventory.network.DeleteUOMRequest
import com.seldaro.core.feature.inventory.size.network.CreateSizeRequest
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeRequest
import com.seldaro.core.feature.inventory.uom.network.CreateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AttributeCrudJobTest {
    init { TestStart.ensure() }

    /**
     * Both tests use this business id, so their lists must not pick up each other's records.
     */
    private val b = "crud-business"

    @Test
    fun `colours are created, renamed, listed and deleted, and a second delete fails with the server's 404`() = runBlocking {
        val colors = ProductColorNetwork.shared()
        // The created colour's id is reused for the update and both deletes.
        val red = colors.createAsync(CreateColorRequest("Red", "#f00", b)).getOrThrow().payload!!
        // The update call returns the renamed record as its payload.
        assertEquals("Crimson", colors.updateAsync(UpdateColorRequest(red.id, "Crimson", "#dc143c", b)).getOrThrow().payload?.name)
        // A single Crimson entry shows that the rename replaced Red instead of adding a record.
        assertEquals(listOf("Crimson"), colors.retrieveAsync(RetrieveProductColorRequest(b)).getOrThrow().payload?.map { it.name })
        assertTrue(colors.deleteAsync(DeleteColorRequest(red.id)).isSuccess)
        // The colour is already gone, so this delete fails.
        val again = colors.deleteAsync(DeleteColorRequest(red.id)).exceptionOrNull()
        // assertIs smart-casts again to ApiError.Server, so its status can be read on the next
        // line.
        assertIs<ApiError.Server>(again)
        assertEquals(404, again.status)
    }

    @Test
    fun `sizes, units and discounts are created, listed and deleted`() = runBlocking {
        // Each create's payload is kept so its id can be deleted later.
        val size = SizeNetwork.shared().createAsync(CreateSizeRequest("M", "Medium", b)).getOrThrow().payload!!
        val unit = UOMNetwork.shared().createAsync(CreateUOMRequest("kg", "Kilogram", b)).getOrThrow().payload!!
        val discount = DiscountNetwork.shared().createAsync(CreateDiscountRequest("Summer", "10%", b)).getOrThrow().payload!!
        // Each list holds only the one record made above for the business.
        assertEquals(listOf("M"), SizeNetwork.shared().retrieveAsync(RetrieveSizeRequest(b)).getOrThrow().payload?.map { it.name })
        assertEquals(listOf("kg"), UOMNetwork.shared().retrieveAsync(RetrieveUOMRequest(b)).getOrThrow().payload?.map { it.name })
        assertEquals(listOf("Summer"), DiscountNetwork.shared().retrieveAsync(RetrieveDiscountRequest(b)).getOrThrow().payload?.map { it.name })
        // Each delete reports success for an id that exists.
        assertTrue(SizeNetwork.shared().deleteAsync(DeleteSizeRequest(size.id)).isSuccess)
        assertTrue(UOMNetwork.shared().deleteAsync(DeleteUOMRequest(unit.id)).isSuccess)
        assertTrue(DiscountNetwork.shared().deleteAsync(DeleteDiscountRequest(discount.id)).isSuccess)
        // After its record is deleted, the size list comes back empty rather than null.
        assertEquals(emptyList(), SizeNetwork.shared().retrieveAsync(RetrieveSizeRequest(b)).getOrThrow().payload)
    }
}
