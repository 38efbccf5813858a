package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant invalidates stored values.
 */
@Serializable
enum class StandbyMode {
    /** Часы и QR-код. */
    CLOCK_QR,
    /** Чисто чёрный экран. */
    BLACK
}
