/*
 * Pairs a salt string with its hash as one immutable value.
 */
package com.melrovo.signage.domain

data class HashedPin(val salt: String, val hash: String)
