package com.melrovo.signage.domain

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory хранилище session-токенов админ-сессии.
 *
 *  - выдаёт токены из 32 случайных байт (64 hex-символа) через SecureRandom;
 *  - не логирует токен;
 *  - хранит токен вместе с моментом истечения;
 *  - токен валиден в пределах TTL (по умолчанию 24 ч);
 *  - revokeAll() удаляет все токены.
 *
 * Класс thread-safe: токены хранятся в ConcurrentHashMap.
 */
class SessionTokenStore(
    private val ttlMs: Long = 24L * 60 * 60 * 1000,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    private val tokens = ConcurrentHashMap<String, Long>()
    private val secureRandom = SecureRandom()

    fun issueToken(): String {
        // Sweeps expired entries on each issue so tokens never checked again do not pile up.
        purgeExpired()
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        val token = bytes.joinToString(separator = "") { "%02x".format(it) }
        // Stores the absolute expiry instant in nowProvider milliseconds.
        tokens[token] = nowProvider() + ttlMs
        return token
    }

    fun isValid(token: String?): Boolean {
        if (token.isNullOrBlank()) return false
        val expiry = tokens[token] ?: return false
        // A token is still valid at exactly its expiry instant, matching the purgeExpired
        // boundary.
        if (nowProvider() > expiry) {
            tokens.remove(token)
            return false
        }
        return true
    }

    fun revoke(token: String?) {
        if (!token.isNullOrBlank()) tokens.remove(token)
    }

    fun revokeAll() {
        tokens.clear()
    }

    private fun purgeExpired() {
        val now = nowProvider()
        tokens.entries.removeIf { it.value < now }
    }
}
