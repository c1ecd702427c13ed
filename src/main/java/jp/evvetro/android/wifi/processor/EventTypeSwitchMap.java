/*
 * Holds three int tables, each mapping a DetectionEventType ordinal to a case number: index 0 to
 * 1, 1 to 2 and 2 to 3. A switch reads a table at the event's ordinal and then branches on that
 * case number; for example, SIGHT at ordinal 1 gives case 2.
 */
package jp.evvetro.android.wifi.processor;

import jp.evvetro.android.session.DetectionEventType;

// Maps event type ordinals to the case indices used by switches over the event type.
public final class EventTypeSwitchMap {
    /**
     * The three tables have identical contents, so code using any of them sees the same case
     * numbers.
     */
    public static final int[] $SwitchMap$jp$evvetro$android$session$DetectionEventType;
    public static final int[] $SwitchMap$jp$evvetro$android$session$DetectionEventType$;
    public static final int[] $SwitchMap$jp$evvetro$android$session$DetectionEventType$$;

    static {
        // The values() result is discarded, and only the enum class is loaded.
        DetectionEventType.values();
        $SwitchMap$jp$evvetro$android$session$DetectionEventType = new int[3];
        DetectionEventType arrive = DetectionEventType.ARRIVE;
        // The index is a fixed literal, not arrive.ordinal(). If the enum constants were
        // reordered, events would reach the wrong case, and a fourth constant would cause
        // ArrayIndexOutOfBoundsException.
        $SwitchMap$jp$evvetro$android$session$DetectionEventType[0] = 1;
        DetectionEventType sight = DetectionEventType.SIGHT;
        $SwitchMap$jp$evvetro$android$session$DetectionEventType[1] = 2;
        DetectionEventType depart = DetectionEventType.DEPART;
        $SwitchMap$jp$evvetro$android$session$DetectionEventType[2] = 3;
        DetectionEventType.values();
        $SwitchMap$jp$evvetro$android$session$DetectionEventType$ = new int[3];
        $SwitchMap$jp$evvetro$android$session$DetectionEventType$[0] = 1;
        $SwitchMap$jp$evvetro$android$session$DetectionEventType$[1] = 2;
        $SwitchMap$jp$evvetro$android$session$DetectionEventType$[2] = 3;
        DetectionEventType.values();
        $SwitchMap$jp$evvetro$android$session$DetectionEventType$$ = new int[3];
        $SwitchMap$jp$evvetro$android$session$DetectionEventType$$[0] = 1;
        $SwitchMap$jp$evvetro$android$session$DetectionEventType$$[1] = 2;
        $SwitchMap$jp$evvetro$android$session$DetectionEventType$$[2] = 3;
    }
}
