package g.l.b;

/** Kotlin's DefaultConstructorMarker under a second shortened name. */
public final class c_2 {
    private c_2() {
    }
}
