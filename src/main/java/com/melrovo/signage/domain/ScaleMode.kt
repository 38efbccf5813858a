package com.melrovo.signage.domain

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name, so renaming a constant invalidates stored values.
 */
@Serializable
enum class ScaleMode {
    /** Вписать в области без искажений (поля по краям). */
    CONTAIN,
    /** Заполнить область без искажений (обрезка по краям). */
    COVER,
    /** Растянуть до размеров области. */
    STRETCH
}
