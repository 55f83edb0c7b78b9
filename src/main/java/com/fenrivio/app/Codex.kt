/*
 * Draws the enchantment codex as a bottom sheet that is shown only while the controller's sheet is
 * CODEX, and refreshes the codex data each time it opens. Catalog entries are grouped in ENCH_CATS
 * order and laid out two per row. Each card reads its collected count from controller.codex.items
 * by key: a count of at least one shows the scene, name, line and a replay hint, and otherwise
 * shows a dark overlay. Combo entries also show whether each recipe part has been collected and
 * whether the combo is in the pool. Tapping a collected card calls controller.previewScene with
 * its key, and both the close action and the done button set the sheet back to NONE.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenrivio.app.ui.Palette

import kotlinx.coroutines.launch

@Composable
fun CodexSheet(controller: AppController) {
    val visible = controller.sheet == SheetKind.CODEX
    val scope = rememberCoroutineScope()

    // 打开时刷新图鉴数据
    LaunchedEffect(visible) {
        // The effect restarts whenever visible changes but refreshes only when it turns true. The
        // refresh runs in the composition's scope, so closing the sheet does not cancel a refresh
        // that has already started.
        if (visible) scope.launch { controller.refreshCodex() }
    }

    BottomSheetContainer(visible, onClose = { controller.sheet = SheetKind.NONE }) {
        // While another sheet or none is active, the container's content is left empty, so the
        // catalog is not filtered or laid out.
        if (!visible) return@BottomSheetContainer
        val codex = controller.codex

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SheetTitle("附魔图鉴")
            Text(
                "已收集 ${codex.collected} / 23 · 组合 ${codex.combosLit} / 4（已解锁入池 ${codex.combosUnlocked}）",
                color = Palette.dim, fontSize = 13.5.sp,
                modifier = Modifier.padding(horizontal = 20.dp)
            )

            // The list below has weight with fill = false, so it shrinks to its content but never
            // takes more than the space left under the 640dp cap; this keeps the done button in
            // view while the list scrolls.
            Spacer(Modifier.height(8.dp))

            // 可滚动分类列表
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Only categories listed in ENCH_CATS appear, in that order. An entry whose cat is
                // missing from that list is never shown, and a category with no entries gets no
                // header.
                ENCH_CATS.forEach { cat ->
                    val items = ENCH_CATALOG.filter { it.cat == cat }
                    if (items.isEmpty()) return@forEach
                    Text(
                        cat,
                        color = Palette.accentText, fontSize = 14.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 10.dp, bottom = 8.dp)
                    )
                    // 两列网格
                    items.chunked(2).forEach { pair ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            pair.forEach { entry ->
                                CodexCard(
                                    controller = controller,
                                    entry = entry,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // 奇数时补空位占位
                            if (pair.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
            }

            // 底部关闭
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                PrimaryButton(
                    text = "完成",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { controller.sheet = SheetKind.NONE }
                )
            }
        }
    }
}

@Composable
private fun CodexCard(
    controller: AppController,
    entry: EnchEntry,
    modifier: Modifier = Modifier
) {
    // When no scene exists for the key, the thumbnail box draws only its white background.
    val scene = Scene.byKey(entry.key)
    // A key with no fact counts as 0, so the card stays locked.
    val fact = controller.codex.items[entry.key]
    val count = fact?.count ?: 0
    val lit = count >= 1

    // The click handler is added only for collected cards, so locked cards do not respond to taps.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (lit) Palette.row else Palette.field)
            .then(if (lit) Modifier.clickable { controller.previewScene(entry.key) } else Modifier)
            .padding(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 场景缩略（11:6 宽高比）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
        ) {
            if (scene != null) {
                SceneCanvas(
                    scene = scene,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(11f / 6f)
                )
            }
            if (!lit) {
                // 未点亮：暗幕 + ？？？
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color(0xFF22302A).copy(alpha = 0.72f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "？？？",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 15.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(Modifier.height(7.dp))

        // 名称行 + 收集次数
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (lit) entry.name else "？？？",
                color = if (lit) Palette.ink else Palette.dim,
                fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The count appears only once the entry is collected, for example "×3" when count is
            // 3.
            if (lit) Text("×$count", color = Palette.accentText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            if (lit) entry.line else "尚未收集",
            color = Palette.dim, fontSize = 12.sp, lineHeight = 16.sp
        )

        // 组合图鉴：显示合成秘方进度
        if (entry.isCombo) {
            // When a recipe key has no catalog entry, its name is left blank.
            val nameA = ENCH_BY_KEY[entry.recipeA]?.name ?: ""
            val nameB = ENCH_BY_KEY[entry.recipeB]?.name ?: ""
            // The fact's own part count takes precedence. The codex-wide countOf is used only when
            // no fact exists; for example, a null fact with countOf returning 2 shows ✔. The !!
            // throws if a combo entry lacks recipeA, and the next line does the same for recipeB.
            val aOk = (fact?.aCount ?: controller.codex.countOf(entry.recipeA!!)) >= 1
            val bOk = (fact?.bCount ?: controller.codex.countOf(entry.recipeB!!)) >= 1
            // A missing fact or a false flag both read as "未解锁".
            val poolIn = fact?.inPool == true
            val recipeText = "$nameA ${if (aOk) "✔" else "✘"} · $nameB ${if (bOk) "✔" else "✘"} · ${if (poolIn) "已入池" else "未解锁"}"
            Text(
                recipeText,
                color = if (poolIn) Palette.accentText else Palette.faint,
                fontSize = 11.5.sp, lineHeight = 15.sp,
                modifier = Modifier.padding(top = 3.dp)
            )
        }

        // The replay hint is shown under the same condition that makes the card clickable.
        if (lit) {
            Text(
                "▶ 点播回放",
                color = Palette.accentText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 7.dp)
            )
        }
    }
}
