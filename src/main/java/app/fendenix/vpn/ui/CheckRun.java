package app.fendenix.vpn.ui;

import f6.p_2;

/**
 * Holds one check's id, URL, result and progress. State and needsClick are volatile because the
 * JavaScript bridge writes them off the UI thread.
 */
public final class CheckRun {
   public static final int $stable = 8;
   private final String id;
   private final String url;
   private final p_2 result;
   private volatile String state;
   private volatile boolean needsClick;

   public CheckRun(String id, String url) {
      u5.j_2.e(id, "id");
      u5.j_2.e(url, "url");
      this.id = id;
      this.url = url;
      f6.q_2 deferred = new f6.q_2(true);
      deferred.Q(null);
      this.result = deferred;
      // Starts as "start"; onPageFinished changes it to "page" only from this value.
      this.state = "start";
   }

   public final String getId() {
      return this.id;
   }

   public final String getUrl() {
      return this.url;
   }

   public final p_2 getResult() {
      return this.result;
   }

   public final String getState() {
      return this.state;
   }

   public final void setState(String state) {
      u5.j_2.e(state, "<set-?>");
      this.state = state;
   }

   public final boolean getNeedsClick() {
      return this.needsClick;
   }

   public final void setNeedsClick(boolean needsClick) {
      this.needsClick = needsClick;
   }
}
