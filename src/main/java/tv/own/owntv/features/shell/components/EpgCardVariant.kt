/*
 * Lists the two card variants, LIVE and ARCHIVE, that callers choose between.
 */
package tv.own.owntv.features.shell.components

enum class EpgCardVariant { LIVE, ARCHIVE }
