package swiss.cybetower.connect.desktop.ui

import swiss.cybetower.connect.desktop.WgConfig
import java.security.KeyPairGenerator
import java.util.Base64

/** A WireGuard (X25519) key pair made on this computer; only [publicKey] is sent to the platform. */
class DeviceKey private constructor(val publicKey: String, private val privateKey: String) {

    /** The platform's config completed with this computer's private key. */
    fun complete(config: String): String =
        WgConfig.parse(config).let { it.copy(iface = it.iface.copy(privateKey = privateKey)) }.toText()

    companion object {
        fun generate(): DeviceKey {
            val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            // The raw 32-byte keys end both the X.509 and the PKCS#8 encodings.
            fun raw(b: ByteArray) = Base64.getEncoder().encodeToString(b.copyOfRange(b.size - 32, b.size))
            return DeviceKey(raw(pair.public.encoded), raw(pair.private.encoded))
        }
    }
}
