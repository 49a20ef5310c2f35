/*
 * Turns an index into a no-argument action on a shared AppStore. Cases 0 to 11 call
 * AccountSettingsScreensKt, case 12 calls ComponentsKt, and cases 13 to 21 call HomeScreenKt. Case
 * 22 and every other value call LocationsScreenKt. The index is fixed at construction and read
 * again on each call to a(), so one store can back many distinct actions.
 */
package app.fendenix.vpn.ui;

import app.fendenix.vpn.data.AppStore;

public final class StoreValueSupplier implements t5.a_2 {
   /**
    * Values outside 0 to 22 do not fail. They reach the default branch and run purchasePremium.
    */
   public final int index;
   public final AppStore store;

   /**
    * The parameter order is store first, then index, the same order ScreenValueSupplier uses.
    */
   public StoreValueSupplier(AppStore store, int index) {
      this.index = index;
      this.store = store;
   }

   @Override
   public final Object a() {
      // Each number maps to exactly one helper, so renumbering a case changes the action that
      // every existing index triggers.
      switch(this.index) {
      case 0:
         return AccountSettingsScreensKt.onManageSubscription(this.store);
      case 1:
         return AccountSettingsScreensKt.purchaseMonthly(this.store);
      case 2:
         return AccountSettingsScreensKt.openAccountPageAction(this.store);
      case 3:
         return AccountSettingsScreensKt.openSubscriptionPage(this.store);
      case 4:
         return AccountSettingsScreensKt.openSupport(this.store);
      case 5:
         return AccountSettingsScreensKt.openTelegramChannel(this.store);
      case 6:
         return AccountSettingsScreensKt.openHomePage(this.store);
      case 7:
         return AccountSettingsScreensKt.openTerms(this.store);
      case 8:
         return AccountSettingsScreensKt.openPrivacyPolicy(this.store);
      case 9:
         return AccountSettingsScreensKt.onInstallUpdate(this.store);
      case 10:
         return AccountSettingsScreensKt.onCheckForUpdates(this.store);
      case 11:
         return AccountSettingsScreensKt.onOpenAccountPage(this.store);
      case 12:
         return ComponentsKt.openAccountPage(this.store);
      case 13:
         return HomeScreenKt.toggleConnection(this.store);
      case 14:
         return HomeScreenKt.dismissCampaign(this.store);
      case 15:
         return HomeScreenKt.dismissPromoAndPurchase(this.store);
      case 16:
         return HomeScreenKt.dismissPromoToAccount(this.store);
      case 17:
         return HomeScreenKt.dismissPromo(this.store);
      case 18:
         return HomeScreenKt.purchaseYearly(this.store);
      case 19:
         return HomeScreenKt.dismissSuggestion(this.store);
      case 20:
         return HomeScreenKt.openLocations(this.store);
      case 21:
         return HomeScreenKt.buyCampaign(this.store);
      case 22:
         return LocationsScreenKt.connectAutoAction(this.store);
      // For example, an index of 23 or -1 reaches this line and calls purchasePremium, the same as
      // any other unmatched value.
      default:
         return LocationsScreenKt.purchasePremium(this.store);
      }
   }
}
