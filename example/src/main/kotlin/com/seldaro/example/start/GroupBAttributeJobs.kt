package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.inventory.handler.CouponHandler
import com.seldaro.commerce.feature.inventory.handler.InventoryHandler
import com.seldaro.commerce.feature.inventory.network.coupon.CouponNetwork
import com.seldaro.commerce.feature.inventory.network.discount.DiscountNetwork
import com.seldaro.commerce.feature.inventory.network.inventory.InventoryNetwork
import com.seldaro.commerce.feature.inventory.network.product_color.ProductColorNetwork
import com.seldaro.commerce.feature.inventory.network.size.SizeNetwork
import com.seldaro.commerce.feature.inventory.network.uom.UOMNetwork
import com.seldaro.commerce.feature.inventory.viewModel.tag.TagViewModel
import com.seldaro.core.feature.inventory.color.network.CreateColorRequest
import com.seldaro.core.feature.inventory.color.network.RetrieveProductColorRequest
import com.seldaro.core.feature.inventory.color.network.UpdateColorRequest
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponRequest
import com.seldaro.core.feature.inventory.discount.network.CreateDiscountRequest
import com.seldaro.core.feature.inventory.discount.network.RetrieveDiscountRequest
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryRequest
import com.seldaro.core.feature.inventory.network.DeleteColorRequest
import com.seldaro.core.feature.inventory.network.DeleteDiscountRequest
import com.seldaro.core.feature.inventory.network.DeleteSizeRequest
import com.seldaro.core.feature.inventory.network.DeleteUOMRequest
import com.seldaro.core.feature.inventory.size.network.CreateSizeRequest
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeRequest
import com.seldaro.core.feature.inventory.size.network.UpdateSizeRequest
import com.seldaro.core.feature.inventory.uom.network.CreateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMRequest
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMRequest
import com.seldaro.example.awaitCallback
import kotlinx.coroutines.delay

/** Tags through their view model; colours, sizes, units, discounts, coupons and stock through their networks and handlers. */
suspend fun runAttributeJobs() {
    val business = BusinessHandler.shared().business.value
    val b = business.id

    val tags = TagViewModel(business)
    println("tags: create Organic ${awaitCallback<Boolean> { tags.createNewTag("Organic", "Grown without pesticides", it) }}")
    println("tags: create Local ${awaitCallback<Boolean> { tags.createNewTag("Local", "From nearby farms", it) }}")
    val local = tags.allTag.value.first { it.name == "Local" }
    println("tags: update Local ${awaitCallback<Boolean> { tags.updateTag("Local produce", local.id!!, "Within 50 km", it) }}")
    println("tags: delete Local ${awaitCallback<Boolean> { tags.deleteTag(local.id!!, it) }}")
    println("tags: delete Local again ${awaitCallback<Boolean> { tags.deleteTag(local.id!!, it) }}")
    val freshTags = TagViewModel(business)
    freshTags.fetchAllTag()
    delay(200)
    println("tags: listed ${freshTags.allTag.value.map { it.name }}")

    val colors = ProductColorNetwork.shared()
    val red = colors.createAsync(CreateColorRequest("Red", "#ff0000", b)).getOrThrow().payload!!
    colors.createAsync(CreateColorRequest("Blue", "#0000ff", b))
    println("colours: update Red ${colors.updateAsync(UpdateColorRequest(red.id, "Crimson", "#dc143c", b)).getOrThrow().payload?.name}")
    println("colours: listed ${colors.retrieveAsync(RetrieveProductColorRequest(b)).getOrThrow().payload?.map { it.name }}")
    println("colours: delete Crimson ${colors.deleteAsync(DeleteColorRequest(red.id)).isSuccess}, again ${colors.deleteAsync(DeleteColorRequest(red.id)).exceptionOrNull()?.message}")

    val sizes = SizeNetwork.shared()
    val m = sizes.createAsync(CreateSizeRequest("M", "Medium", b)).getOrThrow().payload!!
    sizes.createAsync(CreateSizeRequest("L", "Large", b))
    println("sizes: update M ${sizes.updateAsync(UpdateSizeRequest(m.id, "M", "Medium (38-40)", b)).getOrThrow().payload?.description}")
    sizes.deleteAsync(DeleteSizeRequest(m.id))
    println("sizes: listed ${sizes.retrieveAsync(RetrieveSizeRequest(b)).getOrThrow().payload?.map { it.name }}")

    val units = UOMNetwork.shared()
    val kg = units.createAsync(CreateUOMRequest("kg", "Kilogram", b)).getOrThrow().payload!!
    units.createAsync(CreateUOMRequest("pc", "Piece", b))
    println("units: update kg ${units.updateAsync(UpdateUOMRequest(kg.id, "kg", "Kilogram (1000 g)", b)).getOrThrow().payload?.description}")
    units.deleteAsync(DeleteUOMRequest(kg.id))
    println("units: listed ${units.retrieveAsync(RetrieveUOMRequest(b)).getOrThrow().payload?.map { it.name }}")

    val discounts = DiscountNetwork.shared()
    val summer = discounts.createAsync(CreateDiscountRequest("Summer", "10% off", b)).getOrThrow().payload!!
    println("discounts: listed ${discounts.retrieveAsync(RetrieveDiscountRequest(b)).getOrThrow().payload?.map { it.name }}")
    println("discounts: delete Summer ${discounts.deleteAsync(DeleteDiscountRequest(summer.id)).isSuccess}")

    val coupons = CouponNetwork.shared()
    val couponHandler = CouponHandler.shared()
    coupons.createAsync(CreateCouponRequest("WELCOME50", "50 off", b, amount = 50))
    val big = coupons.createAsync(CreateCouponRequest("BIG500", "500 off", b, amount = 500)).getOrThrow().payload!!
    coupons.updateAsync(UpdateCouponRequest(big.id, big.name, big.description, b, amount = 500, isDeleted = 1))
    val listed = coupons.retrieveAsync(RetrieveCouponRequest(b)).getOrThrow().payload.orEmpty()
    listed.forEach {
        println("coupons: ${it.name}: applicable ${couponHandler.isCouponApplicable(it)}, discount on 300 = ${couponHandler.calculateDiscountAmount(it, 300)}")
    }
    println("coupons: filter 'welcome' ${couponHandler.filterCoupons(listed, "welcome").map { it.name }}")

    val stock = InventoryNetwork.shared()
    val inventoryHandler = InventoryHandler.shared()
    val kettle = stock.createAsync(CreateInventoryRequest("p-kettle", "", 12, "8901234567890", "KET-01", b)).getOrThrow().payload!!
    stock.createAsync(CreateInventoryRequest("p-lamp", "", 7, "8901234567891", "LMP-01", b))
    stock.updateAsync(kettle.let { UpdateInventoryRequest(it.id, it.productId, "", 4, it.barCode, it.shortCode, b) })
    val items = stock.retrieveAsync(RetrieveInventoryRequest(b)).getOrThrow().payload.orEmpty()
    items.forEach { println("stock: ${it.shortCode} quantity ${it.quantity}, low ${inventoryHandler.isLowStock(it)}") }
    println("stock: by barcode 8901234567891 -> ${inventoryHandler.resolveByBarcode(items, "8901234567891")?.shortCode}")
    println("stock: by SKU KET-01 -> ${inventoryHandler.resolveBySku(items, "KET-01")?.productId}, by SKU XYZ -> ${inventoryHandler.resolveBySku(items, "XYZ")}")
    println("stock: quantity 0 valid ${inventoryHandler.validateQuantity(0)}, 3 valid ${inventoryHandler.validateQuantity(3)}")
}
