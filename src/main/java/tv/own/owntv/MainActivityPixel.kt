/*
 * Provides an empty MainActivity subclass; every lifecycle step runs inherited code.
 */
package tv.own.owntv

class MainActivityPixel : MainActivity()
