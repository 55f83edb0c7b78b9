/*
 * Wraps the server's JSON API behind suspend functions that build request bodies, send them
 * through one HttpURLConnection helper on the IO dispatcher, and map replies into app models. The
 * base URL, credentials and session cookie are mutable shared state read by every request. login
 * stores a session cookie and reports it through onCookieChanged, and logout clears it. postJson
 * and getJson answer a 401 by logging in again once with the stored username and password and then
 * repeating the call. Non-2xx replies become ApiException through parseError.
 */
package com.fenrivio.app

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Thin client for the server's JSON API. */
class ApiClient(
    baseUrl: String,
    username: String,
    password: String,
    cookie: String?,
    private val onCookieChanged: (String?) -> Unit,
) {
    /**
     * Volatile because requests read these fields on IO threads while callers may change them from
     * other threads; each request reads baseUrl and cookie once, when it builds its connection.
     */
    @Volatile
    var baseUrl: String = baseUrl
    @Volatile
    var username: String = username
    @Volatile
    var password: String = password
    @Volatile
    var cookie: String? = cookie
    /**
     * Callers that want scheme and trailing-slash cleanup must use this rather than assigning
     * baseUrl directly.
     */
    fun setBase(raw: String) { baseUrl = normalize(raw) }

    private fun normalize(raw: String): String {
        var u = raw.trim()
        if (u.isEmpty()) return u
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        return u.trimEnd('/')
    }

    /**
     * One HTTP reply: status code, decoded body (empty when there is none), and the first
     * Set-Cookie header value, if any.
     */
    internal data class Resp(val code: Int, val text: String, val setCookie: String?)

    private suspend fun rawRequest(
        method: String,
        path: String,
        body: JSONObject? = null,
        acceptCsv: Boolean = false,
    ): Resp = withContext(Dispatchers.IO) {
        /**
         * Connect times out after 15 s and reads after 20 s. JSON content type is set only when
         * there is a body. The cookie is attached only when non-blank.
         */
        val conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 20000
            doInput = true
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json") }
            if (acceptCsv) setRequestProperty("Accept", "text/csv")
            cookie?.let { if (it.isNotBlank()) setRequestProperty("Cookie", it) }
        }
        if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        /**
         * Error replies are read from errorStream, which can be null; the body then becomes ""
         * instead of failing.
         */
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: ""
        /**
         * The status line appears in headerFields with a null key, so the comparison is null-safe.
         * Only the first Set-Cookie value is kept.
         */
        val setCookie = conn.headerFields.entries
            .firstOrNull { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
            ?.value?.firstOrNull()
        conn.disconnect()
        Resp(code, text, setCookie)
    }

    /**
     * Uses the reply's "error" field when it is present and non-blank, otherwise "HTTP <code>".
     * Non-JSON bodies also give that fallback, so a 500 with body "oops" gives "HTTP 500". The
     * value "unauthorized" is swapped for a fixed re-login message.
     */
    internal fun parseError(resp: Resp): ApiException {
        val msg = try {
            JSONObject(resp.text).optString("error").ifBlank { "HTTP ${resp.code}" }
        } catch (_: Exception) {
            "HTTP ${resp.code}"
        }
        return ApiException(
            resp.code,
            if (msg == "unauthorized") "登录已过期，请重新登录" else msg,
        )
    }

    /** One silent re-login if we still have credentials. */
    private suspend fun relogin(): Boolean {
        // login only replaces the cookie when the reply carries a session cookie; otherwise the
        // retry reuses the old cookie.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            return login(username, password) is LoginResult.OK
        }
        return false
    }

    private suspend fun postJson(path: String, body: JSONObject, retryAuth: Boolean = true): JSONObject {
        val resp = rawRequest("POST", path, body)
        // The retry passes retryAuth = false, so there is at most one re-login per call. If that
        // login fails, the original 401 falls through to parseError.
        if (resp.code == 401 && retryAuth && relogin()) return postJson(path, body, false)
        if (resp.code !in 200..299) throw parseError(resp)
        // A 2xx reply with an empty body gives an empty object, so callers' opt* reads return
        // their defaults.
        return if (resp.text.isBlank()) JSONObject() else JSONObject(resp.text)
    }

    private suspend fun getJson(path: String, retryAuth: Boolean = true): JSONObject {
        val resp = rawRequest("GET", path)
        if (resp.code == 401 && retryAuth && relogin()) return getJson(path, false)
        if (resp.code !in 200..299) throw parseError(resp)
        return if (resp.text.isBlank()) JSONObject() else JSONObject(resp.text)
    }

    /**
     * Does not retry on 401, so a caller can check the session state without triggering a silent
     * login. A null or blank username becomes null.
     */
    suspend fun me(): MeState {
        val resp = rawRequest("GET", "/api/me")
        if (resp.code !in 200..299) throw parseError(resp)
        val o = JSONObject(resp.text)
        return MeState(o.optBoolean("authed"), if (o.isNull("username")) null else o.optString("username").takeIf { it.isNotBlank() }, o.optBoolean("isAdmin"))
    }

    suspend fun login(user: String, pw: String): LoginResult {
        val resp = rawRequest(
            "POST",
            "/api/login",
            JSONObject().put("username", user).put("password", pw),
        )
        // A 401 means wrong credentials and does not throw. 403 and 429 carry the server's
        // message, or a fixed fallback. Other non-2xx codes throw.
        when (resp.code) {
            401 -> return LoginResult.BadCredentials
            403, 429 -> return LoginResult.Rejected(parseError(resp).message ?: "登录被拒绝，请稍后再试")
            in 200..299 -> {
                resp.setCookie?.let {
                    // Drops attributes after the first ';', so "si_ji_session=v; Path=/" is stored
                    // as "si_ji_session=v". Cookies with other names are ignored.
                    val c = it.substringBefore(';')
                    if (c.startsWith("si_ji_session=")) {
                        cookie = c
                        onCookieChanged(c)
                    }
                }
                // A malformed success body still counts as a successful login, just without admin
                // rights.
                val isAdmin = try {
                    JSONObject(resp.text).optBoolean("isAdmin")
                } catch (_: Exception) {
                    false
                }
                return LoginResult.OK(isAdmin = isAdmin)
            }
            else -> throw parseError(resp)
        }
    }

    suspend fun logout() {
        // The server call runs first, but the finally block clears the local session even when it
        // throws; the exception still reaches the caller.
        try {
            rawRequest("POST", "/api/logout", JSONObject())
        } finally {
            cookie = null
            onCookieChanged(null)
        }
    }

    suspend fun fetchRecords(): RecordsState {
        val o = getJson("/api/records")
        // Keeps the server's order of days. A repeated date replaces the earlier value while
        // keeping its original position.
        val map = LinkedHashMap<String, DayRecord>()
        val arr = o.optJSONArray("records") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            val entries = mutableListOf<Entry>()
            val ea = r.optJSONArray("entries") ?: JSONArray()
            for (j in 0 until ea.length()) {
                val e = ea.getJSONObject(j)
                val t = e.opt("time")
                // A missing or JSON-null time gives null. Any other value, including a number, is
                // kept as its string form.
                entries.add(Entry(e.optLong("id"), if (t == null || t == JSONObject.NULL) null else t.toString()))
            }
            // getString throws JSONException when a record has no date, which aborts the whole
            // fetch.
            map[r.getString("date")] = DayRecord(r.getString("date"), r.optInt("count"), entries)
        }
        val warns = HashMap<Int, List<String>>()
        val w = o.optJSONObject("warns")
        // The result always has tiers 1 to 5. A tier missing from the reply maps to an empty list.
        for (tier in 1..5) {
            val list = mutableListOf<String>()
            val la = w?.optJSONArray(tier.toString())
            if (la != null) for (j in 0 until la.length()) list.add(la.optString(j))
            warns[tier] = list
        }
        // Any hourFormat other than "12", including a missing one, is reported as "24".
        return RecordsState(map, o.optString("title", ""), warns, if (o.optString("hourFormat", "24") == "12") "12" else "24")
    }

    suspend fun add(date: String, delta: Int, time: String? = null): Int {
        val b = JSONObject().put("date", date).put("delta", delta)
        if (time != null) b.put("time", time)
        return postJson("/api/add", b).optInt("count")
    }

    /** Adds to a day with an optional scene; the reply carries the plain count
     *  and, when present, the enchanting ("ench") result. */
    suspend fun addWithScene(date: String, delta: Int, time: String?, sceneKey: String?): AddReceipt {
        val b = JSONObject().put("date", date).put("delta", delta)
        if (time != null) b.put("time", time)
        if (sceneKey != null) b.put("scene", sceneKey)
        val o = postJson("/api/add", b)
        val e = o.optJSONObject("ench")
        // With no "ench" object the receipt carries only the count.
        if (e == null) return AddReceipt(count = o.optInt("count"))
        val unlocks = mutableListOf<EnchUnlock>()
        val ua = e.optJSONArray("unlock")
        if (ua != null) for (i in 0 until ua.length()) {
            val u = ua.getJSONObject(i)
            unlocks.add(
                EnchUnlock(
                    u.optString("key"),
                    u.optString("name"),
                    u.optString("aName"),
                    u.optString("bName"),
                )
            )
        }
        return AddReceipt(
            count = o.optInt("count"),
            enchKey = e.optString("key").takeIf { it.isNotBlank() },
            enchCount = e.optInt("count"),
            enchFirst = e.optBoolean("first"),
            unlocks = unlocks,
        )
    }

    /** The collection codex: every item as counted by the server, plus the
     *  collected and combo totals. */
    suspend fun getCodex(): CodexState {
        val o = getJson("/api/codex")
        val items = LinkedHashMap<String, CodexItem>()
        val arr = o.optJSONArray("items") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val x = arr.getJSONObject(i)
            val rec = x.optJSONObject("recipe")
            // Items are keyed by their "key". inPool defaults to true when absent. A missing
            // recipe gives 0 for both counts.
            items[x.getString("key")] = CodexItem(
                x.getString("key"),
                x.optInt("count"),
                x.optBoolean("inPool", true),
                rec?.optInt("aCount") ?: 0,
                rec?.optInt("bCount") ?: 0,
            )
        }
        return CodexState(items, o.optInt("collected"), o.optInt("combosLit"), o.optInt("combosUnlocked"))
    }

    suspend fun setDayCount(date: String, count: Int): Int =
        postJson("/api/set", JSONObject().put("date", date).put("count", count)).optInt("count")

    suspend fun eventAdd(date: String, time: String?): Long {
        val b = JSONObject().put("date", date)
        if (time != null) b.put("time", time)
        return postJson("/api/event/add", b).optLong("id")
    }

    suspend fun eventUpdate(id: Long, time: String?) {
        val b = JSONObject().put("id", id)
        // org.json's put with a null value removes the key, so NULL is put explicitly to send
        // "time": null.
        b.put("time", time ?: JSONObject.NULL)
        postJson("/api/event/update", b)
    }

    suspend fun eventDelete(id: Long) {
        postJson("/api/event/delete", JSONObject().put("id", id))
    }

    suspend fun dayMove(from: String, to: String) {
        postJson("/api/day/move", JSONObject().put("from", from).put("to", to))
    }

    /**
     * Falls back to the requested value when the reply lacks the field; setHourFormat below does
     * the same.
     */
    suspend fun setTitle(title: String): String =
        postJson("/api/title", JSONObject().put("title", title)).optString("title", title)

    suspend fun setHourFormat(fmt: String): String =
        postJson("/api/hourformat", JSONObject().put("format", fmt)).optString("hourFormat", fmt)

    suspend fun setWarns(warns: Map<Int, List<String>>): Map<Int, List<String>> {
        val w = JSONObject()
        // Always sends all five tiers, sending missing ones as empty arrays. Keys outside 1 to 5
        // are dropped, so {2:["a"], 7:["b"]} sends only "a" under "2".
        for (tier in 1..5) {
            val a = JSONArray()
            (warns[tier] ?: emptyList()).forEach { a.put(it) }
            w.put(tier.toString(), a)
        }
        return parseWarns(postJson("/api/warns", JSONObject().put("warns", w)))
    }

    suspend fun resetWarns(): Map<Int, List<String>> = parseWarns(postJson("/api/warns/reset", JSONObject()))

    /**
     * Same tier parsing as in fetchRecords, applied to the warn endpoints' replies.
     */
    private fun parseWarns(resp: JSONObject): Map<Int, List<String>> {
        val out = HashMap<Int, List<String>>()
        val w = resp.optJSONObject("warns")
        for (tier in 1..5) {
            val list = mutableListOf<String>()
            val la = w?.optJSONArray(tier.toString())
            if (la != null) for (j in 0 until la.length()) list.add(la.optString(j))
            out[tier] = list
        }
        return out
    }

    /**
     * Returns days, events and skipped counts. Days falls back to "imported", then to 0. Skipped
     * is the array's length when it is an array and its integer value otherwise, so [x,y,z] gives
     * 3 and 4 gives 4.
     */
    suspend fun importCsv(csv: String): Triple<Int, Int, Int> {
        val resp = postJson("/api/import", JSONObject().put("csv", csv))
        return Triple(
            resp.optInt("days", resp.optInt("imported")),
            resp.optInt("events"),
            resp.optJSONArray("skipped")?.length() ?: resp.optInt("skipped", 0),
        )
    }

    /**
     * Uses rawRequest directly because the body is CSV, not JSON, so this call does not re-login
     * on 401; adminExportCsv behaves the same way.
     */
    suspend fun exportCsv(): String {
        val resp = rawRequest("GET", "/api/export", acceptCsv = true)
        if (resp.code !in 200..299) throw parseError(resp)
        return resp.text
    }

    // --- App self-update ---

    suspend fun appVersion(): AppVersion {
        val o = getJson("/api/app/version")
        // Missing fields fall back to 0 or "". The download location defaults to a path, not a
        // full URL.
        return AppVersion(o.optInt("versionCode", 0), o.optString("versionName", ""), o.optString("notes", ""), o.optString("url", "/api/app/download"))
    }

    // --- Admin ---

    suspend fun adminOverview(): AdminOverview {
        val o = getJson("/api/admin/overview")
        return AdminOverview(o.optInt("totalUsers"), o.optInt("totalRecords"), o.optInt("todayUsers"), o.optInt("todayRecords"), o.optInt("admins"))
    }

    /**
     * Entries keep the server's order. A null or blank lastDay becomes null.
     */
    suspend fun adminUsers(): List<AdminUser> {
        val arr = getJson("/api/admin/users").optJSONArray("users") ?: JSONArray()
        val out = mutableListOf<AdminUser>()
        for (i in 0 until arr.length()) {
            val u = arr.getJSONObject(i)
            out.add(
                AdminUser(
                    u.optLong("id"), u.optString("username"), u.optBoolean("isAdmin"),
                    u.optBoolean("disabled"), u.optString("createdAt"),
                    u.optInt("totalRecords"), u.optInt("recordDays"),
                    if (u.isNull("lastDay")) null else u.optString("lastDay").takeIf { it.isNotBlank() },
                )
            )
        }
        return out
    }

    suspend fun adminAudit(): List<AdminAuditItem> {
        val arr = getJson("/api/admin/audit").optJSONArray("actions") ?: JSONArray()
        val out = mutableListOf<AdminAuditItem>()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            out.add(
                AdminAuditItem(
                    a.optLong("id"),
                    if (a.isNull("adminName")) null else a.optString("adminName"),
                    a.optString("detail").ifBlank { a.optString("action") },
                    a.optString("createdAt"),
                )
            )
        }
        return out
    }

    suspend fun adminUserDetail(uid: Long): AdminUserDetail {
        val o = getJson("/api/admin/users/$uid")
        // getJSONObject throws when the reply has no "user" object.
        val u = o.getJSONObject("user")
        val recs = LinkedHashMap<String, DayRecord>()
        val arr = o.optJSONArray("records") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            val entries = mutableListOf<Entry>()
            val ea = r.optJSONArray("entries") ?: JSONArray()
            for (j in 0 until ea.length()) {
                val e = ea.getJSONObject(j)
                val t = e.opt("time")
                entries.add(Entry(e.optLong("id"), if (t == null || t == JSONObject.NULL) null else t.toString()))
            }
            recs[r.getString("date")] = DayRecord(r.getString("date"), r.optInt("count"), entries)
        }
        return AdminUserDetail(
            AdminUser(u.optLong("id"), u.optString("username"), u.optBoolean("isAdmin"), u.optBoolean("disabled"), u.optString("createdAt"), o.optInt("totalRecords"), recs.size, null),
            recs.values.toList(),
            o.optInt("totalRecords"),
            o.optString("title"),
            o.optString("hourFormat", "24"),
        )
    }

    /**
     * Returns the flag the server reports, or the requested one if the reply omits it.
     */
    suspend fun adminSetDisabled(uid: Long, disabled: Boolean): Boolean =
        postJson("/api/admin/users/$uid/disable", JSONObject().put("disabled", disabled)).optBoolean("disabled", disabled)

    suspend fun adminResetPassword(uid: Long, password: String) {
        postJson("/api/admin/users/$uid/password", JSONObject().put("password", password))
    }

    suspend fun adminDeleteUser(uid: Long) {
        postJson("/api/admin/users/$uid/delete", JSONObject())
    }

    suspend fun adminExportCsv(uid: Long): String {
        val resp = rawRequest("GET", "/api/admin/users/$uid/export", acceptCsv = true)
        if (resp.code !in 200..299) throw parseError(resp)
        return resp.text
    }

    /**
     * Streams a (possibly large) binary asset from the server to [dest],
     * auth-gated like any other /api/ call: the session cookie is attached,
     * and a single 401 triggers one silent re-login (same pattern as
     * [postJson]) before retrying. Reports progress on every chunk via
     * [onProgress] (bytesRead, contentLength). Throws [ApiException] for any
     * non-2xx response.
     */
    suspend fun downloadFile(
        path: String,
        dest: File,
        onProgress: (bytesRead: Long, total: Long) -> Unit,
    ) {
        try {
            rawDownloadBody(this, path, dest, onProgress)
        } catch (e: ApiException) {
            // The second attempt is not wrapped in a try, so any failure after re-login
            // propagates. Non-401 errors, or a failed re-login, rethrow the first exception.
            if (e.code == 401 && relogin()) {
                rawDownloadBody(this, path, dest, onProgress)
            } else {
                throw e
            }
        }
    }

    private suspend fun rawDownload(
        path: String,
        dest: File,
        onProgress: (bytesRead: Long, total: Long) -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        val conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            doInput = true
            cookie?.let { if (it.isNotBlank()) setRequestProperty("Cookie", it) }
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                val text = conn.errorStream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: ""
                throw parseError(Resp(code, text, null))
            }
            val total = conn.contentLength.toLong()
            var read = 0L
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

}
