/*
 * Drives AppLockActivity under Robolectric in its two modes, the unlock gate built from
 * unlockIntent and the lock settings built from settingsIntent, by typing into its fields,
 * clicking its buttons and reading back texts, visibility, toasts and the activity result. Each
 * test first sets the lock state through AppLockPrefs, and the activity reads that state while
 * open builds it. The lock-off case sets nothing at all, so it relies on each Robolectric test
 * starting with empty preferences. The small extension helpers let the steps read as user actions.
 */
package kr.co.fenraro.cctv

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppLockActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start and resume, so anything the activity decides in onCreate, such as
     * finishing at once, has already happened when it is returned.
     */
    private fun open(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(AppLockActivity::class.java, intent).setup().get()

    /**
     * setText replaces the whole field rather than appending, so a field can be reused after a
     * failed attempt without clearing it first.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun unlockRefusesWrongPasswordThenPassesRightOne() {
        AppLockPrefs.setPassword(ctx, "1234")
        val gate = open(AppLockActivity.unlockIntent(ctx))
        gate.type(R.id.unlockInput, "9999")
        gate.click(R.id.unlockBtn)
        // The first wrong try shows the count as 1 of 5. The next check expects the input to be
        // emptied after a miss, and the gate stays open for another try.
        assertEquals("비밀번호가 일치하지 않습니다 (1 / 5회).", gate.text(R.id.unlockError))
        assertEquals("", gate.text(R.id.unlockInput))
        assertFalse(gate.isFinishing)

        gate.type(R.id.unlockInput, "1234")
        gate.click(R.id.unlockBtn)
        // The right password finishes the gate with RESULT_OK, which is the only result
        // MainActivity's launcher treats as unlocked.
        assertTrue(gate.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(gate).resultCode)
    }

    @Test
    fun fiveMissesLockOutEvenTheRightPassword() {
        AppLockPrefs.setPassword(ctx, "1234")
        val gate = open(AppLockActivity.unlockIntent(ctx))
        // For the message expected after five wrong tries to match, this empty click must not
        // count as a miss. If it did, the fifth wrong try would fall inside the lockout and show
        // the lockout text instead.
        gate.click(R.id.unlockBtn)
        assertEquals("앱 비밀번호를 입력해 주세요.", gate.text(R.id.unlockError))
        repeat(5) {
            gate.type(R.id.unlockInput, "wrong")
            gate.click(R.id.unlockBtn)
        }
        // The fifth miss reports the mismatch together with the 30-second wait. This agrees with
        // recordFailure returning 5 to 30 in AppLockPrefsTest.
        assertEquals("비밀번호가 일치하지 않습니다. 30초 후 다시 시도하세요.", gate.text(R.id.unlockError))

        gate.type(R.id.unlockInput, "1234")
        gate.click(R.id.unlockBtn)
        // During the lockout even the right password is refused with the five-misses message and
        // the gate does not finish, so the lockout has to be checked before the password is
        // compared.
        assertEquals("비밀번호를 5회 틀렸습니다. 30초 후 다시 시도하세요.", gate.text(R.id.unlockError))
        assertFalse(gate.isFinishing)
    }

    @Test
    fun gatePassesStraightThroughWhenLockIsOff() {
        val gate = open(AppLockActivity.unlockIntent(ctx))
        // With no password saved, the gate finishes during setup with RESULT_OK, and MainActivity
        // handles that the same way as a successful unlock.
        assertTrue(gate.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(gate).resultCode)
    }

    @Test
    fun backOnGateSendsTaskBackInsteadOfClosing() {
        AppLockPrefs.setPassword(ctx, "1234")
        val gate = open(AppLockActivity.unlockIntent(ctx)) as AppLockActivity
        // Back goes through the dispatcher so any registered callback runs. The gate must move the
        // task to the background and stay unfinished, so back can neither skip the lock nor hand
        // MainActivity a result that would close it.
        gate.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(gate).isTaskMovedToBack)
        assertFalse(gate.isFinishing)
    }

    @Test
    fun turnLockOnChangeItAndTurnItOff() {
        val on = open(AppLockActivity.settingsIntent(ctx))
        // With the lock off, the badge shows the off state and the current-password field is
        // hidden, since there is no password to confirm yet.
        assertEquals("잠금 꺼짐", on.text(R.id.lockStateBadge))
        assertEquals(View.GONE, on.findViewById<View>(R.id.curLockWrap).visibility)
        on.type(R.id.newLockInput, "1234")
        on.type(R.id.confirmLockInput, "1234")
        on.click(R.id.saveLockBtn)
        assertEquals("앱 잠금이 켜졌습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(on).resultCode)
        assertTrue(AppLockPrefs.verify(ctx, "1234"))

        val change = open(AppLockActivity.settingsIntent(ctx))
        // Once a password exists, the same button becomes the change action and the current
        // password has to be entered first.
        assertEquals("비밀번호 변경", change.text(R.id.saveLockBtn))
        change.type(R.id.curLockInput, "1234")
        change.type(R.id.newLockInput, "5678")
        change.type(R.id.confirmLockInput, "5678")
        change.click(R.id.saveLockBtn)
        assertEquals("앱 잠금 비밀번호가 변경되었습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(AppLockPrefs.verify(ctx, "5678"))

        val off = open(AppLockActivity.settingsIntent(ctx))
        off.type(R.id.curLockInput, "5678")
        // Disabling needs only the current password; the new and confirm fields stay empty.
        off.click(R.id.disableLockBtn)
        assertEquals("앱 잠금이 해제되었습니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(AppLockPrefs.isEnabled(ctx))
    }

    @Test
    fun settingsRefuseWrongCurrentBadFormatAndMismatch() {
        // All the refusals below happen on one screen, in this order: no current password, a wrong
        // current password (counted 1 of 5 as on the gate), a new password that is too short, then
        // a confirmation mismatch. None of them finishes the screen or replaces the stored
        // password.
        AppLockPrefs.setPassword(ctx, "1234")
        val settings = open(AppLockActivity.settingsIntent(ctx))
        settings.type(R.id.newLockInput, "5678")
        settings.type(R.id.confirmLockInput, "5678")
        settings.click(R.id.saveLockBtn)
        assertEquals("현재 앱 비밀번호를 먼저 입력하세요.", settings.text(R.id.settingsStatus))

        settings.type(R.id.curLockInput, "0000")
        settings.click(R.id.disableLockBtn)
        assertEquals("현재 비밀번호가 맞지 않습니다 (1 / 5회).", settings.text(R.id.settingsStatus))

        settings.type(R.id.curLockInput, "1234")
        // The confirm field still holds 5678, so with 123 only the length rule can be what rejects
        // it. The next value, 56789, is long enough but no longer matches the confirmation.
        settings.type(R.id.newLockInput, "123")
        settings.click(R.id.saveLockBtn)
        assertEquals("앱 비밀번호는 4~16자로 입력하세요.", settings.text(R.id.settingsStatus))

        settings.type(R.id.newLockInput, "56789")
        settings.click(R.id.saveLockBtn)
        assertEquals("비밀번호 확인이 일치하지 않습니다.", settings.text(R.id.settingsStatus))
        assertFalse(settings.isFinishing)
        assertTrue(AppLockPrefs.verify(ctx, "1234"))
    }

    @Test
    fun eyeToggleShowsAndHidesPassword() {
        AppLockPrefs.setPassword(ctx, "1234")
        val gate = open(AppLockActivity.unlockIntent(ctx))
        val input = gate.findViewById<EditText>(R.id.unlockInput)
        gate.click(R.id.unlockToggleBtn)
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, so the check holds
        // whatever class bits are set alongside them.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, input.inputType and InputType.TYPE_MASK_VARIATION)
        assertEquals("🙈 숨김", gate.text(R.id.unlockToggleBtn))
        gate.click(R.id.unlockToggleBtn)
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, input.inputType and InputType.TYPE_MASK_VARIATION)
        assertEquals("👁 보기", gate.text(R.id.unlockToggleBtn))
    }
}
