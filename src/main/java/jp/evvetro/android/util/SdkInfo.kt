package jp.evvetro.android.util

/**
 * The SDK's version and platform as its logs report them ("ver", "os"); the version is the one
 * PackageUtil.updatePpsdkVersion records.
 */
object SdkInfo {
    @JvmField
    val instance: SdkInfo = this

    const val sdkVersion: String = "1.26.00"

    fun getSdkVersion(): String = sdkVersion

    fun getPlatformName(): String = "android"
}
