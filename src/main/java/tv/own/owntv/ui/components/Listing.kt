package tv.own.owntv.ui.components

import java.io.File

/** One folder's entries as the storage browser shows them: subfolders, then pickable files. */
internal class Listing(val folders: List<File>, val files: List<File>) {
    companion object {
        val EMPTY = Listing(emptyList(), emptyList())
    }
}

/**
 * The entries of [location] (nothing for the roots list, a null location): visible subfolders by
 * name, and in [BrowseMode.FILE] the visible files, only those ending in one of [extensions] when
 * they are given (without dot, any case).
 */
internal fun listingFor(mode: BrowseMode, location: File?, extensions: Set<String>?): Listing {
    val entries = location?.listFiles()?.filterNot { it.isHidden || it.name.startsWith(".") } ?: return Listing.EMPTY
    val byName = compareBy<File, String>(String.CASE_INSENSITIVE_ORDER) { it.name }
    val folders = entries.filter { it.isDirectory }.sortedWith(byName)
    val files = if (mode == BrowseMode.FILE) {
        val wanted = extensions?.map { it.lowercase().removePrefix(".") }?.toSet()
        entries.filter { it.isFile && (wanted == null || it.extension.lowercase() in wanted) }.sortedWith(byName)
    } else {
        emptyList()
    }
    return Listing(folders, files)
}
