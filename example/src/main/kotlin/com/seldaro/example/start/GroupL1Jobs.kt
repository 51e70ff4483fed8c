package com.seldaro.example.start

import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.compliance.handler.ComplianceHandler
import com.seldaro.commerce.feature.compliance.network.ComplianceNetwork
import com.seldaro.commerce.feature.compliance.repository.ComplianceRepository
import com.seldaro.commerce.feature.coupon.handler.CouponCodeCommerceHandler
import com.seldaro.commerce.feature.dataio.network.DataIONetwork
import com.seldaro.commerce.feature.document.DocumentConfig
import com.seldaro.commerce.feature.document.PaperSize
import com.seldaro.commerce.feature.document.generator.InvoiceHtmlGenerator
import com.seldaro.commerce.feature.document.generator.SaleReceiptHtmlGenerator
import com.seldaro.commerce.feature.document.handler.DocumentGenerationHandler
import com.seldaro.commerce.feature.document.handler.DocumentPrintHandler
import com.seldaro.commerce.feature.document.model.InvoiceDocumentData
import com.seldaro.commerce.feature.document.model.SaleReceiptDocumentData
import com.seldaro.commerce.feature.invoice.handler.InvoiceHandler
import com.seldaro.commerce.feature.invoice.viewModel.InvoiceViewModel
import com.seldaro.commerce.feature.returnpolicy.handler.ReturnPolicyHandler
import com.seldaro.commerce.feature.shipping.handler.ShippingConfigHandler
import com.seldaro.commerce.feature.shipping.network.WooCommShippingNetwork
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.compliance.model.ConsentType
import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportResponse
import com.seldaro.core.feature.compliance.network.DownloadDataExportRequest
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataExportRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.coupon.model.CouponUsage
import com.seldaro.core.feature.dataio.network.CreateExportRequest
import com.seldaro.core.feature.dataio.network.CreateImportRequest
import com.seldaro.core.feature.dataio.network.CreateImportResponse
import com.seldaro.core.feature.dataio.network.GetJobStatusRequest
import com.seldaro.core.feature.dataio.network.ImportJobStatusResponse
import com.seldaro.core.feature.document.model.DocumentConfig as StoredDocumentConfig
import com.seldaro.core.feature.document.model.DocumentTemplate
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.returnpolicy.network.CreateReturnPolicyRequest
import com.seldaro.core.feature.returnpolicy.network.UpdateReturnPolicyRequest
import com.seldaro.core.feature.sale.model.Sale
import com.seldaro.core.feature.shipping.model.ShippingConfig
import com.seldaro.core.feature.shipping.network.CreateShippingConfigRequest
import com.seldaro.core.feature.shipping.network.RetrieveShippingConfigRequest
import com.seldaro.core.feature.shipping.network.UpdateShippingConfigRequest
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.example.awaitCallback
import com.seldaro.printing.transport.PlatformPrintService
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Waits until [flow] holds a value that [done] accepts, and hands it back. */
suspend fun <T> awaitState(flow: StateFlow<T>, done: (T) -> Boolean): T =
    withTimeout(10_000) { while (!done(flow.value)) delay(20); flow.value }

/**
 * Puts [invoices] in the backend the way checkout does (the cart's invoice creation is another
 * group's), through the stand-in's create op; hands back the stored invoices.
 */
suspend fun seedInvoices(invoices: List<CustomerInvoice>): List<CustomerInvoice> = invoices.map { invoice ->
    val reply = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", "CREATE")) {
        contentType(ContentType.Application.Json)
        setBody(invoice)
    }.bodyAsText()
    AppJson.json.decodeFromJsonElement(CustomerInvoice.serializer(), AppJson.json.parseToJsonElement(reply).jsonObject["payload"] as JsonObject)
}

/** Three invoices of [businessId] at [storeId], numbered from [firstNumber]. */
fun sampleInvoices(businessId: String, storeId: String, firstNumber: Long): List<CustomerInvoice> =
    listOf("Asha Rao" to 1180.0, "Vikram Iyer" to 349.5, "Asha Rao" to 99.0).mapIndexed { i, (name, total) ->
        val number = firstNumber + i
        CustomerInvoice(id = "$number", businessId = businessId, storeId = storeId, invoiceId = number, invoiceNumber = number,
            invoiceDate = "2026-12-1${i + 1}", customerId = name.lowercase().substringBefore(' '), customerName = name, dialCode = "+91",
            mobile = "98450${number % 100000}", totalPrice = Money.fromDouble(total), finalPrice = Money.fromDouble(total))
    }

/** A short run of group L1's jobs against the backend stand-in. */
suspend fun runGroupL1Jobs() {
    val businessId = BusinessHandler.shared().business.value.id
    val storeId = "store-1"

    seedInvoices(sampleInvoices(businessId, storeId, 5001).reversed())
    val invoices = InvoiceViewModel(BusinessHandler.shared().business.value)
    invoices.fetchAllInvoice()
    println("L1 invoices (all): ${awaitState(invoices.getAllInvoice()) { it.size == 3 }.map { "${it.invoiceNumber} ${it.customerName} ${it.finalPrice}" }}")
    invoices.fetchSingleInvoice("5002")
    println("L1 invoice single: ${awaitState(invoices.getCustomerInvoice()) { it != null }}")
    invoices.changeSearchQuery("vikram")
    println("L1 invoice search 'vikram': ${awaitState(invoices.getAllInvoice()) { it.size == 1 }.map { it.invoiceNumber }}")
    invoices.changeSearchQuery("")
    awaitState(invoices.getAllInvoice()) { it.size == 3 }
    invoices.loadForUserCustomer("asha")
    println("L1 invoices of customer asha: ${awaitState(invoices.getAllInvoice()) { it.size == 2 }.map { it.invoiceNumber }}")
    invoices.loadMore()
    awaitState(invoices.isLoadingMore) { !it }
    invoices.loadMore()
    println("L1 invoice pages: page ${awaitState(invoices.hasMorePages) { !it }.let { invoices.currentPage.value }}, listed ${invoices.getAllInvoice().value.size}")
    val handler = InvoiceHandler.shared()
    println("L1 invoice filter '349': ${handler.filterInvoices(invoices.getAllCustomerInvoice().value, "349").map { it.invoiceNumber }}; ids: ${handler.resolveInvoiceId("5003")} ${handler.resolveInvoiceId("INV-7")}")

    val shipping = ShippingConfigHandler.shared()
    shipping.createConfig(CreateShippingConfigRequest(businessId, storeId, flatRate = 49.0, freeShippingThreshold = 499.0))
    val created = awaitState(shipping.repository.config) { it != null }!!
    println("L1 shipping created: $created")
    shipping.updateConfig(UpdateShippingConfigRequest(id = created.id!!, businessId = businessId, flatRate = 59.0))
    println("L1 shipping updated: ${awaitState(shipping.repository.config) { it?.flatRate == 59.0 }}")
    shipping.repository.clear()
    shipping.fetchConfig(businessId, storeId)
    println("L1 shipping fetched: ${awaitState(shipping.repository.config) { it != null }}")
    val wooShipping = SeldaroKoin.get<WooCommShippingNetwork>()
    val spare = wooShipping.createAsync(CreateShippingConfigRequest(businessId, "store-2", flatRate = 25.0)).getOrThrow()
    println("L1 shipping network delete: ${awaitCallback<ShippingConfig?> { wooShipping.delete(spare.id!!, businessId, it) }}")
    println("L1 shipping network retrieve after delete: ${wooShipping.retrieveAsync(RetrieveShippingConfigRequest(businessId, "store-2")).exceptionOrNull()}")

    val returns = ReturnPolicyHandler.shared()
    returns.createConfig(CreateReturnPolicyRequest(businessId, storeId, returnWindowDays = 14, refundMethod = "ORIGINAL"))
    val policy = awaitState(returns.repository.config) { it != null }!!
    println("L1 return policy created: $policy")
    returns.updateConfig(UpdateReturnPolicyRequest(id = policy.id!!, businessId = businessId, returnWindowDays = 30))
    println("L1 return policy updated: ${awaitState(returns.repository.config) { it?.returnWindowDays == 30 }}")
    returns.fetchConfig(businessId, "no-such-store")
    println("L1 return policy for a store without one: ${awaitState(returns.repository.config) { it == null }}")

    val dataIO = DataIONetwork.shared()
    val import = awaitCallback<CreateImportResponse> { dataIO.createImport(CreateImportRequest(businessId, "PRODUCT", "CSV", "file:///tmp/products.csv"), it) }
    println("L1 data import: $import")
    println("L1 import status: ${awaitCallback<ImportJobStatusResponse> { dataIO.getImportJobStatus(GetJobStatusRequest(import.payload!!.id!!, businessId), it) }}")
    val export = dataIO.createExportAsync(CreateExportRequest(businessId, "CUSTOMER", "XLSX")).getOrThrow()
    println("L1 data export: $export")
    println("L1 export status: ${dataIO.getExportJobStatusAsync(GetJobStatusRequest(export.payload!!.id!!, businessId))}")
    println("L1 status of an unknown job: ${dataIO.getExportJobStatusAsync(GetJobStatusRequest("no-such-job", businessId)).exceptionOrNull()}")

    val coupons = CouponCodeCommerceHandler.shared()
    val festive = CouponCode(id = "c1", code = "FEST20", name = "Festive", discountValue = 20.0, maximumDiscount = Money.fromDouble(150.0),
        minimumOrderValue = Money.fromDouble(500.0), endDate = "2026-12-31", usageLimit = 10, usedCount = 3, categoryIds = listOf("shoes"), autoApply = true)
    val flat = CouponCode(id = "c2", code = "FLAT50", name = "Flat fifty", discountType = "FIXED", discountValue = 49.999, endDate = "2026-11-30")
    println("L1 coupon checks: ${coupons.validate(festive)} / ${coupons.validate(CouponCode(discountValue = 120.0, startDate = "2026-12-01", endDate = "2026-11-01"))}")
    println("L1 coupon eligible: product in shoes ${coupons.isProductEligible(festive, "p9", "shoes")}, in bags ${coupons.isProductEligible(festive, "p9", "bags")}")
    println("L1 coupon discount on 600: ${coupons.calculateDiscount(festive, Money.fromDouble(600.0))}, on 1000: ${coupons.calculateDiscount(festive, Money.fromDouble(1000.0))}")
    println("L1 coupon can apply on 400: ${coupons.canApply(festive, Money.fromDouble(400.0), "2026-12-17")}, on 600: ${coupons.canApply(festive, Money.fromDouble(600.0), "2026-12-17")}")
    println("L1 coupon expired: ${coupons.isExpired(flat, "2026-12-17")}; active: ${coupons.activeCoupons(listOf(festive, flat), "2026-12-17").map { it.code }}")
    println("L1 coupon usage: ${coupons.formatUsageSummary(festive)}, total given ${coupons.totalDiscountApplied(listOf(CouponUsage("c1", discountAmount = Money.fromDouble(120.0)), CouponUsage("c1", discountAmount = Money.fromDouble(80.5))))}")
    println("L1 coupon display: ${coupons.formatDiscountDisplay(festive)} ${coupons.formatMinimumOrderDisplay(festive)} | ${coupons.formatDiscountDisplay(flat)}")

    runComplianceJob(businessId)
    runDocumentJobs(invoices.getAllCustomerInvoice().value.first { it.invoiceNumber == 5001L })
}

/** Two lines of a sale, with their taxes. */
fun sampleSales(): List<Sale> = listOf(
    Sale(id = "s1", productName = "Cotton kurta <L>", quantity = 2, salePrice = Money.fromDouble(450.0), finalPrice = Money.fromDouble(900.0),
        sgstValue = Money.fromDouble(22.5), cgstValue = Money.fromDouble(22.5)),
    Sale(id = "s2", productName = "Silk scarf", quantity = 1, salePrice = Money.fromDouble(280.0), finalPrice = Money.fromDouble(280.0),
        igstValue = Money.fromDouble(14.0)),
)

/** Documents: an invoice and a receipt turned into HTML and printed; configs, templates and generation. */
suspend fun runDocumentJobs(invoice: CustomerInvoice) {
    AddressRepository.shared().emitAllAddressState(listOf(Address(id = "addr-1", house = "12 MG Road", area = "Indiranagar", city = "Bengaluru", zipCode = 560038)))
    val business = BusinessHandler.shared().business.value.copy(name = "Kaveri Textiles", mobile = "9845012345", dialCode = "+91", gstNumber = "29ABCDE1234F1Z5", addressId = "addr-1")
    val config = DocumentConfig(currencySymbol = "Rs.", paperSize = PaperSize.THERMAL_80MM, businessFooterNote = "Thank you & visit again")
    val invoiceData = InvoiceDocumentData(invoice, business, sampleSales())
    val invoiceHtml = InvoiceHtmlGenerator().generateHtml(invoiceData, config)
    println("L1 invoice html: ${invoiceHtml.length} chars, rows: ${Regex("<tr>").findAll(invoiceHtml).count()}, total: ${Regex("Total</span><span>([^<]*)").find(invoiceHtml)?.groupValues?.get(1)}")
    val receipt = SaleReceiptDocumentData(sampleSales(), business, customerName = "Asha Rao", paymentMode = "UPI", totalAmount = 1180.0, taxTotal = 59.0, grandTotal = 1239.0, receiptNumber = "R-17", saleDate = "2026-12-17")
    val receiptHtml = SaleReceiptHtmlGenerator().generateHtml(receipt, config)
    println("L1 receipt html: ${receiptHtml.length} chars, header: ${Regex("<p>([^<]*Bengaluru[^<]*)</p>").find(receiptHtml)?.groupValues?.get(1)}")

    val printer = DocumentPrintHandler.shared()
    println("L1 print invoice: ${printer.printDocument(InvoiceHtmlGenerator(), invoiceData, config, "Invoice_${invoice.invoiceId}")}")
    printer.printSaleReceipt(receipt, config)
    println("L1 print receipt: ${awaitState(printer.lastResult) { it != null }} (folder ${SeldaroKoin.get<PlatformPrintService>().folder})")

    val documents = DocumentGenerationHandler.shared()
    val businessId = business.id
    documents.createConfig(StoredDocumentConfig(businessId = businessId, type = "INVOICE", name = "Thermal invoice", paperSize = "THERMAL_80MM"))
    val docConfig = awaitState(documents.configs) { it.isNotEmpty() }.last()
    documents.updateConfig(docConfig.id, docConfig.copy(footerNote = "Goods once sold are not taken back"))
    println("L1 document config: ${awaitState(documents.configs) { list -> list.any { it.footerNote.isNotEmpty() } }}")
    documents.createTemplate(DocumentTemplate(businessId = businessId, type = "INVOICE", name = "Plain", content = "<h1>{{business}}</h1>"))
    val template = awaitState(documents.templates) { it.isNotEmpty() }.last()
    documents.fetchTemplates(businessId, "INVOICE")
    println("L1 document templates: ${awaitState(documents.isLoading) { !it }.let { documents.templates.value }}")
    documents.generateDocument(businessId, "INVOICE", docConfig.id, template.id, referenceId = invoice.id!!, referenceType = "INVOICE")
    val generated = awaitState(documents.lastGenerated) { it != null }!!
    println("L1 document generated: $generated")
    documents.fetchAllGenerated(businessId)
    println("L1 documents generated for the business: ${awaitState(documents.generatedDocuments) { it.isNotEmpty() }.map { it.url }}")
    documents.deleteTemplate(template.id)
    println("L1 templates after delete: ${awaitState(documents.templates) { list -> list.none { it.id == template.id } }}")
}

/**
 * Compliance: the network's replies applied to the repository (the caller's part, as
 * IComplianceNetwork says), then read back through the handler.
 */
suspend fun runComplianceJob(businessId: String, userId: String = "user-1") {
    val network = ComplianceNetwork.shared()
    val repository = ComplianceRepository.shared()
    val compliance = ComplianceHandler.shared()

    val export = awaitCallback<CreateDataExportResponse> { network.createExport(CreateDataExportRequest(userId, businessId, "JSON"), it) }.payload!!
    repository.emitLatestExport(export)
    repository.emitExportRequests(network.retrieveExportsAsync(RetrieveDataExportRequest(userId, businessId)).getOrThrow().payload)
    println("L1 compliance export: ${compliance.latestExport.value}, found by id: ${compliance.findExportById(export.id)}")
    println("L1 compliance download: ${network.downloadExportAsync(DownloadDataExportRequest(export.id, businessId)).getOrThrow().payload}")

    val deletion = network.createDeletionAsync(CreateDataDeletionRequest(userId, businessId, "closing account")).getOrThrow().payload!!
    repository.emitLatestDeletion(network.cancelDeletionAsync(CancelDataDeletionRequest(deletion.id, businessId)).getOrThrow().payload!!)
    repository.emitDeletionRequests(network.retrieveDeletionsAsync(RetrieveDataDeletionRequest(userId, businessId)).getOrThrow().payload)
    println("L1 compliance deletion: ${compliance.latestDeletion.value}, listed: ${compliance.deletionRequests.value.size}")

    network.grantConsentAsync(GrantConsentRequest(userId, businessId, ConsentType.MARKETING)).getOrThrow()
    network.grantConsentAsync(GrantConsentRequest(userId, businessId, ConsentType.ANALYTICS)).getOrThrow()
    network.revokeConsentAsync(RevokeConsentRequest(userId, businessId, ConsentType.MARKETING)).getOrThrow()
    repository.emitConsentRecords(network.retrieveConsentsAsync(RetrieveConsentRequest(userId, businessId)).getOrThrow().payload)
    println("L1 compliance consents: ${compliance.consentRecords.value}; marketing: ${compliance.findConsentByType(userId, "MARKETING")?.granted}")
}
