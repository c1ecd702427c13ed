/*
 * Computes which items to add and which to remove when moving from one tracked list to a target
 * list.
 */
package jp.evvetro.android.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CollectionUtil
 *
 */
public final class CollectionUtil {

    /**
     * instance
     */
    public static final CollectionUtil instance = new CollectionUtil();

    private CollectionUtil() {

    }

    /**
     * トークンの差分を抽出する
     *
     * @param trackingTokenList 検出中のトークンリスト
     * @param targetTokenList   対象のトークンリスト
     * @param retAddList            差分の追加リスト格納用
     * @param retRemoveList         差分の除外リスト格納用
     * @return なし
     */
    public final <E> void computeDiff(List<? extends E> trackingTokenList, List<? extends E> targetTokenList, List<E> retAddList, List<E> retRemoveList) {
        
        // A null list counts as empty; both inputs are copied into sets, so duplicates collapse
        // and output order follows the sets, not the inputs.
        Set<E> trackingTokenSet = null;
        if (trackingTokenList != null) {
            trackingTokenSet = new HashSet<>(trackingTokenList);
        } else {
            trackingTokenSet = new HashSet<E>();
        }


        Set<E> targetTokenSet = null;
        if (targetTokenList != null) {
            targetTokenSet = new HashSet<>(targetTokenList);
        } else {
            targetTokenSet = new HashSet<E>();
        }

        //追加差分を抽出
        for (E ele : targetTokenSet) {
            // Example: tracking [A, B] and target [B, C] adds C, and A, left in the tracking set,
            // is removed. The result lists are appended to, not cleared, and must not be null.
            if (trackingTokenSet.contains(ele)) {
                trackingTokenSet.remove(ele);
            } else {
                retAddList.add(ele);
            }
        }

        //追加されたリストを除いた残り要素を除外対象とする
        retRemoveList.addAll(trackingTokenSet);
    }
}
