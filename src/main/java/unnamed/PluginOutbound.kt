package unnamed

/** A key and its value, as the map builder takes them. */
data class PluginOutbound(val first: Any?, val second: Any?)

object MapUtils {
    /** A map in the order of [pairs]. */
    @JvmStatic fun mapOf(pairs: Array<PluginOutbound>): Map<Any?, Any?> =
        pairs.associateTo(LinkedHashMap()) { it.first to it.second }
}
