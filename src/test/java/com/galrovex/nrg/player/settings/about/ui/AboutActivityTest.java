/*
 * Robolectric test that starts the About screen, opens each of its pages by clicking the matching
 * list row, and checks the text each page shows. open finds the row whose item equals a string
 * resource, clicks it, checks that the started intent targets the expected class, and builds that
 * page from the same intent. text gathers the visible text of a page by walking its view tree with
 * collect. The version history page is checked through its expandable list adapter instead of its
 * text.
 */
package com.galrovex.nrg.player.settings.about.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen lists its pages, and each page shows its text. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutPagesShowTheirText() {
        // setup() takes the activity through create, start and resume, so its list adapter is
        // filled before open reads it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        Activity credits = open(about, R.string.credits, CreditsActivity.class);
        assertTrue(text(credits).contains(about.getString(R.string.credits_text)));
        // The credits page must also show the first entry of the languages array, not only the
        // credits text.
        assertTrue(text(credits).contains(about.getResources().getStringArray(R.array.translatioin_languages)[0]));

        Activity licences = open(about, R.string.licenses, LicensesActivity.class);
        assertTrue(text(licences).contains(about.getString(R.string.licenses_text)));

        Activity privacy = open(about, R.string.privacy_policy, PrivacyPolicyActivity.class);
        assertTrue(text(privacy).contains(about.getString(R.string.privacy_policy_text)));

        VersionHistoryActivity history = (VersionHistoryActivity) open(about, R.string.version_history,
                VersionHistoryActivity.class);
        String[] versions = about.getResources().getStringArray(R.array.versions);
        // There must be one group for each entry of the versions array.
        assertEquals(versions.length, history.getExpandableListAdapter().getGroupCount());
        history.getExpandableListView().expandGroup(0);
        // The first child of the first group must contain the part of the first features entry
        // before its first ';': for "Gapless;Faster" that is "Gapless", and an entry without ';'
        // is taken whole.
        assertTrue(String.valueOf(history.getExpandableListAdapter().getChild(0, 0)).contains(
                about.getResources().getStringArray(R.array.features)[0].split(";")[0]));
    }

    private static Activity open(AboutActivity about, int item, Class<? extends Activity> page) {
        ListView list = about.getListView();
        String title = about.getString(item);
        // Every row is compared, and a match is found only when the adapter item is a String equal
        // to the title; with no match nothing is clicked, getNextStartedActivity returns null and
        // the test fails at getComponent below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // getNextStartedActivity removes the intent it returns, so each call to open sees only the
        // intent its own click started.
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // The page is built from the started intent, so it receives whatever extras the About
        // screen put into it.
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    private static String text(Activity activity) {
        StringBuilder all = new StringBuilder();
        // Starting at the decor view covers every view in the window, not only the content layout.
        collect(activity.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // Hidden and gone views are skipped; buttons and edit fields are TextViews too, so their
        // text is gathered, each followed by a newline, depth first.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }
}
