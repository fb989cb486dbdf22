package tv.own.owntv.core.storage

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.Settings

/** The storage the folder browser offers, and the all-files permission it needs. */
object StorageAccess {
    enum class RootKind { INTERNAL, REMOVABLE, APP }

    data class StorageRoot(val path: String, val kind: RootKind, val volumeName: String?)

    /** Shared internal storage, each mounted removable volume, then the app's own folder. */
    fun storageRoots(context: Context): List<StorageRoot> {
        val roots = ArrayList<StorageRoot>()
        val internal = Environment.getExternalStorageDirectory()
        roots += StorageRoot(internal.absolutePath, RootKind.INTERNAL, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(StorageManager::class.java)?.storageVolumes.orEmpty()
                .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
                .forEach { v ->
                    val dir = v.directory ?: return@forEach
                    roots += StorageRoot(dir.absolutePath, RootKind.REMOVABLE, v.getDescription(context))
                }
        }
        context.getExternalFilesDir(null)?.let { roots += StorageRoot(it.absolutePath, RootKind.APP, null) }
        return roots.distinctBy { it.path }
    }

    fun hasStorageAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }

    /** Opens the system page where the user grants all-files access (the app's details page where that is missing). */
    fun openStoragePermissionSettings(context: Context) {
        val pkg = Uri.parse("package:${context.packageName}")
        val intents = listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pkg)
            } else {
                null
            },
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
        )
        for (intent in intents) {
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (_: ActivityNotFoundException) {
            }
        }
    }

    /** A folder name safe on every file system: no path or reserved characters, no leading dots. */
    fun sanitize(name: String): String =
        name.replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_").trim().trimStart('.').take(120).ifEmpty { "_" }
}
