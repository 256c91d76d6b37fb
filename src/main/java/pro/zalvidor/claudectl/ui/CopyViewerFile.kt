package pro.zalvidor.claudectl.ui

import java.io.File
import java.io.OutputStream

/** Streams the bytes of [local] into [sink]. */
internal suspend fun copyViewerFile(local: File, sink: OutputStream) {
    // Only the input is closed here; the caller still owns and closes sink.
    local.inputStream().use { input -> input.copyTo(sink) }
}
