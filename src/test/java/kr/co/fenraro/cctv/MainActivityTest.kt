/*
 * Follows the real launch path. MainActivity is built from the package's launcher intent, and its
 * request for AppLockActivity is captured. The gate is then built on its own, unlocked if a
 * password is given, and its result code is handed back to MainActivity by hand. What MainActivity
 * does next is read from Robolectric shadows: the last URL its WebView loaded, the next activity
 * it started and whether it is finishing. Preferences are set before launch because the gate reads
 * the lock state, and MainActivity reads the address only once the gate's result arrives.
 */
package kr.co.fenraro.cctv

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** 런처 인텐트로 앱을 열고, 먼저 뜬 잠금 화면을 [password] 로 통과시켜 그 결과를 돌려준다. */
    private fun launch(password: String?): Activity {
        // The !! fails the test at once if the package declares no launcher activity.
        val launcher = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // This is the intent that onCreate launched through registerForActivityResult; the
        // class-name check confirms it targets the lock gate.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(AppLockActivity::class.java.name, request.component!!.className)

        val gate = Robolectric.buildActivity(AppLockActivity::class.java, request).setup().get()
        // A null password leaves the gate untouched, which covers the lock-off case where the gate
        // finishes on its own. With a password, the unlock group must be visible before typing.
        if (password != null) {
            assertEquals(View.VISIBLE, gate.findViewById<View>(R.id.unlockGroup).visibility)
            gate.findViewById<EditText>(R.id.unlockInput).setText(password)
            gate.findViewById<Button>(R.id.unlockBtn).performClick()
        }
        // Robolectric does not pass results between the two separately built activities, so the
        // gate's result code is delivered to MainActivity's launcher here.
        shadowOf(main).receiveResult(request, shadowOf(gate).resultCode, null)
        return main
    }

    @Test
    fun launcherOpensGateThenLoadsSavedServer() {
        AppLockPrefs.setPassword(ctx, "1234")
        ServerPrefs.set(ctx, "http://cctv.example.com")
        val main = launch("1234")
        assertEquals("http://cctv.example.com", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun leavingGateUnlockedClosesApp() {
        AppLockPrefs.setPassword(ctx, "1234")
        ServerPrefs.set(ctx, "http://cctv.example.com")
        // A wrong password leaves the gate without RESULT_OK, so MainActivity finishes and its
        // WebView never loads a URL.
        val main = launch("0000")
        assertTrue(main.isFinishing)
        assertEquals(null, shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun withoutSavedServerSetupOpens() {
        // With the lock off and no address saved, showServer opens SetupActivity and finishes.
        val main = launch(null)
        assertEquals(SetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun loadErrorShowsPanelAndRetryLoadsAgain() {
        ServerPrefs.set(ctx, "http://cctv.example.com")
        val main = launch(null)
        val webView = main.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient
        // An error for a sub-resource rather than the main frame is ignored by the client, so the
        // panel stays hidden.
        client.onReceivedError(webView, request(false), error("net::ERR_FAILED"))
        val panel = main.findViewById<View>(R.id.errorPanel)
        assertEquals(View.GONE, panel.visibility)

        client.onReceivedError(webView, request(true), error("net::ERR_CONNECTION_REFUSED"))
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("서버에 연결할 수 없습니다: net::ERR_CONNECTION_REFUSED",
            main.findViewById<TextView>(R.id.errorText).text.toString())

        // Loading about:blank first means the URL check below can pass only if the retry button
        // loaded the server again.
        webView.loadUrl("about:blank")
        main.findViewById<Button>(R.id.retryBtn).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals("http://cctv.example.com", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun settingsButtonOpensSetup() {
        ServerPrefs.set(ctx, "http://cctv.example.com")
        val main = launch(null)
        main.findViewById<Button>(R.id.settingsBtn).performClick()
        assertEquals(SetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * Hand-built request and error objects let the test call the client's onReceivedError
     * directly, with a chosen main-frame flag and error description.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("http://cctv.example.com")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = description
    }
}
