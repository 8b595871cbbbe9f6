package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the obfuscated background loader of a newer support library, as FileListLoader
 * calls it, handed on to the served r7 AsyncTaskLoader: d() is the load run in the background,
 * f() runs when loading starts, r() marks the content changed, q() takes that mark, m() loads now.
 */
public abstract class a_2 extends AsyncTaskLoader<Object> {

    public a_2(Context context) {
        super(context);
    }

    public abstract Object d();

    protected void f() {
    }

    @Override
    public Object loadInBackground() {
        return d();
    }

    @Override
    protected void onStartLoading() {
        f();
    }

    public void r() {
        onContentChanged();
    }

    public boolean q() {
        return takeContentChanged();
    }

    public void m() {
        forceLoad();
    }
}
