/*
 * Holds the app's runtime state as Compose-observable fields and runs all server work through
 * ApiClient on one main-thread coroutine scope. bootstrap or connect leads into load, which fills
 * the day records, title, warning lines, hour format and codex progress. enchant applies an
 * optimistic increment, draws a scene from a shuffled bag, plays the stage and sounds, then
 * submits and reloads to correct the local view. A 401 from most calls resets everything to the
 * setup state. The admin panel, the in-app update flow (a phase machine over updatePhase) and the
 * editor and import calls share the same notify and reload helpers.
 */
package com.fenrivio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 应用状态中枢：运行时状态都放在进程内存里。
 */
class AppController(context: Context) {
    /**
     * Package manager lookups, cache paths, activity starts and widget refreshes all use the
     * application context, so none of them depend on the lifetime of the context passed in.
     */
    private val appContext = context.applicationContext

    val prefs = Prefs(context)
    val vib = Vib(context)
    /**
     * The client starts from the persisted credentials and cookie. The callback writes every new
     * cookie back to prefs, so a session that the client renews survives a restart.
     */
    val api = ApiClient(prefs.baseUrl, prefs.username, prefs.password, prefs.cookie) { c ->
        prefs.cookie = c
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Main means
     * every state write below happens on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ── 轻量状态 ──
    var configured by mutableStateOf(prefs.configured && prefs.baseUrl.isNotBlank()); private set
    /**
     * Starts as true so the UI shows the boot state until bootstrap's coroutine sets it false.
     */
    var booting by mutableStateOf(true); private set
    var loading by mutableStateOf(false); private set
    /**
     * Keys are Fmt.keyOf(date) strings. A missing key means zero records for that day (see
     * dayRecord).
     */
    var byDate by mutableStateOf<Map<String, DayRecord>>(emptyMap()); private set
    var customTitle by mutableStateOf(""); private set
    /**
     * Maps a count tier to its candidate lines. Fmt.pickWarn chooses one for each enchant toast.
     */
    var warns by mutableStateOf<Map<Int, List<String>>>(emptyMap()); private set
    var hourFormat by mutableStateOf("24"); private set

    var notify by mutableStateOf<NotifyData?>(null); internal set
    /**
     * Increments on every showNotify, so two notices with the same text are still distinct values.
     */
    private var notifySeq = 0L
    private var notifyJob: Job? = null
    /**
     * Makes maybeAutoCheckUpdate a one-shot for the lifetime of this controller.
     */
    private var autoUpdateChecked = false

    // ── 舞台状态 ──
    var stageScene by mutableStateOf<Scene?>(null); private set
    /**
     * Bumped on every stage start, so replaying the same scene still produces a state change.
     */
    var stageSeq by mutableStateOf(0L); private set

    // ── 抽包（新鲜感）──
    private val bag = ArrayDeque<Scene>()
    /**
     * Remembered across refills so refillBag can avoid drawing the same scene twice in a row.
     */
    private var lastScene: Scene? = null

    // ── 扉页：只有已解锁组合确实增多时才清空抽包
    var codex by mutableStateOf(CodexState.EMPTY); private set
    /**
     * Only its size is compared against a fresh codex to decide whether the bag must be rebuilt.
     */
    private var knownUnlocked: Set<String> = emptySet()

    // ── 设置 ──
    var soundOn by mutableStateOf(prefs.soundOn); private set

    // ── 底部面板 ──
    var sheet by mutableStateOf(SheetKind.NONE)

    /**
     * Decides both the stage length (1600 or 4000 ms) and which sound sequence plays.
     */
    val reducedMotion: Boolean get() = vib.reducedMotion

    /**
     * Updates the live state and the persisted preference together.
     */
    fun applySoundOn(on: Boolean) {
        soundOn = on
        prefs.soundOn = on
    }

    // ── 通知 ──
    fun showNotify(kind: NotifyKind, title: String, body: String? = null, ms: Long = 3200) {
        // Each call replaces the visible notice and cancels the previous auto-hide timer, so an
        // older timer cannot clear a newer notice. For example, notice A (3200 ms) at t=0 followed
        // by notice B (3200 ms) at t=1000 hides at t=4200.
        notifySeq++
        notify = NotifyData(kind, title, body, ms, notifySeq)
        notifyJob?.cancel()
        // 到时自动收起
        notifyJob = scope.launch {
            delay(ms)
            // Runs only if this job was not cancelled by a later showNotify or dismissNotify.
            notify = null
        }
    }

    /**
     * Cancels the timer first so it cannot fire on a later notice.
     */
    fun dismissNotify() {
        notifyJob?.cancel()
        notify = null
    }

    /**
     * Only an ApiException with code 401 counts as an expired session. Network and other errors
     * leave the session in place.
     */
    private fun isSessionExpired(e: Exception): Boolean =
        e is ApiException && e.code == 401

    /**
     * Drops the cookie from both the client and prefs but leaves the stored username and password,
     * unlike logoutToSetup, which calls prefs.clearAll.
     */
    private fun sessionExpiredToSetup() {
        api.cookie = null
        prefs.cookie = null
        configured = false
        isAdmin = false
        clearAdminState()
        sheet = SheetKind.NONE
        editorDate = null
        byDate = emptyMap()
        codex = CodexState.EMPTY
        knownUnlocked = emptySet()
        // Emptying the bag makes the next draw rebuild the pool from the reset unlock set.
        bag.clear()
    }

    private fun clearAdminState() {
        adminOverview = null
        adminUsers = emptyList()
        adminAudit = emptyList()
        adminDetail = null
        adminShowAudit = false
        adminLoading = false
    }

    // ── 引导 ──
    fun bootstrap() {
        // booting is set false after either branch, because every exception from load is caught
        // inside.
        scope.launch {
            booting = true
            if (configured) {
                // A failing me() only leaves isAdmin false. load decides whether the session is
                // still valid.
                isAdmin = runCatching { api.me().isAdmin }.getOrDefault(false)
                try {
                    load()
                    maybeAutoCheckUpdate()
                } catch (e: Exception) {
                    if (isSessionExpired(e)) {
                        sessionExpiredToSetup()
                        showNotify(NotifyKind.ERROR, "登录已过期，请重新登录")
                    } else {
                        showNotify(NotifyKind.ERROR, "连接服务器失败", e.message ?: "请检查网络")
                    }
                }
            }
            booting = false
        }
    }

    /**
     * Returns null on success, or a message to show. It always targets the preset base URL, and
     * the cookie is cleared so me() reflects the current state.
     */
    suspend fun connect(user: String, pw: String): String? {
        // 成功连上后才持久化
        api.setBase(Prefs.PRESET_BASE_URL)
        api.username = user.trim()
        api.password = pw
        api.cookie = null
        return try {
            val me = api.me()
            // If the server already reports this same user as authed, the explicit login is
            // skipped.
            if (me.authed && me.username == api.username) {
                isAdmin = me.isAdmin
            } else {
                when (val r = api.login(api.username, pw)) {
                    is LoginResult.OK -> isAdmin = r.isAdmin
                    LoginResult.BadCredentials -> return "用户名或密码不对"
                    is LoginResult.Rejected -> return r.message
                }
            }
            // Prefs are written only after authentication succeeds. Because load runs after this,
            // a load failure still leaves configured true while an error string is returned.
            prefs.username = api.username
            prefs.password = pw
            prefs.cookie = api.cookie
            prefs.configured = true
            configured = true
            load()
            maybeAutoCheckUpdate()
            null
        } catch (e: Exception) {
            // An ApiException's message is shown as-is. Any other exception is reported as a
            // connection failure.
            if (e is ApiException) e.message ?: "请再试一次" else "连不上服务器：${e.message ?: "请检查网络"}"
        }
    }

    fun logoutToSetup() {
        // The server logout is fire-and-forget. Local state is cleared at once without waiting for
        // it or for its result.
        scope.launch { runCatching { api.logout() } }
        prefs.clearAll()
        configured = false
        isAdmin = false
        clearAdminState()
        sheet = SheetKind.NONE
        editorDate = null
        byDate = emptyMap()
        codex = CodexState.EMPTY
        knownUnlocked = emptySet()
        bag.clear()
    }

    // ── 数据加载 ──
    // 记录与扉页进度（codex）并行拉取；codex 拿不到时保持原状。
    suspend fun load() {
        // Records and codex load in parallel inside coroutineScope. If the records call throws,
        // the codex request is cancelled and the exception propagates to the caller. A null codex
        // keeps the old one.
        loading = true
        try {
            val (state, c) = coroutineScope {
                val recordsDef = async { loadRecords() }
                val codexDef = async { loadCodexOrNull() }
                recordsDef.await() to codexDef.await()
            }
            byDate = state.byDate
            customTitle = state.title
            warns = state.warns
            hourFormat = state.hourFormat
            if (c != null) {
                codex = c
                val unlocked = c.unlockedCombos()
                // The bag is cleared only when the unlocked set grows. For example, known 3 and
                // new 4 clears it, while 4 and 4 keeps it. knownUnlocked is replaced either way.
                if (unlocked.size > knownUnlocked.size) bag.clear()
                knownUnlocked = unlocked
            }
        } finally {
            // Runs even when load throws, so the loading flag cannot stick.
            loading = false
        }
    }

    /**
     * 刷新扉页进度。runCatching 吞错：拿不到就保持原状。
     */
    suspend fun refreshCodex() {
        // Follows the same grow-then-clear rule as load. A null result leaves codex and the bag
        // untouched.
        val c = loadCodexOrNull() ?: return
        codex = c
        val unlocked = c.unlockedCombos()
        if (unlocked.size > knownUnlocked.size) bag.clear()
        knownUnlocked = unlocked
    }

    // ── 管理员 ──
    var isAdmin by mutableStateOf(false); private set
    /**
     * The admin fields are populated only through the admin calls below and are emptied by
     * clearAdminState.
     */
    var adminOverview by mutableStateOf<AdminOverview?>(null); private set
    var adminUsers by mutableStateOf<List<AdminUser>>(emptyList()); private set
    var adminAudit by mutableStateOf<List<AdminAuditItem>>(emptyList()); private set
    /**
     * This and adminShowAudit have public setters, so the UI can step back out of the detail or
     * audit views directly.
     */
    var adminDetail by mutableStateOf<AdminUserDetail?>(null)
    var adminShowAudit by mutableStateOf(false)
    var adminLoading by mutableStateOf(false); private set

    /**
     * Re-checks admin rights with me() before fetching. The sheet opens only after both the
     * overview and the users list arrive.
     */
    fun openAdmin() {
        scope.launch {
            adminLoading = true
            try {
                val me = api.me()
                isAdmin = me.isAdmin
                if (me.isAdmin) {
                    adminDetail = null
                    adminShowAudit = false
                    adminOverview = api.adminOverview()
                    adminUsers = api.adminUsers()
                    sheet = SheetKind.ADMIN
                } else {
                    showNotify(NotifyKind.ERROR, "需要管理员权限", "当前账号不是管理员")
                }
            } catch (e: Exception) {
                if (isSessionExpired(e)) {
                    sessionExpiredToSetup()
                    showNotify(NotifyKind.ERROR, "登录已过期，请重新登录")
                } else {
                    vib.error()
                    showNotify(NotifyKind.ERROR, "后台没打开", e.message ?: "请稍后再试")
                }
            } finally {
                adminLoading = false
            }
        }
    }

    fun closeAdmin() {
        sheet = SheetKind.NONE
        adminDetail = null
        adminShowAudit = false
    }

    /**
     * Here, any failure including a 401 only vibrates and shows a notice; the session is not
     * reset.
     */
    fun loadAdminUsers() {
        scope.launch {
            adminLoading = true
            try {
                adminOverview = api.adminOverview()
                adminUsers = api.adminUsers()
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "用户列表没拉到", e.message ?: "请稍后再试")
            } finally {
                adminLoading = false
            }
        }
    }

    /**
     * Replaces adminDetail only on success. On failure the previous detail stays.
     */
    fun loadAdminUser(uid: Long) {
        scope.launch {
            adminLoading = true
            try {
                adminDetail = api.adminUserDetail(uid)
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "用户详情没拉到", e.message ?: "请稍后再试")
            } finally {
                adminLoading = false
            }
        }
    }

    fun loadAdminAudit() {
        scope.launch {
            adminLoading = true
            try {
                adminAudit = api.adminAudit()
                adminShowAudit = true
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "审计日志没拉到", e.message ?: "请稍后再试")
            } finally {
                adminLoading = false
            }
        }
    }

    /**
     * Does not touch adminLoading. After the change it refetches the list, and refreshes the open
     * detail only when it belongs to the same uid.
     */
    fun setAdminDisabled(uid: Long, disabled: Boolean) {
        scope.launch {
            try {
                api.adminSetDisabled(uid, disabled)
                showNotify(
                    NotifyKind.SUCCESS,
                    if (disabled) "账号已停用" else "账号已恢复",
                    if (disabled) "他将无法登录，直到你恢复这个账号" else "",
                )
                adminUsers = api.adminUsers()
                adminDetail?.let {
                    if (it.user.id == uid) adminDetail = api.adminUserDetail(uid)
                }
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "这个操作没成功", e.message ?: "请再试一次")
            }
        }
    }

    /**
     * onDone runs only after the reset call succeeds.
     */
    fun resetAdminPassword(uid: Long, password: String, onDone: () -> Unit = {}) {
        scope.launch {
            try {
                api.adminResetPassword(uid, password)
                showNotify(
                    NotifyKind.SUCCESS,
                    "密码已重置",
                    "他需要用新密码重新登录，原来的登录已全部下线",
                )
                onDone()
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "没重置成功", e.message ?: "请再试一次")
            }
        }
    }

    /**
     * Clears the open detail before refetching, since that user no longer exists.
     */
    fun deleteAdminUser(uid: Long) {
        scope.launch {
            try {
                api.adminDeleteUser(uid)
                showNotify(NotifyKind.SUCCESS, "用户已删除", "")
                adminDetail = null
                adminUsers = api.adminUsers()
                adminOverview = api.adminOverview()
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "没删掉", e.message ?: "请再试一次")
            }
        }
    }

    /** 导出指定用户的 CSV。 */
    fun exportAdminCsv(uid: Long, onReady: (String) -> Unit) {
        // onReady receives the CSV text on the main dispatcher and is skipped on failure.
        scope.launch {
            try {
                val csv = api.adminExportCsv(uid)
                onReady(csv)
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "导出没成功", e.message ?: "请稍后再试")
            }
        }
    }

    /**
     * Wraps load with the same 401 handling as bootstrap for UI-triggered refreshes.
     */
    fun reload() {
        scope.launch {
            try {
                load()
            } catch (e: Exception) {
                if (isSessionExpired(e)) {
                    sessionExpiredToSetup()
                    showNotify(NotifyKind.ERROR, "登录已过期，请重新登录")
                } else {
                    showNotify(NotifyKind.ERROR, "加载失败", e.message ?: "请稍后再试")
                }
            }
        }
    }

    /**
     * A day with no entry yields an empty zero-count record that is not stored back into byDate.
     */
    fun dayRecord(date: LocalDate): DayRecord =
        byDate[Fmt.keyOf(date)] ?: DayRecord(Fmt.keyOf(date), 0, emptyList())

    fun todayRecord(): DayRecord = dayRecord(LocalDate.now())

    // ── 抽包 ──
    private fun drawScene(): Scene {
        // Draws lazily: the bag is refilled only when empty, and each draw is remembered as
        // lastScene.
        if (bag.isEmpty()) refillBag()
        val s = bag.removeFirst()
        lastScene = s
        return s
    }

    /**
     * The pool holds every CRAFT scene plus each named scene whose enchant is not a combo.
     * Unlocked combo scenes join by chance per refill, then the pool is shuffled. If the first
     * scene equals lastScene, the first two swap: [X, Y, …] with lastScene X becomes [Y, X, …]. A
     * one-scene pool can still repeat.
     */
    private fun refillBag() {
        val pool = ArrayList<Scene>()
        pool.addAll(Scene.CRAFT)
        Scene.NAMED.forEach {
            val e = it.ench
            if (e != null && !e.isCombo) {
                pool.add(it)
            }
        }
        // 已解锁的组合场景以 25% 概率入池
        Scene.NAMED.forEach {
            val e = it.ench
            if (e != null && e.isCombo && it.key in knownUnlocked) {
                // Each unlocked combo rolls independently, so four unlocked combos add about one
                // scene per refill on average.
                if (Random.nextFloat() < 0.25f) pool.add(it)
            }
        }
        pool.shuffle()
        // 避免与上一次抽中的场景相同
        if (pool.first() == lastScene && pool.size > 1) {
            val tmp = pool[0]
            pool[0] = pool[1]
            pool[1] = tmp
        }
        bag.addAll(pool)
    }

    // ── 预览标记 ──
    // true = 舞台是从 codex 点进来预览的（不计数、不动 bag·lastScene）。
    // 由 previewScene 置位、enchant / openEditor 置 false。
    internal var previewReturnCodex = false

    /**
     * **预览（不计数）**：重放一个已附过魔的场景。
     * 没附过的（`codex.countOf(key) < 1`）静默不动作；舞台演出期间不可再次触发（`stageBusyUntil` 守卫）。
     * 不调后端，抽包 `bag`/`lastScene` 不动。
     */
    fun previewScene(key: String) {
        // An unknown key returns without any feedback.
        val scene = Scene.byKey(key) ?: return
        // 没附过的不许开——静默不动作。
        if (scene.ench == null || codex.countOf(key) < 1) return
        // stageBusyUntil is the guard that blocks a second preview while a stage is still running.
        // enchant sets the same field but never checks it.
        val now = System.currentTimeMillis()
        if (now < stageBusyUntil) return
        val life = if (reducedMotion) 1600L else 4000L
        stageBusyUntil = now + life
        // The delayed return below reopens the codex only if this flag is still true when the
        // stage ends.
        previewReturnCodex = true
        sheet = SheetKind.NONE
        stageScene = scene
        stageSeq++
        if (soundOn) {
            if (reducedMotion) {
                scope.launch {
                    delay(300)
                    // soundOn is re-read after the delay, so switching sound off during the wait
                    // also silences the bell.
                    if (soundOn) Sfx.playBell()
                }
            } else {
                Sfx.playScene(scene.key)
                scope.launch {
                    delay(2650)
                    if (soundOn) Sfx.playBell()
                }
            }
        }
        // 演出结束后回到扉页
        scope.launch {
            delay(life)
            // enchant and openEditor clear the flag, so a stage interrupted by them does not jump
            // back to the codex.
            if (previewReturnCodex) {
                previewReturnCodex = false
                sheet = SheetKind.CODEX
            }
        }
    }

    // ── 全屏附魔编排（乐观更新 + 确认后纠偏）──
    private var stageBusyUntil = 0L
    // 发现广播的代际号：新一轮附魔会让上一轮尚未发出的广播作废
    private var enchBroadcastSeq = 0L
    // 成功震动节流：两次之间至少间隔 120ms
    private var lastSuccessAt = 0L

    /**
     * Updates local state first, then submits in the background. It sets stageBusyUntil without
     * checking it, so it can restart the stage at any time.
     */
    fun enchant() {
        previewReturnCodex = false
        val today = LocalDate.now()
        val key = Fmt.keyOf(today)
        val ts = Fmt.nowTimeStr()
        val prev = dayRecord(today)
        // A. 乐观递增
        val optimistic = prev.copy(
            count = prev.count + 1,
            entries = prev.entries + Entry(-1L, ts), // id -1 = 待确认
        )
        // Writes a new map so Compose sees the change. The -1 entry is replaced when load runs
        // after the submit.
        byDate = byDate + (key to optimistic)
        // B. 端侧决定场景
        val scene = drawScene()
        stageScene = scene
        stageSeq++
        stageBusyUntil = System.currentTimeMillis() + (if (reducedMotion) 1600L else 4000L)
        // Passed to handleEnchReceipt so it can wait for the bell and the toast measured from this
        // moment.
        val startedAt = System.currentTimeMillis()
        // C. 音效：减弱动态时只在 300ms 后响铃；否则播场景音并在 2650ms 后响铃
        if (soundOn) {
            if (reducedMotion) {
                scope.launch { delay(300); if (soundOn) Sfx.playBell() }
            } else {
                Sfx.playScene(scene.key)
                scope.launch { delay(2650); if (soundOn) Sfx.playBell() }
            }
        }
        // D. 档位警示 toast：次数达到 5 次时停留 5000ms
        val cnt = prev.count + 1
        // Tier follows the new count: prev.count 4 gives cnt 5, which picks a 5000 ms toast, while
        // cnt 4 gets 3200 ms.
        val line = Fmt.pickWarn(warns, cnt)
        val notifyMs = if (cnt >= 5) 5000L else 3200L
        showNotify(Fmt.tierKind(cnt), "已附魔 · ${Fmt.formatTime(ts, hourFormat)}", line, notifyMs)
        // 作废之前尚未发出的发现广播
        enchBroadcastSeq++
        val myBroadcast = enchBroadcastSeq
        // Throttles vibration: taps at t=0, 100 and 200 vibrate only at 0, because lastSuccessAt
        // moves on every tap and 200-100 is not over 120.
        val now = System.currentTimeMillis()
        if (now - lastSuccessAt > 120L) vib.success()
        lastSuccessAt = now
        // E. 异步提交 + 确认后纠偏
        scope.launch {
            try {
                // Sends one increment with the local timestamp and the locally drawn scene key.
                val receipt = api.addWithScene(key, 1, ts, scene.key)
                handleEnchReceipt(receipt, startedAt, notifyMs, myBroadcast)
            } catch (e: Exception) {
                if (isSessionExpired(e)) {
                    // The reload below still runs after this reset, and its failure is ignored.
                    sessionExpiredToSetup()
                    showNotify(NotifyKind.ERROR, "登录已过期，请重新登录")
                } else {
                    vib.error()
                    showNotify(NotifyKind.ERROR, "附魔没记上", e.message ?: "请稍后再试")
                }
            }
            // 纠偏：无论提交成败都重新拉取
            try {
                // Reload errors are swallowed here; the earlier catch has already reported the
                // submit outcome.
                load()
            } catch (e: Exception) {
            }
            // Widgets refresh after the reload attempt, whether it succeeded or not.
            SiJiWidget.refreshAll(appContext)
        }
    }

    /**
     * Waits until both the bell offset (2650 ms) and the toast end have passed. For example, with
     * notifyMs 3200 and 500 ms already elapsed, max(2150, 2700) = 2700 ms. Since enchant passes
     * 3200 or 5000, the toast term always decides.
     */
    @Suppress("LongParameterList")
    private suspend fun handleEnchReceipt(
        receipt: AddReceipt, startedAt: Long, notifyMs: Long, broadcastSeq: Long,
    ) {
        // 新附魔 / 组合解锁的广播：等落锤铃声和当前 toast 都结束后再发，且代际号未变才发
        val ench = receipt.enchKey?.let { ENCH_BY_KEY[it] }
        // Needs both the server's first-time flag and a key found in ENCH_BY_KEY.
        val firstLine = if (receipt.enchFirst && ench != null) "✦ 新附魔解锁：${ench.name}" else null
        // 只展示第一条解锁的组合
        val unlockLine = receipt.unlocks.firstOrNull()
            ?.let { c -> "✦ 组合解锁：${c.name}（${c.aName}+${c.bName}）" }
        if (firstLine != null || unlockLine != null) {
            val nowMs = System.currentTimeMillis()
            val wait = maxOf(startedAt + 2650 - nowMs, startedAt + notifyMs - nowMs)
            if (wait > 0) delay(wait)
            // A later enchant bumps enchBroadcastSeq during the wait, which drops this
            // announcement.
            if (broadcastSeq == enchBroadcastSeq) {
                // The guard above ensures that at least one of the two lines is non-null here.
                val title = firstLine ?: unlockLine!!
                // 两条都有时正文放组合解锁；只有新附魔时正文放分类与文案
                val body = when {
                    // Both lines present: the enchant line becomes the title and the combo line
                    // the body.
                    firstLine != null && unlockLine != null -> unlockLine
                    firstLine != null && ench != null -> "${ench.cat} · ${ench.line}"
                    else -> null
                }
                showNotify(NotifyKind.SUCCESS, title, body, 3600)
            }
        }
        // 解锁了组合 → 失效抽包，让新组合可以入池
        if (receipt.unlocks.isNotEmpty()) {
            // Clearing forces the next draw to rebuild from knownUnlocked as it stands at that
            // time.
            bag.clear()
        }
    }

    /**
     * Removes the last entry locally first. Count is set from the remaining entries, so three
     * entries become count 2, and an emptied day's key is removed.
     */
    fun undoToday() {
        val today = LocalDate.now()
        val key = Fmt.keyOf(today)
        val prev = dayRecord(today)
        if (prev.entries.isEmpty()) {
            showNotify(NotifyKind.NEUTRAL, "今天还没有记录", "先附魔一次再撤回")
            return
        }
        // 乐观剔最后一条
        val rest = prev.entries.dropLast(1)
        byDate = if (rest.isEmpty()) byDate - key
        else byDate + (key to prev.copy(count = rest.size, entries = rest))
        scope.launch {
            try {
                // The server is sent a delta of -1 for the day. The reload below replaces the
                // optimistic state either way.
                api.add(key, -1)
                vib.undo()
                showNotify(NotifyKind.SOFT, "已撤回", "", 2000)
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "撤回没成功", e.message ?: "请稍后再试")
            }
            try {
                load()
            } catch (e: Exception) {
            }
            // Widgets refresh after the reload attempt, whether the undo succeeded or not.
            SiJiWidget.refreshAll(appContext)
        }
    }

    // ── 编辑器 ──
    var editorDate by mutableStateOf<LocalDate?>(null); private set

    // ── 应用内更新 ──
    var updateInfo by mutableStateOf<AppVersion?>(null); private set

    // 更新阶段：PROMPT→DOWNLOADING→DONE→NEED_PERMISSION，失败为 FAILED
    var updatePhase by mutableStateOf(UpdatePhase.PROMPT); private set
    /**
     * Progress is updated from downloadFile's callback, and both values are reset to 0 at each
     * start.
     */
    var updateDownloaded by mutableStateOf(0L); private set   // 已下载字节
    var updateTotal by mutableStateOf(0L); private set        // 总字节
    /**
     * Holds the failure message shown in the FAILED phase. It is cleared whenever the sheet opens,
     * closes or a download starts.
     */
    var updateError by mutableStateOf<String?>(null); private set

    /**
     * Set only after a completed download and read by launchInstall. closeUpdateSheet does not
     * clear it.
     */
    private var updateFile: File? = null

    /**
     * On API 28+ longVersionCode is truncated to Int. Older versions use the deprecated
     * versionCode.
     */
    fun installedVersionCode(): Int {
        val pi = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    }

    /**
     * A missing versionName gives an empty string.
     */
    fun installedVersionName(): String =
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""

    /** 启动后静默检查一次：有更新且本版本未「以后再说」→ 自动弹更新 sheet（无更新/失败一律静默）。 */
    fun maybeAutoCheckUpdate() {
        // Runs at most once, and only when configured. bootstrap and connect both call it after
        // load.
        if (autoUpdateChecked || !configured) return
        autoUpdateChecked = true
        scope.launch {
            // Any failure, or a missing result, ends the check without feedback.
            val info = runCatching { api.appVersion() }.getOrNull() ?: return@launch
            // Example: installed 10, remote 12 and postponed 12 shows nothing. Remote 13 opens the
            // sheet. An already open sheet is never replaced.
            if (info.versionCode > installedVersionCode() &&
                info.versionCode > prefs.postponedUpdateCode &&
                updateInfo == null
            ) {
                openUpdateSheet(info)
            }
        }
    }

    /** 手动检查更新：有更新弹 sheet；无更新给提示；失败给错误 toast。 */
    fun checkUpdateManually() {
        scope.launch {
            try {
                val info = api.appVersion()
                // Unlike the automatic check, this ignores the postponed version code.
                if (info.versionCode > installedVersionCode()) openUpdateSheet(info)
                else showNotify(NotifyKind.SUCCESS, "已是最新版本", "当前版本 v${installedVersionName()}")
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "检查更新失败", e.message ?: "请稍后再试")
            }
        }
    }

    /**
     * Resets progress and the file so a new offer starts from PROMPT.
     */
    private fun openUpdateSheet(info: AppVersion) {
        updateInfo = info
        updatePhase = UpdatePhase.PROMPT
        updateDownloaded = 0L
        updateTotal = 0L
        updateError = null
        updateFile = null
    }

    /**
     * Leaves the byte counters and updateFile as they are; openUpdateSheet resets those.
     */
    private fun closeUpdateSheet() {
        updateInfo = null
        updatePhase = UpdatePhase.PROMPT
        updateError = null
    }

    /** 关闭更新 sheet：下载中不响应。 */
    fun dismissUpdateSheet() {
        // Closing is ignored while a download runs, so progress stays visible.
        if (updatePhase == UpdatePhase.DOWNLOADING) return
        closeUpdateSheet()
    }

    /** 「以后再说」：记住本版号不再自动弹；手动检查仍可触达。 */
    fun postponeUpdate() {
        // Storing the code makes the automatic check skip this version and any lower one.
        updateInfo?.let { prefs.postponedUpdateCode = it.versionCode }
        closeUpdateSheet()
    }

    /** 下载安装包到缓存，完成后拉起安装器或转到权限提示。 */
    fun startUpdateDownload() {
        // Needs an offered version. A second tap during a download is ignored.
        val info = updateInfo ?: return
        if (updatePhase == UpdatePhase.DOWNLOADING) return // 防重复触发
        updatePhase = UpdatePhase.DOWNLOADING
        updateDownloaded = 0L
        updateTotal = 0L
        updateError = null
        scope.launch {
            try {
                // Each download overwrites the same cache path.
                val dest = File(File(appContext.cacheDir, "updates"), "si-ji.apk")
                api.downloadFile(info.url, dest) { got, total ->
                    updateDownloaded = got
                    updateTotal = total
                }
                updateFile = dest
                // DONE stays visible for 700 ms before installing or asking for permission.
                updatePhase = UpdatePhase.DONE // 短暂显示完成态
                delay(700)
                proceedInstallOrPermission()
            } catch (e: Exception) {
                // FAILED keeps updateInfo, so retryUpdateDownload can start again from here.
                updatePhase = UpdatePhase.FAILED
                updateError = e.message ?: "网络或写入出错"
            }
        }
    }

    /** FAILED 态「重试」：重新下载。 */
    fun retryUpdateDownload() {
        // Retry is allowed only from FAILED, which keeps it from interrupting a running download.
        if (updatePhase != UpdatePhase.FAILED) return
        startUpdateDownload()
    }

    /**
     * Reports whether this app may currently request package installs.
     */
    private fun canInstallPackages(): Boolean =
        appContext.packageManager.canRequestPackageInstalls()

    /** 下载完成后：有安装权限→拉安装器；无→置 NEED_PERMISSION 等用户去开。 */
    private fun proceedInstallOrPermission() {
        // With permission the installer opens and the sheet closes. Without it the sheet waits in
        // NEED_PERMISSION.
        if (canInstallPackages()) {
            launchInstall()
            closeUpdateSheet()
        } else {
            updatePhase = UpdatePhase.NEED_PERMISSION
        }
    }

    /** 有权限→拉安装器；仍无→跳到权限设置页。 */
    fun continueUpdateInstall() {
        // Called from NEED_PERMISSION: it installs if permission has been granted since, otherwise
        // it sends the user to settings again.
        if (canInstallPackages()) {
            launchInstall()
            closeUpdateSheet()
        } else {
            openUnknownSourcesSettings()
        }
    }

    /** 跳「安装未知应用」权限页。 */
    fun openUnknownSourcesSettings() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${appContext.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Failures to open the settings screen are ignored.
        runCatching { appContext.startActivity(intent) } // 打不开时静默
    }

    /**
     * Does nothing without a downloaded file. The authority must match the FileProvider declared
     * for this package.
     */
    private fun launchInstall() {
        val file = updateFile ?: return
        val uri = FileProvider.getUriForFile(
            appContext, "${appContext.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Grants the installer read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { appContext.startActivity(intent) }
    }

    /** 导入预览（待确认）：先在端侧解析一遍，不调 API；pendingImportText 留原文，确认时发给后端。 */
    var pendingImportPreview: ImportPreParse.Result? = null
    /**
     * Raw text kept for confirmImport. The preview comes from local parsing only.
     */
    var pendingImportText: String? = null

    /**
     * Clearing the preview flag stops a pending preview timer from reopening the codex over the
     * editor.
     */
    fun openEditor(date: LocalDate) {
        previewReturnCodex = false
        editorDate = date
    }

    fun closeEditor() {
        editorDate = null
    }

    /** 改时间。 */
    fun editorSetTime(entry: Entry, time: String, onDone: () -> Unit = {}) {
        // Reloads before onDone, so the callback sees the updated records.
        scope.launch {
            try {
                api.eventUpdate(entry.id, time)
                load()
                onDone()
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "时间没改上", e.message ?: "请稍后再试")
            }
        }
    }

    fun editorDeleteEntry(entry: Entry) {
        // Needs an open editor date. Without one the call does nothing.
        val date = editorDate ?: return
        scope.launch {
            try {
                api.eventDelete(entry.id)
                vib.deleted()
                load()
                if (dayRecord(date).entries.isEmpty()) { /* 编辑器仍在，刷新即可 */
                }
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "删除没成功", e.message ?: "请稍后再试")
            }
        }
    }

    /**
     * Deletes the whole day by setting its count to 0. The editor closes before the reload.
     */
    fun editorDeleteDay() {
        val date = editorDate ?: return
        val key = Fmt.keyOf(date)
        scope.launch {
            try {
                api.setDayCount(key, 0)
                vib.deleted()
                closeEditor()
                load()
                showNotify(NotifyKind.SUCCESS, "已删除整天")
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "删除没成功", e.message ?: "请稍后再试")
            }
        }
    }

    /** 加一条。 */
    fun editorAddEntry(onAdded: (Long) -> Unit) {
        // The new entry takes the current time even when the editor shows another date. onAdded
        // receives the server id after the reload.
        val date = editorDate ?: return
        val key = Fmt.keyOf(date)
        val ts = Fmt.nowTimeStr()
        scope.launch {
            try {
                val id = api.eventAdd(key, ts)
                load()
                onAdded(id)
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "添加没成功", e.message ?: "请稍后再试")
            }
        }
    }

    /**
     * Selecting the day already shown makes no state change.
     */
    fun editorNavigateDay(target: LocalDate) {
        if (target == editorDate) return
        editorDate = target
    }

    /** 设置页时制即点即存。 */
    fun applyHourFormat(fmt: String) {
        scope.launch {
            try {
                // The state takes whatever value the server returns, not the requested one.
                hourFormat = api.setHourFormat(fmt)
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "时制没切换成功", e.message ?: "请稍后再试")
            }
        }
    }

    /**
     * The title is trimmed before sending, and the server's returned value is stored. The sheet
     * closes only on success.
     */
    fun saveTitle(title: String) {
        scope.launch {
            try {
                customTitle = api.setTitle(title.trim())
                sheet = SheetKind.NONE
                showNotify(NotifyKind.SUCCESS, "标题已保存")
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "标题没保存上", e.message ?: "请稍后再试")
            }
        }
    }

    fun saveWarns(next: Map<Int, List<String>>) {
        scope.launch {
            try {
                // Stores the server's returned map, not the map passed in.
                warns = api.setWarns(next)
                showNotify(NotifyKind.SUCCESS, "警示语已保存")
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "警示语没保存上", e.message ?: "请稍后再试")
            }
        }
    }

    fun resetWarns() {
        scope.launch {
            try {
                // The defaults come from the server's reply.
                warns = api.resetWarns()
                showNotify(NotifyKind.SUCCESS, "已恢复默认警示语")
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "恢复没成功", e.message ?: "请稍后再试")
            }
        }
    }

    /** 导入前先在端侧解析，不调 API；没有有效日期行（days==0）时直接报错，否则打开确认面板。 */
    fun prepareImport(text: String) {
        // Parses locally without any network call. Zero valid day lines stops here with an error,
        // and no pending state is kept.
        val pre = ImportPreParse.parse(text)
        if (pre.days == 0) {
            showNotify(NotifyKind.ERROR, "没有可导入的记录", "文件里没找到有效的日期行")
            return
        }
        pendingImportText = text
        pendingImportPreview = pre
        sheet = SheetKind.IMPORT_CONFIRM
    }

    /** 用户确认后把原文整包交给后端导入，再重新拉取；有跳过的行时用 CAUTION 提示。 */
    fun confirmImport() {
        // Pending state and the sheet are cleared before the request, so a failed import keeps
        // nothing to retry from.
        val text = pendingImportText ?: return
        pendingImportText = null
        pendingImportPreview = null
        sheet = SheetKind.NONE
        scope.launch {
            try {
                // The triple is destructured as days, events, skipped. A skipped count over zero
                // switches the notice to CAUTION.
                val (days, events, skipped) = api.importCsv(text)
                load()
                if (skipped > 0) {
                    showNotify(NotifyKind.CAUTION, "导入完成，已跳过 $skipped 行", "共写入 $days 天 · $events 条")
                } else {
                    showNotify(NotifyKind.SUCCESS, "导入完成", "共写入 $days 天 · $events 条")
                }
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "导入没成功", e.message ?: "请稍后再试")
            }
        }
    }

    /**
     * onReady receives the CSV text only on success. Failures vibrate and show a notice.
     */
    fun exportCsv(onReady: (String) -> Unit) {
        scope.launch {
            try {
                val csv = api.exportCsv()
                onReady(csv)
            } catch (e: Exception) {
                vib.error()
                showNotify(NotifyKind.ERROR, "导出没成功", e.message ?: "请稍后再试")
            }
        }
    }
}
