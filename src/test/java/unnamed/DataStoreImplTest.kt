/*
 * Runs DataStoreImpl against real files with a string serializer that counts writes, fails every
 * read while broken is set, and treats the text "corrupt" as corrupt data. The corruption handler
 * replaces corrupt contents with the empty string. All store work runs on an IO scope that is
 * cancelled after each test. Tests cover the data flow's first value and later updates, skipped
 * writes of unchanged values, init tasks and the file lock during an update, read failures against
 * corruption, nested updates, and the versioned results of the read step.
 */
package unnamed

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.FileStorage
import androidx.datastore.core.Serializer
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DataStoreImplTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * The scope's own Job lets the cancel in stop end any collectors or launched work that a test
     * leaves behind.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var broken = false
    private var writes = 0

    private val serializer = object : Serializer<String> {
        override val defaultValue = ""

        override suspend fun readFrom(input: InputStream): String {
            if (broken) throw IOException("broken")
            // Reads the whole stream. The exact text "corrupt" raises CorruptionException, which
            // goes to the replace handler, whereas the broken flag raises a plain IOException.
            return input.readBytes().decodeToString().also { if (it == "corrupt") throw CorruptionException(it) }
        }

        override suspend fun writeTo(t: String, output: OutputStream) {
            writes++
            output.write(t.encodeToByteArray())
        }
    }

    /**
     * Storage always resolves to the given file, and the tasks list becomes the store's init
     * tasks.
     */
    private fun store(file: File, tasks: List<Any?> = emptyList()) =
        DataStoreImpl(FileStorage(serializer) { file }, tasks, ReplaceFileCorruptionHandler { "" }, scope)

    @After fun stop() = scope.cancel()

    @Test fun dataServesTheStoredValueThenEachUpdate() = runBlocking {
        val store = store(folder.newFile().apply { writeText("hello") })
        // An unlimited channel keeps the collector from ever suspending on send.
        val values = Channel<String>(Channel.UNLIMITED)
        val collector = launch { store.data.collect { values.send(it) } }
        assertEquals("hello", values.receive())
        store.updateData { "$it!" }
        assertEquals("hello!", withTimeout(5000) { values.receive() })
        collector.cancel()
    }

    @Test fun updateDataWritesOnlyAChangedValue() = runBlocking {
        val file = File(folder.root, "profile")
        val store = store(file)
        // The file does not exist yet, so the update starts from the default "" and returns "a!";
        // the file then holds that text.
        assertEquals("a!", store.updateData { "${it}a!" })
        assertEquals("a!", file.readText())
        assertEquals("a!", store.data.first())
        assertEquals("a!", store.updateData { it })
        // The identity update returns the same value without calling writeTo, so only one write
        // has happened.
        assertEquals(1, writes)
    }

    @Test fun anUpdateRunsTheInitTasksFirstAndHoldsTheLockAgainstOtherWriters() = runBlocking {
        val file = File(folder.root, "profile")
        // The migration appends "m" through the store it is given. It runs before the outer update
        // reads, so that update sees "m" and returns "ma".
        val migration: suspend (DataStore<String>) -> Unit = { init -> init.updateData { "${it}m" } }
        val store = store(file, listOf(migration))
        lateinit var other: Job
        assertEquals("ma", store.updateData {
            // This coroutine takes the store's file lock while the update holds it, and the delay
            // gives it time to try. Its "b" lands only after the update ends, and bumping the
            // version makes the data flow read again, giving "mab".
            other = scope.launch { store.store.lock { file.appendText("b"); store.store.incrementAndGetVersion() } }
            delay(200)
            "${it}a"
        })
        other.join()
        assertEquals("mab", store.data.first())
    }

    @Test fun aReadFailureReachesTheReaderAndIsNotKeptButCorruptDataIsReplaced() = runBlocking {
        val store = store(folder.newFile().apply { writeText("hello") })
        broken = true
        // The read failure reaches both a data reader and updateData. After broken is cleared the
        // next read succeeds, so the failure was not kept.
        assertEquals("broken", assertThrows(IOException::class.java) { runBlocking { store.data.first() } }.message)
        assertThrows(IOException::class.java) { runBlocking { store.updateData { it } } }
        broken = false
        assertEquals("hello", store.data.first())
        val corrupt = folder.newFile().apply { writeText("corrupt") }
        // The handler's "" replaces corrupt data both as the value and on disk.
        assertEquals("", store(corrupt).data.first())
        assertEquals("", corrupt.readText())
    }

    @Test fun aNestedUpdateOfTheSameStoreThrows() = runBlocking {
        val store = store(File(folder.root, "profile"))
        assertThrows(IllegalStateException::class.java) {
            // Updating the same store from inside its own update transform throws
            // IllegalStateException.
            runBlocking { store.updateData { store.updateData { it } } }
        }
        // Ending with Unit makes the test function return Unit, as JUnit requires of a test
        // method, rather than the caught exception.
        Unit
    }

    @Test fun theReadStepsTagWhatTheyReadWithAVersion() = runBlocking {
        val store = store(folder.newFile().apply { writeText("hello") })
        // With 1 and a healthy file, the read step returns a DataState holding the file's value
        // and the version 7 that was passed in.
        val read = RetryingStatusCheck(1, store, 7)(false) as DataState<*>
        assertEquals("hello" to 7, read.value to read.version)
        broken = true
        // With 0 and failing reads, the result is a pair of a ReadFailureState carrying the same
        // version and false.
        val failed = RetryingStatusCheck(0, store, 7)(false) as Pair<*, *>
        assertEquals(7, (failed.first as ReadFailureState<*>).version)
        assertEquals(false, failed.second)
    }
}
