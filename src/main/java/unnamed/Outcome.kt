/*
 * Small types for stored key-value results, read from one JSON object and looked up by a Sample's
 * key, plus weighting and an open-failure error.
 */
package unnamed

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

/** Stored values by key; [isDefault] marks the empty value served while nothing is stored. */
class Outcome(val isDefault: Boolean, private val values: Map<String, Any?> = emptyMap()) {
    /**
     * A key that was never stored gives null.
     */
    fun evaluate(sample: Sample): Any? = values[sample.key]
}

/** The key of one stored value. */
class Sample(val key: String)

/** How much a stored number counts. */
class Rule(val weight: Double)

object Formulas {
    /** A number times [weight]; any other value as it is. */
    fun combine(value: Any?, weight: Double): Any? = if (value is Number) value.toDouble() * weight else value
}

/** The file an [Outcome] is stored in. */
class FileStorage(val file: File)

/** Reads an [Outcome] stored as one JSON object. */
fun readOutcome(stream: InputStream): Outcome {
    val json = JSONObject(stream.readBytes().decodeToString())
    /**
     * Values are kept as JSONObject.get returns them, so a JSON null is JSONObject.NULL rather
     * than Kotlin null.
     */
    return Outcome(false, json.keys().asSequence().associateWith(json::get))
}

/** A stored file that exists but can't be opened, reported with its directory. */
fun fileAccessError(directory: String?, cause: FileNotFoundException) =
    IOException("Can't read the stored file in $directory", cause)
