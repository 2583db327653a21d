package br.com.lansalia.vaelon

import br.com.lansalia.vaelon.start.StartSession
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app as the start does, from script lines, and gives back the lines it printed. */
@RunWith(RobolectricTestRunner::class)
abstract class ScriptedTest {
    protected lateinit var session: StartSession
    private val printed = mutableListOf<String>()

    @Before
    fun startApp() {
        session = StartSession { line -> printed += line }
    }

    @After
    fun stopApp() = session.close()

    protected fun run(vararg lines: String): List<JSONObject> {
        val from = printed.size
        lines.forEach(session::run)
        return printed.drop(from).map(::JSONObject)
    }

    /** The reply of the last call named [name] among [output]. */
    protected fun reply(output: List<JSONObject>, name: String): JSONObject =
        output.last { it.optString("call") == name }

    /** The last template among [output]. */
    protected fun template(output: List<JSONObject>): JSONObject =
        output.last { it.has("template") }.getJSONObject("template")
}
