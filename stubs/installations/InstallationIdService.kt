// Stand-in for the installations library: an id for this install, kept in a file of the app's.
package installations

import android.content.Context
import java.io.File
import java.util.UUID

class InstallationIdService(context: Context) {
    val localStore = LocalStore(context)

    /** The stored id, or a new one when the file is missing. */
    fun id(): String {
        val file = localStore.dataFile()
        if (!file.exists()) file.writeText(UUID.randomUUID().toString())
        return file.readText()
    }

    class LocalStore(private val context: Context) {
        fun dataFile() = File(context.filesDir, "installation_id")
    }
}
