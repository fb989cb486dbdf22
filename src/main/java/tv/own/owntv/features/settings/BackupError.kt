/*
 * Three backup error kinds, EXPORT, READ and IMPORT, exhaustive in when branches.
 */
package tv.own.owntv.features.settings

enum class BackupError { EXPORT, READ, IMPORT }
