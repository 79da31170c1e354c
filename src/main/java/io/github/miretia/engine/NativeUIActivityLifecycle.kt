/*
 * Guards UI work against an activity that is null, finishing or destroyed, and rechecks on the UI
 * thread before the action runs.
 */
package io.github.miretia.engine

import android.app.Activity

object NativeUIActivityLifecycle {
    @JvmStatic
    fun isAvailable(activity: Activity?): Boolean {
        return activity != null && !activity.isFinishing && !activity.isDestroyed
    }

    @JvmStatic
    fun runOnUiThread(
        activity: Activity?,
        unavailable: Runnable,
        action: Runnable,
    ) {
        if (activity == null) {
            unavailable.run()
            return
        }
        // Availability is checked again inside the posted block, since the activity can finish
        // between posting and running.
        activity.runOnUiThread {
            if (isAvailable(activity)) {
                action.run()
            } else {
                unavailable.run()
            }
        }
    }
}
