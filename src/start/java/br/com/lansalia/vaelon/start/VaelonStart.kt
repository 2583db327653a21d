package br.com.lansalia.vaelon.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: `bin/start <script>` runs this under Robolectric. Each line of the script
 * (-Dvaelon.script) is carried out by [StartSession]; each line it prints also goes to
 * -Dvaelon.output.
 */
@RunWith(RobolectricTestRunner::class)
class VaelonStart {
    @Test
    fun run() {
        val script = File(System.getProperty("vaelon.script") ?: error("-Dvaelon.script is required"))
        val output = System.getProperty("vaelon.output")?.let { File(it).printWriter() }
        StartSession { line ->
            println(line)
            output?.println(line)
            output?.flush()
        }.use { session -> script.forEachLine(action = session::run) }
        output?.close()
    }
}
