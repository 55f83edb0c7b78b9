package com.fenrivio.app

/**
 * 接口错误，附带状态码 [code]。
 */
class ApiException(val code: Int, message: String) : Exception(message)
