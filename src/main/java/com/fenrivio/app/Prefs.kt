/*
 * Wraps one private SharedPreferences file whose properties read with defaults and write through
 * apply, which updates memory at once and saves to disk in the background. The server address is
 * not stored: it comes from a system property or a fixed fallback.
 */
package com.fenrivio.app

import android.content.Context
import android.content.SharedPreferences

/** 保存账号、会话 Cookie、「已完成首配置」标记与若干设置。服务器地址固定为预设地址。 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("siji_conn", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = PRESET_BASE_URL
        set(v) {
            // The assigned value is ignored, and setting only deletes any stored baseUrl entry.
            sp.edit().remove("baseUrl").apply()
        }

    /**
     * Missing keys read as empty strings, never null.
     */
    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) {
            sp.edit().putString("username", v).apply()
        }
    var password: String
        get() = sp.getString("password", "") ?: ""
        set(v) {
            sp.edit().putString("password", v).apply()
        }

    /** 服务端会话 Cookie。 */
    var cookie: String?
        get() = sp.getString("cookie", null)
        set(v) {
            // Assigning null removes the stored cookie.
            sp.edit().putString("cookie", v).apply()
        }

    /** 是否已完成首次配置，默认 false。 */
    var configured: Boolean
        get() = sp.getBoolean("configured", false)
        set(v) {
            sp.edit().putBoolean("configured", v).apply()
        }

    /** 设置-更新：已推迟的版本号（0=未推迟）。 */
    var postponedUpdateCode: Int
        get() = sp.getInt("postponedUpdateCode", 0)
        set(v) {
            sp.edit().putInt("postponedUpdateCode", v).apply()
        }

    /** 设置-通知：音效开关，默认开启。 */
    var soundOn: Boolean
        get() = sp.getBoolean("soundOn", true)
        set(v) {
            sp.edit().putBoolean("soundOn", v).apply()
        }

    /** 清空全部保存的数据。 */
    fun clearAll() = sp.edit().clear().apply()

    companion object {
        /** 预设服务器地址；系统属性 siji.server 可改指向（如本机的替身服务器）。 */
        val PRESET_BASE_URL: String = System.getProperty("siji.server") ?: "https://server.example"
    }
}
