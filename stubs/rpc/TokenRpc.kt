// Stand-in for the messaging server's token call: the token is derived from the installation id.
package rpc

import installations.InstallationIdService
import tasks.TaskHandle

class TokenRpc(val installations: InstallationIdService) {
    fun requestToken(): TaskHandle {
        val task = TaskHandle()
        task.setResult("token-" + installations.id())
        return task
    }
}
