/*
 * Defines a separate activity class that inherits everything from MainActivity unchanged.
 */
package tv.own.owntv

class MainActivityOlive : MainActivity()
