package tv.own.owntv.features.customize

import tv.own.owntv.core.customize.CustomizeKeys

/**
 * Bulk rename of a whole category: snapshots up to 5000 of its items (a custom category
 * through its source ids) as (customize key, current name) entries and starts the bulk
 * rename with them. Nothing starts when the snapshot is empty; episodes are not handled.
 * With [autoCleanup] the bulk cleanup runs right after starting.
 */
internal suspend fun bulkRenameAll(viewModel: tv.own.owntv.features.customize.CustomizeItemsViewModel, ci: tv.own.owntv.features.customize.CustomizeItemsViewModel.CatInfo, pid: Long, autoCleanup: Boolean) {
    if (ci.isCustom) {
        val entries: List<Pair<String, String>> = when (ci.mediaType) {
            // Only the first 5000 items are taken, and any beyond that are left out of the rename.
            tv.own.owntv.core.model.MediaType.LIVE -> viewModel.customCategoryDao.snapshotChannels(pid, ci.contextKey, ci.sourceIds, 5000).map { CustomizeKeys.channel(it) to it.name }
            tv.own.owntv.core.model.MediaType.MOVIE -> viewModel.customCategoryDao.snapshotMovies(pid, ci.contextKey, ci.sourceIds, 5000).map { CustomizeKeys.movie(it) to it.name }
            tv.own.owntv.core.model.MediaType.SERIES -> viewModel.customCategoryDao.snapshotSeries(pid, ci.contextKey, ci.sourceIds, 5000).map { CustomizeKeys.series(it) to it.name }
            tv.own.owntv.core.model.MediaType.EPISODE -> return
        }
        // An empty snapshot leaves the bulk rename untouched, so autoCleanup does not run either.
        if (entries.isEmpty()) return
        // The return keeps the non-custom path below from taking a second snapshot and starting
        // the bulk rename again.
        viewModel.bulk.start(entries); if (autoCleanup) viewModel.bulk.autoCleanup(); return
    }
    val entries: List<Pair<String, String>> = when (ci.mediaType) {
        // A non-custom category must carry a categoryId. A null one throws here before any
        // snapshot is taken.
        tv.own.owntv.core.model.MediaType.LIVE -> viewModel.channelDao.snapshotByCategoryManual(ci.categoryId!!, pid, ci.contextKey, 5000).map { CustomizeKeys.channel(it) to it.name }
        tv.own.owntv.core.model.MediaType.MOVIE -> viewModel.movieDao.snapshotByCategoryManual(ci.categoryId!!, pid, ci.contextKey, 5000).map { CustomizeKeys.movie(it) to it.name }
        tv.own.owntv.core.model.MediaType.SERIES -> viewModel.seriesDao.snapshotByCategoryManual(ci.categoryId!!, pid, ci.contextKey, 5000).map { CustomizeKeys.series(it) to it.name }
        tv.own.owntv.core.model.MediaType.EPISODE -> return
    }
    if (entries.isEmpty()) return
    viewModel.bulk.start(entries); if (autoCleanup) viewModel.bulk.autoCleanup()
}
