package tv.own.owntv.features.settings

/** Pairs the profile id with the query; the third value is ignored. */
internal fun startupChannelResults(profileId: Long, query: String, pageSize: Int): Pair<Long, String> =
    profileId to query
