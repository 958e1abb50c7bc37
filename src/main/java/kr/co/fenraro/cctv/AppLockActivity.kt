/*
 * Gates the app behind a password and lets the user set, change or remove it, with all storage and
 * failure counting handed to AppLockPrefs. onCreate binds every view, attaches the show/hide
 * toggles, then reads the mode extra and shows either the unlock card or the settings card. Both
 * cards share one failure counter: a wrong entry on either calls recordFailure, a correct one
 * calls resetFailures, and every attempt first checks remainingLockoutSec, so a lockout started on
 * one card also blocks the other. Each successful path ends with setResult(RESULT_OK) and finish,
 * which lets the caller tell success from leaving the screen.
 */
package kr.co.fenraro.cctv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * 앱 잠금 화면 + 잠금 설정 Activity.
 *
 * 두 가지 모드로 동작한다 — 같은 레이아웃을 다른 카드로 분기해 보여줌:
 *  - UNLOCK 모드: [unlockIntent] 로 띄운다.
 *    사용자가 비밀번호를 맞추면 RESULT_OK 와 함께 finish.
 *    back 키는 앱을 백그라운드로 보낸다 — 비번을 맞추기 전엔 통과 불가.
 *  - SETTINGS 모드: [settingsIntent] 로 진입.
 *    현재 비밀번호 확인(앱 잠금이 켜져있을 때) + 새 비밀번호 입력/확인 →
 *    setPassword 호출. "잠금 끄기" 는 기존 비밀번호 검증 후 clear.
 *
 * 모두 동일 화면이라 Activity 클래스 하나로 처리 — 모드는 Intent extra.
 */
class AppLockActivity : AppCompatActivity() {

    private lateinit var lockTitle: TextView
    private lateinit var lockStateBadge: TextView

    // ── UNLOCK 카드 ──
    private lateinit var unlockGroup: LinearLayout
    private lateinit var unlockInput: EditText
    private lateinit var unlockToggleBtn: Button
    private lateinit var unlockBtn: Button
    private lateinit var unlockError: TextView

    // ── SETTINGS 카드 ──
    private lateinit var settingsGroup: LinearLayout
    private lateinit var curLockWrap: LinearLayout
    private lateinit var curLockInput: EditText
    private lateinit var curLockToggleBtn: Button
    private lateinit var newLockLabel: TextView
    private lateinit var newLockInput: EditText
    private lateinit var newLockToggleBtn: Button
    private lateinit var confirmLockInput: EditText
    private lateinit var confirmLockToggleBtn: Button
    private lateinit var saveLockBtn: Button
    private lateinit var disableLockBtn: Button
    private lateinit var settingsStatus: TextView
    private lateinit var closeLockBtn: Button

    /**
     * Callers should build intents only through these factories so the mode extra always holds one
     * of the two known values.
     */
    companion object {
        private const val EXTRA_MODE = "mode"
        private const val MODE_UNLOCK = "unlock"
        private const val MODE_SETTINGS = "settings"

        fun unlockIntent(ctx: Context): Intent =
            Intent(ctx, AppLockActivity::class.java).putExtra(EXTRA_MODE, MODE_UNLOCK)

        fun settingsIntent(ctx: Context): Intent =
            Intent(ctx, AppLockActivity::class.java).putExtra(EXTRA_MODE, MODE_SETTINGS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_lock)

        lockTitle = findViewById(R.id.lockTitle)
        lockStateBadge = findViewById(R.id.lockStateBadge)

        unlockGroup = findViewById(R.id.unlockGroup)
        unlockInput = findViewById(R.id.unlockInput)
        unlockToggleBtn = findViewById(R.id.unlockToggleBtn)
        unlockBtn = findViewById(R.id.unlockBtn)
        unlockError = findViewById(R.id.unlockError)

        settingsGroup = findViewById(R.id.settingsGroup)
        curLockWrap = findViewById(R.id.curLockWrap)
        curLockInput = findViewById(R.id.curLockInput)
        curLockToggleBtn = findViewById(R.id.curLockToggleBtn)
        newLockLabel = findViewById(R.id.newLockLabel)
        newLockInput = findViewById(R.id.newLockInput)
        newLockToggleBtn = findViewById(R.id.newLockToggleBtn)
        confirmLockInput = findViewById(R.id.confirmLockInput)
        confirmLockToggleBtn = findViewById(R.id.confirmLockToggleBtn)
        saveLockBtn = findViewById(R.id.saveLockBtn)
        disableLockBtn = findViewById(R.id.disableLockBtn)
        settingsStatus = findViewById(R.id.settingsStatus)
        closeLockBtn = findViewById(R.id.closeLockBtn)

        // 눈 토글 — 모든 password 입력창에 동일하게 적용.
        bindPasswordToggle(unlockInput, unlockToggleBtn)
        bindPasswordToggle(curLockInput, curLockToggleBtn)
        bindPasswordToggle(newLockInput, newLockToggleBtn)
        bindPasswordToggle(confirmLockInput, confirmLockToggleBtn)

        // An absent extra, or any value other than "unlock", leads to settings mode, so only
        // unlockIntent ever shows the password gate.
        val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_SETTINGS
        if (mode == MODE_UNLOCK) {
            // UNLOCK 모드인데 잠금이 꺼져 있으면 즉시 통과 처리.
            if (!AppLockPrefs.isEnabled(this)) {
                // Finishing with RESULT_OK lets a caller launch the gate every time without first
                // checking whether the lock is on; the return skips all setup, so no card is ever
                // shown.
                setResult(Activity.RESULT_OK)
                finish()
                return
            }
            setupUnlockMode()
        } else {
            setupSettingsMode()
        }
    }

    /**
     * EditText 에 눈 토글 부착 — 비밀번호 가시성 전환.
     *  - Button 라벨: 숨김 상태 "👁 보기" / 보임 상태 "🙈 숨김".
     *  - 토글 시 커서 위치 보존 (변경 후 setSelection).
     */
    private fun bindPasswordToggle(input: EditText, btn: Button) {
        // Each call captures its own flag, so every input/button pair keeps a separate hidden or
        // visible state, starting hidden.
        var visible = false
        btn.setOnClickListener {
            visible = !visible
            val pos = input.selectionStart
            input.inputType = if (visible) {
                android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // selectionStart can be -1 when the field has no selection, and the range check then
            // skips setSelection rather than passing an index outside the text.
            if (pos in 0..input.text.length) input.setSelection(pos)
            btn.text = if (visible) "🙈 숨김" else "👁 보기"
        }
    }

    // ── UNLOCK 모드 ────────────────────────────────────────────────────

    private fun setupUnlockMode() {
        lockTitle.text = "🔒 FENRARO 관제 잠금 해제"
        lockStateBadge.text = "잠금 켜짐"
        unlockGroup.visibility = View.VISIBLE
        settingsGroup.visibility = View.GONE

        // back 키: 화면을 닫지 않고 task 를 백그라운드로 보내 잠금 화면 상태를 보존.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // This callback is registered only in unlock mode; in settings mode back keeps its
                // default behaviour and finishes without a result.
                moveTaskToBack(true)
            }
        })

        unlockBtn.setOnClickListener { tryUnlock() }
        // Only the keyboard's Done action submits; returning false for other actions leaves them
        // to the default handling.
        unlockInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                tryUnlock()
                true
            } else false
        }

        unlockInput.requestFocus()
    }

    private fun tryUnlock() {
        // The lockout is checked before the input is read, so during a lockout even a correct
        // password is refused and no extra failure is recorded.
        val lockSec = AppLockPrefs.remainingLockoutSec(this)
        if (lockSec > 0) {
            unlockError.text = "비밀번호를 5회 틀렸습니다. ${lockSec}초 후 다시 시도하세요."
            return
        }
        val pw = unlockInput.text.toString()
        // An empty field returns before verify and recordFailure, so tapping unlock with nothing
        // typed never counts toward the lockout.
        if (pw.isEmpty()) {
            unlockError.text = "앱 비밀번호를 입력해 주세요."
            return
        }
        if (AppLockPrefs.verify(this, pw)) {
            AppLockPrefs.resetFailures(this)
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        // The field is cleared on every wrong attempt so each retry starts blank.
        unlockInput.setText("")
        // recordFailure returns the running count and, when this failure starts a lockout, its
        // length in seconds; for example (3, 0) shows "(3 / 5회)", while a positive second value
        // shows the wait instead of the count.
        val (count, newlyLockedSec) = AppLockPrefs.recordFailure(this)
        unlockError.text = if (newlyLockedSec > 0) {
            "비밀번호가 일치하지 않습니다. ${newlyLockedSec}초 후 다시 시도하세요."
        } else {
            "비밀번호가 일치하지 않습니다 (${count} / 5회)."
        }
    }

    // ── SETTINGS 모드 ──────────────────────────────────────────────────

    private fun setupSettingsMode() {
        lockTitle.text = "🔒 앱 잠금 설정"
        unlockGroup.visibility = View.GONE
        settingsGroup.visibility = View.VISIBLE
        // Runs only once: save and disable both finish the activity, so the card never has to be
        // redrawn after a change.
        refreshSettingsUi()

        saveLockBtn.setOnClickListener { saveLockSettings() }
        disableLockBtn.setOnClickListener { disableLockSettings() }
        // Closing finishes without setResult, so the caller receives RESULT_CANCELED.
        closeLockBtn.setOnClickListener { finish() }
    }

    private fun refreshSettingsUi() {
        val enabled = AppLockPrefs.isEnabled(this)
        lockStateBadge.text = if (enabled) "잠금 켜짐" else "잠금 꺼짐"
        // The badge text is muted while the lock is off.
        lockStateBadge.setTextColor(
            ContextCompat.getColor(this, if (enabled) R.color.fenraro_text else R.color.fenraro_muted)
        )
        // 현재 비밀번호 입력창은 잠금이 켜져 있을 때만 노출 — 잠금 OFF 에서는 검증 대상 없음.
        curLockWrap.visibility = if (enabled) View.VISIBLE else View.GONE
        disableLockBtn.visibility = if (enabled) View.VISIBLE else View.GONE
        newLockLabel.text = if (enabled) {
            "새 앱 비밀번호 (변경할 경우, 4~16자)"
        } else {
            "새 앱 비밀번호 (4~16자)"
        }
        saveLockBtn.text = if (enabled) "비밀번호 변경" else "앱 잠금 켜기"
    }

    /**
     * 현재 비밀번호 검증 — 잠금 OFF 면 검증 없이 true.
     * 실패 시 settingsStatus 에 메시지 + 카운터/5회 잠금 로직 재사용.
     */
    private fun verifyCurrentIfEnabled(): Boolean {
        // With the lock off there is nothing to check, so turning the lock on for the first time
        // needs only the new password and its confirmation.
        if (!AppLockPrefs.isEnabled(this)) return true
        val lockSec = AppLockPrefs.remainingLockoutSec(this)
        if (lockSec > 0) {
            settingsStatus.text = "현재 비밀번호를 5회 틀렸습니다. ${lockSec}초 후 다시 시도하세요."
            return false
        }
        val cur = curLockInput.text.toString()
        if (cur.isEmpty()) {
            settingsStatus.text = "현재 앱 비밀번호를 먼저 입력하세요."
            return false
        }
        if (!AppLockPrefs.verify(this, cur)) {
            val (count, newlyLockedSec) = AppLockPrefs.recordFailure(this)
            settingsStatus.text = if (newlyLockedSec > 0) {
                "현재 비밀번호가 맞지 않습니다. ${newlyLockedSec}초 후 다시 시도하세요."
            } else {
                "현재 비밀번호가 맞지 않습니다 (${count} / 5회)."
            }
            return false
        }
        // A correct current password clears the same counter the unlock card uses, ending any
        // failure run begun on either card.
        AppLockPrefs.resetFailures(this)
        return true
    }

    private fun saveLockSettings() {
        // The current password is checked before the new one is validated, so a wrong current
        // password is counted as a failure even when the new password would be rejected anyway.
        if (!verifyCurrentIfEnabled()) return
        val next = newLockInput.text.toString()
        val confirm = confirmLockInput.text.toString()
        // Only next goes through isValidFormat; confirm is only compared with it, which is enough
        // because the two must match.
        if (!AppLockPrefs.isValidFormat(next)) {
            settingsStatus.text = "앱 비밀번호는 4~16자로 입력하세요."
            return
        }
        if (next != confirm) {
            settingsStatus.text = "비밀번호 확인이 일치하지 않습니다."
            return
        }
        // Read before setPassword so the toast reports whether this was a change or a first
        // enable.
        val wasEnabled = AppLockPrefs.isEnabled(this)
        AppLockPrefs.setPassword(this, next)
        Toast.makeText(
            this,
            if (wasEnabled) "앱 잠금 비밀번호가 변경되었습니다." else "앱 잠금이 켜졌습니다.",
            Toast.LENGTH_SHORT
        ).show()
        // RESULT_OK is set only after the password is stored.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun disableLockSettings() {
        // The disable button is only visible while the lock is on, and the current password must
        // still pass here before clear is called.
        if (!verifyCurrentIfEnabled()) return
        AppLockPrefs.clear(this)
        Toast.makeText(this, "앱 잠금이 해제되었습니다.", Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_OK)
        finish()
    }
}
