package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.inventory.barcode.handler.BarcodeHandler
import com.seldaro.commerce.feature.inventory.barcode.network.BarcodeNetwork
import com.seldaro.commerce.feature.inventory.offer.viewModel.OfferViewModel
import com.seldaro.core.feature.inventory.barCode.network.CreateBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.RetrieveBarcodeRequest
import com.seldaro.core.feature.inventory.barCode.network.UpdateBarcodeRequest
import com.seldaro.core.feature.inventory.network.DeleteBarcodeRequest
import com.seldaro.example.awaitCallback
import kotlinx.coroutines.delay

/** Offers through their view model; barcodes through their network and the handler's repository. */
suspend fun runOfferAndBarcodeJobs() {
    val business = BusinessHandler.shared().business.value
    val offers = OfferViewModel(business = business)
    println("offers: create Festive ${awaitCallback<Boolean> { offers.create("Festive", "100", "999", "100 off above 999", it) }}")
    println("offers: create Weekend ${awaitCallback<Boolean> { offers.create("Weekend", "50", "499", "50 off above 499", it) }}")
    val weekend = offers.allData.value.first { it.name == "Weekend" }
    println("offers: update Weekend ${awaitCallback<Boolean> { offers.update("Weekend", weekend.id!!, "75", "499", "75 off above 499", it) }}")
    println("offers: update unknown ${awaitCallback<Boolean> { offers.update("X", "no-such-offer", "1", "1", "", it) }}")
    awaitCallback<Unit> { done -> offers.deleteOffer(offers.allData.value.first { it.name == "Festive" }.id!!) { done(Unit) } }
    val fresh = OfferViewModel(business = business)
    fresh.retrieve()
    delay(300)
    println("offers: listed ${fresh.allData.value.map { "${it.name} ${it.offerAmount} off above ${it.minimumAmount}" }}")
    fresh.loadMedia(weekend.id!!)
    delay(100)
    println("offers: media file of the selected offer ${fresh.mediaFile.value?.name}")

    val barcodes = BarcodeNetwork.shared()
    val b = business.id
    val first = barcodes.createAsync(CreateBarcodeRequest("8901234567890", "p-kettle", b)).getOrThrow().payload!!
    barcodes.createAsync(CreateBarcodeRequest("8901234567891", "p-lamp", b))
    println("barcodes: update ${barcodes.updateAsync(UpdateBarcodeRequest(first.id, "8901234567899", "p-kettle", b)).getOrThrow().payload?.barcode}")
    println("barcodes: delete ${barcodes.deleteAsync(DeleteBarcodeRequest(first.id)).isSuccess}, again ${barcodes.deleteAsync(DeleteBarcodeRequest(first.id)).isSuccess}")
    val repository = BarcodeHandler.shared().repository
    repository.setAllData(barcodes.retrieveAsync(RetrieveBarcodeRequest(b)).getOrThrow().payload)
    delay(100)
    println("barcodes: listed ${repository.allData.value.map { "${it.barcode} for ${it.productId}" }}")
}
