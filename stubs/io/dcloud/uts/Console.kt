// Stand-in for the uni-app UTS runtime (io.dcloud.uts): JavaScript's console and toString(radix).
package io.dcloud.uts

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
}

// Text ignores the radix, as JavaScript's String.prototype.toString does.
fun CharSequence.toString(radix: Int): String = toString()
