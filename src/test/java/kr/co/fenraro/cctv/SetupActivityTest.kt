/*
 * Runs SetupActivity against a real local HTTP server from the JDK's com.sun.net.httpserver. The
 * save button's health check runs on a background thread, and the test keeps draining the main
 * looper until the result is posted. It checks three cases: a normalized, verified address is
 * saved and opens MainActivity; a server whose reply lacks the expected marker is refused; and an
 * empty address is rejected before any request is made. The server is stopped after each test.
 */
package kr.co.fenraro.cctv

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** /api/health 에 [body] 로 답하는 서버를 127.0.0.1 에 띄우고 "127.0.0.1:포트" 를 돌려준다. */
    private fun serve(body: String): String {
        // Port 0 lets the system pick a free port, which is read back from address.port to build
        // the host:port string.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/api/health") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            // use closes the response body, which completes the exchange for the client.
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return "127.0.0.1:${s.address.port}"
    }

    private fun open(): Activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    private fun Activity.submit(address: String) {
        findViewById<EditText>(R.id.serverInput).setText(address)
        findViewById<Button>(R.id.saveBtn).performClick()
    }

    private fun Activity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    /** 백그라운드 확인 스레드가 결과를 메인 스레드에 올릴 때까지 기다린다. */
    private fun Activity.awaitProbe() {
        val deadline = System.currentTimeMillis() + 10_000
        // The loop ends when the checking text is gone, the activity finishes, or ten seconds
        // pass. Each idle() runs whatever the probe thread has posted to the main looper, and the
        // test's own asserts report a timeout.
        while (status().startsWith("서버 연결 확인 중") && !isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun checkedAddressIsSavedAndOpensMain() {
        val address = serve("""{"service":"fenraro-platform-api","status":"ok"}""")
        val setup = open()
        setup.submit("  $address/ ")
        setup.awaitProbe()

        assertTrue(setup.isFinishing)
        assertEquals("http://$address", ServerPrefs.get(ctx))
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertEquals("http://$address", open().findViewById<EditText>(R.id.serverInput).text.toString())
    }

    @Test
    fun serverWithoutMarkerIsRefused() {
        val setup = open()
        setup.submit(serve("hello"))
        setup.awaitProbe()

        assertEquals("FENRARO 관제 서버가 아닙니다 (HTTP 200). 주소를 확인해 주세요.", setup.status())
        // After a refusal the save button can be used again and no address is stored.
        assertTrue(setup.findViewById<Button>(R.id.saveBtn).isEnabled)
        assertNull(ServerPrefs.get(ctx))
    }

    @Test
    fun emptyAddressNeverReachesNetwork() {
        val setup = open()
        setup.submit("   ")
        assertEquals("서버 주소를 입력해 주세요.", setup.status())
        // The blank input is rejected before anything is saved, so a new screen's field stays
        // empty.
        assertEquals("", open().findViewById<EditText>(R.id.serverInput).text.toString())
    }

    @Test
    fun normalizeTrimsAddsSchemeAndDropsTrailingSlash() {
        assertEquals("http://cctv.example.com:8080", ServerPrefs.normalize(" cctv.example.com:8080/ "))
        // Only trailing slashes are removed, repeated ones included, and an existing scheme is
        // kept. Input of only spaces and a slash normalizes to an empty string.
        assertEquals("https://cctv.example.com", ServerPrefs.normalize("https://cctv.example.com//"))
        assertEquals("", ServerPrefs.normalize(" / "))
    }
}
