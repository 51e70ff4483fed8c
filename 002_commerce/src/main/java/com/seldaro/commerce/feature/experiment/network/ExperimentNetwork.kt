package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.di.SeldaroKoin

/** The experiment network the commerce module registers beside [FeatureFlagNetwork]. */
class ExperimentNetwork : IExperimentNetwork {

    companion object {
        fun shared(): ExperimentNetwork = SeldaroKoin.get()
    }
}
