package com.galretix.galretix360

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun probeScanTarget(
    stopScanning: () -> Boolean,
    foundCount: AtomicInteger,
    activity: MainActivity,
    target: MainActivity.ScanTarget,
    reportedFoundIps: ConcurrentHashMap.KeySetView<String, Boolean>,
    onUpdate: (String) -> Unit,
    onDeviceFound: (String, String) -> Unit
) {
    // Once any camera is found or the scan is stopped, remaining targets are skipped.
    if (stopScanning() || foundCount.get() > 0) return

    notifyScanProgress(onUpdate, target)
    val cameraInfo = activity.probeRicohCamera(target.ip)
    // add returns false for an IP already reported, so each IP is reported at most once.
    if (!cameraInfo.isNullOrBlank() && reportedFoundIps.add(target.ip)) {
        foundCount.incrementAndGet()
        reportDeviceFound(onDeviceFound, target, cameraInfo)
    }
}
