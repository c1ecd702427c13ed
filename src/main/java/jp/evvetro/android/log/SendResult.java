/*
 * Immutable result of a send, pairing the ids that succeeded and failed with a result string. The
 * constructor stores the given lists without copying, so later changes to them show through the
 * getters.
 */
package jp.evvetro.android.log;

import java.util.List;

public final class SendResult {
    private final List<Long> failureIds;
    private final String resultText;
    private final List<Long> successIds;

    public SendResult(List<Long> successList, List<Long> failureList, String resultStr) {
        this.successIds = successList;
        this.failureIds = failureList;
        this.resultText = resultStr;
    }

    public final List<Long> getSuccessIds() {
        return this.successIds;
    }

    public final List<Long> getFailureIds() {
        return this.failureIds;
    }

    public final String getResultText() {
        return this.resultText;
    }

}
