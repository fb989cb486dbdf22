/*
 * Defines the four states a rail can take, from hidden to pinned.
 */
package tv.own.owntv.features.shell.components

enum class RailState { HIDDEN, CAPSULE, OPEN, PINNED }
