package swiss.cybetower.connect.desktop

import swiss.cybetower.connect.core.store.ConfigCipher
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM under the key that [key] gives at each call. A sealed blob is the random 96-bit IV
 * followed by the ciphertext and its 128-bit tag.
 */
class AesGcmCipher(private val key: () -> ByteArray) : ConfigCipher {
    private val random = SecureRandom()

    override fun seal(plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain)
    }

    override fun open(sealed: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, sealed.copyOfRange(0, 12)).doFinal(sealed, 12, sealed.size - 12)

    private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, iv))
    }
}
