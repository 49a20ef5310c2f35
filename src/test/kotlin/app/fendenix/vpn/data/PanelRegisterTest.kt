package app.fendenix.vpn.data

import app.fendenix.stubs.panel.Panel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Until Api joins the build: the app's models over plain OkHttp, through the hosts file and trust store.
@RunWith(RobolectricTestRunner::class)
class PanelRegisterTest {
    @Test
    fun registerThenMeMarksThisDevice() {
        Panel.start().reset()
        val client = OkHttpClient()
        fun call(path: String, token: String? = null, body: String? = null) = client.newCall(
            Request.Builder().url("https://api2.service.example/$path").apply {
                if (token != null) header("Authorization", "Bearer $token")
                if (body != null) post(body.toRequestBody())
            }.build()
        ).execute().use { it.code to it.body!!.string() }
        val reg = json.decodeFromString(RegisterResponse.serializer(), call("v1/register", body = """{"platform":"android","device_name":"Pixel"}""").second)
        assertEquals("trial", reg.plan)
        assertEquals(30, reg.trialDaysLeft)
        val me = json.decodeFromString(MeResponse.serializer(), call("v1/me", reg.deviceToken).second)
        assertEquals(reg.accountNumber, me.accountNumber)
        assertTrue(me.devices.single().isThis)
        assertEquals(401, call("v1/me", "nope").first)
    }
}
