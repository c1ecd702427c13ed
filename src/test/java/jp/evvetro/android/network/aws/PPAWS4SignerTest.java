package jp.evvetro.android.network.aws;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's signer, as the requests use it, against the two S3 examples the AWS Signature
 * Version 4 specification publishes (GET Object with a Range header, GET Bucket with
 * max-keys=2&prefix=J; example credentials, 20130524T000000Z, us-east-1).
 */
@RunWith(RobolectricTestRunner.class)
public class PPAWS4SignerTest {
    private static final String ACCESS_KEY = "AKIAIOSFODNN7EXAMPLE";
    private static final String SECRET = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY";
    private static final String EMPTY_HASH = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    /** The signer stamps the time it signs at; the examples' time is written in its formats. */
    private static String sign(String url, Map<String, String> headers, Map<String, String> query) throws Exception {
        PPAWS4SignerForAuthorizationHeader signer =
                new PPAWS4SignerForAuthorizationHeader(new URL(url), "GET", "s3", "us-east-1");
        signer.getDateTimeFormat().applyPattern("'20130524T000000Z'");
        signer.getDateStampFormat().applyPattern("'20130524'");
        headers.put("x-amz-content-sha256", EMPTY_HASH);
        return signer.computeSignature(headers, query, EMPTY_HASH, ACCESS_KEY, SECRET, "");
    }

    @Test
    public void publishedExamplesSignAlike() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Range", "bytes=0-9");
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
                        + "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
                        + "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
                sign("https://examplebucket.s3.amazonaws.com/test.txt", headers, new HashMap<String, String>()));
        assertEquals("examplebucket.s3.amazonaws.com", headers.get("Host"));
        assertEquals("20130524T000000Z", headers.get("x-amz-date"));

        // No path signs as "/", and the query is encoded and sorted by name.
        Map<String, String> query = new HashMap<>();
        query.put("prefix", "J");
        query.put("max-keys", "2");
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
                        + "SignedHeaders=host;x-amz-content-sha256;x-amz-date, "
                        + "Signature=34b48302e7b5fa45bde8084f4b7868a86f0a534bc59db6670ed5711ef69dc6f7",
                sign("https://examplebucket.s3.amazonaws.com?max-keys=2&prefix=J", new HashMap<String, String>(), query));
    }
}
