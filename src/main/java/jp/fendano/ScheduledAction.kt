/*
 * Wraps a lambda as a TimerTask and hands it the running task, e.g. for cancel().
 */
package jp.fendano

import java.util.TimerTask

class ScheduledAction(
    private val action: (TimerTask) -> Unit
) : TimerTask() {
    override fun run() = action(this)
}
