/*
 * Keeps experiment data in memory as three StateFlows, each exposed read-only through a getter and
 * replaced through a suspending emit method. Collectors always see the latest value, and clear
 * resets all three flows to a default Experiment and empty lists.
 */
package com.seldaro.commerce.feature.experiment.repository

import com.seldaro.core.feature.experiment.model.Experiment
import com.seldaro.core.feature.experiment.model.FeatureFlag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Implementation of [IExperimentRepository] using memory-based StateFlow.
 */
class ExperimentRepository : IExperimentRepository {

    private val _experimentState = MutableStateFlow(Experiment())
    override val experiment: StateFlow<Experiment> get() = _experimentState
    override suspend fun emitExperiment(value: Experiment) {
        // StateFlow conflates values, so a value equal to the current one is not delivered to
        // collectors again.
        _experimentState.emit(value)
    }

    private val _allExperiments = MutableStateFlow<List<Experiment>>(mutableListOf())
    override val allExperiments: StateFlow<List<Experiment>> get() = _allExperiments
    override suspend fun emitAllExperiments(value: List<Experiment>) {
        _allExperiments.emit(value)
    }

    private val _allFeatureFlags = MutableStateFlow<List<FeatureFlag>>(mutableListOf())
    override val allFeatureFlags: StateFlow<List<FeatureFlag>> get() = _allFeatureFlags
    override suspend fun emitAllFeatureFlags(value: List<FeatureFlag>) {
        _allFeatureFlags.emit(value)
    }

    fun clear() {
        // Assigning value directly lets clear run outside a coroutine, unlike the suspending emit
        // methods.
        _experimentState.value = Experiment()
        _allExperiments.value = mutableListOf()
        _allFeatureFlags.value = mutableListOf()
    }
}
