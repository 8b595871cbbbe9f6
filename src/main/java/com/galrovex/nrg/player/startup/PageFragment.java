/*
 * One page of the start-up pager, built in code from the picture and title stored in its
 * arguments. A tap on the picture hands the pager's current position to the hosting
 * WelcomeActivity as the chosen option.
 */
package com.galrovex.nrg.player.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One page of the welcome screen: a picture and its title. Tapping the picture chooses the page's
 * option, as the apply button does.
 */
public final class PageFragment extends Fragment {

    public interface PageChoiceListener {
        void onOptionSelected(int option);
    }

    /**
     * The values go in the arguments bundle rather than in fields so the framework can restore
     * them when it recreates the fragment.
     */
    public static PageFragment newInstance(int image, String title) {
        PageFragment page = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putString("title", title);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        TextView title = new TextView(getActivity());
        title.setText(getArguments().getString("title"));
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(getActivity());
        image.setImageResource(getArguments().getInt("image"));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast needs the host to be WelcomeActivity; the option passed is the pager's
                // current page index, not a value stored in this fragment.
                WelcomeActivity welcome = (WelcomeActivity) getActivity();
                welcome.onOptionSelected(welcome.pager.getCurrentItem());
            }
        });
        // Added title first, so the title sits above the picture.
        page.addView(title);
        page.addView(image);
        return page;
    }
}
