/*
 * Declares a memberless activity subclass; all logic is inherited from MainActivity.
 */
package tv.own.owntv

class MainActivityTomato : MainActivity()
