package com.example.ins_tracer_cell_client.FileManager

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File

/**
 * Writes text files into the public Download folder, where the document picker finds them.
 */
class FileManager(private val context: Context) {

    companion object {
        /** The name, without ".txt", of the file that addLog writes to. */
        var logFileName: String = "Tracer-Cell-GPS"
    }

    /** Writes the text as the whole file `<logFileName>.txt`, replacing what it held. */
    fun addLog(text: String) {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        folder.mkdirs()
        val file = File(folder, "$logFileName.txt")
        file.writeText(text)
        MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("text/plain"), null)
    }
}
