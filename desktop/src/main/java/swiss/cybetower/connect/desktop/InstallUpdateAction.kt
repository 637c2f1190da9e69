/*
 * Wraps installUpdate in a no-argument callback that captures the update, updating flag, error
 * state, coroutine scope and backend.
 */
package swiss.cybetower.connect.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun installUpdateAction(
    update: MutableState<Updates.Available?>,
    updating: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    backend: TunnelBackend,
): () -> Unit = { installUpdate(update, updating, error, scope, backend) }
