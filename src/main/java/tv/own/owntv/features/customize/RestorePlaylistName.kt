package tv.own.owntv.features.customize

// Name of the source with the given id; only positive ids match.
internal suspend fun restorePlaylistName(
    ctx: CustomizeViewModel.Ctx,
    id: Long,
): String? = ctx.sources.firstOrNull { it.id == id && id > 0L }?.name
