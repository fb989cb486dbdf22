/*
 * Enumerates the two shell layers, sidebar and content, as constants to compare against.
 */
package tv.own.owntv.features.shell

enum class ShellLayer { SIDEBAR, CONTENT }
