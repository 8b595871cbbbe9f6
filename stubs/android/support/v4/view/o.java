package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for an obfuscated view helper of a newer support library than the served r7:
 * c(view) asks for a redraw on the next animation frame.
 */
public final class o {

    private o() {
    }

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
