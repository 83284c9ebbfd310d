/*
 * Calls each JavaScript entry point of the share module once under Robolectric and prints what
 * came back. run() first sets up what the module reads: the host context, one installed app that
 * accepts image shares, a JPEG under /static/ and a loopback HTTP server. It then lists the
 * installed apps and makes four shares. Every share's callbacks set the shared answered flag.
 * printStarted() waits on that flag, clears it, and reports the activity the share asked Android
 * to start, so it must follow each share call.
 */
package uts.sdk.modules.esShare

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

/**
 * The start: does the host runtime's part under Robolectric (the app's context, an installed app,
 * a /static/ image, a loopback server) and calls the module as the JavaScript side does.
 * Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
	/**
	 * Robolectric's application; its package manager and started activities are what this class
	 * inspects.
	 */
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * Set by whichever callback fires first and cleared by printStarted, so each share waits for
	 * its own answer.
	 */
	private var answered = false

	/**
	 * Prints the callback's name with its arguments and returns null, as a JavaScript function
	 * with no return value would.
	 */
	private fun callback(name: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println("  $name(${args.joinToString()})")
			answered = true
			return null
		}
	}

	/**
	 * All three callbacks are wired, so a failed share ends the wait as well as a successful one.
	 */
	private fun jsParams(type: String) =
		ShareParametersJSONObject(type, success = callback("success"), fail = callback("fail"), complete = callback("complete"))

	// Idles the main looper until the callbacks have run, then prints the intent Android was asked to start.
	private fun printStarted() {
		// At most 500 rounds with a 20 ms sleep, so a share that never answers stops the wait
		// after about ten seconds.
		for (i in 1..500) {
			shadowOf(Looper.getMainLooper()).idle()
			if (answered) break
			Thread.sleep(20)
		}
		answered = false
		// A failed share starts nothing, so only its callback lines are printed.
		val started = shadowOf(app).nextStartedActivity ?: return
		// A chooser carries the real share intent in EXTRA_INTENT; a share aimed at one app has no
		// such extra and is printed as it is.
		val intent = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
		val target = intent.component?.flattenToShortString() ?: "chooser"
		// Text shares carry EXTRA_TEXT; image and file shares carry a content Uri in EXTRA_STREAM
		// instead.
		val payload = intent.getStringExtra(Intent.EXTRA_TEXT) ?: intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
		println("  started ${intent.action} ${intent.type} -> $target: $payload")
	}

	@Test
	fun run() {
		// Must come first: getAppContext and getResourcePath both read hostContext.
		UTSAndroid.hostContext = app
		val pm = shadowOf(app.packageManager)
		val activity = ActivityInfo().apply {
			packageName = "com.example.gallery"
			name = "com.example.gallery.ShareActivity"
			nonLocalizedLabel = "Save to gallery"
			applicationInfo = ApplicationInfo().apply { packageName = "com.example.gallery"; nonLocalizedLabel = "Gallery" }
		}
		pm.installPackage(PackageInfo().apply { packageName = activity.packageName; applicationInfo = activity.applicationInfo })
		pm.addOrUpdateActivity(activity)
		pm.addIntentFilterForActivity(ComponentName(activity.packageName, activity.name),
			IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") })
		pm.setApplicationIcon(activity.packageName, ColorDrawable(Color.BLUE))

		val jpeg = ByteArrayOutputStream().also {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
		}.toByteArray()
		// getResourcePath maps "/static/logo.jpg" under filesDir, whose static folder is created
		// here before the write.
		File(UTSAndroid.getResourcePath("/static/logo.jpg")).apply { parentFile!!.mkdirs(); writeBytes(jpeg) }
		// Port 0 lets the OS pick a free port; base reads it back after binding.
		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") { exchange ->
			val body = if (exchange.requestURI.path.endsWith(".jpg")) jpeg else "quarterly figures".toByteArray()
			exchange.sendResponseHeaders(200, body.size.toLong())
			exchange.responseBody.use { it.write(body) }
		}
		server.start()
		val base = "http://127.0.0.1:${server.address.port}"

		println("getInstalledAppsByJs")
		getInstalledAppsByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? {
				for (it in args[0] as List<*>) (it as InstalledApp).run {
					println("  $packageName \"$appName\" $activityName \"$activityLabel\", icon Base64 ${iconBase64.length} chars")
				}
				return null
			}
		})

		println("shareContentByJs text")
		// shareContentByJs returns a promise, so it is awaited inside runBlocking before the
		// looper is idled.
		runBlocking { shareContentByJs(jsParams("text").apply { title = "Hello"; content = "Hello from the share module" }).await() }
		printStarted()

		println("shareTargetAppByJs /static/ image")
		shareTargetAppByJs(jsParams("image").apply { imageUrl = "/static/logo.jpg" })
		printStarted()

		println("shareTargetAppByJs http image to ${activity.packageName}")
		// With targetPackage and targetActivity set, the started intent names that component and
		// printStarted prints it instead of "chooser".
		shareTargetAppByJs(jsParams("image").apply {
			imageUrl = "$base/photo.jpg"; targetPackage = activity.packageName; targetActivity = activity.name
		})
		printStarted()

		println("shareTargetAppByJs http file")
		shareTargetAppByJs(jsParams("file").apply { fileUrl = "$base/report.txt" })
		printStarted()
		server.stop(0)
	}
}
