/*
 * Exposes LiveViewModel's channelNumberLabel as a file-private function value from ChannelEntity
 * to String.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.database.entity.ChannelEntity

private val LiveViewModel.channelNumberLabelRef: (ChannelEntity) -> String get() = this::channelNumberLabel
