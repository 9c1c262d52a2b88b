package jp.fendano

import java.util.TimerTask

class ScheduledAction2(
    private val action: (TimerTask) -> Unit
) : TimerTask() {
    /**
     * The action receives this task, which lets it cancel further runs.
     */
    override fun run() = action(this)
}
