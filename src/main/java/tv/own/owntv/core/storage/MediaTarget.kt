package tv.own.owntv.core.storage

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Where a download's bytes live: a file under the download folder. */
class MediaTarget(val file: File) {
    fun exists(): Boolean = file.isFile

    /** Whether more bytes can be added to what is there (a resume). */
    fun canAppend(): Boolean = file.isFile && file.canWrite()

    fun length(): Long = if (file.isFile) file.length() else 0L

    fun openOutput(append: Boolean): OutputStream {
        file.parentFile?.mkdirs()
        return FileOutputStream(file, append)
    }

    fun openInput(): InputStream = file.inputStream()
}
