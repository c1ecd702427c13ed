package g.l.b;

/** Kotlin's DefaultConstructorMarker under the package name the SDK's Java classes use. */
public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
