package g.l.b;

/**
 * Kotlin's kotlin.jvm.internal.Intrinsics under the shortened names that the SDK's Java classes
 * call; each member hands on to kotlin-stdlib.
 */
public class Intrinsics {

    /** checkParameterIsNotNull */
    public static void f(Object value, String name) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
    }

    /** checkExpressionValueIsNotNull */
    public static void b(Object value, String expression) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** throwNpe */
    public static void j() {
        kotlin.jvm.internal.Intrinsics.throwNpe();
    }

    public static boolean a(Object first, Object second) {
        return kotlin.jvm.internal.Intrinsics.areEqual(first, second);
    }

    public static boolean areEqual(Object first, Object second) {
        return kotlin.jvm.internal.Intrinsics.areEqual(first, second);
    }
}
