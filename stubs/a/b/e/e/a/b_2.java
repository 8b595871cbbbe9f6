package a.b.e.e.a;

import java.util.concurrent.Callable;

/**
 * Stand-in for the obfuscated "single value from a Callable" of an outside reactive library: the
 * value is the Callable's result, worked out each time it is read.
 */
public final class b_2<T> extends a.b.b_2<T> {

    private final Callable<? extends T> callable;

    public b_2(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    protected T value() throws Exception {
        return callable.call();
    }
}
