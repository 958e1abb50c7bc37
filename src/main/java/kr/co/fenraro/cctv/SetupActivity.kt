/*
 * Lets the user enter a server address and probes it before keeping it. onCreate fills the field
 * with any saved address and wires the buttons. verifyAndSave normalizes the input, disables the
 * save button and runs an HTTP check on a background thread. The result is posted back with
 * runOnUiThread. The button stays disabled until a failure re-enables it, so only one probe runs
 * at a time.
 */
package kr.co.fenraro.cctv

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL

/**
 * 서버 주소 입력 화면.
 * 연결을 확인하고 확인된 경우에만 주소를 저장한 뒤 MainActivity로 넘어간다.
 */
class SetupActivity : AppCompatActivity() {
    private lateinit var serverInput: EditText
    private lateinit var saveBtn: Button
    private lateinit var statusText: TextView
    private lateinit var appLockBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        serverInput = findViewById(R.id.serverInput)
        saveBtn = findViewById(R.id.saveBtn)
        statusText = findViewById(R.id.statusText)
        appLockBtn = findViewById(R.id.appLockBtn)

        // Shows the previously saved address, if any, so the user can edit it.
        ServerPrefs.get(this)?.let { serverInput.setText(it) }

        saveBtn.setOnClickListener { verifyAndSave() }
        appLockBtn.setOnClickListener { startActivity(AppLockActivity.settingsIntent(this)) }
    }

    private fun verifyAndSave() {
        val url = ServerPrefs.normalize(serverInput.text.toString())
        // An address that is empty after normalization never reaches the network.
        if (url.isEmpty()) {
            statusText.text = "서버 주소를 입력해 주세요."
            return
        }
        saveBtn.isEnabled = false
        statusText.text = "서버 연결 확인 중... ($url)"

        // 서버의 /api/health 응답을 백그라운드 스레드에서 확인
        Thread {
            try {
                val conn = URL("$url/api/health").openConnection() as HttpURLConnection
                val code: Int
                val body: String
                try {
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    code = conn.responseCode
                    // A non-2xx reply is read from the error stream, which may be null. In that case
                    // the body becomes "".
                    body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                } finally {
                    // Released on timeouts and read errors as well, not only after a full reply.
                    conn.disconnect()
                }

                // Only an exact 200 whose body contains the marker is accepted. A 204, or a 200
                // without the marker, shows the "not a FENRARO server" message with that code.
                if (code == 200 && body.contains("fenraro-platform-api")) {
                    ServerPrefs.set(this, url)
                    runOnUiThread {
                        // The probe can take about 10 seconds, which is both timeouts added
                        // together, so the activity may already be closing.
                        if (!isFinishing && !isDestroyed) {
                            startActivity(Intent(this, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            })
                            finish()
                        }
                    }
                } else {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            saveBtn.isEnabled = true
                            statusText.text = "FENRARO 관제 서버가 아닙니다 (HTTP $code). 주소를 확인해 주세요."
                        }
                    }
                }
            } catch (e: Exception) {
                // Malformed URLs, timeouts and I/O errors end up here. When the exception has no
                // message, its class name is shown instead.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        saveBtn.isEnabled = true
                        statusText.text = "서버 연결 실패: ${e.message ?: e.javaClass.simpleName}"
                    }
                }
            }
        }.start()
    }
}
