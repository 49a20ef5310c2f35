package app.fendenix.vpn.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.compose.foundation.layout.FillElement;

import app.fendenix.vpn.data.ComposeNodeUpdates;

import e1.p_2;

import e5.a0_2;

import s0.n1_2;
import s0.n_2;
import s0.s1_2;

/**
 * Dialog for one CheckRun. It hosts a WebView that loads the run's URL and reports the outcome
 * through the FendeNixApp JavaScript bridge.
 */
public final class CheckDialogKt {
   @SuppressLint("SetJavaScriptEnabled")
   public static final void CheckDialog(CheckRun run, s0.o_2 $composer, int $changed) {
      u5.j_2.e(run, "run");
      s0.s_2 $composer$iv = (s0.s_2) $composer;
      $composer$iv.a0(-1262073242);
      int $dirty;
      // When bits 1–2 of $changed are clear, the change state of run is computed here: 4 if it
      // changed, 2 if not, merged into $changed.
      if (($changed & 6) == 0) {
         $dirty = ($composer$iv.h(run) ? 4 : 2) | $changed;
      } else {
         $dirty = $changed;
      }

      // The body is skipped only when bits 0–1 equal 2 and R returns false. Otherwise the dialog
      // is emitted.
      if ($composer$iv.R($dirty & 1, ($dirty & 3) != 2)) {
         Object onDismiss = $composer$iv.O();
         // The dismiss callback is created once and stored, so later passes reuse the same
         // instance.
         if (onDismiss == n_2.a) {
            onDismiss = (t5.a_2) CheckDialogKt::ignoreDismiss;
            $composer$iv.j0(onDismiss);
         }

         e7.d_2.a((t5.a_2) onDismiss, new e3.u_2(4), a1.m_2.d(-155842499,
               (t5.e_2) (composer, flags) -> renderBody(run, (s0.o_2) composer, ((Number) flags).intValue()),
               $composer$iv), $composer$iv, 438);
      } else {
         $composer$iv.U();
      }

      s1_2 scope = $composer$iv.t();
      if (scope != null) {
         // The restart lambda re-enters with the same run and $changed, with bit 0 set.
         scope.d = (t5.e_2) (composer, flags) -> recomposeDialog(run, $changed, (s0.o_2) composer, ((Number) flags).intValue());
      }
   }

   // The dialog cannot be dismissed by the user; it closes once the check completes.
   private static final a0_2 ignoreDismiss() {
      return a0_2.a;
   }

   // Dialog content: a rounded box hosting the check WebView.
   private static final a0_2 renderBody(CheckRun run, s0.o_2 $composer, int $changed) {
      boolean shouldRun = ($changed & 3) != 2;
      int forceFlag = $changed & 1;
      s0.s_2 $composer$iv = (s0.s_2) $composer;
      if ($composer$iv.R(forceFlag, shouldRun)) {
         p_2 modifier = androidx.compose.foundation.a_2.b(a.a_2.k(androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.k(e1.m_2.b,
               320), 180), a0.e_2.a(18)), l1.n_2.d(4279833379L), l1.n_2.a_3);
         b2.r0_2 measurePolicy = u.m_2.d(e1.c_2.d, false);
         int compositeKeyHash = Long.hashCode($composer$iv.T);
         n1_2 localMap = $composer$iv.l();
         p_2 materialized = e1.a_2.c(modifier, $composer$iv);
         d2.j_2 nodeConstructor = d2.k_2.b;
         $composer$iv.c0();
         if ($composer$iv.S) {
            $composer$iv.k(nodeConstructor);
         } else {
            $composer$iv.m0();
         }

         s0.b_2.r(measurePolicy, $composer$iv, d2.k_2.f);
         s0.b_2.r(localMap, $composer$iv, d2.k_2.e);
         d2.i_2 setKeyHash = d2.k_2.g;
         // The key hash is written only on first insertion or when the stored value differs from
         // the current one.
         if ($composer$iv.S || !u5.j_2.a($composer$iv.O(), compositeKeyHash)) {
            ComposeNodeUpdates.setCompositeKeyHash(compositeKeyHash, $composer$iv, compositeKeyHash, setKeyHash);
         }

         s0.b_2.r(materialized, $composer$iv, d2.k_2.d);
         FillElement fillMaxSize = androidx.compose.foundation.layout.c_2.b;
         boolean runChanged = $composer$iv.h(run);
         Object factory = $composer$iv.O();
         s0.u0_2 empty = n_2.a;
         // The factory is rebuilt whenever run changes, so a new run gets a WebView bound to that
         // run. The release callback captures nothing and is stored once.
         if (runChanged || factory == empty) {
            factory = (t5.c_2) context -> createWebView(run, (Context) context);
            $composer$iv.j0(factory);
         }

         t5.c_2 viewFactory = (t5.c_2) factory;
         Object onRelease = $composer$iv.O();
         if (onRelease == empty) {
            onRelease = (t5.c_2) view -> releaseWebView((WebView) view);
            $composer$iv.j0(onRelease);
         }

         androidx.compose.ui.viewinterop.a_2.a(viewFactory, fillMaxSize, (t5.c_2) onRelease, null, $composer$iv, 3120);
         $composer$iv.p(true);
      } else {
         $composer$iv.U();
      }

      return a0_2.a;
   }

   private static final WebView createWebView(final CheckRun run, Context ctx) {
      u5.j_2.e(ctx, "ctx");
      WebView view = new WebView(ctx);
      view.setBackgroundColor(-15133917);
      // JavaScript and DOM storage are needed because the page reports progress through the bridge
      // below.
      view.getSettings().setJavaScriptEnabled(true);
      view.getSettings().setDomStorageEnabled(true);
      // Receives check progress messages from the page.
      view.addJavascriptInterface(new Object() {
         @JavascriptInterface
         public final void check(String m) {
            u5.j_2.e(m, "m");
            run.setState(m);
            switch (m) {
               case "ok":
               case "fail":
                  ((f6.q_2) run.getResult()).T(m);
                  break;
               case "click":
                  run.setNeedsClick(true);
                  break;
               default:
                  break;
            }
         }
      }, "FendeNixApp");
      view.setWebViewClient(new WebViewClient() {
         @Override
         public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures end the check; subresource errors are ignored. State
            // becomes "load_error <code>", or "null" in place of the code when it is missing.
            if (request != null && request.isForMainFrame()) {
               run.setState("load_error " + (error != null ? error.getErrorCode() : null));
               ((f6.q_2) run.getResult()).T("fail");
            }
         }

         @Override
         public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Same rule for HTTP errors: the state becomes "http <status>" and the result gets
            // "fail".
            if (request != null && request.isForMainFrame()) {
               run.setState("http " + (errorResponse != null ? errorResponse.getStatusCode() : null));
               ((f6.q_2) run.getResult()).T("fail");
            }
         }

         @Override
         public void onPageFinished(WebView view, String url) {
            // "start" moves to "page" only if no bridge message arrived first. Otherwise a message
            // such as "click" set before load finished would be overwritten.
            if (u5.j_2.a(run.getState(), "start")) {
               run.setState("page");
            }
         }
      });
      view.loadUrl(run.getUrl());
      return view;
   }

   private static final a0_2 releaseWebView(WebView view) {
      u5.j_2.e(view, "it");
      // Called when the view leaves composition. The WebView is destroyed and not reused.
      view.destroy();
      return a0_2.a;
   }

   private static final a0_2 recomposeDialog(CheckRun run, int $changed, s0.o_2 $composer, int flags) {
      CheckDialog(run, $composer, s0.b_2.t($changed | 1));
      return a0_2.a;
   }
}
