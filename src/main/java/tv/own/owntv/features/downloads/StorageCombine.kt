package tv.own.owntv.features.downloads

import tv.own.owntv.core.database.entity.DownloadEntity

/** Combine step of the storage flow: it takes the downloads and a string and yields nothing. */
internal val storageCombine: suspend (List<DownloadEntity>, String) -> Unit = { _, _ -> }
