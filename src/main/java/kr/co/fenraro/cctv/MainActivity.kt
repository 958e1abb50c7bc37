/*
 * The launcher screen: it shows the saved monitoring server in a WebView. onCreate binds the views
 * and opens the app-lock gate every time; the gate itself finishes at once with RESULT_OK when the
 * lock is off, so only RESULT_OK goes on to the server and any other result closes the app. With
 * no address saved yet, the user is sent to SetupActivity instead.
 */
package kr.co.fenraro.cctv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * 관제 서버 화면.
 * 앱 잠금을 통과하면 저장된 서버 주소를 WebView 로 띄운다. 주소가 없으면 서버 설정 화면으로 보낸다.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorPanel: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryBtn: Button
    private lateinit var settingsBtn: Button

    private var serverUrl = ""

    // 잠금 화면이 RESULT_OK 로 끝나야만 서버 화면으로 진행 — 그 외(뒤로 가기 등)는 앱 종료.
    private val unlockLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) showServer() else finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progress = findViewById(R.id.progress)
        errorPanel = findViewById(R.id.errorPanel)
        errorText = findViewById(R.id.errorText)
        retryBtn = findViewById(R.id.retryBtn)
        settingsBtn = findViewById(R.id.settingsBtn)

        retryBtn.setOnClickListener { loadServer() }
        settingsBtn.setOnClickListener { startActivity(Intent(this, SetupActivity::class.java)) }

        unlockLauncher.launch(AppLockActivity.unlockIntent(this))
    }

    private fun showServer() {
        val url = ServerPrefs.get(this)
        if (url == null) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        serverUrl = url
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
            }

            // 하위 리소스(이미지 등) 오류는 무시하고, 페이지 자체를 못 불러온 경우만 오류 패널을 띄운다.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                progress.visibility = View.GONE
                errorText.text = "서버에 연결할 수 없습니다: ${error.description}"
                errorPanel.visibility = View.VISIBLE
            }
        }
        loadServer()
    }

    /** 오류 패널을 숨기고 서버 주소를 (다시) 불러온다. */
    private fun loadServer() {
        errorPanel.visibility = View.GONE
        webView.loadUrl(serverUrl)
    }
}
