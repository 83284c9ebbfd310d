package uts.sdk.modules.esShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject

/**
 * The JS side's share parameters: the fields of ShareParameters, with the callbacks as the
 * runtime hands JavaScript functions in.
 */
open class ShareParametersJSONObject(
	@JsonNotNull 
	var type: String,  // 类型
	
	var title: String? = null,  // 标题
	
	var content: String? = null,  // 文本内容
	
	var imageUrl: String? = null,  // 图片路径
	
	var fileUrl: String? = null,  // 文件路径
	
	@JsonNotNull 
	var openLog: Boolean = false,  // 是否开启日志
	
	var targetPackage: String? = null,  // 目标应用的包名
	
	var targetActivity: String? = null,  // 目标应用的活动页面
	
	var success: UTSCallback? = null,
	
	var fail: UTSCallback? = null,
	
	var complete: UTSCallback? = null
	
) : UTSObject()
