package g.l.b;

/** Kotlin's TypeIntrinsics under the shortened names that the SDK's Java classes call. */
public class TypeIntrinsics {

    /** isMutableList */
    public static boolean b(Object value) {
        return kotlin.jvm.internal.TypeIntrinsics.isMutableList(value);
    }
}
