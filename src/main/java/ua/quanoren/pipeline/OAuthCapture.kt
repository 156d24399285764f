package ua.quanoren.pipeline

import java.net.URI
import java.net.URLDecoder

object OAuthCapture {
    /** `redirect_uri` параметр из полученного от сервера auth-URL. */
    fun redirectUri(authUrl: String): String? = query(authUrl)["redirect_uri"]

    /**
     * Код из редиректа OAuth. Принимаем:
     *  - любой редирект, чей origin+path совпадает с [redirect];
     *  - либо путь `/oauth/code/callback` любого host'а.
     * Код берём из `code` (query); state — из `state` (query), иначе из фрагмента URL.
     * Возвращаем сырое `code` или `code#state`.
     */
    fun extract(url: String, redirect: String?): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val originPath = uri.scheme + "://" + uri.host + (if (uri.port >= 0) ":" + uri.port else "") + uri.path
        val onRedirect = (redirect != null &&
            originPath.trimEnd('/') == redirect.substringBefore('?').trimEnd('/'))
        val onCallbackPath = (uri.path ?: "").contains("/oauth/code/callback")
        if (!onRedirect && !onCallbackPath) return null

        val q = query(url)
        val raw = q["code"]?.takeUnless { it.isBlank() || it == "true" } ?: return null
        val state = q["state"] ?: uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") }
        return if (state.isNullOrBlank()) raw else "$raw#$state"
    }

    private fun query(url: String): Map<String, String> {
        val q = runCatching { URI(url).rawQuery }.getOrNull() ?: return emptyMap()
        return q.split('&').mapNotNull { pair ->
            val i = pair.indexOf('=')
            if (i <= 0) null
            else URLDecoder.decode(pair.substring(0, i), "UTF-8") to
                URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        }.toMap()
    }
}
