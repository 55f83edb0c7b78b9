/*
 * 主页上的底部面板：补记编辑器、标题、警示语、导入确认与管理页。
 * 每个面板只在对应状态下显示，操作都交给 AppController。
 */
package com.fenrivio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivio.app.ui.Palette
import com.fenrivio.app.ui.timeFontFamily

/**
 * This is a shared 20dp side inset. Rows are combined with it through then or used directly as
 * their modifier.
 */
private val sidePad = Modifier.padding(horizontal = 20.dp)

/** 一行两个按钮，平分宽度。 */
@Composable
private fun ButtonRow(left: String, onLeft: () -> Unit, right: String, onRight: () -> Unit) {
    // Each button gets weight 1, so the secondary button on the left and the primary button on the
    // right always split the row evenly.
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        GhostButton(left, Modifier.weight(1f), onLeft)
        PrimaryButton(right, Modifier.weight(1f), onRight)
    }
}

/** 补记编辑器：当天各条（点时间可改）、加一条、删一条、删整天（先确认）、换一天、切换时制。 */
@Composable
fun EditorSheet(c: AppController, onOpenTimeWheel: (Entry) -> Unit, onOpenDateWheel: () -> Unit) {
    // Whether the editor is open depends only on c.editorDate: a date shows the sheet and null
    // hides it.
    val date = c.editorDate
    // This holds which delete, if any, is waiting for confirmation. It is local UI state, and
    // nothing is removed until a confirm button is pressed.
    var confirm by remember { mutableStateOf<ConfirmTarget?>(null) }
    // Closing through the scrim also clears confirm, so a half-finished delete does not show again
    // the next time the editor opens.
    BottomSheetContainer(date != null, { confirm = null; c.closeEditor() }) {
        if (date == null) return@BottomSheetContainer
        // The day's record is fetched from the controller on every recomposition. The list and the
        // title therefore follow adds and deletes without any local copy.
        val rec = c.dayRecord(date)
        SheetTitle(Fmt.editorTitle(date, rec.count))
        Text(Fmt.dateLineCn(date) + "  ·  换一天", color = Palette.accentText, fontSize = 13.5.sp,
            modifier = Modifier.clickable(onClick = onOpenDateWheel).then(sidePad))
        // The entry list is capped at 320dp and scrolls, so a day with many entries does not push
        // the buttons below it off screen.
        Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            rec.entries.forEach { e ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // If formatTime returns an empty string, the row shows a placeholder instead.
                    // Tapping the time hands this exact entry to onOpenTimeWheel.
                    Text(Fmt.formatTime(e.time, c.hourFormat).ifEmpty { "未记时间" }, color = Palette.ink, fontSize = 17.sp,
                        fontFamily = timeFontFamily, modifier = Modifier.weight(1f).clickable { onOpenTimeWheel(e) })
                    // Delete only marks the entry as waiting for confirmation. Tapping delete on
                    // another row replaces that mark, because confirm holds one target at a time.
                    Text("删除", color = Palette.warn, fontSize = 14.sp,
                        modifier = Modifier.clickable { confirm = ConfirmTarget.EntryT(e) }.padding(6.dp))
                }
            }
        }
        // The confirm row appears between the list and the other buttons. Both of its buttons
        // clear confirm first, and only the right-hand one calls the controller.
        when (val t = confirm) {
            null -> {}
            ConfirmTarget.DayT -> ButtonRow("取消", { confirm = null }, "确认删除整天", { confirm = null; c.editorDeleteDay() })
            is ConfirmTarget.EntryT -> ButtonRow("取消", { confirm = null }, "确认删除这条", { confirm = null; c.editorDeleteEntry(t.entry) })
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only the value "12" counts as 12-hour. Any other stored value is treated as 24-hour,
            // so the button offers to switch to "12".
            GhostButton(if (c.hourFormat == "12") "改用 24 小时制" else "改用 12 小时制", Modifier.weight(1f)) {
                c.applyHourFormat(if (c.hourFormat == "12") "24" else "12")
            }
            // This only asks for confirmation. The day is deleted by the confirm row above.
            GhostButton("删除整天", Modifier.weight(1f)) { confirm = ConfirmTarget.DayT }
        }
        // Done also clears any pending confirmation before it closes. Add passes an empty callback
        // to editorAddEntry.
        ButtonRow("完成", { confirm = null; c.closeEditor() }, "加一条", { c.editorAddEntry {} })
    }
}

/** 标题面板：改自定义标题并保存。 */
@Composable
fun TitleSheet(c: AppController) {
    // This sheet is shown only while c.sheet is TITLE. Setting c.sheet to NONE is the one way it
    // is closed here.
    val visible = c.sheet == SheetKind.TITLE
    BottomSheetContainer(visible, { c.sheet = SheetKind.NONE }) {
        if (!visible) return@BottomSheetContainer
        // The draft sits after the early return inside the animated content. It is seeded from
        // customTitle each time the panel content enters composition, and edits stay local until
        // Save.
        var text by remember { mutableStateOf(c.customTitle) }
        SheetTitle("标题")
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().then(sidePad), singleLine = true,
            label = { Text("留空则用「一本私记」") })
        // Save passes the raw text through untouched. A blank title is only replaced by the
        // default at display time, by ifBlank in TopBar.
        ButtonRow("取消", { c.sheet = SheetKind.NONE }, "保存", { c.saveTitle(text) })
    }
}

/** 警示语面板：每档一框、一行一句，保存或恢复默认。 */
@Composable
fun WarnsSheet(c: AppController) {
    val visible = c.sheet == SheetKind.WARNS
    BottomSheetContainer(visible, { c.sheet = SheetKind.NONE }) {
        if (!visible) return@BottomSheetContainer
        // There is one draft per level from 1 to 5, each holding that level's lines joined with
        // newlines, and a missing level starts empty. The drafts are keyed on c.warns, so they are
        // rebuilt whenever the controller's warns change, for example after resetting to defaults.
        val texts = remember(c.warns) { (1..5).map { mutableStateOf((c.warns[it] ?: emptyList()).joinToString("\n")) } }
        SheetTitle("警示语")
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            texts.forEachIndexed { i, st ->
                OutlinedTextField(st.value, { st.value = it }, Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                    label = { Text("第 ${i + 1} 档（{n} 代表次数）") })
            }
        }
        // Reset calls the controller directly and does not touch the drafts. The drafts pick up
        // the new warns only through the remember key.
        ButtonRow("恢复默认", { c.resetWarns() }, "保存", {
            // Each level's text is split into lines, trimmed, and cleared of blank lines. For
            // example, "  a \n\n b" is saved as ["a", "b"]. Level t reads texts[t - 1] because the
            // list is indexed from 0.
            c.saveWarns((1..5).associateWith { t -> texts[t - 1].value.lines().map { it.trim() }.filter { it.isNotEmpty() } })
        })
    }
}

/** 导入确认：显示将导入的天数与跳过的行数，确认后交给服务器。 */
@Composable
fun ImportConfirmSheet(c: AppController) {
    // The preview is read once here, so the visibility check and the content both use the same
    // value.
    val pre = c.pendingImportPreview
    // The sheet state alone is not enough to show the sheet: a preview must also exist.
    val visible = c.sheet == SheetKind.IMPORT_CONFIRM && pre != null
    BottomSheetContainer(visible, { c.sheet = SheetKind.NONE }) {
        if (pre == null) return@BottomSheetContainer
        SheetTitle("导入记录")
        // The skipped-lines clause is added only when skipped is above 0. For example, 12 days and
        // 0 skipped reads as "将导入 12 天的记录。".
        Text("将导入 ${pre.days} 天的记录" + (if (pre.skipped > 0) "，有 ${pre.skipped} 行认不出来会跳过" else "") + "。",
            color = Palette.dim, fontSize = 14.sp, modifier = sidePad)
        ButtonRow("取消", { c.sheet = SheetKind.NONE }, "导入", { c.confirmImport() })
    }
}

/** 管理页：概览、用户列表、用户详情（停用/恢复、重置密码、删除、导出）、审计日志。 */
@Composable
fun AdminSheet(c: AppController, onExport: (Long, String) -> Unit) {
    val visible = c.sheet == SheetKind.ADMIN
    // Closing through the scrim goes through closeAdmin, the same as the Close button, rather than
    // only resetting c.sheet.
    BottomSheetContainer(visible, { c.closeAdmin() }) {
        if (!visible) return@BottomSheetContainer
        SheetTitle("管理")
        // The overview line is drawn only once adminOverview has loaded. Until then nothing is
        // shown in its place.
        c.adminOverview?.let {
            Text("用户 ${it.totalUsers} · 管理员 ${it.admins} · 记录 ${it.totalRecords} · 今日 ${it.todayUsers} 人 ${it.todayRecords} 次",
                color = Palette.dim, fontSize = 13.sp, modifier = sidePad)
        }
        Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            val detail = c.adminDetail
            // The views are checked in order: the audit log wins over a loaded user detail, and
            // the detail wins over the user list.
            when {
                c.adminShowAudit -> {
                    Text("‹ 返回用户列表", color = Palette.accentText, fontSize = 14.sp,
                        modifier = Modifier.clickable { c.adminShowAudit = false; c.adminDetail = null }.then(sidePad))
                    c.adminAudit.forEach {
                        // A null admin name is printed as an empty string, leaving only the time
                        // and the detail.
                        Text("${it.createdAt} ${it.adminName ?: ""}：${it.detail}", color = Palette.ink, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
                    }
                }
                detail != null -> {
                    // The password draft is keyed on the user's id, so opening a different user
                    // starts with an empty field.
                    var pw by remember(detail.user.id) { mutableStateOf("") }
                    val u = detail.user
                    Text("‹ 返回用户列表", color = Palette.accentText, fontSize = 14.sp,
                        modifier = Modifier.clickable { c.adminDetail = null }.then(sidePad))
                    Text(u.username + (if (u.disabled) "（已停用）" else ""), color = Palette.ink, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
                    Text("记录 ${detail.totalRecords} 次 · ${detail.records.size} 天 · 标题 ${detail.title.ifBlank { "—" }}",
                        color = Palette.dim, fontSize = 13.sp, modifier = sidePad)
                    // The toggle sends the opposite of the user's current disabled flag. Export
                    // hands the id and the username to the caller, which handles the file.
                    ButtonRow(if (u.disabled) "恢复账号" else "停用账号", { c.setAdminDisabled(u.id, !u.disabled) },
                        "导出 CSV", { onExport(u.id, u.username) })
                    OutlinedTextField(pw, { pw = it }, Modifier.fillMaxWidth().then(sidePad), singleLine = true,
                        label = { Text("新密码") })
                    // Delete calls deleteAdminUser directly. Reset sends the typed password
                    // together with a lambda that clears the field.
                    ButtonRow("删除用户", { c.deleteAdminUser(u.id) }, "重置密码", { c.resetAdminPassword(u.id, pw) { pw = "" } })
                }
                else -> {
                    // Each row shows the name, the admin and disabled markers, and the record
                    // count. A tap asks the controller to load that user's detail.
                    c.adminUsers.forEach { u ->
                        Text("${u.username}${if (u.isAdmin) " · 管理员" else ""}${if (u.disabled) " · 已停用" else ""}  ${u.totalRecords} 次",
                            color = Palette.ink, fontSize = 15.sp,
                            modifier = Modifier.fillMaxWidth().clickable { c.loadAdminUser(u.id) }.padding(horizontal = 20.dp, vertical = 10.dp))
                    }
                }
            }
        }
        // The bottom row shows in every view, so the audit log and Close can be reached from the
        // list, a detail or the log itself.
        ButtonRow("审计日志", { c.loadAdminAudit() }, "关闭", { c.closeAdmin() })
        Spacer(Modifier.height(6.dp))
    }
}
