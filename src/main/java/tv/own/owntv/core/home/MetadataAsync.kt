/*
 * Reads the metadata configuration from settings for the home feed.
 */
package tv.own.owntv.core.home

import tv.own.owntv.core.metadata.MetadataConfig

internal suspend fun HomeFeedReader.metadataAsync(): MetadataConfig = settings.metadataConfig()
