package com.seldaro.example.start

import com.seldaro.commerce.di.clearOnTenantSwitch
import com.seldaro.commerce.feature.inventory.health.handler.StockHealthHandler
import com.seldaro.commerce.feature.inventory.health.network.IStockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.commerce.feature.inventory.health.repository.StockHealthRepository
import com.seldaro.commerce.feature.inventory.velocity.handler.InventoryVelocityHandler
import com.seldaro.commerce.feature.inventory.velocity.network.IInventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.velocity.repository.InventoryVelocityRepository
import com.seldaro.commerce.feature.inventory.notification.handler.InventoryNotificationHandler
import com.seldaro.commerce.feature.inventory.notification.repository.InventoryNotificationRepository
import com.seldaro.commerce.feature.inventory.restock.handler.RestockAlertHandler
import com.seldaro.commerce.feature.inventory.restock.network.IRestockAlertNetwork
import com.seldaro.commerce.feature.inventory.restock.network.RestockAlertNetwork
import com.seldaro.commerce.feature.inventory.restock.repository.RestockAlertRepository
import com.seldaro.commerce.feature.inventory.warehouse.handler.WarehouseHandler
import com.seldaro.commerce.feature.inventory.warehouse.network.IWarehouseNetwork
import com.seldaro.commerce.feature.inventory.warehouse.network.WarehouseNetwork
import com.seldaro.commerce.feature.inventory.warehouse.repository.WarehouseRepository
import com.seldaro.commerce.feature.inventory.binAssignment.handler.BinAssignmentHandler
import com.seldaro.commerce.feature.inventory.binAssignment.network.BinAssignmentNetwork
import com.seldaro.commerce.feature.inventory.binAssignment.network.IBinAssignmentNetwork
import com.seldaro.commerce.feature.inventory.binAssignment.repository.BinAssignmentRepository
import com.seldaro.commerce.feature.inventory.location.handler.StorageLocationHandler
import com.seldaro.commerce.feature.inventory.location.network.IStorageLocationNetwork
import com.seldaro.commerce.feature.inventory.location.network.StorageLocationNetwork
import com.seldaro.commerce.feature.inventory.location.repository.StorageLocationRepository
import com.seldaro.commerce.feature.inventory.warehouseStock.handler.WarehouseStockHandler
import com.seldaro.commerce.feature.inventory.warehouseStock.network.IWarehouseStockNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.network.WarehouseStockNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.repository.WarehouseStockRepository
import com.seldaro.commerce.feature.inventory.batch.handler.InventoryBatchHandler
import com.seldaro.commerce.feature.inventory.batch.network.IInventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.network.InventoryBatchNetwork
import com.seldaro.commerce.feature.inventory.batch.repository.InventoryBatchRepository
import com.seldaro.commerce.feature.inventory.audit.handler.StockAuditHandler
import com.seldaro.commerce.feature.inventory.audit.network.IStockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.network.StockAuditNetwork
import com.seldaro.commerce.feature.inventory.audit.repository.StockAuditRepository
import com.seldaro.commerce.feature.inventory.transferOrder.handler.TransferOrderHandler
import com.seldaro.commerce.feature.inventory.transferOrder.network.ITransferOrderNetwork
import com.seldaro.commerce.feature.inventory.transferOrder.network.TransferOrderNetwork
import com.seldaro.commerce.feature.inventory.transferOrder.repository.TransferOrderRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The warehousing classes (group C), registered the way `di/InventoryModule` registers them,
 * until that module is in the build.
 */
val groupCModule = module {
    single { StockHealthNetwork() } bind IStockHealthNetwork::class
    single { StockHealthRepository().clearOnTenantSwitch { clear() } }
    single { StockHealthHandler() }

    single { InventoryVelocityNetwork() } bind IInventoryVelocityNetwork::class
    single { InventoryVelocityRepository().clearOnTenantSwitch { clear() } }
    single { InventoryVelocityHandler() }

    single { RestockAlertNetwork() } bind IRestockAlertNetwork::class
    single { RestockAlertRepository().clearOnTenantSwitch { clear() } }
    single { RestockAlertHandler() }

    single { InventoryNotificationRepository().clearOnTenantSwitch { clear() } }
    single { InventoryNotificationHandler() }

    single { WarehouseNetwork() } bind IWarehouseNetwork::class
    single { WarehouseRepository().clearOnTenantSwitch { clear() } }
    single { WarehouseHandler() }

    single { StorageLocationNetwork() } bind IStorageLocationNetwork::class
    single { StorageLocationRepository().clearOnTenantSwitch { clear() } }
    single { StorageLocationHandler() }

    single { BinAssignmentNetwork() } bind IBinAssignmentNetwork::class
    single { BinAssignmentRepository().clearOnTenantSwitch { clear() } }
    single { BinAssignmentHandler() }

    single { WarehouseStockNetwork() } bind IWarehouseStockNetwork::class
    single { WarehouseStockRepository().clearOnTenantSwitch { clear() } }
    single { WarehouseStockHandler() }

    single { InventoryBatchNetwork() } bind IInventoryBatchNetwork::class
    single { InventoryBatchRepository().clearOnTenantSwitch { clear() } }
    single { InventoryBatchHandler() }

    single { StockAuditNetwork() } bind IStockAuditNetwork::class
    single { StockAuditRepository().clearOnTenantSwitch { clear() } }
    single { StockAuditHandler() }

    single { TransferOrderNetwork() } bind ITransferOrderNetwork::class
    single { TransferOrderRepository().clearOnTenantSwitch { clear() } }
    single { TransferOrderHandler() }
}
