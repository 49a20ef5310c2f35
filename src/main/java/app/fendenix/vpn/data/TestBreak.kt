package app.fendenix.vpn.data

import android.content.Context

/**
 * ТЕСТ-ТОЛЬКО: сломать протокол, чтобы посмотреть реакцию failover.
 * Цель задаётся системным свойством `debug.fendenix.break`, значения через запятую.
 * Значения: awg (мёртвый порт) либо hang (чёрная дыра). Пусто — без изменений.
 */
object TestBreak {
    /**
     * Any reflection failure yields an empty set, so no break applies.
     */
    private fun list(): Set<String> = runCatching {
        val c = Class.forName("android.os.SystemProperties")
        val v = c.getMethod("get", String::class.java).invoke(null, "debug.fendenix.break") as String
        // Blank entries are dropped, so "awg,,hang" gives two targets.
        v.split(",").filter { it.isNotBlank() }.toSet()
    }.getOrDefault(emptySet())

    fun on(ctx: Context, proto: String): Boolean = proto in list()

    /** awg: порт AmneziaWG = 9; hang: upstream в недоступный адрес. */
    fun server(ctx: Context, s: Server): Server {
        // Both breaks may apply; hang copies the awg-altered server.
        var r = if (on(ctx, "awg") && s.awg != null) s.copy(awg = s.awg.copy(port = 9)) else s
        if (on(ctx, "hang"))
            r = r.copy(ip = "10.255.255.1")
        return r
    }
}
