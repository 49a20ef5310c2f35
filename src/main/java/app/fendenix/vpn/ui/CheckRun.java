/*
 * Carries one check's id and URL, a deferred string result and two volatile fields that can be
 * changed after construction. A new run starts with state "start" and needsClick false.
 */
package app.fendenix.vpn.ui;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

public final class CheckRun {
   public static final int $stable = 8;
   private final String id;
   private final String url;
   private final CompletableDeferred<String> result;
   /**
    * Volatile makes each write visible to reads on other threads, but a read followed by a write
    * is not atomic.
    */
   private volatile String state;
   private volatile boolean needsClick;

   public CheckRun(String id, String url) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "url");
      this.id = id;
      this.url = url;
      // Created with no parent job, so it is completed or cancelled only by whoever calls
      // getResult().
      this.result = CompletableDeferredKt.CompletableDeferred(null);
      this.state = "start";
   }

   public final String getId() {
      return this.id;
   }

   public final String getUrl() {
      return this.url;
   }

   public final CompletableDeferred<String> getResult() {
      return this.result;
   }

   public final String getState() {
      return this.state;
   }

   public final void setState(String state) {
      // Null is rejected with an exception before the field changes.
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "<set-?>");
      this.state = state;
   }

   public final boolean getNeedsClick() {
      return this.needsClick;
   }

   public final void setNeedsClick(boolean needsClick) {
      this.needsClick = needsClick;
   }
}
