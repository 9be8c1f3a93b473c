/*
 * Builds the pieces that RequestLogCardContent plugs into the request log card: click lambdas and
 * labels for the expand toggle and the clear button, and the LazyColumn content that lists each
 * status with a copy button. The actions are returned as lambdas that capture the state they
 * change, so the card only passes them to onClick. The labels are composables that read the same
 * MutableState, so flipping isLogExpanded recomposes the toggle text.
 */
package com.galretix.galretix360

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The request log card's toggle, its clear button and its list (RequestLogCardContent).

internal fun toggleLogClick(isLogExpanded: MutableState<Boolean>): () -> Unit = {
    isLogExpanded.value = !isLogExpanded.value
}

@Composable
internal fun toggleLogLabel(activity: MainActivity, isLogExpanded: MutableState<Boolean>) {
    Text(activity.tr(if (isLogExpanded.value) TextKey.HIDE else TextKey.SHOW))
}

/**
 * Empties both the persisted "requestStatuses" set and the in-memory list, so neither copy keeps
 * the old entries, then shows a toast.
 */
internal fun clearLogClick(
    prefs: SharedPreferences,
    requestStatuses: SnapshotStateList<String>,
    context: Context,
    activity: MainActivity
): () -> Unit = {
    prefs.edit().putStringSet("requestStatuses", emptySet()).apply()
    requestStatuses.clear()
    activity.showToast(activity.tr(TextKey.LOG_CLEARED_TOAST))
}

@Composable
internal fun clearLogLabel(activity: MainActivity) {
    Text(activity.tr(TextKey.CLEAR_LOG))
}

/**
 * Lists a toList() copy of the statuses taken when the content lambda runs, so each row shows one
 * status string.
 */
internal fun requestLogItems(
    requestStatuses: SnapshotStateList<String>,
    activity: MainActivity,
    context: Context
): LazyListScope.() -> Unit = {
    items(requestStatuses.toList()) { status ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = status, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // The clipboard service may be null, which the ?. call skips, but the toast is still
            // shown; the full status text is copied under the REQUEST_LOG label.
            TextButton(onClick = {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(ClipData.newPlainText(activity.tr(TextKey.REQUEST_LOG), status))
                activity.showToast(activity.tr(TextKey.ERROR_COPIED))
            }) {
                Text(activity.tr(TextKey.COPY))
            }
        }
    }
}
