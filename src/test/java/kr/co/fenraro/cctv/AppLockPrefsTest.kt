/*
 * Checks AppLockPrefs directly against Robolectric's SharedPreferences: the 4-to-16 character
 * rule, that setPassword throws on a bad length without turning the lock on, and how recordFailure
 * counts misses up to a lockout.
 */
package kr.co.fenraro.cctv

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockPrefsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun passwordLengthMustBeFourToSixteen() {
        assertFalse(AppLockPrefs.isValidFormat("123"))
        assertTrue(AppLockPrefs.isValidFormat("1234"))
        assertTrue(AppLockPrefs.isValidFormat("a".repeat(16)))
        assertFalse(AppLockPrefs.isValidFormat("a".repeat(17)))
        assertThrows(IllegalArgumentException::class.java) { AppLockPrefs.setPassword(ctx, "123") }
        assertFalse(AppLockPrefs.isEnabled(ctx))
    }

    @Test
    fun newPasswordEndsLockoutAndCountStartsOverAfterIt() {
        AppLockPrefs.setPassword(ctx, "1234")
        // recordFailure returns the miss count paired with the lockout seconds. The first four
        // misses give 0 seconds and the fifth gives 30.
        repeat(4) { assertEquals(it + 1 to 0, AppLockPrefs.recordFailure(ctx)) }
        assertEquals(5 to 30, AppLockPrefs.recordFailure(ctx))
        assertEquals(30, AppLockPrefs.remainingLockoutSec(ctx))
        // The next miss starts over at 1, so the count resets once it reaches five.
        assertEquals(1 to 0, AppLockPrefs.recordFailure(ctx))

        // Saving a password again, even the same one, clears the running lockout.
        AppLockPrefs.setPassword(ctx, "1234")
        assertEquals(0, AppLockPrefs.remainingLockoutSec(ctx))
        assertEquals(1 to 0, AppLockPrefs.recordFailure(ctx))
    }
}
