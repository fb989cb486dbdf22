/*
 * Two add modes, REMOTE and MANUAL; private, so visible only in this file.
 */
package tv.own.owntv.features.settings

private enum class AddMode { REMOTE, MANUAL }
