/*
 * Invoked as a plain callback, it stops the controller service and clears the caller-owned
 * monitoring flag and deadline.
 */
package com.galretix.galretix360

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class StopMonitoringAction(
  private val activity: MainActivity,
  private val context: Context,
  private val monitoringEnabled: MutableState<Boolean>,
  private val monitoringUntilAt: MutableLongState,
  private val monitoringBusy: MutableState<Boolean>,
  private val monitoringStopPending: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    activity.stopControllerService(context)
    monitoringEnabled.value = false
    monitoringUntilAt.longValue = 0L
    // Pending is set only if a busy operation is in progress, and cleared otherwise.
    monitoringStopPending.value = monitoringBusy.value
  }
}
