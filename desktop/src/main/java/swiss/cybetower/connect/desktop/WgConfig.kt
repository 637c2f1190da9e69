/*
 * Reads and writes WireGuard config text so the app can change a few fields without losing the
 * rest. parse first splits the text into [Interface] and [Peer] sections of numbered key/value
 * lines. readInterface and readPeer then fold each section into its data class, putting every key
 * they do not model into other, in file order. toText writes the same shape back, with known keys
 * first and kept ones after. Comments and blank lines are dropped on the way in, so a round trip
 * keeps the keys but not the layout.
 */
package swiss.cybetower.connect.desktop

/** A WireGuard .conf: the fields the app reads or edits, and every other key kept as read. */
data class WgConfig(val iface: Interface, val peers: List<Peer>) {
    data class Interface(
        val privateKey: String?,
        val addresses: List<String>,
        val dns: List<String>,
        val mtu: Int?,
        val other: List<Pair<String, String>> = emptyList(),
    )

    data class Peer(
        val publicKey: String,
        val endpoint: String,
        val allowedIps: List<String>,
        val keepalive: Int?,
        val other: List<Pair<String, String>> = emptyList(),
    )

    /** A line of the file could not be read; [line] counts from 1. */
    class ParseException(val line: Int, message: String) : Exception(message)

    fun toText(): String = buildString {
        fun put(k: String, v: Any?) {
            if (v != null && v != "" && v != emptyList<String>()) append("$k = ${if (v is List<*>) v.joinToString(", ") else v}\n")
        }
        append("[Interface]\n")
        put("PrivateKey", iface.privateKey)
        put("Address", iface.addresses)
        put("DNS", iface.dns)
        put("MTU", iface.mtu)
        /**
         * Kept keys are written after the known ones, so their place relative to those can differ
         * from the source file.
         */
        iface.other.forEach { (k, v) -> put(k, v) }
        for (p in peers) {
            append("\n[Peer]\n")
            put("PublicKey", p.publicKey)
            put("Endpoint", p.endpoint)
            put("AllowedIPs", p.allowedIps)
            put("PersistentKeepalive", p.keepalive)
            p.other.forEach { (k, v) -> put(k, v) }
        }
    }

    companion object {
        fun parse(text: String): WgConfig {
            // Each section is read as its key/value lines first, then turned into its fields.
            val sections = mutableListOf<Pair<String, MutableList<Triple<Int, String, String>>>>()
            text.lines().forEachIndexed { i, raw ->
                val line = raw.substringBefore('#').trim()
                // The order of these checks matters. A key above every section passes the '='
                // check and then fails as "key outside a section" on its own line. The split below
                // uses the first '=', so Base64 padding stays in the value: "PublicKey = abc="
                // gives the value abc=.
                when {
                    line.isEmpty() -> {}
                    // Headers match in any case and are stored lowercased, which is the form the
                    // filters below compare against.
                    line.equals("[Interface]", true) || line.equals("[Peer]", true) ->
                        sections += line.lowercase() to mutableListOf()
                    line.startsWith("[") -> throw ParseException(i + 1, "unknown section $line")
                    '=' !in line -> throw ParseException(i + 1, "expected key = value")
                    sections.isEmpty() -> throw ParseException(i + 1, "key outside a section")
                    else -> sections.last().second += Triple(i + 1, line.substringBefore('=').trim(), line.substringAfter('=').trim())
                }
            }
            val ifaces = sections.filter { it.first == "[interface]" }
            if (ifaces.size != 1) throw ParseException(1, "expected one [Interface] section")
            // Peers keep file order, and a config with no peer is accepted.
            return WgConfig(readInterface(ifaces[0].second), sections.filter { it.first == "[peer]" }.map { readPeer(it.second) })
        }

        /**
         * Splits a comma list and drops blanks, so "a, ,b" gives [a, b].
         */
        private fun list(v: String) = v.split(',').map { it.trim() }.filter { it.isNotEmpty() }

        private fun number(l: Triple<Int, String, String>) =
            l.third.toIntOrNull() ?: throw ParseException(l.first, "${l.second} is not a number")

        private fun readInterface(lines: List<Triple<Int, String, String>>): Interface {
            var c = Interface(null, emptyList(), emptyList(), null)
            // Key names match in any case. Repeated Address or DNS lines add up, while a repeated
            // PrivateKey or MTU keeps the last value. Unknown keys keep their spelling and order.
            for (l in lines) c = when (l.second.lowercase()) {
                "privatekey" -> c.copy(privateKey = l.third)
                "address" -> c.copy(addresses = c.addresses + list(l.third))
                "dns" -> c.copy(dns = c.dns + list(l.third))
                "mtu" -> c.copy(mtu = number(l))
                else -> c.copy(other = c.other + (l.second to l.third))
            }
            return c
        }

        private fun readPeer(lines: List<Triple<Int, String, String>>): Peer {
            // Peer keys fold the same way. A peer without PublicKey or Endpoint keeps an empty
            // string there, which toText then leaves out.
            var p = Peer("", "", emptyList(), null)
            for (l in lines) p = when (l.second.lowercase()) {
                "publickey" -> p.copy(publicKey = l.third)
                "endpoint" -> p.copy(endpoint = l.third)
                "allowedips" -> p.copy(allowedIps = p.allowedIps + list(l.third))
                "persistentkeepalive" -> p.copy(keepalive = number(l))
                else -> p.copy(other = p.other + (l.second to l.third))
            }
            return p
        }
    }
}
