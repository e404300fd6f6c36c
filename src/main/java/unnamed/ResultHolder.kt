/*
 * Wraps one deferred action as a Kotlin function. When cancelling, the target's runtime type picks
 * between the STUN and network quality APIs, so one holder serves both tests. Any kind other than
 * 7 or 8 takes the app-run test branch.
 */
package unnamed

import io.nekohasekai.libbox.NetworkQualityTest
import io.nekohasekai.libbox.NetworkQualityTestSession
import io.nekohasekai.libbox.STUNTest
import io.nekohasekai.libbox.STUNTestSession

/**
 * Kind 7: a block for the plugin's io() to run; [target] is that block. Kind 8 cancels a test the
 * core runs, 9 a test the app runs.
 */
class ResultHolder(private val kind: Int, private val target: Any?) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        7 -> (target as () -> Any?)()
        8 -> if (target is STUNTestSession) target.cancel() else (target as NetworkQualityTestSession).cancel()
        else -> if (target is STUNTest) target.cancel() else (target as NetworkQualityTest).cancel()
    }
}
