// Stand-in for the browser engine under Robolectric: on loadUrl the page is fetched over HTTP(S)
// (the JVM's default trust), the WebViewClient hears onPageStarted, onReceivedHttpError for an error
// status or onReceivedError when the page cannot be reached, and onPageFinished; in between, the
// page's script calls on registered JavaScript interfaces (`Name.method("text")`, in source order)
// run on the main looper. No other JavaScript runs.
package app.fendenix.stubs.shadows

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        thread(isDaemon = true, name = "page-load") {
            val page = runCatching {
                val c = URL(url).openConnection() as HttpURLConnection
                c.responseCode to ((if (c.responseCode >= 400) c.errorStream else c.inputStream)?.readBytes()?.decodeToString() ?: "")
            }
            Handler(Looper.getMainLooper()).post { show(url, page) }
        }
    }

    private fun show(url: String, page: Result<Pair<Int, String>>) {
        val client: WebViewClient = webViewClient ?: WebViewClient()
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onPageStarted(view, url, null)
        page.onFailure { e ->
            client.onReceivedError(view, request, object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                override fun getDescription() = e.toString()
            })
        }.onSuccess { (code, body) ->
            if (code >= 400) client.onReceivedHttpError(view, request, WebResourceResponse("text/html", "utf-8", code, "HTTP $code", emptyMap(), null))
            if (settings.javaScriptEnabled) script(body)
        }
        client.onPageFinished(view, url)
    }

    private fun script(body: String) {
        for (m in Regex("""(\w+)\.(\w+)\(\s*(["'])(.*?)\3\s*\)""").findAll(body)) {
            val (name, method, _, arg) = m.destructured
            val target = getJavascriptInterface(name) ?: continue
            // A real WebView runs interface methods on a private background thread; here they run
            // on the main looper, inside the load's callbacks.
            target.javaClass.methods.firstOrNull {
                it.name == method && it.parameterCount == 1 && it.isAnnotationPresent(JavascriptInterface::class.java)
            }?.apply { isAccessible = true }?.invoke(target, arg)
        }
    }
}
