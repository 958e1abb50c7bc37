/*
 * Stores an app password as a salted PBKDF2 digest in one private SharedPreferences file and
 * counts failed attempts toward a timed lockout. setPassword writes the salt and hash, verify
 * recomputes the digest from the stored salt and compares it, and recordFailure and
 * remainingLockoutSec share the failure count and deadline keys. verify never reads the count or
 * the deadline, so the lockout only takes effect where callers check remainingLockoutSec before
 * verifying and call recordFailure after a mismatch.
 */
package kr.co.fenraro.cctv

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * 앱 비밀번호(수동 Lock) 보관소.
 *
 * 평문은 저장하지 않고 PBKDF2-HMAC-SHA256 해시와 랜덤 salt만 SharedPreferences에 둔다.
 *
 * 실패 5회→30초 잠금도 이 파일이 쥔다.
 */
object AppLockPrefs {
    private const val PREFS_NAME = "fenraro_lock"
    private const val PBKDF2_ITERATIONS = 20_000
    private const val KEY_BITS = 256
    private const val KEY_HASH = "lock_hash"
    private const val KEY_SALT = "lock_salt"
    private const val KEY_FAIL_COUNT = "fail_count"
    private const val KEY_LOCKOUT_UNTIL = "lockout_until"
    // 5회 실패→30초 잠금.
    private const val MAX_FAILURES = 5
    private const val LOCKOUT_MS = 30_000L

    /** 앱 비밀번호가 설정됐는지. */
    fun isEnabled(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both values must be present and non-empty, so a record with only a salt or only a hash
        // counts as disabled.
        return !prefs.getString(KEY_HASH, null).isNullOrEmpty() &&
            !prefs.getString(KEY_SALT, null).isNullOrEmpty()
    }

    /** 길이 검증. 4~16자. */
    fun isValidFormat(password: String): Boolean =
        password.length in 4..16

    /** 비밀번호 설정(또는 변경). 새 랜덤 salt로 해시해 저장한다(재설정 시 기존 salt 재사용 안 함). */
    fun setPassword(ctx: Context, password: String) {
        require(isValidFormat(password)) { "앱 비밀번호는 4~16자여야 합니다." }
        // A fresh 16-byte salt per call means setting the same password twice stores different
        // hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(password, salt)
        // The salt, the hash and the counter reset go through one editor, so they are applied
        // together.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            // 새 비밀번호 설정 시 실패 카운트/잠금도 초기화.
            .remove(KEY_FAIL_COUNT)
            .remove(KEY_LOCKOUT_UNTIL)
            .apply()
    }

    /** 저장된 앱 비밀번호와 입력값이 맞는지 검증. 미설정이거나 디코딩에 실패하면 false. 해시 비교는 MessageDigest.isEqual로 한다. */
    fun verify(ctx: Context, password: String): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saltStr = prefs.getString(KEY_SALT, null) ?: return false
        val hashStr = prefs.getString(KEY_HASH, null) ?: return false
        return try {
            val salt = Base64.decode(saltStr, Base64.NO_WRAP)
            val expected = Base64.decode(hashStr, Base64.NO_WRAP)
            val actual = pbkdf2(password, salt)
            // Byte arrays of different lengths compare as unequal.
            MessageDigest.isEqual(expected, actual)
        } catch (e: Exception) {
            false
        }
    }

    /** 앱 비밀번호와 실패 카운트/잠금 상태를 모두 지운다. */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_HASH)
            .remove(KEY_SALT)
            .remove(KEY_FAIL_COUNT)
            .remove(KEY_LOCKOUT_UNTIL)
            .apply()
    }

    /** 현재 남은 잠금 시간(초, 올림). 0이면 잠금 아님. */
    fun remainingLockoutSec(ctx: Context): Int {
        val until = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LOCKOUT_UNTIL, 0)
        val remain = until - System.currentTimeMillis()
        // Rounds up to whole seconds: 1 ms left gives 1, and 30001 ms gives 31. An expired
        // deadline stays stored but returns 0.
        return if (remain > 0) ((remain + 999) / 1000).toInt() else 0
    }

    /**
     * 비밀번호 검증 실패 1회 기록. 누적 [MAX_FAILURES]회에 도달하면 [LOCKOUT_MS] 뒤의 잠금 해제 시각을 기록하고
     * 카운트를 초기화한다. (failCount: 이번 실패 후 카운트, lockoutSec: 새 잠금 길이(잠금 도달 시 0 초과, 미도달 시 0) 반환)
     */
    fun recordFailure(ctx: Context): Pair<Int, Int> {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing count reads as 0, so the first failure yields 1.
        val fails = prefs.getInt(KEY_FAIL_COUNT, 0) + 1
        // On the fifth failure the count resets to 0 and the result is (5, 30). Counting starts
        // over after the lockout.
        return if (fails >= MAX_FAILURES) {
            prefs.edit()
                .putInt(KEY_FAIL_COUNT, 0)
                .putLong(KEY_LOCKOUT_UNTIL, System.currentTimeMillis() + LOCKOUT_MS)
                .apply()
            fails to (LOCKOUT_MS / 1000).toInt()
        } else {
            prefs.edit().putInt(KEY_FAIL_COUNT, fails).apply()
            fails to 0
        }
    }

    /** 실패 카운트/잠금을 초기화한다. */
    fun resetFailures(ctx: Context) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_FAIL_COUNT)
            .remove(KEY_LOCKOUT_UNTIL)
            .apply()
    }

    /** PBKDF2-HMAC-SHA256. 사용 후 spec의 비밀번호 사본을 지운다. */
    private fun pbkdf2(password: String, salt: ByteArray): ByteArray {
        // The key is 256 bits, so the stored hash is 32 bytes.
        val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally {
            // Runs in finally, so the spec's password copy is cleared even when the factory
            // throws.
            spec.clearPassword()
        }
    }
}
