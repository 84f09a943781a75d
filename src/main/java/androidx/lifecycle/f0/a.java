/*
 * Holds a single public static final int constant, fixed at compile time.
 */
package androidx.lifecycle.f0;

public final class a {
    public static final int a = 2131297747;
}
