package jp.evvetro.android.network.aws

import jp.evvetro.android.util.HexUtil
import jp.evvetro.android.util.UrlUtil
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.SimpleTimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The parts of AWS Signature Version 4 (the public specification) that every signer shares: the
 * canonical request, the string to sign and the HMAC. Subclasses decide where the signature goes.
 */
internal abstract class PPAWS4SignerBase(
    protected val endpointUrl: URL,
    protected val httpMethod: String,
    protected val serviceName: String,
    protected val regionName: String
) {
    // x-amz-date and the scope date are UTC.
    protected val dateTimeFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
        timeZone = SimpleTimeZone(0, "UTC")
    }
    protected val dateStampFormat = SimpleDateFormat("yyyyMMdd", Locale.US).apply {
        timeZone = SimpleTimeZone(0, "UTC")
    }

    /** Header names, lower-cased and sorted, joined by ";" (the SignedHeaders value). */
    protected fun canonicalizeHeaderNames(headers: Map<String, String>): String {
        return headers.keys.map { it.lowercase(Locale.US) }.sorted().joinToString(";")
    }

    /** One "name:value\n" line per header, in name order; values trimmed, inner spaces collapsed. */
    protected fun canonicalizeHeaders(headers: Map<String, String>): String {
        val sorted = headers.entries.sortedBy { it.key.lowercase(Locale.US) }
        val builder = StringBuilder()
        for ((name, value) in sorted) {
            builder.append(name.lowercase(Locale.US).replace("\\s+".toRegex(), " "))
                .append(":")
                .append(value.trim().replace("\\s+".toRegex(), " "))
                .append("\n")
        }
        return builder.toString()
    }

    /** Names and values URI-encoded, sorted by name then value, joined by "&". */
    protected fun canonicalizeQueryParameters(parameters: Map<String, String>): String {
        return parameters.entries
            .map { urlEncode(it.key, false) to urlEncode(it.value, false) }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { it.first + "=" + it.second }
    }

    protected fun buildCanonicalRequest(
        endpoint: URL,
        httpMethod: String,
        queryParameters: String,
        canonicalizedHeaderNames: String,
        canonicalizedHeaders: String,
        bodyHash: String
    ): String {
        return httpMethod + "\n" +
            canonicalizedResourcePath(endpoint) + "\n" +
            queryParameters + "\n" +
            canonicalizedHeaders + "\n" +
            canonicalizedHeaderNames + "\n" +
            bodyHash
    }

    protected fun buildStringToSign(
        scheme: String,
        algorithm: String,
        dateTime: String,
        scope: String,
        canonicalRequest: String
    ): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(canonicalRequest.toByteArray(Charsets.UTF_8))
        return "$scheme-$algorithm\n$dateTime\n$scope\n" + HexUtil.bytesToHex(hash)
    }

    protected fun signHmac(data: String, key: ByteArray, algorithm: String): ByteArray {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key, algorithm))
        return mac.doFinal(data.toByteArray(Charsets.UTF_8))
    }

    /** The URL's path encoded once, slashes kept; "/" for an empty path (S3 does not normalize). */
    private fun canonicalizedResourcePath(endpoint: URL): String {
        val path = endpoint.path
        if (path.isNullOrEmpty()) {
            return "/"
        }
        val encoded = urlEncode(URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"), true)
        return if (encoded.startsWith("/")) encoded else "/$encoded"
    }

    /** Every byte but A-Z a-z 0-9 - _ . ~ percent-encoded; "/" too unless keepPathSlash. */
    private fun urlEncode(value: String, keepPathSlash: Boolean): String {
        return UrlUtil.INSTANCE.encodeUrl(value, keepPathSlash)
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")
    }
}
