// Stand-in for the uni-app UTS runtime (io.dcloud.uts): a JavaScript promise, backed by a
// kotlinx-coroutines Deferred. The block runs at once on the calling thread; a throw rejects it.
package io.dcloud.uts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class UTSPromise<T>(val deferred: Deferred<T>)

fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> =
	UTSPromise(CoroutineScope(Dispatchers.Unconfined).async { block() })

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred
