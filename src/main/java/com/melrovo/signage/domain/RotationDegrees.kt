package com.melrovo.signage.domain

object RotationDegrees {
    val VALID: Set<Int> = setOf(0, 90, 180, 270)

    /** Riporta i gradi in 0..359: clampa a 0 se non è un multiplo di 90. */
    fun normalize(degrees: Int): Int {
        // Double modulo brings negatives into range: -90 becomes 270, 450 becomes 90.
        val mod = ((degrees % 360) + 360) % 360
        return if (mod in VALID) mod else 0
    }

    /** Prossimo valore, avanzando di 90 gradi. */
    fun next(degrees: Int): Int = when (normalize(degrees)) {
        0 -> 90
        90 -> 180
        180 -> 270
        else -> 0
    }
}
