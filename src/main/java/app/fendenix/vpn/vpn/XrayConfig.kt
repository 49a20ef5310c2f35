/*
 * Builds the JSON strings for an Xray core and for a separate local layer process, using tunnel
 * settings and four shared port fields. build always emits loopback SOCKS and HTTP inbounds and a
 * VLESS outbound, using REALITY over TCP or XHTTP over TLS. With useLayer it adds a carrier
 * inbound, a SOCKS "layer" outbound and routing rules. layerJson tells the layer process to listen
 * on LAYER_PORT and to reach the server through the carrier inbound on CARRIER_PORT. Call
 * pickPorts before build and layerJson so both strings carry the same ports.
 */
package app.fendenix.vpn.vpn

import android.util.Log
import app.fendenix.vpn.data.XhttpParams
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object XrayConfig {

    @Volatile
    var SOCKS_PORT = 1080

    @Volatile
    var HTTP_PORT = 1081

    /**
     * Stays 0 until pickPorts runs, so a layered build made before then writes port 0 for the
     * carrier inbound and the layer outbound.
     */
    @Volatile
    var CARRIER_PORT = 0

    @Volatile
    var LAYER_PORT = 0

    fun build(cfg: TunnelConfig): String {
        return buildJsonObject {
            // A null value here selects the REALITY branch in vless and makes every rule below use
            // "proxy" rather than "proxy2".
            val xhttp = if (cfg.protocol == "xhttp") cfg.server.xhttp else null
            val layered = cfg.useLayer

            put("log", buildJsonObject {
                put("loglevel", JsonPrimitive("warning"))
            })

            put("stats", buildJsonObject {})

            put("policy", buildJsonObject {
                put("system", buildJsonObject {
                    put("statsOutboundUplink", true)
                    put("statsOutboundDownlink", true)
                })
            })

            put("inbounds", buildJsonArray {
                add(buildJsonObject {
                    put("tag", JsonPrimitive("socks"))
                    put("listen", JsonPrimitive("127.0.0.1"))
                    put("port", SOCKS_PORT)
                    put("protocol", JsonPrimitive("socks"))
                    put("settings", buildJsonObject { put("udp", true) })
                })
                add(buildJsonObject {
                    put("tag", JsonPrimitive("http"))
                    put("listen", JsonPrimitive("127.0.0.1"))
                    put("port", HTTP_PORT)
                    put("protocol", JsonPrimitive("http"))
                })
                // The carrier inbound has UDP turned off, so it only takes TCP from the layer
                // process.
                if (layered) {
                    add(buildJsonObject {
                        put("tag", JsonPrimitive("carrier"))
                        put("listen", JsonPrimitive("127.0.0.1"))
                        put("port", CARRIER_PORT)
                        put("protocol", JsonPrimitive("socks"))
                        put("settings", buildJsonObject { put("udp", false) })
                    })
                }
            })

            put("outbounds", buildJsonArray {
                // Xray sends traffic that matches no rule to the first outbound, so without
                // layering, when no routing block is written, all traffic leaves through "proxy".
                add(vless(cfg, "proxy", xhttp, streamOne = false))
                if (layered) {
                    if (xhttp != null) {
                        // The second XHTTP outbound uses stream-one mode and is reached only by
                        // the carrier rule below.
                        add(vless(cfg, "proxy2", xhttp, streamOne = true))
                    }
                    add(buildJsonObject {
                        put("tag", JsonPrimitive("layer"))
                        put("protocol", JsonPrimitive("socks"))
                        put("settings", buildJsonObject {
                            put("servers", buildJsonArray {
                                add(buildJsonObject {
                                    put("address", JsonPrimitive("127.0.0.1"))
                                    put("port", JsonPrimitive(LAYER_PORT))
                                })
                            })
                        })
                    })
                }
                add(buildJsonObject {
                    put("tag", JsonPrimitive("direct"))
                    put("protocol", JsonPrimitive("freedom"))
                })
            })

            if (layered) {
                put("routing", buildJsonObject {
                    put("domainStrategy", JsonPrimitive("AsIs"))
                    put("rules", buildJsonArray {
                        add(buildJsonObject {
                            put("type", JsonPrimitive("field"))
                            put("inboundTag", buildJsonArray { add(JsonPrimitive("carrier")) })
                            // Traffic coming back from the layer process through the carrier
                            // inbound goes straight to the server, so it is not sent to "layer" a
                            // second time.
                            put("outboundTag", JsonPrimitive(if (xhttp != null) "proxy2" else "proxy"))
                        })
                        add(buildJsonObject {
                            put("type", JsonPrimitive("field"))
                            put("inboundTag", buildJsonArray { add(JsonPrimitive("socks")); add(JsonPrimitive("http")) })
                            put("network", JsonPrimitive("udp"))
                            // For example, when layerUdp is false, UDP from the socks and http
                            // inbounds skips the layer and goes to "proxy".
                            put("outboundTag", JsonPrimitive(if (cfg.layerUdp) "layer" else "proxy"))
                        })
                        add(buildJsonObject {
                            put("type", JsonPrimitive("field"))
                            put("inboundTag", buildJsonArray { add(JsonPrimitive("socks")); add(JsonPrimitive("http")) })
                            put("network", JsonPrimitive("tcp"))
                            // All TCP from the app-facing inbounds is sent to the layer process on
                            // LAYER_PORT.
                            put("outboundTag", JsonPrimitive("layer"))
                        })
                    })
                })
            }
        }.toString()
    }

    /**
     * Returns an empty string when layering is off. A layer string that fails to parse, or that
     * parses to something other than an object, is dropped and the "policy" key is left out. The
     * !! on server.layer throws if layering is on but the server has no layer entry.
     */
    fun layerJson(cfg: TunnelConfig): String {
        if (!cfg.useLayer) return ""
        val passthrough = cfg.layer?.let {
            runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull()
        }
        return buildJsonObject {
            put("listen", JsonPrimitive("127.0.0.1:$LAYER_PORT"))
            put("carrier", JsonPrimitive("127.0.0.1:$CARRIER_PORT"))
            put("server", JsonPrimitive("${cfg.server.ip}:${cfg.server.layer!!.port}"))
            if (passthrough != null) put("policy", passthrough)
        }.toString()
    }

    /**
     * Both outbounds use this. streamOne only matters when xhttp is non-null, and then it picks
     * the XHTTP mode and the xmux block.
     */
    private fun vless(
        cfg: TunnelConfig,
        tag: String,
        xhttp: XhttpParams?,
        streamOne: Boolean
    ): JsonObject = buildJsonObject {
        put("tag", JsonPrimitive(tag))
        put("protocol", JsonPrimitive("vless"))
        put("settings", buildJsonObject {
            put("vnext", buildJsonArray {
                add(buildJsonObject {
                    put("address", JsonPrimitive(cfg.server.ip))
                    // The XHTTP port wins when present. Otherwise the REALITY port is used.
                    put("port", xhttp?.port ?: cfg.server.reality.port)
                    put("users", buildJsonArray {
                        add(buildJsonObject {
                            put("id", JsonPrimitive(cfg.uuid))
                            put("encryption", JsonPrimitive("none"))
                            // The REALITY flow value is only sent on the TCP path. XHTTP always
                            // gets an empty flow.
                            put("flow", JsonPrimitive(if (xhttp != null) "" else cfg.server.reality.flow))
                        })
                    })
                })
            })
        })
        put("streamSettings", buildJsonObject {
            if (xhttp != null) {
                put("network", JsonPrimitive("xhttp"))
                put("security", JsonPrimitive("tls"))
                put("xhttpSettings", buildJsonObject {
                    put("path", JsonPrimitive(xhttp.path))
                    put("mode", JsonPrimitive(if (streamOne) "stream-one" else "packet-up"))
                    put("extra", buildJsonObject {
                        put("xPaddingBytes", JsonPrimitive("100-1000"))
                        // stream-one uses fixed xmux values, while packet-up takes them from
                        // xmuxJson, which may hold user overrides.
                        if (streamOne) {
                            put("xmux", buildJsonObject {
                                put("maxConcurrency", 1)
                                put("cMaxReuseTimes", 1)
                                put("hKeepAlivePeriod", 0)
                            })
                        } else {
                            put("scMaxEachPostBytes", JsonPrimitive("300000-1000000"))
                            put("scMinPostsIntervalMs", JsonPrimitive("10-50"))
                            put("xmux", xmuxJson(cfg))
                        }
                    })
                })
                put("tlsSettings", buildJsonObject {
                    put("serverName", JsonPrimitive(cfg.server.reality.pickSni()))
                    put("fingerprint", JsonPrimitive(cfg.server.reality.fingerprint))
                    put("alpn", buildJsonArray { add(JsonPrimitive("h2")) })
                })
            } else {
                // Only the REALITY path adds the public key, short id and spiderX. The XHTTP path
                // uses plain TLS with ALPN h2.
                put("network", JsonPrimitive("tcp"))
                put("security", JsonPrimitive("reality"))
                put("realitySettings", buildJsonObject {
                    put("serverName", JsonPrimitive(cfg.server.reality.pickSni()))
                    put("fingerprint", JsonPrimitive(cfg.server.reality.fingerprint))
                    put("publicKey", JsonPrimitive(cfg.server.reality.publicKey))
                    put("shortId", JsonPrimitive(cfg.server.reality.shortId))
                    put("spiderX", JsonPrimitive("/"))
                })
            }
            put("sockopt", buildJsonObject {
                // tcpUserTimeout is given in milliseconds (15 s). The keep-alive idle and interval
                // values are in seconds.
                put("tcpUserTimeout", 15_000)
                put("tcpKeepAliveIdle", 20)
                put("tcpKeepAliveInterval", 10)
            })
        })
    }

    /**
     * Returns the user's xmux JSON only when it parses to a non-empty object. For example, "{}" is
     * empty and "[1]" fails the cast; the cast error is caught by runCatching, and both cases fall
     * back to the defaults below.
     */
    private fun xmuxJson(cfg: TunnelConfig): JsonObject {
        val parsed = cfg.xmux?.let {
            runCatching { Json.parseToJsonElement(it) as JsonObject }.getOrNull()
        }
        if (parsed != null && parsed.isNotEmpty()) return parsed
        return buildJsonObject {
            put("maxConcurrency", JsonPrimitive("4-8"))
            put("cMaxReuseTimes", JsonPrimitive("32-64"))
            put("hMaxRequestTimes", JsonPrimitive("200-400"))
            put("hMaxReusableSecs", JsonPrimitive("60-180"))
            put("hKeepAlivePeriod", 0)
        }
    }

    // Binding port 0 on loopback lets the OS hand out a free port.
    private fun ephemeral(): Int = ServerSocket(
        0, 1, InetAddress.getByName("127.0.0.1")
    ).use { it.localPort }

    /**
     * Returns true when a loopback socket can bind the port and close. Any exception while binding
     * counts as busy.
     */
    private fun free(port: Int): Boolean = runCatching {
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close()
    }.isSuccess

    /**
     * IOException can come from ephemeral. Ports are picked again on each call, so call this
     * before building the configs.
     */
    @Throws(IOException::class)
    fun pickPorts() {
        CARRIER_PORT = ephemeral()
        LAYER_PORT = ephemeral()
        // Two ephemeral binds can return the same number, so the layer port is redrawn until it
        // differs from the carrier port.
        while (LAYER_PORT == CARRIER_PORT) LAYER_PORT = ephemeral()
        // The fixed 1080/1081 pair is kept only if both are free. If only one is busy, both move
        // to ephemeral ports so SOCKS and HTTP change together.
        if (free(1080) && free(1081)) {
            SOCKS_PORT = 1080; HTTP_PORT = 1081
        } else {
            val socks = ephemeral()
            var http = ephemeral()
            // Redraws the HTTP port so it never matches the SOCKS port.
            while (http == socks) http = ephemeral()
            SOCKS_PORT = socks
            HTTP_PORT = http
            Log.w("FendeNixVpn", "local ports 1080/1081 are taken by another app, " +
                "using $socks/$http")
        }
    }
}
