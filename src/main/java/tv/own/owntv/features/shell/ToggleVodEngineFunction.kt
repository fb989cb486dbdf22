/*
 * Binds toggleVodEngine to the player itself, not to the live view model.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.player.OwnTVPlayer

internal fun toggleVodEngineFunction(player: OwnTVPlayer): () -> Unit = player::toggleVodEngine
