/*
 * Renders the in-app update bottom sheet purely from state read off AppController. updateInfo
 * decides whether the sheet is shown, updatePhase picks which block fills it, and updateTotal and
 * updateDownloaded feed the progress readout. The buttons hold no state of their own; each one
 * only calls a controller method, and the sheet shows whatever the controller holds at the next
 * recomposition. UpdateProgress serves both the downloading and done phases, and it falls back to
 * IndeterminateBar when the total size is not positive. fmtMb formats the byte counts for those
 * readouts.
 */
package com.fenrivio.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenrivio.app.ui.Palette
import com.fenrivio.app.ui.timeFontFamily

/** Megabytes with one decimal, for the download readout. */
private fun fmtMb(bytes: Long): String {
    // The divisor is a Double, so the division keeps the fraction; 1,572,864 bytes gives 1.5
    // rather than the 1 that Long division would give.
    val mb = bytes / (1024.0 * 1024.0)
    // %.1f rounds to one decimal, so 1.56 shows as 1.6; with no Locale argument, the decimal
    // separator follows the device's default locale.
    return String.format("%.1f", mb)
}

/**
 * In-app update sheet, driven by [AppController.updateInfo] /
 * [AppController.updatePhase]: prompt → progress → installer handoff, with
 * "install unknown apps" guidance and retry on failure.
 */
@Composable
fun UpdateSheet(controller: AppController) {
    // Reading updateInfo once into a local val lets the null check and every later field access
    // use the same value, and it allows smart casting inside the content lambda.
    val info = controller.updateInfo
    // Visibility is derived from info alone: the sheet is open exactly while updateInfo is
    // non-null, and the lambda is handed over as the dismissal callback.
    BottomSheetContainer(
        info != null,
        { controller.dismissUpdateSheet() }
    ) {
        // Skips the body whenever info is null, so nothing below needs its own null checks on
        // info.
        if (info == null) return@BottomSheetContainer
        Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
            SheetTitle("发现新版本")

            // New version line, together with the currently installed version.
            val newLabel = if (info.versionName.isNotBlank()) "v${info.versionName}" else "新版本"
            // When versionName is blank, a generic label replaces the "v"-prefixed version, and
            // the installed version is always appended in parentheses for comparison.
            Text(
                "服务器上有 $newLabel 可以更新（当前 v${controller.installedVersionName()}）。" +
                    "更新包从你的服务器下载，装好后记录和设置都保留。",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = Palette.dim,
                fontSize = 13.5.sp,
                lineHeight = 20.sp
            )

            // Release notes, shown verbatim when present.
            if (info.notes.isNotBlank()) {
                // This spacer sits inside the notes check, so the gap only appears when the notes
                // box does.
                Spacer(Modifier.height(10.dp))
                // Modifier order matters here: the outer padding insets the box 20dp from the
                // sheet edges, then clip and background round that inset area, and the inner
                // padding keeps the text 12dp and 9dp inside it.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Palette.row)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        info.notes,
                        color = Palette.ink,
                        fontSize = 13.5.sp,
                        lineHeight = 19.sp
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Only one phase block is shown below the shared header and notes, selected by the
            // controller's current updatePhase.
            when (controller.updatePhase) {
                UpdatePhase.PROMPT -> {
                    // Both buttons take weight 1f, so they split the row width evenly after the
                    // 10dp gap.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        GhostButton(
                            "以后再说",
                            Modifier.weight(1f),
                            { controller.postponeUpdate() }
                        )
                        PrimaryButton(
                            "下载更新",
                            Modifier.weight(1f),
                            { controller.startUpdateDownload() }
                        )
                    }
                }

                // Downloading and done share one composable; the flag only forces a full bar and
                // changes the caption.
                UpdatePhase.DOWNLOADING -> UpdateProgress(controller, done = false)

                UpdatePhase.DONE -> UpdateProgress(controller, done = true)

                UpdatePhase.FAILED -> {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                        Text("下载没成功", color = Palette.warn, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        // A generic message is shown when the controller supplies no error text.
                        Text(
                            controller.updateError ?: "网络或写入出错",
                            color = Palette.dim,
                            fontSize = 13.5.sp,
                            lineHeight = 19.sp
                        )
                        Spacer(Modifier.height(14.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            GhostButton(
                                "关闭",
                                Modifier.weight(1f),
                                { controller.dismissUpdateSheet() }
                            )
                            PrimaryButton(
                                "重试",
                                Modifier.weight(1f),
                                { controller.retryUpdateDownload() }
                            )
                        }
                    }
                }

                // This branch adds a settings link under the buttons, so the user can grant the
                // install permission and then tap the continue button again.
                UpdatePhase.NEED_PERMISSION -> {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                        Text(
                            "更新包已经下载好。安装前，需要先允许本应用安装未知应用：点「去设置允许」在系统设置里打开开关，回来再点一次「继续安装」即可。",
                            color = Palette.dim,
                            fontSize = 13.5.sp,
                            lineHeight = 20.sp
                        )
                        Spacer(Modifier.height(14.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            GhostButton(
                                "以后再说",
                                Modifier.weight(1f),
                                { controller.postponeUpdate() }
                            )
                            PrimaryButton(
                                "继续安装",
                                Modifier.weight(1f),
                                { controller.continueUpdateInstall() }
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // clickable comes before padding, so the 8dp vertical padding is part of
                        // the tap target.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clickable { controller.openUnknownSourcesSettings() }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("去设置允许", color = Palette.accentText, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gradient bar with percent and MB readout when the total size is known,
 * an indeterminate bar otherwise. Shown for both DOWNLOADING and DONE
 * (the latter renders a full bar).
 */
@Composable
private fun UpdateProgress(controller: AppController, done: Boolean) {
    val total = controller.updateTotal
    val got = controller.updateDownloaded
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        // A total of zero or less is treated as an unknown size and routes to the indeterminate
        // bar.
        if (total > 0L) {
            // With 3 MB of 12 MB downloaded, frac is 0.25. coerceIn clamps the value if the
            // downloaded count is negative or exceeds the total, and done forces 1 regardless of
            // the counts.
            val frac = if (done) 1f else (got.toFloat() / total.toFloat()).coerceIn(0f, 1f)
            // Gradient progress bar.
            Box(
                Modifier
                    .fillMaxWidth(1f)
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Palette.field)
            ) {
                // The inner box's width is frac of the track width, so frac 0 draws nothing and
                // frac 1 covers the whole track.
                Box(
                    Modifier
                        .fillMaxWidth(frac)
                        .height(10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Palette.cardGradient)
                )
            }
            Spacer(Modifier.height(8.dp))
            // Percent on the left, downloaded / total MB on the right.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // toInt truncates, so 0.999 reads as 99%; the label shows 100% only when frac is
                // exactly 1.
                Text(
                    "${(frac * 100f).toInt()}%",
                    color = Palette.accentText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = timeFontFamily
                )
                // This readout uses the raw downloaded count even when done, so its numbers can
                // differ from the full bar.
                Text(
                    "${fmtMb(got)} / ${fmtMb(total)} MB",
                    color = Palette.dim,
                    fontSize = 13.sp,
                    fontFamily = timeFontFamily
                )
            }
        } else {
            // Unknown total → indeterminate bar + a bytes-so-far readout.
            IndeterminateBar()
            Spacer(Modifier.height(8.dp))
            // With no known total, only the bytes received so far can be shown.
            Text(
                "已下载 ${fmtMb(got)} MB",
                color = Palette.dim,
                fontSize = 13.sp,
                fontFamily = timeFontFamily
            )
        }
        Spacer(Modifier.height(10.dp))
        // The caption switches with done, from download-in-progress text to the installer-opening
        // text.
        Text(
            if (done) "下载完成，正在打开安装器…" else "正在下载更新包，Sheet 保持打开，装完会自动拉起安装。",
            color = Palette.dim,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }
}

/** A looping sweep bar for downloads of unknown size. */
@Composable
private fun IndeterminateBar() {
    // rememberInfiniteTransition keeps the animation running across recompositions; the labels
    // only name it for tooling.
    val transition = rememberInfiniteTransition(label = "update-indet")
    // pos runs from 0 to 1 over 1100 ms with tween's default easing; Restart jumps straight back
    // to 0 instead of reversing.
    val pos by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100),
            repeatMode = RepeatMode.Restart
        ),
        label = "update-indet-pos"
    )
    // The clip modifier also clips what the Canvas draws, so the pill is cut off at the rounded
    // track edges as it enters and leaves.
    Canvas(
        modifier = Modifier
            .fillMaxWidth(1f)
            .height(10.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Palette.field)
    ) {
        // A 35% wide pill sweeping left→right within the full width.
        val seg = size.width * 0.35f
        // For a width of 200, seg is 70. At pos 0 the start is -70, fully off the left edge; at
        // pos 0.5 it is 65; at pos 1 it is 200, fully off the right edge.
        val start = -seg + (size.width + seg) * pos
        // A corner radius of half the height turns the rectangle into a pill with fully rounded
        // ends.
        drawRoundRect(
            color = Palette.accent,
            topLeft = Offset(start, 0f),
            size = Size(seg, size.height),
            cornerRadius = CornerRadius(size.height / 2f, size.height / 2f)
        )
    }
}
