/*
 * Holds one share target as a UTS object: package and app names, the icon in two forms, and the
 * activity name and label.
 */
package uts.sdk.modules.esShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class InstalledApp(@JsonNotNull var packageName: String,
							@JsonNotNull var appName: String,
							@JsonNotNull var icon: Any,
							@JsonNotNull var iconBase64: String,
							@JsonNotNull var activityName: String,
							@JsonNotNull var activityLabel: String) : UTSObject()
