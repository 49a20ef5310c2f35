package app.fendenix.vpn.data

import java.time.OffsetDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Спецпредложение: заголовок, цена, старая цена, кнопка и срок действия.
 *
 * [endsAt] — ISO-время окончания акции (со смещением).
 */
@Serializable
data class Campaign(
    val id: Int,
    val code: String = "",
    val title: String,
    val subtitle: String = "",
    val badge: String = "",
    val plan: String = "2y",
    @SerialName("period_days") val periodDays: Int = 730,
    @SerialName("price_cents") val priceCents: Int,
    @SerialName("old_price_cents") val oldPriceCents: Int? = null,
    val cta: String = "",
    @SerialName("fine_print") val finePrint: String = "",
    @SerialName("ends_at") val endsAt: String,
    // Когда показывать: при запуске приложения; после подключения; и после
    // скольких закрытий окно больше не показывается.
    @SerialName("on_launch") val onLaunch: Boolean = true,
    @SerialName("after_connect") val afterConnect: Boolean = true,
    @SerialName("close_after") val closeAfter: Int = 5,
    // список пунктов предложения.
    val points: List<String> = emptyList(),
) {
    /** Момент окончания акции в мс, либо 0 если не распарсилось. */
    val endsAtMs: Long
        get() = runCatching { OffsetDateTime.parse(endsAt).toInstant().toEpochMilli() }.getOrDefault(0L)
}
