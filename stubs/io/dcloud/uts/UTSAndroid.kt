// Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: only what the
// module calls, and the context that the host hands it when it loads the module.
package io.dcloud.uts

import android.content.Context
import java.io.File

object UTSAndroid {
	var hostContext: Context? = null

	fun getAppContext(): Context? = hostContext

	// "/static/..." lies in the app's resource folder, under its files dir.
	fun getResourcePath(path: String): String = File(hostContext!!.filesDir, path.removePrefix("/")).path
}
