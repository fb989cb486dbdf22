/*
 * Gives MainActivity another class name without overriding or adding any behaviour.
 */
package tv.own.owntv

class MainActivitySunflower : MainActivity()
