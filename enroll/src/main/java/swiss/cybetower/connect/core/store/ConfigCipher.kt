package swiss.cybetower.connect.core.store

/** Seals a tunnel config at rest and opens it again. */
interface ConfigCipher {
    fun seal(plain: ByteArray): ByteArray
    fun open(sealed: ByteArray): ByteArray
}

/** Gives the cipher for a tunnel: [device] for always-on ones, [auth] for protected ones. */
interface CipherProvider {
    fun device(): ConfigCipher
    fun auth(timeoutSeconds: Int): ConfigCipher
}
