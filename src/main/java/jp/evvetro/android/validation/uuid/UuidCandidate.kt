package jp.evvetro.android.validation.uuid

/**
 * The form a stored UUID must have to be used: UUID.toString()'s 8-4-4-4-12 hex digits.
 */
class UuidCandidate {
    val pattern: String = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
}
