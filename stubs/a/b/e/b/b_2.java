package a.b.e.b;

/**
 * Stand-in for the obfuscated argument check of an outside reactive library: a(value, message)
 * returns the value, or throws NullPointerException with the message when it is null.
 */
public final class b_2 {

    private b_2() {
    }

    public static <T> T a(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
