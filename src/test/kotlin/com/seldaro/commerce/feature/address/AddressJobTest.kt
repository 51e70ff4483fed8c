/*
 * Drives AddressViewModel and AddressHandler against the stub backend that TestStart starts once.
 * The tests cover a full round of create, retrieve, edit to primary, set primary and delete;
 * business addresses; a failed delete; the handler's formatting, validity and primary rules; and
 * location picking. Each setter is followed by a 50 ms pause. List changes that are not awaited
 * through a callback are polled with eventually before they are checked.
 */
package com.seldaro.commerce.feature.address

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.address.handler.AddressHandler
import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.commerce.feature.platform.seed
import com.seldaro.commerce.eventually
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.core.feature.address.network.PinCode
import com.seldaro.commerce.awaitCallback
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class AddressJobTest {
    init { TestStart.ensure() }

    private val rules = AddressHandler.shared()

    @Test
    fun `an address is filled in, created, retrieved, edited to primary, kept as primary and deleted`() = runBlocking {
        // Gives the backend a pincode record for 110001 in Delhi, which findZipCode below finds
        // from the prefix 1100.
        seed("address/pincode", """{"zipCode":"110001","city":"Delhi"}""")
        val viewModel = AddressViewModel()
        viewModel.setHouseNumberForNewAddress("7"); delay(50)
        viewModel.setCityForNewAddress("Delhi"); delay(50)
        viewModel.setPinCodeForNewAddress("110001"); delay(50)
        // "11x" is not a whole number, and the next line checks that the zip code is still 110001.
        viewModel.setPinCodeForNewAddress("11x"); delay(50)
        assertEquals(110001L, viewModel.newAddress.value.zipCode)
        assertTrue(awaitCallback { viewModel.create(it) })
        assertEquals(listOf("Delhi"), awaitCallback<List<PinCode>> { done -> viewModel.findZipCode("1100") { done(it) } }.map { it.city })

        // A second view model reads the address back through retrieve instead of reusing the first
        // one's state.
        val fresh = AddressViewModel()
        awaitCallback<Unit> { done -> fresh.retrieve { done(Unit) } }
        eventually { fresh.allAddress.value.any { it.house == "7" } }
        val created = fresh.allAddress.value.first { it.house == "7" }
        fresh.setEditAddress(created); delay(50)
        fresh.setStatePrimaryEditAddress(true); delay(50)
        // update takes no callback, so the next line polls until some listed address has isPrimary
        // equal to 1.
        fresh.update()
        eventually { fresh.allAddress.value.any { it.isPrimary == 1 } }
        // The handler's primary address for the customer must be the one just edited.
        assertEquals(created.id, rules.getPrimaryAddressForCustomer()?.id)

        awaitCallback<Unit> { done -> fresh.setPrimaryAddress(created) { done(Unit) } }
        // A third view model, loading the primary address on its own, must also find the created
        // address.
        assertEquals(created.id, awaitCallback<Address?> { done -> AddressViewModel().loadPrimaryAddress(done) }?.id)

        assertTrue(awaitCallback { fresh.delete(created.id, it) })
        eventually { fresh.allAddress.value.none { it.id == created.id } }
        assertTrue(fresh.allAddress.value.none { it.id == created.id })
        // Retrieving again lists from the local table, which no longer holds it.
        awaitCallback<Unit> { done -> fresh.retrieve { done(Unit) } }
        // The pause gives a late list update time to arrive before the absence is checked again.
        delay(200)
        assertTrue(fresh.allAddress.value.none { it.id == created.id })
    }

    @Test
    fun `business addresses are created for the signed-in business and listed by it`() = runBlocking {
        val viewModel = AddressViewModel()
        viewModel.setCityForNewAddress("Pune"); delay(50)
        // createBusinessAddress takes no callback, so the listing below is polled until Pune
        // appears.
        viewModel.createBusinessAddress()
        awaitCallback<Unit> { done -> viewModel.retrieveBusinessAddress("business-1") { done(Unit) } }
        eventually { viewModel.allAddress.value.any { it.city == "Pune" } }
        // Every listed address, not only the new one, must belong to business-1, the business
        // TestStart signs in.
        assertTrue(viewModel.allAddress.value.all { it.businessId == "business-1" })
    }

    @Test
    fun `deleting an address the backend does not hold reports false and ends the loading`() = runBlocking {
        val viewModel = AddressViewModel()
        // A failed delete must report false through the callback and also leave isLoading false.
        assertFalse(awaitCallback { viewModel.delete("no-such-address", it) })
        assertFalse(viewModel.isLoading.value)
    }

    @Test
    fun `the one-line form, validity and primary choice follow the handler's rules`() {
        val address = Address(house = "7", area = "", city = "Delhi", state = "DL", zipCode = 0)
        // The empty area leaves no gap: house, city and state are joined as "7 Delhi DL", and null
        // gives an empty string.
        assertEquals("7 Delhi DL", rules.formatAddressOneLine(address))
        assertEquals("", rules.formatAddressOneLine(null))
        // A zip code of 0 is invalid. With 110001 the address becomes valid, and an empty city
        // makes it invalid again.
        assertFalse(rules.isAddressValid(address))
        assertTrue(rules.isAddressValid(address.copy(zipCode = 110001)))
        assertFalse(rules.isAddressValid(address.copy(city = "", zipCode = 110001)))
        val first = Address(id = "a"); val flagged = Address(id = "b", isPrimary = 1)
        // The row with isPrimary 1 wins even though it is second. With isPrimary 2 on the other
        // row, the first row "a" is chosen, and an empty list gives null.
        assertEquals("b", rules.selectPrimaryAddress(listOf(first, flagged))?.id)
        assertEquals("a", rules.selectPrimaryAddress(listOf(first, first.copy(id = "c", isPrimary = 2)))?.id)
        assertNull(rules.selectPrimaryAddress(emptyList()))
    }

    @Test
    fun `picking a location clears the new address's own location`() = runBlocking {
        val viewModel = AddressViewModel()
        viewModel.setNewAddress(Address(location = LocationCoordinate(coordinates = listOf(1.0, 2.0)))); delay(50)
        viewModel.setPickedLocation(LocationCoordinate(coordinates = listOf(3.0, 4.0))); delay(50)
        // The picked location replaces the new address's own coordinates, which end up empty, and
        // is kept separately in pickedLocation.
        assertTrue(viewModel.newAddress.value.location.coordinates.isEmpty())
        assertEquals(listOf(3.0, 4.0), viewModel.pickedLocation.value?.coordinates)
    }
}
