/*
 * Declares the enum PlayerMode, with four constants: NONE, FULLSCREEN, MINI and AUDIO.
 */
package tv.own.owntv.features.shell

enum class PlayerMode { NONE, FULLSCREEN, MINI, AUDIO }
