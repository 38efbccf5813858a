/*
 * Hashes and checks numeric PINs using a random salt and iterated SHA-256. hashPin checks the
 * format, draws a 16-byte salt, and returns both salt and digest as lowercase hex. verifyPin
 * recomputes the digest from a stored salt and compares it with the stored hash.
 */
package com.melrovo.signage.domain

import java.security.MessageDigest
import java.security.SecureRandom

object PinHasher {
    private val secureRandom = SecureRandom()
    /**
     * Accepts only 4 to 8 ASCII digits: "0420" passes, "12a4" fails.
     */
    private val pinRegex = Regex("^[0-9]{4,8}$")

    fun isValidPinFormat(pin: String): Boolean = pinRegex.matches(pin)

    fun hashPin(pin: String): HashedPin {
        require(isValidPinFormat(pin)) { "PIN deve conter entre 4 e 8 dígitos numéricos." }
        val saltBytes = ByteArray(16)
        secureRandom.nextBytes(saltBytes)
        val salt = saltBytes.toHex()
        val digest = computeDigest(salt, pin)
        return HashedPin(salt, digest)
    }

    fun verifyPin(pin: String, salt: String?, expectedHash: String?): Boolean {
        // A missing or blank stored salt or hash always fails verification.
        if (salt.isNullOrBlank() || expectedHash.isNullOrBlank()) return false
        val actual = computeDigest(salt, pin)
        return MessageDigest.isEqual(
            actual.toByteArray(Charsets.UTF_8),
            expectedHash.toByteArray(Charsets.UTF_8)
        )
    }

    private fun computeDigest(salt: String, pin: String): String {
        val digestAlgorithm = MessageDigest.getInstance("SHA-256")
        val input = "$salt:$pin".toByteArray(Charsets.UTF_8)
        var hashed = digestAlgorithm.digest(input)
        // Each round hashes the salt bytes followed by the previous round's digest.
        repeat(4_096) {
            digestAlgorithm.reset()
            digestAlgorithm.update(salt.toByteArray(Charsets.UTF_8))
            hashed = digestAlgorithm.digest(hashed)
        }
        return hashed.toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { byte ->
        "%02x".format(byte)
    }
}
