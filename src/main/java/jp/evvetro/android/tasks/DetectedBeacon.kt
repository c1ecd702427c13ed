package jp.evvetro.android.tasks

/** The beacon session task's name for a dated battery value. */
typealias DetectedBeacon = DatedValue
