package a.b.f;

import a.b.b_2;

/**
 * Stand-in for the obfuscated assembly hook of an outside reactive library: no hook is installed,
 * so a(source) hands the source back unchanged.
 */
public final class a_2 {

    private a_2() {
    }

    public static <T> b_2<T> a(b_2<T> source) {
        return source;
    }
}
