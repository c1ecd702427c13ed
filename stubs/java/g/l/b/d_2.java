package g.l.b;

/** Kotlin's Intrinsics under a second shortened name. */
public class d_2 extends Intrinsics {
}
