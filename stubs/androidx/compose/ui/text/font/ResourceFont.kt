// Stand-in for Compose for Android's Font(resId, weight): a desktop font made from the bytes of the
// app's font resource, read on first use through the running Application's resources.
package androidx.compose.ui.text.font

import android.app.ActivityThread

/**
 * Takes no style argument, unlike Android Compose's Font.
 */
fun Font(resId: Int, weight: FontWeight = FontWeight.Normal): Font =
    androidx.compose.ui.text.platform.Font("res/$resId", {
        ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() }
    }, weight)
