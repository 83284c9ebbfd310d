/*
 * Launches the Android share flow for text, images or downloaded files through one shared
 * instance, and lists the apps that accept an image share. share picks a handler by type. Text
 * builds its intent directly. Images are decoded, remote ones on a background thread, and written
 * to a JPEG in the cache. Files are downloaded to app external storage. Each path ends in
 * presentShareSheet, which starts a chooser or a named app, then calls success and complete, or
 * fail and complete. Network results come back to the main looper through mainHandler before any
 * intent is started. Logging is switched per share by share and restored later.
 */
package uts.sdk.modules.esShare

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.toString

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SystemShareManager {
	/**
	 * The constructor is private, so only the companion's shared instance exists, and the
	 * executor, handler and logging counters below are process-wide.
	 */
	private constructor()

	companion object {
		@JvmStatic
		val shared = SystemShareManager()   // 单例
	}

	/**
	 * A cached pool reuses idle threads and creates new ones when none is free, so concurrent
	 * downloads and image loads don't queue behind each other.
	 */
	private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
	/**
	 * Tied to the main looper, so posted blocks and the delayed logging restore run on the UI
	 * thread, where intents are started and most callbacks fire.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	// 日志状态控制
	private var isLoggingEnabled: Boolean = false
	// Shares whose restore is still pending, and the logging state from before the first of them.
	private var pendingLoggingRestores = 0
	/**
	 * Holds the state saved by the first of several overlapping shares. For example, with logging
	 * off, share A enables it (counter 1, saved false), and share B starts within 1 s (counter 2,
	 * saved stays false). Both restores then set logging back to false.
	 */
	private var loggingStateBeforeShares = false

	// 设置日志启用状态
	fun setLoggingEnabled(enabled: Boolean) {
		isLoggingEnabled = enabled
		if (enabled) {
			logInfo("日志已启用")
		}
	}

	// 统一的日志接口
	private fun logInfo(message: String, vararg args: Any?) {
		// 检查日志是否启用
		if (!isLoggingEnabled) return

		// 获取调用者的行号
		val stackTrace = Thread.currentThread().stackTrace
		// Frame 3 is taken as the caller. A shorter stack yields "Unknown", so callerLineNumber is
		// an Int or a String and is only used inside the message.
		val callerLineNumber = if (stackTrace.size > 3) {
			stackTrace[3].lineNumber
		} else {
			"Unknown"
		}

		// 构建带行号的日志消息
		val logMessage = "[ShareManager:$callerLineNumber] $message"

		// 处理参数
		val filteredArgs = args.filterNotNull()
		// Null args are dropped before joining, so logInfo("x", null, 5) prints "... x - 5", and
		// all-null args print the bare message.
		if (filteredArgs.isNotEmpty()) {
			val argsString = filteredArgs.joinToString(", ")
			console.log("$logMessage - $argsString")
		} else {
			console.log(logMessage)
		}
	}

	// 主分享入口
	fun share(parameters: ShareParameters, context: Context, enableLogging: Boolean) {
		// 保存原始日志状态
		if (pendingLoggingRestores++ == 0) loggingStateBeforeShares = isLoggingEnabled
		// Post-increment compares the old count, so only the share that raises it from 0 to 1
		// records isLoggingEnabled. Later overlapping shares reuse that value.
		val originalLoggingState = loggingStateBeforeShares

		// 根据参数设置日志状态
		setLoggingEnabled(enableLogging)

		logInfo("开始分享, 类型=${parameters.type}")
		// Returns as soon as the intent is started or background work is queued; the restore below
		// does not wait for either.
		handleShare(parameters, context)

		// 恢复原始日志状态
		mainHandler.postDelayed({
			// Restored 1000 ms after share returns, not when the share finishes. A download or
			// image load that takes longer logs under whatever state is current then.
			pendingLoggingRestores--
			setLoggingEnabled(originalLoggingState)
			logInfo("分享结束, 日志状态恢复为 $originalLoggingState")
		}, 1000)
	}

	// 处理分享类型
	private fun handleShare(parameters: ShareParameters, context: Context) {
		logInfo("处理分享类型=${parameters.type}")

		// The match is exact and case-sensitive. "Text" or a null type reaches else, which calls
		// only fail.
		when (parameters.type) {
			"text" -> handleTextShare(parameters, context)
			"image" -> handleImageShare(parameters, context)
			"file" -> handleFileShare(parameters, context)
			else -> {
				logInfo("分享类型无效: ${parameters.type}")
				parameters.fail?.invoke("type 无效，当前仅支持：text | image | file")
			}
		}
	}

	// 文本分享
	private fun handleTextShare(parameters: ShareParameters, context: Context) {
		val content = parameters.content
		// Both null and "" are rejected before any intent is built.
		if (content.isNullOrEmpty()) {
			logInfo("文本分享失败: 内容为空")
			parameters.fail?.invoke("分享内容无效")
			return
		}

		logInfo("文本分享内容: $content")

		val shareIntent = Intent(Intent.ACTION_SEND).apply {
			type = "text/plain"
			if (!parameters.title.isNullOrEmpty()) {
				putExtra(Intent.EXTRA_SUBJECT, parameters.title)
			}
			putExtra(Intent.EXTRA_TEXT, content)
		}

		presentShareSheet(shareIntent, parameters, context)
	}

	// 图片分享
	private fun handleImageShare(parameters: ShareParameters, context: Context) {
		val imageUrl = parameters.imageUrl
		if (imageUrl.isNullOrEmpty()) {
			logInfo("图片分享失败: URL为空")
			parameters.fail?.invoke("图片URL无效")
			return
		}

		logInfo("准备分享图片: $imageUrl")

		if (isValidURL(imageUrl)) {
			loadImageFromURL(imageUrl) { bitmap ->
				mainHandler.post {
					if (bitmap != null) {
						logInfo("图片加载成功, 准备分享")
						shareImageBitmap(bitmap, parameters, context)
					} else {
						logInfo("图片加载失败: $imageUrl")
						parameters.fail?.invoke("图片加载失败")
					}
				}
			}
		} else {
			// 处理本地图片路径或资源路径
			val resolvedPath = if (imageUrl.startsWith("/static/")) {
				getResourcePath(imageUrl)
			} else {
				imageUrl
			}
			val bitmap = BitmapFactory.decodeFile(resolvedPath)
			if (bitmap == null) {
				logInfo("本地图片加载失败: $resolvedPath")
				parameters.fail?.invoke("图片加载失败")
				return
			}
			logInfo("本地图片加载成功, 准备分享: $resolvedPath")
			shareImageBitmap(bitmap, parameters, context)
		}
	}

	// 文件分享 - 使用统一的URL处理
	private fun handleFileShare(parameters: ShareParameters, context: Context) {
		val fileUrl = parameters.fileUrl
		if (fileUrl.isNullOrEmpty()) {
			logInfo("文件分享失败: URL为空")
			parameters.fail?.invoke("文件URL无效")
			return
		}

		logInfo("处理文件URL: $fileUrl")

		// 统一使用下载处理
		downloadOssFile(fileUrl, context, parameters)
	}


	// 下载OSS文件并分享
	private fun downloadOssFile(ossUrl: String, context: Context, parameters: ShareParameters) {
		logInfo("开始下载OSS文件: $ossUrl")

		// 在后台线程中处理文件下载
		backgroundExecutor.execute {
			var connection: HttpURLConnection? = null
			try {
				// A malformed URL throws here. The outer catch reports it through fail on the main
				// thread.
				val url = URL(ossUrl)
				// 获取文件名
				// The query and fragment of a signed link are no part of the name.
				val fileName = url.path.substringAfterLast("/")

				// 创建文件
				val directory = File(context.getExternalFilesDir(null), "shared_files")
				if (!directory.exists()) {
					directory.mkdirs()
				}
				// The millisecond prefix keeps repeated downloads of the same name apart. For
				// example, ".../a/report.pdf?sig=x" becomes "oss_<millis>_report.pdf", which keeps
				// the extension for getMimeType.
				val tempFile = File(directory, "oss_${System.currentTimeMillis()}_$fileName")
				logInfo("将下载到文件: ${tempFile.absolutePath}")

				// 打开下载连接
				connection = url.openConnection() as HttpURLConnection
				// The 15 s limits apply to connecting and to each read. A timeout throws into the
				// outer catch.
				connection.connectTimeout = 15000
				connection.readTimeout = 15000
				connection.requestMethod = "GET"

				val responseCode = connection.responseCode
				// Any code other than 200, including 204 or 206, ends with fail and no file share.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					mainHandler.post {
						logInfo("OSS文件下载失败，HTTP错误码: $responseCode")
						parameters.fail?.invoke("文件下载失败，HTTP错误码: $responseCode")
					}
					// Leaves only the executor lambda; the finally block still disconnects.
					return@execute
				}

				// 下载文件
				connection.inputStream.use { input ->
					tempFile.outputStream().use { output ->
						val buffer = ByteArray(4 * 1024)
						var bytesRead: Int
						// also stores the read count before the comparison, and -1 marks the end
						// of the stream.
						while (input.read(buffer).also { bytesRead = it } != -1) {
							output.write(buffer, 0, bytesRead)
						}
						output.flush()
					}
				}

				// 确保文件下载完成后再进行后续操作
				mainHandler.post {
					// A zero-byte body counts as a failed download even after HTTP 200.
					if (tempFile.exists() && tempFile.length() > 0) {
						logInfo("OSS文件下载成功: ${tempFile.absolutePath}")

						// 尝试使用FileProvider方式
						try {
							// 获取应用包名
							val packageName = context.packageName
							// Needs a FileProvider with this authority whose paths cover
							// shared_files. Otherwise getUriForFile throws
							// IllegalArgumentException, and the link-as-text fallback below runs.
							val authority = "$packageName.fileprovider"
							logInfo("使用FileProvider authority: $authority")

							// 创建公共URI
							val uri =  FileProvider.getUriForFile(context, authority, tempFile)
							logInfo("成功获取URI: $uri")

							// 获取MIME类型
							val mimeType = getMimeType(tempFile.name) ?: "*/*"
							logInfo("文件MIME类型: $mimeType")

							// 创建分享Intent
							val shareIntent = Intent(Intent.ACTION_SEND).apply {
								type = mimeType
								putExtra(Intent.EXTRA_STREAM, uri)
								// Grants the receiving app read access to this content URI only.
								addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
								if (!parameters.title.isNullOrEmpty()) {
									putExtra(Intent.EXTRA_SUBJECT, parameters.title)
								}
							}

							// 分享文件
							presentShareSheet(shareIntent, parameters, context)

						} catch (e: Exception) {
							logInfo("OSS文件分享异常: ${e.message}")
							logInfo("异常堆栈: ${e.stackTraceToString()}")

							// 如果FileProvider方式失败，尝试使用系统分享
							try {
								logInfo("尝试使用系统分享功能")
								// The fallback shares the original URL as text through its own
								// chooser, not presentShareSheet, so targetPackage is not used
								// here.
								val intent = Intent(Intent.ACTION_SEND).apply {
									type = "*/*"
									putExtra(Intent.EXTRA_TEXT, "无法分享文件，但您可以通过以下链接下载: $ossUrl")
								}
								val chooser = Intent.createChooser(intent, parameters.title ?: "分享链接").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								context.startActivity(chooser)
								parameters.success?.invoke()
							} catch (e2: Exception) {
								logInfo("系统分享也失败: ${e2.message}")
								parameters.fail?.invoke("文件分享失败: ${e.message}")
							}
							// Runs after either outcome of the fallback attempt.
							parameters.complete?.invoke()
						}
					} else {
						logInfo("OSS文件下载后不存在或为空")
						parameters.fail?.invoke("文件下载失败")
					}
				}
			} catch (e: Exception) {
				// Exceptions on the worker thread, such as I/O errors, timeouts or a bad URL, are
				// posted to the main thread before fail is called.
				mainHandler.post {
					logInfo("OSS文件下载异常: ${e.message}")
					logInfo("异常堆栈: ${e.stackTraceToString()}")
					parameters.fail?.invoke("文件下载失败: ${e.message}")
				}
			} finally {
				// Runs on every path, including the early return for a non-200 code.
				connection?.disconnect()
			}
		}
	}

	// 分享图片Bitmap
	private fun shareImageBitmap(bitmap: Bitmap, parameters: ShareParameters, context: Context) {
		try {
			// 创建临时文件
			val tempFile = File(
				context.cacheDir,
				"share_${System.currentTimeMillis()}.jpg"
			)
			// use closes the stream even if compress throws. JPEG at quality 90 drops any alpha
			// channel.
			FileOutputStream(tempFile).use { outputStream ->
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
			}
			logInfo("图片已保存到缓存: ${tempFile.absolutePath}")

			// 创建FileProvider URI
			val uri =  FileProvider.getUriForFile(
				context,
				"${context.packageName}.fileprovider",
				tempFile
			)

			// 创建分享Intent
			val shareIntent = Intent(Intent.ACTION_SEND).apply {
				type = "image/jpeg"
				putExtra(Intent.EXTRA_STREAM, uri)
				addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				if (!parameters.title.isNullOrEmpty()) {
					putExtra(Intent.EXTRA_SUBJECT, parameters.title)
				}
			}

			// 分享图片
			presentShareSheet(shareIntent, parameters, context)
		} catch (e: Exception) {
			logInfo("图片分享异常: ${e.message}")
			parameters.fail?.invoke("图片分享失败: ${e.message}")
		}
	}


	// 显示系统分享弹窗
	private fun presentShareSheet(intent: Intent, parameters: ShareParameters, context: Context) {
	    try {
	        // 检查是否需要指定应用分享
	        val packageName = parameters.targetPackage
	        val activityName = parameters.targetActivity
	        // With targetPackage set, the intent goes straight to that package without a chooser.
	        // With targetActivity as well, setClassName pins the exact component.
	        val shareIntent = if (!packageName.isNullOrEmpty()) {
	            // 指定应用分享
	            logInfo("指定应用分享: $packageName / $activityName")
	            intent.apply {
	                setPackage(packageName)
	                if (!activityName.isNullOrEmpty()) {
	                    setClassName(packageName, activityName)
	                }
	                // NEW_TASK is needed because the given Context may not be an Activity.
	                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	            }
	        } else {
	            // 系统分享弹窗
	            logInfo("系统分享弹窗")
	            // The chooser title falls back to "分享" when title is null. An empty title is
	            // passed as is.
	            Intent.createChooser(
	                intent,
	                parameters.title ?: "分享"
	            ).apply {
	                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	            }
	        }

	        // 启动分享
	        context.startActivity(shareIntent)
	        logInfo("分享启动成功，执行回调")

	        // 立即执行回调
	        if (parameters.success != null) {
	            logInfo("执行success回调")
	            parameters.success!!()
	        } else {
	            logInfo("success回调为null，跳过执行")
	        }

	        if (parameters.complete != null) {
	            logInfo("执行complete回调")
	            parameters.complete!!()
	        } else {
	            logInfo("complete回调为null，跳过执行")
	        }

	    } catch (e: Exception) {
	        logInfo("分享失败异常: ${e.message}")
	        if (parameters.fail != null) {
	            logInfo("执行fail回调")
	            parameters.fail!!("分享失败: ${e.message}")
	        } else {
	            logInfo("fail回调为null，跳过执行")
	        }

	        if (parameters.complete != null) {
	            logInfo("执行complete回调")
	            parameters.complete!!()
	        } else {
	            logInfo("complete回调为null，跳过执行")
	        }
	    }
	}

	// 检查URL有效性
	private fun isValidURL(url: String): Boolean {
		return url.startsWith("http://") || url.startsWith("https://")
	}

	// 从URL加载图片
	private fun loadImageFromURL(url: String, cb: (Bitmap?) -> Unit) {
		logInfo("后台线程加载图片: $url")
		backgroundExecutor.execute {
			var connection: HttpURLConnection? = null
			try {
				connection = URL(url).openConnection() as HttpURLConnection
				connection.doInput = true
				connection.connect()
				// A non-200 response gives null, and decodeStream also returns null for non-image
				// data. Both reach cb(null).
				val bitmap = if (connection.responseCode == HttpURLConnection.HTTP_OK) {
					connection.inputStream.use { BitmapFactory.decodeStream(it) }
				} else null
				cb(bitmap)
			} catch (e: Exception) {
				// Each load calls cb with a bitmap or null, so the caller always gets an answer.
				cb(null)
			} finally {
				connection?.disconnect()
			}
		}
	}

	// 获取资源路径
	private fun getResourcePath(path: String): String {
		return if (path.startsWith("/static/")) {
			UTSAndroid.getResourcePath(path)
		} else {
			path
		}
	}

	// 获取MIME类型
	private fun getMimeType(fileName: String): String? {
		// "photo.JPG" becomes "jpg" and then "image/jpeg". A name with no dot gives "" and then
		// null.
		val fileExt = fileName.substringAfterLast('.', "").lowercase()
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
	}


	// Drawable -> Base64
	private fun drawableToBase64(drawable: Drawable): String {
		// A BitmapDrawable's bitmap is reused directly. Other drawables are drawn at intrinsic
		// size, and -1 (no intrinsic size) is raised to 1, giving a 1x1 image.
		val bitmap = if (drawable is BitmapDrawable) {
			drawable.bitmap
		} else {
			val width = drawable.intrinsicWidth.coerceAtLeast(1)
			val height = drawable.intrinsicHeight.coerceAtLeast(1)
			val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(bmp)
			drawable.setBounds(0, 0, canvas.width, canvas.height)
			drawable.draw(canvas)
			bmp
		}
		val out = ByteArrayOutputStream()
		// PNG is lossless, so the quality value has no effect. NO_WRAP produces a single line
		// without newline characters.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
	}


	// 获取已安装应用
	fun getInstalledApps(context: Context): List<InstalledApp> {
		val appList = mutableListOf<InstalledApp>()
		logInfo("获取已安装分享应用")

		val pm: PackageManager = context.packageManager
		// Carrying both a stream and text extra, the query lists the activities that accept an
		// image send.
		val shareIntent = Intent(Intent.ACTION_SEND).apply {
			type = "image/*"
			putExtra(Intent.EXTRA_STREAM, createDummyUri())
			putExtra(Intent.EXTRA_TEXT, "dummy")
		}

		// API 33 and later take a ResolveInfoFlags object; older levels take the deprecated int
		// overload.
		val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			pm.queryIntentActivities(shareIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
		} else {
			@Suppress("DEPRECATION")
			pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
		}

		// There is one entry per resolved activity, so an app with several share activities
		// appears several times with the same package but different cls.
		for (info in resolveInfos) {
			try {
				val pkg = info.activityInfo.packageName
				val cls = info.activityInfo.name

				val ai: ApplicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
				} else {
					@Suppress("DEPRECATION")
					pm.getApplicationInfo(pkg, 0)
				}

				val label = pm.getApplicationLabel(ai).toString(10)
				val cs = info.loadLabel(pm)
				// The activity's own label is preferred, and the activityInfo label is used if
				// loadLabel returns null.
				val activityLabel = cs?.toString(10) ?: info.activityInfo.loadLabel(pm).toString(10)
				val iconDrawable = pm.getApplicationIcon(pkg)
				val iconBase64 = drawableToBase64(iconDrawable)

				val app = InstalledApp(
					pkg,
					label,
					iconDrawable,
					iconBase64,
					cls,
					activityLabel
				)
				appList.add(app)
				logInfo("发现应用: $label / $pkg")
			} catch (e: Exception) {
				logInfo("获取应用失败: ${e.message}")
			}
		}
		return appList
	}

	private fun createDummyUri(): Uri {
		return Uri.parse("content://com.example.provider/dummy")
	}
}
