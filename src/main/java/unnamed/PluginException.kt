/*
 * Carries a channel error code beside its message; notRunning builds the NOT_RUNNING error.
 */
package unnamed

/** An error answered to Dart with its own code. */
class PluginException(val code: String, message: String) : Exception(message) {
    companion object {
        fun notRunning() = PluginException("NOT_RUNNING", "The sing-box service is not running")
    }
}
