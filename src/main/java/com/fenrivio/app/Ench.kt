/*
 * Defines the fixed enchantment catalog and builds lookup data from it: a map from key to entry,
 * the fixed category order, and separate base and combo key lists split by isCombo. These values
 * are computed once when the file is first loaded, so editing ENCH_CATALOG updates them all.
 */
package com.fenrivio.app

/** 全量词条目录：19 个基础词条 + 4 个组合词条（组合词条带两个素材词条 key）。 */
val ENCH_CATALOG: List<EnchEntry> = listOf(
    EnchEntry("flame",      "烈焰", "攻击", "攻击附带火焰伤害"),
    EnchEntry("lightning",  "雷霆", "攻击", "有概率触发连锁闪电"),
    EnchEntry("thorns",     "荆棘", "防御", "受到攻击时反弹伤害"),
    EnchEntry("indomitable","不屈", "防御", "生命值低时提高防御"),
    EnchEntry("gale",       "疾风", "移动", "提高移动速度"),
    EnchEntry("void",       "虚空", "移动", "短距离瞬间移动"),
    EnchEntry("fate",       "命运", "幸运", "提高稀有物品掉落概率"),
    EnchEntry("timestop",   "时停", "特殊", "短时间冻结目标"),
    EnchEntry("devour",     "吞噬", "特殊", "击败敌人后恢复生命"),
    EnchEntry("copy",       "复制", "特殊", "有概率复制一次技能效果"),
    EnchEntry("quench",       "淬火",   "特殊",   "骤冷定锋，刃口更利"),
    EnchEntry("frost",        "寒霜",   "攻击",   "攻击附带冰霜迟缓"),
    EnchEntry("moon",         "月辉",   "特殊",   "月光洗练，心神澄澈"),
    EnchEntry("levitate",     "御剑",   "移动",   "御剑而行，来去如风"),
    EnchEntry("molten",  "熔金",  "特殊",  "金液重铸，身价倍增"),
    EnchEntry("vines",   "花藤",  "防御",  "藤蔓护体，生生不息"),
    EnchEntry("slice",   "试锋",  "攻击",  "一刃断丝，锋芒毕露"),
    EnchEntry("hum",     "剑鸣",  "特殊",  "剑身长鸣，声传四野"),
    EnchEntry("blood",   "血契",  "特殊",  "以血为契，与剑同心"),
    // ── 组合 ──
    EnchEntry("heaven",   "天罚",         "组合", "烈焰与雷霆的天罚", "flame", "lightning"),
    EnchEntry("shuttle",  "空间穿梭",     "组合", "疾风踏碎虚空",     "gale",  "void"),
    EnchEntry("bastion",  "不灭壁垒",     "组合", "荆棘与不屈铸成壁垒", "thorns", "indomitable"),
    EnchEntry("greed",    "贪婪之魂",     "组合", "命运喂养吞噬",     "fate",  "devour")
)

/**
 * associateBy keeps only the last entry for a repeated key, so catalog keys must stay unique or
 * earlier entries cannot be reached by key.
 */
val ENCH_BY_KEY: Map<String, EnchEntry> = ENCH_CATALOG.associateBy { it.key }

/**
 * These six labels are spelled exactly as in the catalog's category field; an entry with a label
 * spelled any other way matches none of them.
 */
val ENCH_CATS = listOf("攻击", "防御", "移动", "幸运", "特殊", "组合")

/**
 * Both key lists keep catalog order.
 */
val ENCH_BASE_KEYS: List<String> = ENCH_CATALOG.filter { !it.isCombo }.map { it.key }
val ENCH_COMBO_KEYS: List<String> = ENCH_CATALOG.filter { it.isCombo }.map { it.key }
