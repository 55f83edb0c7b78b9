/*
 * Runs the controller's connect with the typed credentials, clears the busy flag, then either
 * calls onDone or shows the returned error text.
 */
package com.fenrivio.app

import androidx.compose.runtime.MutableState

/**
 * 首次连接的登录动作：用输入的账号密码连接服务器，
 * 结束后取消忙碌状态；成功则回调 onDone，失败则写入错误信息。
 */
suspend fun setupConnect(
    controller: AppController,
    onDone: () -> Unit,
    userState: MutableState<String>,
    pwState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val err = controller.connect(userState.value, pwState.value)
    busyState.value = false
    // A null result means success.
    if (err == null) onDone() else errorState.value = err
}
