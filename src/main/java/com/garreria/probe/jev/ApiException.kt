package com.garreria.probe.jev

/** API 调用失败；status 为 null 时表示没有 HTTP 状态码。 */
class ApiException(val route: String, val status: Int?, val snippet: String) :
    RuntimeException(buildMessage(route, status, snippet)) {
    companion object {
        fun buildMessage(route: String, status: Int?, snippet: String) =
            if (status != null) "$route HTTP $status${snippet.take(120)}" else "$route${snippet.take(120)}"
    }
}
