/*
 * Provides a factory that creates a fresh log-expanded state, initially collapsed.
 */
package com.galretix.galretix360

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

val LogExpandedStateInit: () -> MutableState<Boolean> = { mutableStateOf(false) }
