package com.seldaro.commerce.feature.experiment.network

/** Experiment calls; none is called yet, the commerce module only registers the network. */
interface IExperimentNetwork
