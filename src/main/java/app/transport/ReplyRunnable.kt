/*
 * Pairs a channel result with its string answer, so the answer is sent whenever a thread runs it.
 */
package app.transport

import plugin.ChannelResult

// Answers a method call with its value; posted to the main thread by MainActivity.replyOnce.
class ReplyRunnable(val result: ChannelResult, val value: String) : Runnable {
    override fun run() {
        result.success(value)
    }
}
