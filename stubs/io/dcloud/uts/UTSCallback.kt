// Stand-in for the uni-app UTS runtime (io.dcloud.uts): a JavaScript function as the runtime
// hands it to the module. fnJS caches the module's Kotlin wrapper of it.
package io.dcloud.uts

abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}
