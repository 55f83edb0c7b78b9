package com.fenrivio.app

/** 应用内更新的阶段：提示、下载中、下载完成、待授权安装、失败。 */
enum class UpdatePhase { PROMPT, DOWNLOADING, DONE, NEED_PERMISSION, FAILED }
