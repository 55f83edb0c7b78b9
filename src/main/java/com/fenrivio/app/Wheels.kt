/*
 * Builds snap-scrolling wheel pickers in Compose, plus two panels that use them to pick a time of
 * day and a calendar date. WheelColumn drives a LazyColumn. While it scrolls, it tracks the row
 * nearest the viewport centre and calls onTick. When scrolling stops, it reports that row through
 * onSelect and snaps to it. Each panel keeps the picked values in remembered state and feeds them
 * back to the columns as selectedIndex. A column scrolls itself only when that value differs from
 * the index it already holds. WheelActions gives the panels their cancel, optional middle and
 * confirm buttons, and the panels pass final values to onConfirm.
 */
package com.fenrivio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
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
import java.time.LocalTime
import java.time.YearMonth
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Height of one wheel row. The column is five rows tall, and two rows of padding above and below
 * let the first and last items reach the middle band.
 */
private val ItemH = 42.dp

/** 可吸附滚动的滚轮列：可视区 5 格，中间那格高亮，居中项变化时回调 onTick */
@Composable
fun WheelColumn(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onTick: () -> Unit = {},
) {
    // This state is shared by the three effects below and by the row click handlers.
    val listState = rememberLazyListState(selectedIndex)
    // The effects below run once, so they read the current item list through this.
    val currentItems by rememberUpdatedState(items)
    val scope = rememberCoroutineScope()
    // Index the column treats as centred. It sets the highlighted row's style and stops echoed
    // selections from scrolling again. It is seeded from selectedIndex only on first composition.
    var internalIndex by remember { mutableStateOf(selectedIndex) }

    // 外部改变选中值 → 滚动到对应位置
    LaunchedEffect(selectedIndex) {
        // When the change came from this column's own onSelect, internalIndex already equals it,
        // so nothing scrolls.
        if (selectedIndex != internalIndex) {
            internalIndex = selectedIndex
            // Because of the two-row top padding, scrolling item i to the start puts it in the
            // middle band.
            listState.animateScrollToItem(selectedIndex)
        }
    }

    // 滚动过程中跟踪最居中那项 → 滚轮转动的「咔嗒」感
    LaunchedEffect(listState) {
        // Runs again on every layout change. Because of the top padding, viewportStartOffset is
        // negative. In dp, a 210 viewport with 84 padding gives a centre of -84 + 105 = 21, which
        // is the midpoint of the item at offset 0.
        snapshotFlow {
            val info = listState.layoutInfo
            val center = info.viewportStartOffset + info.viewportSize.height / 2
            // Picks the visible item whose midpoint is closest to the centre, or null when nothing
            // is visible.
            info.visibleItemsInfo.minByOrNull { kotlin.math.abs(it.offset + it.size / 2 - center) }?.index
        }
            .distinctUntilChanged()
            .collect { idx ->
                if (idx != null && idx != internalIndex && idx in currentItems.indices) {
                    // Only the highlight and the haptic tick change here. The selection is
                    // committed when scrolling stops.
                    internalIndex = idx
                    onTick()
                }
            }
    }

    // 停止滚动时吸附到最近一格并通知
    LaunchedEffect(listState) {
        // Emits the scrolling flag. distinctUntilChanged means the stop branch runs once per
        // transition to false, including the first emission.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling ->
                if (!scrolling) {
                    val info = listState.layoutInfo
                    val center = info.viewportStartOffset + info.viewportSize.height / 2
                    // Uses the same nearest-to-centre rule as the tracking effect, so the
                    // committed item matches the highlighted one.
                    val target = info.visibleItemsInfo.minByOrNull { kotlin.math.abs(it.offset + it.size / 2 - center) }?.index
                    if (target != null && target in currentItems.indices) {
                        internalIndex = target
                        onSelect(target)
                        // A fling can stop between rows, so the list is re-aligned to the chosen
                        // item after reporting it. An aligned list is left alone: that scroll would end
                        // in another stop and so loop without end.
                        if (listState.firstVisibleItemIndex != target || listState.firstVisibleItemScrollOffset != 0)
                            scope.launch { listState.animateScrollToItem(target) }
                    }
                }
            }
    }

    // The highlight band below is centred in this box, so it sits behind the third of the five
    // rows.
    Box(modifier = modifier.height(ItemH * 5), contentAlignment = Alignment.TopStart) {
        // 中间高亮带
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(ItemH)
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.field),
        )
        // The two-row vertical padding lets index 0 and the last index be centred.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = ItemH * 2),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            itemsIndexed(items) { i, label ->
                val isMid = i == internalIndex
                // Tapping a row only scrolls it to the middle. The stop-scroll effect then selects
                // it.
                Box(
                    Modifier.fillMaxWidth().height(ItemH)
                        .clickable { scope.launch { listState.animateScrollToItem(i) } },
                    contentAlignment = Alignment.Center,
                ) {
                    // A null fontFamily falls back to the default font for rows that are not in
                    // the middle.
                    Text(
                        text = label,
                        color = if (isMid) Palette.ink else Palette.ghost,
                        fontSize = if (isMid) 19.sp else 16.sp,
                        fontWeight = if (isMid) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = if (isMid) timeFontFamily else null,
                    )
                }
            }
        }
    }
}

/** 选择器底部按钮：取消 · [可选] · 确定 */
@Composable
fun WheelActions(
    midLabel: String?,
    onMid: (() -> Unit)?,
    onCancel: () -> Unit,
    onOk: () -> Unit,
    okLabel: String = "确定",
) {
    // Cancel sits on the left. The weighted spacer pushes the optional middle button and the
    // confirm button to the right.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "取消",
            color = Palette.dim,
            fontSize = 15.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .clickable { onCancel() }
                .padding(horizontal = 16.dp, vertical = 9.dp),
        )
        Spacer(Modifier.weight(1f))
        // The middle button appears only when both a label and a handler are given.
        if (midLabel != null && onMid != null) {
            Text(
                midLabel,
                color = Palette.accentText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Palette.heat1)
                    .clickable { onMid() }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            okLabel,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Palette.accent)
                .clickable { onOk() }
                .padding(horizontal = 22.dp, vertical = 9.dp),
        )
    }
}

/** 时间滚轮面板（时 / 分），预览按 hourFormat 显示，滚动时经 Vib 震动 */
@Composable
fun TimeWheelPanel(
    initial: String, // "HH:mm"
    hourFormat: String,
    vib: Vib,
    onCancel: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Expects "HH:mm". A missing or non-numeric part falls back to 12 for the hour or 0 for the
    // minute.
    val parts = initial.split(":")
    var hour by remember { mutableStateOf(parts.getOrNull(0)?.toIntOrNull() ?: 12) }
    var minute by remember { mutableStateOf(parts.getOrNull(1)?.toIntOrNull() ?: 0) }
    // Both wheels share one timestamp, so the 45 ms gap holds across hours and minutes together.
    // For example, ticks at 1000 and 1030 ms give one vibration, and the next fires at 1050.
    var lastTickAt by remember { mutableStateOf(0L) }
    // 两次震动至少间隔 45ms
    val tick: () -> Unit = remember(vib) { { val now = System.currentTimeMillis(); if (now - lastTickAt > 45) { lastTickAt = now; vib.tick() } } }

    Column(Modifier.fillMaxWidth()) {
        // 顶部预览
        val preview = String.format("%02d:%02d", hour, minute)
        // The state always holds 24-hour values. Only this preview is shaped by hourFormat.
        Text(
            Fmt.formatTime(preview, hourFormat),
            color = Palette.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            fontFamily = timeFontFamily, modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            textAlign = TextAlign.Center,
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 44.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Items are 00 to 23, so the hour value is also its index. The minute wheel works the
            // same way with 00 to 59.
            WheelColumn(
                items = (0..23).map { String.format("%02d", it) },
                selectedIndex = hour, onSelect = { hour = it },
                modifier = Modifier.weight(1f), onTick = tick,
            )
            Text(":", color = Palette.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterVertically))
            WheelColumn(
                items = (0..59).map { String.format("%02d", it) },
                selectedIndex = minute, onSelect = { minute = it },
                modifier = Modifier.weight(1f), onTick = tick,
            )
        }
        WheelActions(
            midLabel = "现在",
            onMid = {
                val n = LocalTime.now(); hour = n.hour; minute = n.minute
            },
            onCancel = onCancel,
            onOk = { onConfirm(String.format("%02d:%02d", hour, minute)) },
        )
    }
}

/** 日期滚轮面板（年 / 月 / 日） */
@Composable
fun DateWheelPanel(
    initial: LocalDate,
    onCancel: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    // The year wheel offers 2020 through 2035, widened to take in the initial year.
    val years = (minOf(2020, initial.year)..maxOf(2035, initial.year)).toList()
    var year by remember { mutableStateOf(initial.year) }
    var month by remember { mutableStateOf(initial.monthValue) }
    var day by remember { mutableStateOf(initial.dayOfMonth) }
    // Recomputed when the year or month changes. For example, February 2024 gives 29 and February
    // 2023 gives 28.
    val daysInMonth = remember(year, month) {
        derivedStateOf { YearMonth.of(year, month).lengthOfMonth() }
    }
    // Pulls the day back when the month gets shorter. For example, day 31 becomes 30 after
    // switching to April.
    LaunchedEffect(daysInMonth.value) { if (day > daysInMonth.value) day = daysInMonth.value }

    Column(Modifier.fillMaxWidth()) {
        // minOf covers the frame before the clamping effect has run.
        val preview = "${year}年${month}月${minOf(day, daysInMonth.value)}日"
        Text(preview, color = Palette.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            textAlign = TextAlign.Center)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 30.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
        ) {
            WheelColumn(
                items = years.map { it.toString() },
                selectedIndex = years.indexOf(year).coerceAtLeast(0),
                onSelect = { year = years[it] },
                modifier = Modifier.weight(1.15f),
            )
            WheelColumn(
                items = (1..12).map { "${it}月" },
                selectedIndex = month - 1,
                onSelect = { month = it + 1 },
                modifier = Modifier.weight(1f),
            )
            // The item count follows daysInMonth, so the selected index is clamped into the new
            // range.
            WheelColumn(
                items = (1..daysInMonth.value).map { "${it}日" },
                selectedIndex = (day - 1).coerceIn(0, daysInMonth.value - 1),
                onSelect = { day = it + 1 },
                modifier = Modifier.weight(1f),
            )
        }
        WheelActions(
            midLabel = "今天",
            onMid = {
                val n = LocalDate.now(); year = n.year; month = n.monthValue; day = n.dayOfMonth
            },
            onCancel = onCancel,
            onOk = {
                onConfirm(LocalDate.of(year, month, minOf(day, daysInMonth.value)))
            },
        )
    }
}
