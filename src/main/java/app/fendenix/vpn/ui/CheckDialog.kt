/*
 * Shows a fixed-size dialog around a WebView that loads a CheckRun's URL and writes the run's
 * progress into that run. Bridge messages from the page set state, needsClick or the result.
 * Main-frame load or HTTP errors set an error state and complete the result with "fail". The
 * caller follows progress through run.state and learns the outcome through run.result.
 */
package app.fendenix.vpn.ui

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.unit.dp

/**
 * Dialog for one CheckRun. It hosts a WebView that loads the run's URL and reports the outcome
 * through the FendeNixApp JavaScript bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CheckDialog(run: CheckRun) {
    // The dialog cannot be dismissed by the user; it closes once the check completes.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        // Dialog content: a rounded box hosting the check WebView.
        Box(Modifier.width(320.dp).height(180.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xFF191323))) {
            // The factory runs only when the view is created, so the bridge and the client keep
            // the run passed in at that moment.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Matches the box colour, so the WebView's default white does not show
                        // before the page paints.
                        setBackgroundColor(0xFF191323.toInt())
                        // JavaScript and DOM storage are needed because the page reports progress
                        // through the bridge below.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Receives check progress messages from the page.
                        addJavascriptInterface(object {
                            // Only methods with this annotation can be called from the page's
                            // JavaScript.
                            @JavascriptInterface
                            fun check(m: String) {
                                // Bridge calls arrive on a WebView thread, not the main thread.
                                // Every message, known or not, becomes the state.
                                run.state = m
                                // "ok" and "fail" finish the check, "click" only sets a flag, and
                                // any other message changes just the state.
                                when (m) {
                                    "ok", "fail" -> run.result.complete(m)
                                    "click" -> run.needsClick = true
                                }
                            }
                        }, "FendeNixApp")
                        webViewClient = object : WebViewClient() {
                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                // Only main-frame failures end the check; subresource errors are
                                // ignored. State becomes "load_error <code>", or "null" in place of
                                // the code when it is missing.
                                if (request?.isForMainFrame == true) {
                                    run.state = "load_error ${error?.errorCode}"
                                    run.result.complete("fail")
                                }
                            }

                            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                                // Same rule for HTTP errors: the state becomes "http <status>" and
                                // the result gets "fail".
                                if (request?.isForMainFrame == true) {
                                    run.state = "http ${errorResponse?.statusCode}"
                                    run.result.complete("fail")
                                }
                            }

                            // This callback can also fire after an error; the state is then no
                            // longer "start", so the error text is kept.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // "start" moves to "page" only if no bridge message arrived first.
                                // Otherwise a message such as "click" set before load finished
                                // would be overwritten.
                                if (run.state == "start") run.state = "page"
                            }
                        }
                        // The load starts once per WebView, inside the factory.
                        loadUrl(run.url)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                // Called when the view leaves composition. The WebView is destroyed and not reused.
                onRelease = { it.destroy() },
            )
        }
    }
}
