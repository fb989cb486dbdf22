package tv.own.owntv.features.home

import tv.own.owntv.core.home.HeroItem

/**
 * Resolves the hero metadata for [item] through [heroMetadata].
 */
internal suspend fun HomeViewModel.resolvedHeroMetadata(item: HeroItem): HomeHeroMetadata =
    heroMetadata(item)
