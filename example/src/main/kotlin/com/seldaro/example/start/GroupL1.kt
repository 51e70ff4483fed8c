package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.document.handler.DocumentGenerationHandler
import com.seldaro.commerce.feature.document.handler.DocumentPrintHandler
import com.seldaro.core.feature.document.network.DocumentNetwork
import com.seldaro.printing.transport.PlatformPrintService
import com.seldaro.commerce.feature.invoice.handler.InvoiceHandler
import com.seldaro.commerce.feature.invoice.network.IInvoiceNetwork
import com.seldaro.commerce.feature.invoice.network.InvoiceNetwork
import com.seldaro.commerce.feature.invoice.repository.IInvoiceRepository
import com.seldaro.commerce.feature.invoice.repository.InvoiceRepository
import com.seldaro.commerce.feature.returnpolicy.handler.ReturnPolicyHandler
import com.seldaro.commerce.feature.returnpolicy.network.ReturnPolicyNetwork
import com.seldaro.commerce.feature.returnpolicy.repository.ReturnPolicyRepository
import com.seldaro.commerce.feature.shipping.handler.ShippingConfigHandler
import com.seldaro.commerce.feature.shipping.network.WooCommShippingNetwork
import com.seldaro.commerce.feature.shipping.repository.ShippingConfigRepository
import com.seldaro.commerce.feature.compliance.handler.ComplianceHandler
import com.seldaro.commerce.feature.compliance.network.ComplianceNetwork
import com.seldaro.commerce.feature.compliance.network.IComplianceNetwork
import com.seldaro.commerce.feature.compliance.repository.ComplianceRepository
import com.seldaro.commerce.feature.coupon.handler.CouponCodeCommerceHandler
import com.seldaro.commerce.feature.dataio.network.DataIONetwork
import com.seldaro.commerce.feature.dataio.network.IDataIONetwork
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/** Group L1 (store documents and policies), registered the way `di/CommerceModule.kt` does until that module is in. */
val groupL1Module: Module = module {
    // Invoice (bound to IInvoiceRepository too: the handler and view model resolve that type)
    single<InvoiceHandler> { InvoiceHandler() }
    single<InvoiceRepository> { InvoiceRepository().clearOnTenantSwitch { clear() } } bind IInvoiceRepository::class
    single<InvoiceNetwork> { InvoiceNetwork() } bind IInvoiceNetwork::class

    single<DocumentPrintHandler> { DocumentPrintHandler() }

    // Document Generation
    single { DocumentGenerationHandler() }
    single { DocumentNetwork() }

    // The app's printer (the stand-in in stubs/).
    single { PlatformPrintService() }

    // Shipping
    single { ShippingConfigHandler() }
    single { WooCommShippingNetwork() }
    single { ShippingConfigRepository().clearOnTenantSwitch { clear() } }

    // Returns & Refund Policy
    single { ReturnPolicyHandler() }
    single { ReturnPolicyNetwork() }
    single { ReturnPolicyRepository().clearOnTenantSwitch { clear() } }

    // Coupon Code Commerce
    single { CouponCodeCommerceHandler() }

    // Compliance
    single { ComplianceHandler() }
    single { ComplianceNetwork() } bind IComplianceNetwork::class
    single { ComplianceRepository().clearOnTenantSwitch { clear() } }

    // Data Migration
    single { DataIONetwork() } bind IDataIONetwork::class
}
