/*
 * Runs barcodes through the network's create, update, delete and retrieve calls, then loads the
 * retrieved list into the handler's shared repository. The list is read back from allData after a
 * fixed wait.
 */
package com.seldaro.commerce.feature.inventory.barcode

import com.seldaro.commerce.TestStart
import com.seldaro.commerce.feature.inventory.barcode.handler.BarcodeHandler
import com.seldaro.commerce.feature.inventory.barcode.network.BarcodeNetwork
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeRequest
import com.seldaro.core.feature.inventory.network.DeleteBarcodeRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class BarcodeJobTest {
    init { TestStart.ensure() }

    @Test
    fun `barcodes are created, updated, deleted and listed into the handler's repository`() = runBlocking {
        val network = BarcodeNetwork.shared()
        val code = network.createAsync(CreateBarcodeRequest("111", "p1", "barcode-business")).getOrThrow().payload!!
        // This second barcode is the one expected to remain; its result is not checked.
        network.createAsync(CreateBarcodeRequest("222", "p2", "barcode-business"))
        assertEquals("333", network.updateAsync(UpdateBarcodeRequest(code.id, "333", "p1", "barcode-business")).getOrThrow().payload?.barcode)
        // The first delete of the id succeeds.
        assertTrue(network.deleteAsync(DeleteBarcodeRequest(code.id)).isSuccess)
        // A second delete of the same id fails, because nothing is left to remove.
        assertFalse(network.deleteAsync(DeleteBarcodeRequest(code.id)).isSuccess)

        val repository = BarcodeHandler.shared().repository
        // The repository is filled with the backend's list for the business, not with the values
        // created above.
        repository.setAllData(network.retrieveAsync(RetrieveBarcodeRequest("barcode-business")).getOrThrow().payload)
        // The test waits a fixed 100 ms before reading allData instead of polling with eventually.
        delay(100)
        // Only 222 remains: 111 was renamed to 333, and then that record was deleted.
        assertEquals(listOf("222"), repository.allData.value.map { it.barcode })
    }
}
