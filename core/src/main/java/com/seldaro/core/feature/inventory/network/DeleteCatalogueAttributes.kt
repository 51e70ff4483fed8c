/*
 * Delete exchanges for six catalogue attributes, namely coupon, discount, color, size, tag and
 * UOM, each a request naming the record and a response of status, message and a nullable payload
 * of that attribute's type.
 */
package com.seldaro.core.feature.inventory.network

import com.seldaro.core.feature.inventory.color.model.ProductColor
import com.seldaro.core.feature.inventory.coupon.model.Coupon
import com.seldaro.core.feature.inventory.discount.model.Discount
import com.seldaro.core.feature.inventory.size.model.Size
import com.seldaro.core.feature.inventory.tag.model.Tag
import com.seldaro.core.feature.inventory.uom.model.UOM
import kotlinx.serialization.Serializable

@Serializable
data class DeleteCouponRequest(val id: String = "")

@Serializable
data class DeleteCouponResponse(val status: String = "", val message: String = "", val payload: Coupon? = null)

@Serializable
data class DeleteDiscountRequest(val id: String = "")

@Serializable
data class DeleteDiscountResponse(val status: String = "", val message: String = "", val payload: Discount? = null)

/**
 * The color response's payload type is ProductColor, not a type named Color.
 */
@Serializable
data class DeleteColorRequest(val id: String = "")

@Serializable
data class DeleteColorResponse(val status: String = "", val message: String = "", val payload: ProductColor? = null)

@Serializable
data class DeleteSizeRequest(val id: String = "")

@Serializable
data class DeleteSizeResponse(val status: String = "", val message: String = "", val payload: Size? = null)

/**
 * Unlike the other requests here, the key is productTagId rather than id, so its JSON field name
 * differs.
 */
@Serializable
data class DeleteTagRequest(val productTagId: String = "")

@Serializable
data class DeleteTagResponse(val status: String = "", val message: String = "", val payload: Tag? = null)

@Serializable
data class DeleteUOMRequest(val id: String = "")

@Serializable
data class DeleteUOMResponse(val status: String = "", val message: String = "", val payload: UOM? = null)
