/*
 * Internal ChNav dialog states, NONE through RESET, visible across this module.
 */
package tv.own.owntv.features.settings

internal enum class ChNavDialog { NONE, ENABLED, UP_SKIP, DOWN_SKIP, CAPTURE, ACTION, RESET }
