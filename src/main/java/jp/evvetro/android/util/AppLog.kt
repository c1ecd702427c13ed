package jp.evvetro.android.util

// The logger module names the SDK's Logger this way.
typealias AppLog = Logger
