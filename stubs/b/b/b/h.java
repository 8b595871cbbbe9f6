package b.b.b;

/**
 * Stand-in for the obfuscated Kotlin runtime null-check class that StartActivity and FeatureLogger
 * call: b(value, name) throws when a value that must not be null is null.
 */
public final class h {

    private h() {
    }

    public static void b(Object value, String name) {
        if (value == null) {
            throw new IllegalStateException(name + " must not be null");
        }
    }
}
