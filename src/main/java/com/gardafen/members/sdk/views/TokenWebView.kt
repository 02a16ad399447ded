/*
 * Loads a web form field with an authenticated request when the field's extra data carries an
 * auth_token, and falls back to a plain load otherwise.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.ViewGroup
import android.webkit.CookieManager
import app.attachment.FieldLabels
import app.screen.BaseScreen
import com.gardafen.members.sdk.data.FormField
import fieldlayout.ScreenFieldRenderer
import org.json.JSONObject
import java.util.HashMap

class TokenWebView(activity:Activity, controller:BaseScreen, fieldData:FormField) : WebFormView(activity, controller, fieldData) {

    override fun loadContent(url:String) {
        val field = getField()
        val data = FieldLabels.getExtraData(field)
        var ok = false

        // Without an auth_token the cookie step is skipped too, even when a cookie entry is
        // present.
        if (data != null && data.has("auth_token")) {
            if (data.has("cookie")) {
                val cookie = data.get("cookie") as JSONObject
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                // All existing cookies are cleared before the single configured cookie is set,
                // with arg1 passed as the cookie URL and arg2 as the cookie string.
                cookieManager.removeAllCookies(null)
                cookieManager.setCookie(cookie.getString("arg1"), cookie.getString("arg2"))
            }
            val headers: MutableMap<String, String> = HashMap()
            val token = data.getString("auth_token")
            headers["x-session-token"] = token
            loadUrl(url, headers)
            ok = true
        }
        if (!ok) {
            loadUrl(url)
        }

    }

    override fun installPageClient() {
    }

    companion object WebViewFactory {

        fun show(activity:Activity, root:ViewGroup, field:FormField, position:Int, viewController:BaseScreen):Boolean {
            val view = TokenWebView(activity, viewController, field)
            val handler = ScreenFieldRenderer.Helper
            handler.addFieldView(view, root, position)
            // Unlike the rating survey factory, this applies padding for every root type, and it
            // always reports success.
            handler.applyFieldPadding(activity, field)
            return true
        }
    }

}
