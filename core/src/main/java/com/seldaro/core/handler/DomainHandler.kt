package com.seldaro.core.handler

/** Base of the feature handlers: holds the view model attached to it, if any. */
abstract class DomainHandler<VM> {
    var viewModel: VM? = null

    /** Attaches [viewModel] to this handler. */
    fun setup(viewModel: VM) { this.viewModel = viewModel }
}
