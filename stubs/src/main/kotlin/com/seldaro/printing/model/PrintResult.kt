// Stand-in for the maker's printing module (com.seldaro.printing): the outcome of a print job.
package com.seldaro.printing.model

enum class PrintResult { SUCCESS, CANCELLED, ERROR }
