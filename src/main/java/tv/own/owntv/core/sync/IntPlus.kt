/*
 * A singleton two-argument function that returns the Int sum; overflow wraps as normal Int
 * arithmetic does.
 */
package tv.own.owntv.core.sync

private object IntPlus : Function2<Int, Int, Int> {
    override fun invoke(
        a: Int,
        b: Int,
    ) = a + b
}
