package jp.evvetro.android.network.aws

import android.text.TextUtils
import jp.evvetro.android.util.HexUtil
import jp.evvetro.android.util.Logger
import java.net.URL
import java.util.Date

/**
 * Signs one request with AWS Signature Version 4 and returns the value for the Authorization
 * header.
 */
internal class PPAWS4SignerForAuthorizationHeader(
    endpointUrl: URL,
    httpMethod: String,
    serviceName: String,
    regionName: String
) :
    PPAWS4SignerBase(endpointUrl, httpMethod, serviceName, regionName) {
    /**
     * Computes an AWS4 signature for a request, ready for inclusion as an
     * 'Authorization' header.
     *
     * @param headers
     * The request headers; 'Host' and 'X-Amz-Date' will be added to
     * this set.
     * @param queryParameters
     * Any query parameters that will be added to the endpoint.
     * @param bodyHash
     * Hash of the request body content.
     * @param awsAccessKey
     * The user's AWS Access Key.
     * @param awsSecretKey
     * The user's AWS Secret Key.
     * @param sessionToken
     * The session token; added as 'x-amz-security-token' when not empty.
     * @return The computed authorization string for the request. This value
     * needs to be set as the header 'Authorization' on the subsequent
     * HTTP request.
     */
    fun computeSignature(
        headers: MutableMap<String, String>,
        queryParameters: Map<String, String>,
        bodyHash: String,
        awsAccessKey: String,
        awsSecretKey: String,
        sessionToken: String
    ): String {
        // One Date feeds both x-amz-date and the scope date stamp, so the two cannot fall on
        // different days around midnight.
        val now = Date()
        val dateTimeStamp = dateTimeFormat.format(now)

        // Setup required headers

        headers["x-amz-date"] = dateTimeStamp

        // Extract the 'host' header to use for signing
        var hostHeader = endpointUrl.host
        val port = endpointUrl.port
        // URL.port is -1 when no port is written in the URL, so only an explicit port is appended,
        // e.g. host plus 8443 gives "host:8443".
        if (port > -1) {
            hostHeader += ":$port"
        }
        // These headers are written into the caller's map, so the request must send exactly this
        // map or the signature will not match.
        headers["Host"] = hostHeader

        // Include x-amz-security-token header if a session token is given
        if (!TextUtils.isEmpty(sessionToken)) {
            // The token must be added before canonicalizing so that it is listed in SignedHeaders
            // and covered by the signature.
            headers["x-amz-security-token"] = sessionToken
        }

        // Canonicalize the request
        val canonicalHeaderNames =
            canonicalizeHeaderNames(headers)
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- Canonicalized HeaderNames ---------")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] $canonicalHeaderNames")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] -------------------------------------")
        val canonicalHeaders =
            canonicalizeHeaders(headers)
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- Canonicalized Headers ---------")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] $canonicalHeaders")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] -------------------------------------")
        // canonicalQueryString
        val canonicalQueryString =
            canonicalizeQueryParameters(
                queryParameters
            )
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- Query Parameters ---------")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] $canonicalQueryString")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] -------------------------------------")
        // build Canonical Request
        val canonicalRequest = buildCanonicalRequest(
            endpointUrl,
            httpMethod,
            canonicalQueryString,
            canonicalHeaderNames,
            canonicalHeaders,
            bodyHash
        )
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- Canonical request ---------")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] $canonicalRequest")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] -------------------------------------")

        // build string to Sign
        val dateStamp = dateStampFormat.format(now)
        // The scope fields must match the key-derivation inputs below: date stamp, region,
        // service, then "aws4_request".
        val scope = "$dateStamp/$regionName/$serviceName/aws4_request"
        val stringToSign = buildStringToSign(
            "AWS4", "HMAC-SHA256",
            dateTimeStamp, scope, canonicalRequest
        )
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] --------- String to sign ---------")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] $stringToSign")
        Logger.instance.logDebug("[PPAWS4SignerForAuthorizationHeader][computeSignature] ----------------------------------")

        // Compute the signing key
        val kSecret = ("AWS4" + awsSecretKey)
        // Each HMAC is keyed by the previous result, so the order date, region, service,
        // "aws4_request" cannot change.
        val kDate = signHmac(dateStamp, kSecret.toByteArray(), "HmacSHA256")
        val kRegion = signHmac(
            regionName,
            kDate, "HmacSHA256"
        )
        val kService = signHmac(
            serviceName,
            kRegion, "HmacSHA256"
        )
        val kSigning = signHmac("aws4_request", kService, "HmacSHA256")


        val signature = signHmac(stringToSign, kSigning, "HmacSHA256")

        // Build the authorization header
        val credential = "Credential=" + awsAccessKey + "/" + scope
        val signedHeaders = "SignedHeaders=$canonicalHeaderNames"
        val signatureHeader = "Signature=" + HexUtil.bytesToHex(signature)
        // Result shape: "AWS4-HMAC-SHA256 Credential=<key>/<scope>, SignedHeaders=<names>,
        // Signature=<hex>".
        return "AWS4" + "-" + "HMAC-SHA256" + " " + credential + ", " + signedHeaders + ", " + signatureHeader
    }
}
