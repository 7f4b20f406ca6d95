/*
 * Refreshes card taps, then waits one minute, repeating until the calling coroutine is cancelled.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlinx.coroutines.delay

internal suspend fun refreshCardTapsEveryMinute(model: AppViewModel) {
    while (true) {
        model.refreshCardTaps()
        delay(60_000L)
    }
}
