/*
 * Builds the app's top-level Compose UI around one AppController. While the controller is not
 * configured, or while the user has asked to edit the connection, only the setup screen is
 * composed. Otherwise it shows a scrolling calendar page, with a dock, a timed craft stage,
 * notifications, the more-menu drawer and several sheets layered on top. CSV export and import go
 * through Storage Access Framework launchers held here. Export first gets CSV text from the
 * controller, parks it in pendingExport, then opens a save dialog whose callback writes the text
 * and clears it.
 */
package com.fenrivio.app

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenrivio.app.ui.Palette
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SijiTheme {
                val context = LocalContext.current
                val controller = remember { AppController(context) }
                val vm: AppViewModel = viewModel(
                    factory = object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                            AppViewModel(controller) as T
                    }
                )
                Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
                    AppScreen(vm)
                }
            }
        }
    }
}

/** 应用主题：MaterialTheme 套上应用配色。 */
@Composable
fun SijiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Palette.accent,
            background = Palette.bg,
            surface = Palette.bg,
            onBackground = Palette.ink,
            onSurface = Palette.ink,
            error = Palette.warn,
        ),
        content = content,
    )
}

/** 持有唯一的 AppController，随 Activity 的 ViewModel 存续。 */
class AppViewModel(val controller: AppController) : ViewModel()

/** 应用的整屏：交给 SiJiApp。 */
@Composable
fun AppScreen(vm: AppViewModel) {
    SiJiApp(vm.controller)
}

@Composable
fun SiJiApp(c: AppController) {
    val ctx = LocalContext.current
    // The controller comes from MainActivity through AppViewModel, and the Unit key makes
    // bootstrap run only once per composition of SiJiApp.
    LaunchedEffect(Unit) { c.bootstrap() }

    // 为 true 时即使已配置也显示连接设置页
    var editingConn by remember { mutableStateOf(false) }

    // The configured flag doubles as cancellable, so a first-run user cannot leave setup without
    // connecting. onDone clears editingConn, which brings the main screen back. Because of the
    // early return, the state remembered below is not kept while setup is showing, so it starts
    // fresh when the main screen returns.
    if (!(c.configured && !editingConn)) {
        SetupScreen(c, c.configured) { editingConn = false }
        return
    }

    var viewMonth by remember { mutableStateOf(YearMonth.now()) }
    var timeWheel by remember { mutableStateOf<TimeWheelReq?>(null) }
    var dateWheel by remember { mutableStateOf<DateWheelReq?>(null) }
    // 导出/导入：SAF 文件选择在 Activity 里
    var pendingExport by remember { mutableStateOf<String?>(null) }
    var pendingExportName by remember { mutableStateOf("") }
    // A null uri means the picker was dismissed. If no stream opens, an empty string is passed to
    // prepareImport, and read errors become an error notification.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        try {
            val text = ctx.contentResolver.openInputStream(uri)
                ?.bufferedReader()?.readText() ?: ""
            c.prepareImport(text)
        } catch (e: Exception) {
            c.showNotify(NotifyKind.ERROR, "文件读不出来", e.message ?: "请换个文件再试")
        }
    }
    // pendingExport is cleared before anything else, so a cancelled picker (null uri) discards the
    // CSV instead of leaving it for a later save. toByteArray writes the text as UTF-8.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        val csv = pendingExport; pendingExport = null
        if (uri == null || csv == null) return@rememberLauncherForActivityResult
        try {
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(csv.toByteArray()) }
            c.showNotify(NotifyKind.SUCCESS, "导出完成", "文件名为 $pendingExportName")
        } catch (e: Exception) {
            c.vib.error()
            c.showNotify(NotifyKind.ERROR, "导出没成功", e.message ?: "请稍后再试")
        }
    }

    // 舞台随 stageSeq 触发：显示一段时间后收起（减弱动效时更短）
    var stageVisible by remember { mutableStateOf(false) }
    // Keying on stageSeq restarts this effect on every bump and cancels the running delay, so a
    // new stage gets a full display time. The initial value 0 shows nothing. The stage stays up
    // for 1.6 s with reduced motion and 4 s otherwise.
    LaunchedEffect(c.stageSeq) {
        if (c.stageSeq > 0L) {
            stageVisible = true
            delay(if (c.reducedMotion) 1600L else 4000L)
            stageVisible = false
        }
    }
    // The stage rises from 104 dp to 196 dp while a notification is present, so it clears the bar
    // placed at 92 dp below.
    val stageLift by animateDpAsState(
        targetValue = if (c.notify != null) 196.dp else 104.dp,   // 有提示条时舞台抬到其上方
        label = "stageLift"
    )

    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        // 主滚动区 —— Dock 悬浮叠在底部
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        ) {
            TopBar(c) { c.sheet = SheetKind.MENU }
            // The empty hint sits above the calendar, which is still rendered.
            if (c.byDate.isEmpty()) EmptyHint()
            CalendarView(c, viewMonth,
                { viewMonth = it },
                { c.openEditor(it) })
            Spacer(Modifier.height(8.dp))
            TodayCard(c)
            Spacer(Modifier.height(120.dp))   // 底部留白避开 Dock
        }
        // The dock is drawn after the column, so it floats over the scrolled content.
        Box(Modifier.align(Alignment.BottomCenter)) { Dock(c) }

        // 工艺舞台层
        if (stageVisible && c.stageScene != null) {
            // The glow fills the screen beneath the overlay. The overlay caption uses the
            // enchantment's name and line when there is one, and otherwise the CRAFT_SUB entry for
            // the scene's key.
            StageGlowFx(c.stageScene!!, c.stageSeq, c.reducedMotion, Modifier.fillMaxSize())
        }
        if (stageVisible && c.stageScene != null) {
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = stageLift), contentAlignment = Alignment.Center) {
                StageOverlay(c.stageScene!!, c.stageSeq, c.reducedMotion,
                    c.stageScene!!.ench?.let { "${it.name} · ${it.line}" } ?: CRAFT_SUB[c.stageScene!!.key])
            }
        }
        // 注意/提示条
        NotifyHost(c.notify, Modifier.align(Alignment.BottomCenter).padding(bottom = 92.dp))

        // 更多抽屉
        MoreMenu(c.sheet == SheetKind.MENU,
            { c.sheet = SheetKind.NONE },
            { c.openEditor(LocalDate.now().minusDays(1)) },
            { c.sheet = SheetKind.TITLE },
            { c.sheet = SheetKind.WARNS },
            { c.sheet = SheetKind.CODEX },
            {   // 导出：先生成 CSV，再由 CreateDocument 选择保存位置
                // The suggested file name embeds today's date in yyyyMMdd form and is kept in
                // state so the export callback can repeat it in its success message.
                pendingExportName = "一本私记导出-${LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))}.csv"
                c.showNotify(NotifyKind.SUCCESS, "正在导出", "文件名为 $pendingExportName")
                // The picker opens only after the controller delivers the CSV, and the CSV is
                // stashed first because the launcher result arrives in a separate callback.
                c.exportCsv { csv ->
                    pendingExport = csv
                    exportLauncher.launch(pendingExportName)
                }
            },
            { importLauncher.launch(arrayOf("*/*")) },
            { editingConn = true },
            c.isAdmin,
            { c.openAdmin() }
        )

        // 补记弹窗 + 滚轮 sheet
        EditorSheet(c,
            onOpenTimeWheel = { entry -> timeWheel = TimeWheelReq(entry.time ?: Fmt.nowTimeStr()) { t -> c.editorSetTime(entry, t); timeWheel = null } },
            onOpenDateWheel = { val cur = c.editorDate; if (cur != null) dateWheel = DateWheelReq(cur) { d -> c.editorNavigateDay(d); dateWheel = null } })
        // The request is copied into a local so it can be smart-cast, and the panel disappears as
        // soon as the state goes null. Confirming runs the request's callback, which also closes
        // the sheet.
        BottomSheetContainer(timeWheel != null, { timeWheel = null }) {
            val req = timeWheel
            if (req != null) TimeWheelPanel(req.initial, c.hourFormat, c.vib,
                { timeWheel = null }, { req.onConfirm(it) })
        }
        BottomSheetContainer(dateWheel != null, { dateWheel = null }) {
            val req = dateWheel
            if (req != null) DateWheelPanel(req.initial, { dateWheel = null }, { req.onConfirm(it) })
        }

        // 标题/提醒/导入确认/图鉴 sheet
        TitleSheet(c)
        WarnsSheet(c)
        ImportConfirmSheet(c)
        CodexSheet(c)

        // 管理页：可导出指定用户的记录
        AdminSheet(c) { uid, name ->
            pendingExportName = "一本私记导出-$name-${LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))}.csv"
            c.exportAdminCsv(uid) { csv ->
                pendingExport = csv
                exportLauncher.launch(pendingExportName)
            }
        }
        // UpdateSheet is composed last, so it draws above every other layer.
        UpdateSheet(c)
    }
}

/** 连接/设置页。 */
@Composable
fun SetupScreen(c: AppController, cancellable: Boolean, onDone: () -> Unit) {
    // The fields start from the saved preferences but live only in this composition until setup
    // completes.
    // The controller's scope, not this screen's: connect turns configured on before its first load, which
    // takes this screen out of composition, and the load must not be cancelled with it.
    val scope = c.scope
    val user = remember { mutableStateOf(c.prefs.username) }
    val pw = remember { mutableStateOf(c.prefs.password) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 26.dp),
            verticalArrangement = Arrangement.Center
        ) {
            Text("一本私记", color = Palette.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("用你在 notes.example 的账号登录即可开始。数据只存在服务器上，这个 App 只是它的原生客户端——网页和 App 是同一个账号、同一份记录。",
                color = Palette.dim, fontSize = 14.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(26.dp))
            OutlinedTextField(
                value = user.value, onValueChange = { user.value = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("用户名") }
            )
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = pw.value, onValueChange = { pw.value = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { Text("密码") }
            )
            err.value?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Palette.warn, fontSize = 13.5.sp)
            }
            Spacer(Modifier.height(22.dp))
            PrimaryButton(
                if (busy.value) "连接中…" else (if (cancellable) "连接并保存" else "连接"),
                Modifier.fillMaxWidth()
            ) {
                // The busy guard stops repeated taps from starting overlapping connection
                // attempts.
                if (busy.value) return@PrimaryButton
                busy.value = true
                err.value = null
                scope.launch {
                    // connect's error text is shown inline; on success onDone returns to the
                    // caller.
                    setupConnect(c, onDone, user, pw, busy, err)
                }
            }
            // These extra actions appear only when a connection already exists and the screen was
            // opened from the menu.
            if (cancellable) {
                Spacer(Modifier.height(10.dp))
                GhostButton("音效：" + (if (c.soundOn) "开" else "关"), Modifier.fillMaxWidth()) {
                    c.applySoundOn(!c.soundOn)
                }
                Spacer(Modifier.height(10.dp))
                GhostButton("检查更新", Modifier.fillMaxWidth()) { c.checkUpdateManually() }
                Spacer(Modifier.height(10.dp))
                GhostButton("取消", Modifier.fillMaxWidth(), onDone)
                Spacer(Modifier.height(10.dp))
                // The saved connection is cleared first, then onDone runs, leaving SiJiApp to show
                // this screen again as non-cancellable.
                GhostButton("退出并清除本机保存的连接", Modifier.fillMaxWidth()) { c.logoutToSetup(); onDone() }
            }
            // The spinner shows while a configured controller is still booting in the background.
            if (c.booting && c.configured) {
                Spacer(Modifier.height(18.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Palette.accent)
                }
            }
        }
        // 设置页也要能弹提示，否则检查更新等操作没有反馈
        NotifyHost(c.notify, Modifier.align(Alignment.BottomCenter).padding(bottom = 26.dp))
        UpdateSheet(c)   // 设置页没有更多抽屉，更新弹窗也要在这里能出来
    }
}
