/*
 * Keeps the monitoring server's address in one private SharedPreferences file. SetupActivity
 * reads it to prefill its field, normalizes what the user types and saves the address only after
 * the server has answered its health check; MainActivity loads the saved address.
 */
package kr.co.fenraro.cctv

import android.content.Context

/**
 * 관제 서버 주소 보관소.
 */
object ServerPrefs {
    private const val PREFS_NAME = "fenraro_server"
    private const val KEY_URL = "server_url"

    /** 저장된 서버 주소. 저장된 적이 없으면 null. */
    fun get(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_URL, null)

    /** 서버 주소 저장. */
    fun set(ctx: Context, url: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL, url)
            .apply()
    }

    /** 입력 주소 정리: 앞뒤 공백 제거, 스킴이 없으면 http:// 를 붙이고 끝의 / 는 뗀다. 빈 입력은 "". */
    fun normalize(input: String): String {
        val url = input.trim().trimEnd('/')
        if (url.isEmpty()) return ""
        return if (url.contains("://")) url else "http://$url"
    }
}
