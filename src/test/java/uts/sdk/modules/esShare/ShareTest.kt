/*
 * Checks the share module's behaviour as an app would see it: the intent handed to Android, the
 * bytes behind its content Uri, and the order of the callbacks. Each test starts a fresh loopback
 * server that serves one JPEG and one PDF. share() calls shareTargetApp and idles the main looper
 * until some callback appends to calls. The assertions then read the started activity through
 * Robolectric's shadow. The tests cover text, image and file shares, a direct target app, the
 * installed-app listing, the JavaScript wrappers, rejected parameters and the one-second log
 * window.
 */
package uts.sdk.modules.esShare

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareTest {
	/**
	 * JUnit builds a new instance for every test, so calls, jpeg and server start fresh each time.
	 */
	private val app = RuntimeEnvironment.getApplication()
	private val calls = mutableListOf<String>()
	/**
	 * A 4x4 bitmap compressed to JPEG; its first two bytes are checked as the JPEG marker later.
	 */
	private val jpeg = ByteArrayOutputStream().also {
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
	}.toByteArray()
	private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

	@Before
	fun setUp() {
		UTSAndroid.hostContext = app
		// FileProvider keeps its roots in a static cache, while Robolectric gives each test new dirs.
		(FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
		server.createContext("/") { exchange ->
			val body = mapOf("/a.jpg" to jpeg, "/report.pdf" to "%PDF-1.4".toByteArray())[exchange.requestURI.path]
			// A length of -1 tells HttpServer the response has no body.
			exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
			body?.let { exchange.responseBody.write(it) }
			exchange.close()
		}
		server.start()
	}

	@After
	fun tearDown() = server.stop(0)

	private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

	/**
	 * Kotlin lambdas record the callbacks in order; fail records its message so tests can compare
	 * the exact error.
	 */
	private fun params(type: String, set: ShareParameters.() -> Unit) = ShareParameters(
		type,
		success = { calls += "success" },
		fail = { calls += "fail: $it" },
		complete = { calls += "complete" },
	).apply(set)

	// Background downloads post their results to the main looper, which Robolectric keeps paused.
	private fun share(params: ShareParameters) {
		shareTargetApp(params)
		// Up to 400 rounds of 25 ms, about ten seconds; returns at the first recorded callback,
		// which is why calls must be cleared between shares.
		repeat(400) {
			shadowOf(Looper.getMainLooper()).idle()
			if (calls.isNotEmpty()) return
			Thread.sleep(25)
		}
	}

	private fun chooserTarget(): Intent {
		val chooser = shadowOf(app).nextStartedActivity
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		// The share intent is wrapped in the chooser's EXTRA_INTENT; the !! fails the test if it
		// is missing.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
	}

	private fun assertSharedStream(type: String, magic: ByteArray) {
		assertEquals(listOf("success", "complete"), calls)
		val intent = chooserTarget()
		assertEquals(type, intent.type)
		val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
		// The Uri must come from the app's own FileProvider, not from a raw file path.
		assertEquals("com.brireno.jxczpt.run.fileprovider", uri.authority)
		// Reading through the content resolver proves the provider actually serves the copied
		// file.
		val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
		assertTrue(bytes.take(magic.size) == magic.toList())
		// Cleared so the next share() in a loop waits for fresh callbacks.
		calls.clear()
	}

	private fun installShareApp() {
		val activity = ActivityInfo().apply { packageName = "com.example.share"; name = "com.example.share.ShareActivity"; nonLocalizedLabel = "Send to friend" }
		val appInfo = ApplicationInfo().apply { packageName = activity.packageName; nonLocalizedLabel = "Example Share" }
		activity.applicationInfo = appInfo
		val pm = shadowOf(app.packageManager)
		pm.installPackage(PackageInfo().apply { packageName = activity.packageName; applicationInfo = appInfo })
		pm.addOrUpdateActivity(activity)
		pm.addIntentFilterForActivity(ComponentName(activity.packageName, activity.name), IntentFilter(Intent.ACTION_SEND).apply {
			addCategory(Intent.CATEGORY_DEFAULT)
			addDataType("image/*")
		})
		// An opaque colour; toInt is needed because the literal exceeds Int and is a Long.
		pm.setApplicationIcon(activity.packageName, ColorDrawable(0xff3366cc.toInt()))
	}

	@Test
	fun textGoesToTheChooserWithItsTitle() {
		share(params("text") { content = "hello"; title = "Greeting" })
		val intent = chooserTarget()
		assertEquals("text/plain", intent.type)
		assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT))
		assertEquals("Greeting", intent.getStringExtra(Intent.EXTRA_SUBJECT))
		assertEquals(listOf("success", "complete"), calls)
	}

	@Test
	fun imageIsSharedAsJpegThroughTheFileProvider() {
		// Every JPEG begins with 0xFF 0xD8.
		val jpegMagic = byteArrayOf(0xff.toByte(), 0xd8.toByte())
		File(app.filesDir, "static").mkdirs()
		File(app.filesDir, "static/a.jpg").writeBytes(jpeg)
		// An absolute path, a "/static/" path that getResourcePath resolves to the same file, and
		// an HTTP URL must all share the same JPEG.
		for (path in listOf(File(app.filesDir, "static/a.jpg").path, "/static/a.jpg", url("/a.jpg"))) {
			share(params("image") { imageUrl = path })
			assertSharedStream("image/jpeg", jpegMagic)
		}
		// A 404 on the download ends in fail alone, with no complete.
		share(params("image") { imageUrl = url("/missing.jpg") })
		assertEquals(listOf("fail: 图片加载失败"), calls)
	}

	@Test
	fun fileIsDownloadedAndSharedWithItsMimeType() {
		share(params("file") { fileUrl = url("/report.pdf") })
		// The MIME type follows the ".pdf" extension, and the bytes must start with "%PDF".
		assertSharedStream("application/pdf", "%PDF".toByteArray())
		// A signed link's query is no part of the file name.
		share(params("file") { fileUrl = url("/report.pdf?Expires=1&Signature=a.b") })
		assertSharedStream("application/pdf", "%PDF".toByteArray())
		share(params("file") { fileUrl = url("/gone.pdf") })
		assertEquals(listOf("fail: 文件下载失败，HTTP错误码: 404"), calls)
	}

	@Test
	fun fileLinkIsSharedAsTextWithoutTheFileProvider() {
		// Without the provider no content Uri can be made, so the file is shared as a link in the
		// text.
		shadowOf(app.packageManager).removeProvider(ComponentName(app, FileProvider::class.java))
		share(params("file") { fileUrl = url("/report.pdf") })
		assertEquals(listOf("success", "complete"), calls)
		assertTrue(chooserTarget().getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url("/report.pdf")))
	}

	@Test
	fun targetPackageSendsStraightToThatActivity() {
		installShareApp()
		share(params("text") { content = "hi"; targetPackage = "com.example.share"; targetActivity = "com.example.share.ShareActivity" })
		val intent = shadowOf(app).nextStartedActivity
		assertEquals(Intent.ACTION_SEND, intent.action)
		assertEquals(ComponentName("com.example.share", "com.example.share.ShareActivity"), intent.component)
		assertEquals(listOf("success", "complete"), calls)
	}

	@Test
	fun installedShareAppsAreListedWithPngIcons() {
		installShareApp()
		var apps: Any? = null
		// The callback receives the list of apps; single() requires exactly the one app installed
		// above.
		getInstalledApps { apps = it }
		val app = (apps as List<*>).single() as InstalledApp
		assertEquals(listOf("com.example.share", "Example Share", "com.example.share.ShareActivity", "Send to friend"),
			listOf(app.packageName, app.appName, app.activityName, app.activityLabel))
		val png = Base64.decode(app.iconBase64, Base64.DEFAULT)
		// A PNG signature has "PNG" at bytes 1 to 3.
		assertEquals("PNG", String(png, 1, 3))
	}

	@Test
	fun jsCallsRunTheirCallbacks() {
		val callback = object : UTSCallback() {
			// Records how many arguments each invocation got; the Boolean from add is returned.
			override fun invoke(vararg args: Any?): Any? = calls.add("js ${args.size}")
		}
		runBlocking {
			// Only success and complete are set, and both are called with no arguments, giving two
			// "js 0" entries.
			shareContentByJs(ShareParametersJSONObject("text", content = "hi", success = callback, complete = callback)).await()
		}
		assertEquals(listOf("js 0", "js 0"), calls)
		getInstalledAppsByJs(callback)
		// The first call caches its Kotlin wrapper in fnJS; the second must reuse that same
		// object.
		val wrapper = callback.fnJS
		getInstalledAppsByJs(callback)
		assertSame(wrapper, callback.fnJS)
		// Each listing call passes one argument, the list, giving "js 1" twice.
		assertEquals(listOf("js 0", "js 0", "js 1", "js 1"), calls)
	}

	@Test
	fun invalidParamsFailWithoutComplete() {
		// An unsupported type, empty content, a missing imageUrl and a local file that does not
		// exist must each call fail alone.
		for ((params, message) in listOf(
			params("video") {} to "type 无效，当前仅支持：text | image | file",
			params("text") { content = "" } to "分享内容无效",
			params("image") {} to "图片URL无效",
			params("image") { imageUrl = File(app.filesDir, "none.jpg").path } to "图片加载失败",
		)) {
			share(params)
			assertEquals(listOf("fail: $message"), calls)
			calls.clear()
		}
	}

	@Test
	fun openLogLogsUntilOneSecondAfterTheShare() {
		val out = System.out
		val log = ByteArrayOutputStream()
		// console.log prints through System.out, so capturing it shows what the module logged.
		System.setOut(PrintStream(log, true))
		try {
			share(params("text") { content = "hi"; openLog = true })
			SystemShareManager.shared.getInstalledApps(app)
			assertTrue(log.toString().contains(Regex("""\[ShareManager:\d+] 获取已安装分享应用""")))
			// Advancing the looper clock by one second runs the delayed step that turns logging
			// off, so the next listing prints nothing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
			log.reset()
			SystemShareManager.shared.getInstalledApps(app)
			assertEquals("", log.toString())
		} finally {
			// Restored in finally so a failed assertion cannot leave later tests writing into the
			// buffer.
			System.setOut(out)
		}
	}
}
