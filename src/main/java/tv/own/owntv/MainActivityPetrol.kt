/*
 * Adds one more activity subclass with no members, so MainActivity governs it.
 */
package tv.own.owntv

class MainActivityPetrol : MainActivity()
