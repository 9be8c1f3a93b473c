package com.galretix.galretix360

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun loadRequestStatuses(
    prefs: SharedPreferences,
    requestStatuses: SnapshotStateList<String>
) {
    // A missing key or a null set loads as an empty list.
    val saved = prefs.getStringSet("requestStatuses", emptySet()) ?: emptySet()
    requestStatuses.clear()
    requestStatuses.addAll(saved)
}
