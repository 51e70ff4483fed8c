/*
 * Renders a sale receipt as one self-contained HTML string. generateHtml opens a StringBuilder and
 * writes the head, with inline CSS sized from the configured paper width. It then calls the
 * section appenders in a fixed order: business header, receipt meta, customer, line items, totals,
 * payment and footer, each writing into the same builder. Free-text fields pass through
 * escapeHtml, and amounts pass through formatAmount with the config's currency symbol in front.
 * Most sections or rows are skipped when their source fields are empty or non-positive, but the
 * grand total row is always written.
 */
package com.seldaro.commerce.feature.document.generator

import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.document.DocumentConfig
import com.seldaro.commerce.feature.document.DocumentGenerator
import com.seldaro.commerce.feature.document.model.SaleReceiptDocumentData
import com.seldaro.core.feature.address.util.AddressUtil
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.sale.model.Sale

/**
 * Holds no fields, so one instance can render any number of receipts one after another.
 */
class SaleReceiptHtmlGenerator : DocumentGenerator<SaleReceiptDocumentData> {

    /**
     * The order of the appender calls is the visual order on the receipt. The closing div comes
     * after all of them so every section sits inside .receipt, which the CSS limits to the paper
     * width.
     */
    override fun generateHtml(data: SaleReceiptDocumentData, config: DocumentConfig): String {
        val currency = config.currencySymbol

        return buildString {
            append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
            append("<title>Receipt #${escapeHtml(data.receiptNumber)}</title>")
            append("<style>")
            append(generateCss(config))
            append("</style></head><body>")
            append("<div class=\"receipt\">")

            appendBusinessHeader(data)
            appendReceiptMeta(data)
            appendCustomer(data)
            appendLineItems(data, currency)
            appendTotals(data, currency)
            appendPaymentMode(data)
            appendFooter(config)

            append("</div>")
            append("</body></html>")
        }
    }

    private fun StringBuilder.appendBusinessHeader(data: SaleReceiptDocumentData) {
        val b = data.business
        // The address is fetched from the shared AddressRepository at render time by the
        // business's addressId, then flattened to a single line. A blank result drops the address
        // paragraph, and a non-blank one is trimmed before escaping.
        val address = AddressUtil().getAddressToDisplayInSingleLine(AddressRepository.shared().findById(b.addressId))

        append("<div class=\"header\">")
        append("<h1>${escapeHtml(b.name)}</h1>")
        if (address.isNotBlank()) {
            append("<p>${escapeHtml(address.trim())}</p>")
        }
        // Only mobile is checked, so the dial code appears only alongside a mobile number.
        if (b.mobile.isNotEmpty()) {
            append("<p>Phone: ${escapeHtml(b.dialCode)} ${escapeHtml(b.mobile)}</p>")
        }
        if (b.gstNumber.isNotEmpty()) {
            append("<p>GSTIN: ${escapeHtml(b.gstNumber)}</p>")
        }
        append("</div>")
    }

    private fun StringBuilder.appendReceiptMeta(data: SaleReceiptDocumentData) {
        append("<div class=\"meta\">")
        // meta-row is a flex row with space-between, so the receipt number sits left and the date
        // right. If both are empty, the row still renders as an empty bordered strip.
        append("<div class=\"meta-row\">")
        if (data.receiptNumber.isNotEmpty()) {
            append("<div><strong>Receipt #</strong> ${escapeHtml(data.receiptNumber)}</div>")
        }
        if (data.saleDate.isNotEmpty()) {
            append("<div><strong>Date:</strong> ${escapeHtml(data.saleDate)}</div>")
        }
        append("</div>")
        append("</div>")
    }

    private fun StringBuilder.appendCustomer(data: SaleReceiptDocumentData) {
        // The whole customer block is skipped when the name is empty, even if a mobile number is
        // present.
        if (data.customerName.isEmpty()) return
        append("<div class=\"customer\">")
        append("<h3>Customer</h3>")
        append("<p><strong>${escapeHtml(data.customerName)}</strong></p>")
        if (data.customerMobile.isNotEmpty()) {
            append("<p>Phone: ${escapeHtml(data.customerMobile)}</p>")
        }
        append("</div>")
    }

    private fun StringBuilder.appendLineItems(data: SaleReceiptDocumentData, currency: String) {
        // With no sales, no table is written at all, rather than a table with headers only.
        if (data.sales.isEmpty()) return

        append("<table>")
        append("<thead><tr>")
        append("<th class=\"col-item\">Item</th>")
        append("<th class=\"col-qty\">Qty</th>")
        append("<th class=\"col-price\">Price</th>")
        append("<th class=\"col-tax\">Tax</th>")
        append("<th class=\"col-total\">Total</th>")
        append("</tr></thead>")
        append("<tbody>")

        for (sale in data.sales) {
            append(generateSaleRow(sale, currency))
        }

        append("</tbody>")
        append("</table>")
    }

    private fun StringBuilder.appendTotals(data: SaleReceiptDocumentData, currency: String) {
        append("<div class=\"totals\">")
        // Subtotal, discount and tax rows appear only for values strictly above zero. Example:
        // totalAmount 500, discount 0, taxTotal 45, grandTotal 545 gives the rows Subtotal, Tax
        // and Grand Total. The discount is printed with a "- " prefix in front of its positive
        // amount.
        if (data.totalAmount > 0) {
            append("<div class=\"total-row\"><span>Subtotal</span><span>$currency ${formatAmount(data.totalAmount)}</span></div>")
        }
        if (data.discount > 0) {
            append("<div class=\"total-row\"><span>Discount</span><span>- $currency ${formatAmount(data.discount)}</span></div>")
        }
        if (data.taxTotal > 0) {
            append("<div class=\"total-row\"><span>Tax</span><span>$currency ${formatAmount(data.taxTotal)}</span></div>")
        }
        // Grand total is written unconditionally, so a receipt always shows at least this row,
        // even when it is 0.
        append("<div class=\"total-row grand-total\"><span>Grand Total</span><span>$currency ${formatAmount(data.grandTotal)}</span></div>")
        append("</div>")
    }

    private fun StringBuilder.appendPaymentMode(data: SaleReceiptDocumentData) {
        if (data.paymentMode.isNotEmpty()) {
            append("<div class=\"payment-mode\"><p><strong>Payment:</strong> ${escapeHtml(data.paymentMode)}</p></div>")
        }
    }

    private fun StringBuilder.appendFooter(config: DocumentConfig) {
        if (config.businessFooterNote.isNotEmpty()) {
            append("<div class=\"footer\"><p>${escapeHtml(config.businessFooterNote)}</p></div>")
        }
    }

    private fun generateSaleRow(sale: Sale, currency: String): String {
        // Sums the five tax components as Money and converts to Double only once, for display.
        // Example: sgst 9 + cgst 9 + igst 0 + cess 0 + vat 0 gives 18 in the Tax column.
        val totalTax: Money = sale.sgstValue + sale.cgstValue + sale.igstValue + sale.cessValue + sale.vatValue
        return buildString {
            append("<tr>")
            append("<td>${escapeHtml(sale.productName)}</td>")
            // Quantity uses its own toString with no formatting, unlike the money columns.
            append("<td class=\"num\">${sale.quantity}</td>")
            append("<td class=\"num\">$currency ${formatAmount(sale.salePrice.toDouble())}</td>")
            append("<td class=\"num\">$currency ${formatAmount(totalTax.toDouble())}</td>")
            append("<td class=\"num\">$currency ${formatAmount(sale.finalPrice.toDouble())}</td>")
            append("</tr>")
        }
    }

    private fun generateCss(config: DocumentConfig): String {
        // The same cssWidth sets both the .receipt max-width and the @page size, so the on-screen
        // layout and the printed page share one width.
        val width = config.paperSize.cssWidth
        return """
            * { margin: 0; padding: 0; box-sizing: border-box; }
            body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; font-size: 14px; color: #333; }
            .receipt { max-width: $width; margin: 0 auto; padding: 20px; }
            .header { text-align: center; border-bottom: 2px solid #333; padding-bottom: 12px; margin-bottom: 16px; }
            .header h1 { font-size: 22px; margin-bottom: 4px; }
            .header p { font-size: 12px; color: #555; }
            .meta { margin-bottom: 16px; }
            .meta-row { display: flex; justify-content: space-between; padding: 8px 0; border-bottom: 1px solid #ddd; }
            .customer { margin-bottom: 16px; padding: 8px; background: #f9f9f9; border-radius: 4px; }
            .customer h3 { font-size: 13px; color: #777; margin-bottom: 4px; text-transform: uppercase; }
            table { width: 100%; border-collapse: collapse; margin-bottom: 16px; }
            th { background: #f5f5f5; text-align: left; padding: 8px; font-size: 12px; text-transform: uppercase; border-bottom: 2px solid #ddd; }
            td { padding: 8px; border-bottom: 1px solid #eee; }
            .num { text-align: right; }
            .col-item { width: 35%; }
            .col-qty { width: 10%; text-align: right; }
            .col-price, .col-tax, .col-total { width: 18%; text-align: right; }
            .totals { border-top: 2px solid #333; padding-top: 8px; }
            .total-row { display: flex; justify-content: space-between; padding: 4px 0; font-size: 14px; }
            .grand-total { font-weight: bold; font-size: 16px; border-top: 1px solid #333; padding-top: 8px; margin-top: 4px; }
            .payment-mode { margin-top: 12px; padding: 8px; background: #f9f9f9; border-radius: 4px; }
            .footer { margin-top: 24px; text-align: center; font-size: 12px; color: #777; border-top: 1px dashed #ccc; padding-top: 12px; }
            @media print { body { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }
            @page { size: $width auto; margin: 10mm; }
            """.trimIndent()
    }

    // Ampersand first, so already-produced entities are not escaped twice
    private fun escapeHtml(text: String): String {
        // Covers the five characters that are special in HTML text and quoted attributes. Example:
        // Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Every price, tax, line total and totals row goes through this one call, so changing the
     * number format here changes it across the whole receipt.
     */
    private fun formatAmount(amount: Double): String = MoneyFormat.twoDecimals(amount)
}
