/*
 * Provides a factory that creates a fresh error message state, initially null.
 */
package com.galretix.galretix360

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

val ErrorMessageStateInit: () -> MutableState<String?> = { mutableStateOf(null) }
