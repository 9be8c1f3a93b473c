/*
 * Builds the request log section inside a caller's column from a shared expanded flag and a live
 * list of status strings. The header row always shows; toggling the flag recomposes this content.
 * While expanded, it adds a clear button and then either a placeholder text or a scrollable list.
 * Clearing hands the preferences, the list and the context to clearLogClick.
 */
package com.galretix.galretix360

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders the request log card: a header row with a toggle, plus a clear button and the list,
 * shown only while expanded.
 */
@Composable
fun ColumnScope.RequestLogCardContent(
    requestStatuses: SnapshotStateList<String>,
    activity: MainActivity,
    isLogExpanded: MutableState<Boolean>,
    prefs: SharedPreferences,
    context: Context
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = activity.tr(TextKey.REQUEST_LOG),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            // Keyed on the state object, so the same click handler is reused across recompositions
            // until a different state is passed in.
            TextButton(onClick = remember(isLogExpanded) { toggleLogClick(isLogExpanded) }) {
                toggleLogLabel(activity, isLogExpanded)
            }
        }
        // Reading value here subscribes this composable, so a toggle shows or hides everything
        // below.
        if (isLogExpanded.value) {
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Unlike the toggle, this handler is not remembered and is rebuilt on each
                // recomposition.
                OutlinedButton(onClick = clearLogClick(prefs, requestStatuses, context, activity)) {
                    clearLogLabel(activity)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // An empty list shows a text line instead of an empty list area.
            if (requestStatuses.isEmpty()) {
                Text(
                    text = activity.tr(TextKey.NO_LOG_RECORDS),
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // The fixed 200dp height caps the card's growth; longer logs scroll within it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    content = requestLogItems(requestStatuses, activity, context)
                )
            }
        }
    }
}
