// Stand-in for the uni-app UTS runtime (io.dcloud.uts): the base of objects handed to JavaScript,
// and the mark of fields that are always serialized.
package io.dcloud.uts

@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject
