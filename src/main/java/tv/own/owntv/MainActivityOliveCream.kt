/*
 * Declares another distinct activity class whose whole behaviour comes from MainActivity.
 */
package tv.own.owntv

class MainActivityOliveCream : MainActivity()
