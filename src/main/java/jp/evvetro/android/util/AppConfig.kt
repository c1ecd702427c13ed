package jp.evvetro.android.util

// The request code names AppMeta's manifest flags (isS3AuthDisuseFlag) under this name too.
internal typealias AppConfig = AppMeta
