/*
 * Content-type function that ignores its argument and always returns null.
 */
package tv.own.owntv.features.shell.components

internal fun nullContentType(@Suppress("UNUSED_PARAMETER") it: Any?): Any? = null
