package log

import android.util.Log

/**
 * The SDK's one logger. Each call goes to rootTree, which hands it on to every planted tree.
 */
object Logger {
    val trees = ArrayList<LogTree>()
    val emptyTrees = emptyArray<LogTree>()

    /**
     * A copy of trees, replaced whenever trees changes, so logging never iterates the list while
     * it is being changed.
     */
    @Volatile
    var treeArray = emptyTrees

    val rootTree: LogTree = object : LogTree() {
        override fun prepareLog(priority: Int, message: String) {
            for (tree in treeArray) {
                tree.prepareLog(priority, message)
            }
        }
    }

    fun log(message: String) = rootTree.prepareLog(Log.INFO, message)

    fun info(message: String) = rootTree.prepareLog(Log.INFO, message)

    fun error(message: String) = rootTree.prepareLog(Log.ERROR, message)

    fun err(message: String) = rootTree.prepareLog(Log.ERROR, message)

    open class LogTree {
        /**
         * The tag of a message, made from the stack element of the code that logged it.
         */
        open fun formatStackElement(callerElement: StackTraceElement): String =
            callerElement.className.substringAfterLast('.')

        /**
         * Writes one message to android.util.Log.
         */
        open fun log(priority: Int, tag: String, body: String) {
            Log.println(priority, tag, body)
        }

        fun logServiceDisconnected() = prepareLog(Log.INFO, "[DevService] Service disconnected")

        fun logCallbackDisconnected() = prepareLog(Log.INFO, "[DevService] Callback disconnected")

        /**
         * Tags the message with the first stack element outside the logger and its trees.
         */
        open fun prepareLog(priority: Int, message: String) {
            val caller = Throwable().stackTrace.first {
                !it.className.startsWith(Logger::class.java.name) && it.className != javaClass.name
            }
            log(priority, formatStackElement(caller), message)
        }
    }
}
