package jp.evvetro.android.network.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.evvetro.android.util.HexUtil;

import org.junit.Test;

/**
 * The signer's canonical request, string to sign and signature against the two S3 examples the
 * AWS Signature Version 4 specification publishes (GET Object with a Range header, GET Bucket
 * with max-keys=2&prefix=J; example credentials, 20130524T000000Z, us-east-1).
 */
public class PPAWS4SignerTest {
    private static final String SECRET = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY";
    private static final String EMPTY_HASH = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    /** Drives the base class's steps in the order PPAWS4SignerForAuthorizationHeader takes them. */
    private static final class Signer extends PPAWS4SignerBase {
        String canonicalRequest;
        String stringToSign;

        Signer(String url) throws Exception {
            super(new URL(url), "GET", "s3", "us-east-1");
        }

        String sign(Map<String, String> headers, Map<String, String> query) {
            String names = canonicalizeHeaderNames(headers);
            canonicalRequest = buildCanonicalRequest(getEndpointUrl(), getHttpMethod(),
                    canonicalizeQueryParameters(query), names, canonicalizeHeaders(headers), EMPTY_HASH);
            stringToSign = buildStringToSign("AWS4", "HMAC-SHA256", "20130524T000000Z",
                    "20130524/us-east-1/s3/aws4_request", canonicalRequest);
            byte[] key = signHmac("20130524", ("AWS4" + SECRET).getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            key = signHmac(getRegionName(), key, "HmacSHA256");
            key = signHmac(getServiceName(), key, "HmacSHA256");
            key = signHmac("aws4_request", key, "HmacSHA256");
            return HexUtil.bytesToHex(signHmac(stringToSign, key, "HmacSHA256"));
        }
    }

    private static Map<String, String> headers(String... extra) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Host", "examplebucket.s3.amazonaws.com");
        headers.put("x-amz-date", "20130524T000000Z");
        headers.put("x-amz-content-sha256", EMPTY_HASH);
        for (int i = 0; i < extra.length; i += 2) {
            headers.put(extra[i], extra[i + 1]);
        }
        return headers;
    }

    @Test
    public void publishedExamplesSignAlike() throws Exception {
        Signer object = new Signer("https://examplebucket.s3.amazonaws.com/test.txt");
        assertEquals("f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
                object.sign(headers("Range", "bytes=0-9"), new HashMap<String, String>()));
        assertEquals("GET\n/test.txt\n\nhost:examplebucket.s3.amazonaws.com\nrange:bytes=0-9\n"
                + "x-amz-content-sha256:" + EMPTY_HASH + "\nx-amz-date:20130524T000000Z\n\n"
                + "host;range;x-amz-content-sha256;x-amz-date\n" + EMPTY_HASH, object.canonicalRequest);
        assertEquals("AWS4-HMAC-SHA256\n20130524T000000Z\n20130524/us-east-1/s3/aws4_request\n"
                + "7344ae5b7ee6c3e7e6b0fe0640412a37625d1fbfff95c48bbb2dc43964946972", object.stringToSign);

        // No path signs as "/", and the query is encoded and sorted by name.
        Signer bucket = new Signer("https://examplebucket.s3.amazonaws.com?max-keys=2&prefix=J");
        Map<String, String> query = new HashMap<>();
        query.put("prefix", "J");
        query.put("max-keys", "2");
        assertEquals("34b48302e7b5fa45bde8084f4b7868a86f0a534bc59db6670ed5711ef69dc6f7", bucket.sign(headers(), query));
        assertTrue(bucket.canonicalRequest.startsWith("GET\n/\nmax-keys=2&prefix=J\nhost:"));
    }
}
