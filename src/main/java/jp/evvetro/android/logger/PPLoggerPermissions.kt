package jp.evvetro.android.logger

import jp.evvetro.android.util.PackageUtil

/**
 * The logger's permission checks are the SDK's own PackageUtil.hasPermission.
 */
typealias PPLoggerPermissions = PackageUtil
