/*
 * Builds one self-contained HTML invoice page as a single string from an invoice's data and a
 * document config. generateHtml first writes the page head with an inline stylesheet from
 * generateCss. It then calls private StringBuilder extensions in a fixed order: business header,
 * invoice meta, bill-to block, line-item table, totals and footer. Each one appends its markup to
 * the same builder, so the call order is the order on the page. Sections whose source values are
 * empty, null or not positive are left out rather than printed blank. Money passes through
 * formatAmount, which hands off to MoneyFormat.twoDecimals.
 */
package com.seldaro.commerce.feature.document.generator

import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.document.DocumentConfig
import com.seldaro.commerce.feature.document.DocumentGenerator
import com.seldaro.commerce.feature.document.model.InvoiceDocumentData
import com.seldaro.core.feature.address.util.AddressUtil
import com.seldaro.core.feature.sale.model.Sale

/**
 * Implements DocumentGenerator for InvoiceDocumentData and holds no fields, so each call to
 * generateHtml depends only on its arguments and the address lookup.
 */
class InvoiceHtmlGenerator : DocumentGenerator<InvoiceDocumentData> {

    override fun generateHtml(data: InvoiceDocumentData, config: DocumentConfig): String {
        // The currency symbol is read once and passed only to the two sections that print money.
        val currency = config.currencySymbol
        return buildString {
            append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
            // The title repeats the invoice id and is escaped the same way as the body text.
            append("<title>Invoice #${escapeHtml(data.invoice.invoiceId.toString())}</title>")
            append("<style>")
            // The stylesheet is embedded inline, so the returned string needs no external CSS file
            // to render.
            append(generateCss(config))
            append("</style></head><body>")
            append("<div class=\"invoice\">")

            appendBusinessHeader(data)
            appendInvoiceMeta(data)
            appendBillTo(data)
            appendLineItems(data.sales, currency)
            appendTotals(data, currency)
            appendFooter(config)

            append("</div>")
            append("</body></html>")
        }
    }

    private fun StringBuilder.appendBusinessHeader(data: InvoiceDocumentData) {
        val business = data.business
        // Looks up the business address by addressId through the shared repository on every render
        // and flattens it to one display line. Only a non-blank result is printed, trimmed.
        val businessAddress = AddressRepository.shared().findById(business.addressId)
        val address = AddressUtil().getAddressToDisplayInSingleLine(businessAddress)

        append("<div class=\"header\">")
        append("<h1>${escapeHtml(business.name)}</h1>")
        if (address.isNotBlank()) {
            append("<p>${escapeHtml(address.trim())}</p>")
        }
        // Each contact line appears only when its field is non-empty. The dial code is printed
        // only together with a mobile number.
        if (business.mobile.isNotEmpty()) {
            append("<p>Phone: ${escapeHtml(business.dialCode)} ${escapeHtml(business.mobile)}</p>")
        }
        if (business.emailId.isNotEmpty()) {
            append("<p>Email: ${escapeHtml(business.emailId)}</p>")
        }
        if (business.gstNumber.isNotEmpty()) {
            append("<p>GSTIN: ${escapeHtml(business.gstNumber)}</p>")
        }
        append("</div>")
    }

    private fun StringBuilder.appendInvoiceMeta(data: InvoiceDocumentData) {
        val invoice = data.invoice
        append("<div class=\"meta\">")
        append("<div class=\"meta-row\">")
        append("<div><strong>Invoice #</strong> ${escapeHtml(invoice.invoiceId.toString())}</div>")
        if (invoice.invoiceDate.isNotEmpty()) {
            append("<div><strong>Date:</strong> ${escapeHtml(invoice.invoiceDate)}</div>")
        }
        append("</div>")
        append("</div>")
    }

    private fun StringBuilder.appendBillTo(data: InvoiceDocumentData) {
        val invoice = data.invoice
        val customerName = invoice.customerName
        // Without a customer name the whole Bill To block is skipped, even when a phone number
        // exists.
        if (customerName.isEmpty()) return
        // Joining with a space means this string is never empty. isNotBlank still drops the case
        // where both parts are empty (" "), and trim removes the stray space when only one part is
        // set. For example, an empty dial code with mobile "98765" gives " 98765", which prints as
        // "98765".
        val customerMobile = "${invoice.dialCode} ${invoice.mobile}"
        append("<div class=\"bill-to\">")
        append("<h3>Bill To</h3>")
        append("<p><strong>${escapeHtml(customerName)}</strong></p>")
        if (customerMobile.isNotBlank()) {
            append("<p>Phone: ${escapeHtml(customerMobile.trim())}</p>")
        }
        append("</div>")
    }

    private fun StringBuilder.appendLineItems(sales: List<Sale>?, currency: String) {
        // A null or empty sale list produces no table at all, not even the header row.
        if (sales.isNullOrEmpty()) return
        append("<table>")
        append("<thead><tr>")
        append("<th class=\"col-item\">Item</th>")
        append("<th class=\"col-qty\">Qty</th>")
        append("<th class=\"col-price\">Price</th>")
        append("<th class=\"col-tax\">Tax</th>")
        append("<th class=\"col-total\">Total</th>")
        append("</tr></thead>")
        append("<tbody>")
        // Writes one row per sale, in list order.
        for (sale in sales) {
            append(generateSaleRow(sale, currency))
        }
        append("</tbody>")
        append("</table>")
    }

    private fun StringBuilder.appendTotals(data: InvoiceDocumentData, currency: String) {
        val invoice = data.invoice
        append("<div class=\"totals\">")

        // Subtotal, discount, paid and balance rows appear only for positive values, so zero ones
        // are omitted. The discount is printed with a literal leading minus sign.
        if (invoice.costPrice.isPositive()) {
            append("<div class=\"total-row\"><span>Subtotal</span><span>$currency ${formatAmount(invoice.costPrice.toDouble())}</span></div>")
        }
        if (invoice.instantDiscount.isPositive()) {
            append("<div class=\"total-row\"><span>Discount</span><span>- $currency ${formatAmount(invoice.instantDiscount.toDouble())}</span></div>")
        }
        // Each tax amount is compared directly with zero under the same rule: a row appears only
        // for a value above zero.
        if (invoice.sgst > 0) {
            append("<div class=\"total-row\"><span>SGST</span><span>$currency ${formatAmount(invoice.sgst)}</span></div>")
        }
        if (invoice.cgst > 0) {
            append("<div class=\"total-row\"><span>CGST</span><span>$currency ${formatAmount(invoice.cgst)}</span></div>")
        }
        if (invoice.igst > 0) {
            append("<div class=\"total-row\"><span>IGST</span><span>$currency ${formatAmount(invoice.igst)}</span></div>")
        }
        if (invoice.cess > 0) {
            append("<div class=\"total-row\"><span>Cess</span><span>$currency ${formatAmount(invoice.cess)}</span></div>")
        }
        if (invoice.vat > 0) {
            append("<div class=\"total-row\"><span>VAT</span><span>$currency ${formatAmount(invoice.vat)}</span></div>")
        }
        if (invoice.gst > 0) {
            append("<div class=\"total-row\"><span>GST</span><span>$currency ${formatAmount(invoice.gst)}</span></div>")
        }

        // The Total row is always printed, even for zero, and carries the grand-total style.
        append("<div class=\"total-row grand-total\"><span>Total</span><span>$currency ${formatAmount(invoice.totalPrice.toDouble())}</span></div>")

        if (invoice.clearedAmount.isPositive()) {
            append("<div class=\"total-row\"><span>Paid</span><span>$currency ${formatAmount(invoice.clearedAmount.toDouble())}</span></div>")
        }
        if (invoice.pendingAmount.isPositive()) {
            append("<div class=\"total-row\"><span>Balance Due</span><span>$currency ${formatAmount(invoice.pendingAmount.toDouble())}</span></div>")
        }
        append("</div>")
    }

    private fun StringBuilder.appendFooter(config: DocumentConfig) {
        // The footer block is written only when a note is configured.
        if (config.businessFooterNote.isNotEmpty()) {
            append("<div class=\"footer\"><p>${escapeHtml(config.businessFooterNote)}</p></div>")
        }
    }

    private fun generateSaleRow(sale: Sale, currency: String): String {
        // The Tax column is the sum of the line's SGST, CGST, IGST, cess and VAT values. For
        // example, SGST 9 plus CGST 9 shows 18.00.
        val taxTotal = (sale.sgstValue + sale.cgstValue + sale.igstValue + sale.cessValue + sale.vatValue)
        return buildString {
            append("<tr>")
            append("<td>${escapeHtml(sale.productName)}</td>")
            // The quantity is written straight from its string template, with no number
            // formatting.
            append("<td class=\"num\">${sale.quantity}</td>")
            append("<td class=\"num\">$currency ${formatAmount(sale.salePrice.toDouble())}</td>")
            append("<td class=\"num\">$currency ${formatAmount(taxTotal.toDouble())}</td>")
            append("<td class=\"num\">$currency ${formatAmount(sale.finalPrice.toDouble())}</td>")
            append("</tr>")
        }
    }

    private fun generateCss(config: DocumentConfig): String {
        // The paper size's CSS width sets both the container's max-width and the @page size, so
        // the screen layout and the printed page share one width. The page height is auto and the
        // print margin is 10mm.
        val width = config.paperSize.cssWidth
        return """
            * { margin: 0; padding: 0; box-sizing: border-box; }
            body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; font-size: 14px; color: #333; }
            .invoice { max-width: $width; margin: 0 auto; padding: 20px; }
            .header { text-align: center; border-bottom: 2px solid #333; padding-bottom: 12px; margin-bottom: 16px; }
            .header h1 { font-size: 22px; margin-bottom: 4px; }
            .header p { font-size: 12px; color: #555; }
            .meta { margin-bottom: 16px; }
            .meta-row { display: flex; justify-content: space-between; padding: 8px 0; border-bottom: 1px solid #ddd; }
            .bill-to { margin-bottom: 16px; padding: 8px; background: #f9f9f9; border-radius: 4px; }
            .bill-to h3 { font-size: 13px; color: #777; margin-bottom: 4px; text-transform: uppercase; }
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
            .footer { margin-top: 24px; text-align: center; font-size: 12px; color: #777; border-top: 1px dashed #ccc; padding-top: 12px; }
            @media print { body { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }
            @page { size: $width auto; margin: 10mm; }
            """.trimIndent()
    }

    /**
     * "&" must be replaced first. Otherwise the entities added by later replacements would be
     * escaped again, e.g. "<" would end up as "&amp;lt;". Quotes are also escaped, so the result
     * holds inside quoted attribute values.
     */
    private fun escapeHtml(text: String): String {
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Rounds to the nearest cent, then pads the cents to two digits. For example, 12.5 becomes
     * 1250 cents, printed "12.50"; -0.05 prints "-0.05"; -0.004 rounds to zero cents and prints
     * "0.00" with no sign. No thousands separator or currency symbol is added.
     */
    private fun formatAmount(amount: Double): String {
        return MoneyFormat.twoDecimals(amount)
    }
}
