/*
 * Returns the given args unchanged and ignores the key set.
 */
package tv.own.owntv.features.live

internal suspend fun passArgs(args: LiveViewModel.Args, set: Set<String>) = args
