/*
 * Scopes for a view's work: on the main thread, one failed job not cancelling the others.
 */
package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun createScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

fun cancelScope(scope: CoroutineScope) = scope.cancel()
