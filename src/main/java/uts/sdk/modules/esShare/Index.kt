/*
 * Exposes system sharing to script callers by building a ShareParameters and passing it, with the
 * app context, to SystemShareManager.shared. shareContent wraps the share in a UTS promise, while
 * shareTargetApp calls share directly and returns nothing. The JS-facing variants copy every field
 * from a ShareParametersJSONObject and forward the success, fail and complete lambdas only to the
 * JS callbacks that are set.
 */
package uts.sdk.modules.esShare

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import io.dcloud.uts.wrapUTSPromise
import kotlinx.coroutines.Deferred

// 分享指定内容
fun shareContent(params: ShareParameters): UTSPromise<Unit> {
  return wrapUTSPromise {
    SystemShareManager.shared.share(
      params,
      UTSAndroid.getAppContext()!!,
      params.openLog,
    )
  }
}

// 获取可用的分享应用列表
fun getInstalledApps(callback: (apps: Any) -> Unit) {
  // The !! assertion throws if the app context is null; the manager's result goes to the callback
  // synchronously, unchanged.
  val result = SystemShareManager.shared.getInstalledApps(UTSAndroid.getAppContext()!!)
  callback(result)
}

// 分享指定的目标应用
fun shareTargetApp(params: ShareParameters) {
  SystemShareManager.shared.share(
    params,
    UTSAndroid.getAppContext()!!,
    params.openLog,
  )
}

/**
 * Turns the promise from shareContent into a coroutine Deferred for JS callers.
 */
suspend fun shareContentByJs(params: ShareParametersJSONObject): Deferred<Unit> {
  return shareContent(
    ShareParameters(
      type = params.type,
      title = params.title,
      content = params.content,
      imageUrl = params.imageUrl,
      fileUrl = params.fileUrl,
      openLog = params.openLog,
      targetPackage = params.targetPackage,
      targetActivity = params.targetActivity,
      success = {
        params.success?.invoke()
      },
      fail = {
        params.fail?.invoke(it)
      },
      complete = {
        params.complete?.invoke()
      }
    )
  ).toDeferred()
}

fun getInstalledAppsByJs(callback: UTSCallback) {
  // 首次调用时把回调包装成 JS 函数并缓存
  if (callback.fnJS == null) {
    val fnJS: (data: Any) -> Unit = {
      callback.invoke(it)
    }
    callback.fnJS = fnJS
  }
  // Later calls reuse the cached wrapper, so the same callback object always goes through one
  // function.
  getInstalledApps(callback.fnJS as (data: Any) -> Unit)
}

fun shareTargetAppByJs(params: ShareParametersJSONObject) {
  shareTargetApp(
    ShareParameters(
      type = params.type,
      title = params.title,
      content = params.content,
      imageUrl = params.imageUrl,
      fileUrl = params.fileUrl,
      openLog = params.openLog,
      targetPackage = params.targetPackage,
      targetActivity = params.targetActivity,
      success = {
        params.success?.invoke()
      },
      fail = {
        params.fail?.invoke(it)
      },
      complete = {
        params.complete?.invoke()
      }
    )
  )
}
