// Stand-in for the maker's printing module (com.seldaro.printing): PlatformPrintService is the
// device's printer. This one writes the HTML it is handed to `<job name>.html` under the folder
// of the setting `seldaro.print.dir` / `SELDARO_PRINT_DIR` (default: `seldaro-print` in the
// temp folder) and answers SUCCESS, or ERROR when the file can't be written.
package com.seldaro.printing.transport

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.setting
import com.seldaro.printing.model.PrintResult
import java.io.File
import java.io.IOException

class PlatformPrintService(
    val folder: File = File(setting("seldaro.print.dir", "SELDARO_PRINT_DIR") ?: File(System.getProperty("java.io.tmpdir"), "seldaro-print").path),
) {
    fun printHtml(html: String, jobName: String): PrintResult = try {
        folder.mkdirs()
        val file = File(folder, jobName.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".html")
        file.writeText(html)
        SeldaroLogger.d("PlatformPrintService", "printed $jobName to $file")
        PrintResult.SUCCESS
    } catch (e: IOException) {
        SeldaroLogger.e("PlatformPrintService", "print $jobName failed: ${e.message}", e)
        PrintResult.ERROR
    }
}
