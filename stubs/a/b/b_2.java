package a.b;

/**
 * Stand-in for the obfuscated single-value source of an outside reactive library, as
 * EqualizerController.getEnabled() builds it: it yields one value, read by blockingGet().
 */
public abstract class b_2<T> {

    protected abstract T value() throws Exception;

    /** Works out the value on the calling thread; a failure is thrown unchecked. */
    public final T blockingGet() {
        try {
            return value();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
