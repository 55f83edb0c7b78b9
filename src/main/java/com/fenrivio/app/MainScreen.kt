/*
 * 主页的各块：顶栏、空记录提示、月历、今日卡片、底部 Dock 与「更多」抽屉。
 * 数据都从 AppController 读，操作都交给它。
 */
package com.fenrivio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivio.app.ui.Palette
import com.fenrivio.app.ui.timeFontFamily
import java.time.LocalDate
import java.time.YearMonth

/** 顶栏：自定义标题（没有时用应用名）和菜单按钮。 */
@Composable
fun TopBar(c: AppController, onMenu: () -> Unit) {
    // Weight 1 on the title takes all the spare width and keeps the menu label against the right
    // edge. A long title squeezes itself rather than pushing the button off screen.
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // ifBlank treats an empty or whitespace-only customTitle as unset and shows the built-in
        // app name instead.
        Text(c.customTitle.ifBlank { "一本私记" }, color = Palette.ink, fontSize = 24.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The modifiers run clip, clickable, padding. The 10dp padding around the label is
        // therefore tappable, and its ripple has rounded corners.
        Text("菜单", color = Palette.accentText, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onMenu).padding(10.dp))
    }
}

/** 还没有任何记录时的提示。 */
@Composable
fun EmptyHint() {
    Text("还没有记录。点下面的「附魔」记下第一次，或点日历上的某一天补记。",
        color = Palette.dim, fontSize = 14.sp, lineHeight = 20.sp,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
}

/** 次数越多颜色越深。 */
private fun heatColor(count: Int): Color = when {
    // The branches are tested from top to bottom, so each bucket only gets what the earlier ones
    // left. 0 or less gives the empty field colour, 1 gives heat1, 2 gets its own shade, 3 and 4
    // fall into the count <= 4 branch, and 5 or more gets the darkest shade.
    count <= 0 -> Palette.field
    count == 1 -> Palette.heat1
    count == 2 -> Color(0xFF8FDCBC)
    count <= 4 -> Color(0xFF57B98A)
    else -> Color(0xFF2C7A5F)
}

/** 月历：上月/下月翻页，每天按次数着色，今天加一层底色、日期加粗，点某天打开编辑器。 */
@Composable
fun CalendarView(c: AppController, month: YearMonth, onMonth: (YearMonth) -> Unit, onDay: (LocalDate) -> Unit) {
    // Today is read once per composition and compared with every cell, both for the overlay tint
    // and for the bold day number.
    val today = LocalDate.now()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The calendar does not store the month itself. Both arrows only report the new
            // YearMonth through onMonth, and the caller must pass it back in. YearMonth arithmetic
            // handles the year change, so going back from January gives December of the previous
            // year.
            Text("‹", color = Palette.accentText, fontSize = 24.sp,
                modifier = Modifier.clickable { onMonth(month.minusMonths(1)) }.padding(horizontal = 12.dp))
            Text("${month.year}年${month.monthValue}月", color = Palette.ink, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("›", color = Palette.accentText, fontSize = 24.sp,
                modifier = Modifier.clickable { onMonth(month.plusMonths(1)) }.padding(horizontal = 12.dp))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The header starts on Monday, which must match how lead is worked out below, or the
            // columns would not line up.
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                Text(it, color = Palette.faint, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f).padding(vertical = 4.dp))
            }
        }
        // 周一开头：首行前补空格
        val lead = month.atDay(1).dayOfWeek.value - 1
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so lead is between 0 and 6. For
        // example, a month whose first day is a Sunday gets 6 nulls, which puts day 1 in the
        // seventh column.
        val cells = List(lead) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
        // chunked(7) leaves the final week shorter whenever the blanks plus the month's length are
        // not a multiple of 7.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (i in 0 until 7) {
                    // getOrNull turns the missing tail of a short last week into empty boxes.
                    // Every row then has seven equal-weight slots, and the columns stay aligned
                    // with the header.
                    val day = week.getOrNull(i)
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(vertical = 2.dp)) {
                        if (day != null) {
                            // Counts are looked up by the key Fmt.keyOf gives the date. A date
                            // with no entry in byDate counts as 0.
                            val count = c.byDate[Fmt.keyOf(day)]?.count ?: 0
                            // The today tint is a second background drawn over the heat colour, so
                            // today's cell still shows its count shade with the tint on top.
                            Column(
                                Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(heatColor(count))
                                    .then(if (day == today) Modifier.background(Color(0x2234C99B)) else Modifier)
                                    .clickable { onDay(day) },
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // The text turns white only when the count is above 2, which is on
                                // the two darkest heat shades (3–4 and 5+).
                                Text("${day.dayOfMonth}", fontSize = 12.sp,
                                    color = if (count > 2) Color.White else Palette.ink,
                                    fontWeight = if (day == today) FontWeight.Bold else FontWeight.Normal)
                                // A count line appears only on days with at least one record. The
                                // tests use this to find a cell by its day number and its count.
                                if (count > 0) Text("$count", fontSize = 10.sp, color = if (count > 2) Color.White else Palette.accentText)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 今日卡片：今天的次数与本月、本周、记录天数。 */
@Composable
fun TodayCard(c: AppController) {
    val today = LocalDate.now()
    // The stats are recomputed from the whole byDate map on every recomposition of the card.
    val stats = computeStats(c.byDate, today)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(20.dp))
        .background(Palette.row).padding(16.dp)) {
        Text(Fmt.dateLineCn(today), color = Palette.dim, fontSize = 13.sp)
        // Today's count comes from todayRecord() rather than from the stats, which only hold
        // month, week and day totals.
        Text("今天 ${c.todayRecord().count} 次", color = Palette.ink, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, fontFamily = timeFontFamily)
        Spacer(Modifier.height(6.dp))
        // The number of days is byDate.size, so it counts every date key in the map, not just the
        // days in this month.
        Text("本月 ${stats.monthTotal} 次 · 本周 ${stats.weekTotal} 次 · 共 ${stats.days} 天",
            color = Palette.dim, fontSize = 13.5.sp)
    }
}

/** 底部 Dock：附魔（+1）与撤回今天最后一次。 */
@Composable
fun Dock(c: AppController) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The fixed 96dp undo button leaves the rest of the row to the weighted enchant button.
        GhostButton("撤回", Modifier.width(96.dp)) { c.undoToday() }
        PrimaryButton("附魔 +1", Modifier.weight(1f)) { c.enchant() }
    }
}

/** 「更多」抽屉：每个入口一个回调；管理入口只给管理员。 */
@Composable
fun MoreMenu(
    visible: Boolean, onClose: () -> Unit, onYesterday: () -> Unit, onTitle: () -> Unit,
    onWarns: () -> Unit, onCodex: () -> Unit, onExport: () -> Unit, onImport: () -> Unit,
    onConnection: () -> Unit, isAdmin: Boolean, onAdmin: () -> Unit,
) {
    BottomSheetContainer(visible, onClose) {
        // While the sheet slides out, visible is already false. This guard therefore empties the
        // panel for the whole exit animation.
        if (!visible) return@BottomSheetContainer
        SheetTitle("更多")
        // The admin entry is appended at the end of the list, and only when isAdmin is true.
        val items = listOf(
            "补记昨天" to onYesterday, "标题" to onTitle, "警示语" to onWarns, "附魔图鉴" to onCodex,
            "导出 CSV" to onExport, "导入 CSV" to onImport, "连接与设置" to onConnection,
        ) + (if (isAdmin) listOf("管理" to onAdmin) else emptyList())
        // onClose runs before the entry's action. The menu is already closing when the action
        // opens another sheet or the editor.
        items.forEach { (label, action) ->
            Text(label, color = Palette.ink, fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().clickable { onClose(); action() }.padding(horizontal = 20.dp, vertical = 13.dp))
        }
        Spacer(Modifier.height(16.dp))
    }
}
