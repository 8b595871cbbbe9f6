package com.viewpagerindicator;

/**
 * Stand-in for the ViewPagerIndicator library's adapter contract: an icon per page (0 for none),
 * which TabPageIndicator shows above the page title.
 */
public interface IconPagerAdapter {

    int getIconResId(int index);
}
