package unnamed

/** Kind 7: a block for the plugin's io() to run; [target] is that block. */
class ResultHolder(private val kind: Int, private val target: Any?) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = (target as () -> Any?)()
}
