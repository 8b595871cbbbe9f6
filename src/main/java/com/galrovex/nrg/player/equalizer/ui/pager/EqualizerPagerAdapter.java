/*
 * Gives the equalizer view pager three fixed pages, for bands, effects and pro effects, along with
 * their tab titles and optional icons. The constructor creates the three fragments once, and
 * getItem always hands back those same instances. destroyItem only notifies the listener, so the
 * pages are never removed. The bulk methods call one method on each of the three fragments in
 * turn, and PageListener is told whenever a page is instantiated or destroyed.
 */
package com.galrovex.nrg.player.equalizer.ui.pager;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.equalizer.ui.fragment.BandsFragment;
import com.galrovex.nrg.player.equalizer.ui.fragment.EffectsFragment;
import com.galrovex.nrg.player.equalizer.ui.fragment.ProEffectsFragment;
import com.galrovex.nrg.skins.SkinController;

public final class EqualizerPagerAdapter extends FragmentStatePagerAdapter implements com.viewpagerindicator.IconPagerAdapter {

    /**
     * Read once from the skin, so changing the skin later does not change this adapter.
     */
    private final boolean tabsWithIcons;

    private BandsFragment bandsFragment;
    private EffectsFragment effectsFragment;
    private ProEffectsFragment proFragment;

    /**
     * Indexed by page position 0 to 2, in the same order as the switch in getItem.
     */
    private final String[] titles = new String[3];
    private final int[] iconIds = new int[3];

    private PageListener pageListener;

    public EqualizerPagerAdapter(FragmentManager fragmentManager, SkinController skinController) {
        super(fragmentManager);

        tabsWithIcons = skinController.getSkinResources().getBoolean(skinController.getBoolResource("tabs_with_icons"));

        bandsFragment = BandsFragment.newInstance();
        effectsFragment = EffectsFragment.newInstance();
        proFragment = ProEffectsFragment.newInstance();

        Resources r = NrgApplication.getInstance().getResources();
        titles[0] = r.getString(R.string.equalizer_tab_bands);
        titles[1] = r.getString(R.string.equalizer_tab_effects);
        titles[2] = r.getString(R.string.equalizer_tab_pro_effects);

        iconIds[0] = skinController.getDrawableResource("eq_tab_icon_band");
        iconIds[1] = skinController.getDrawableResource("eq_tab_icon_effects");
        // The pro tab reuses the effects tab icon.
        iconIds[2] = skinController.getDrawableResource("eq_tab_icon_effects");
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public Fragment getItem(int page) {
        Fragment pageFragment = null;
        // Any position outside 0 to 2 returns null.
        switch (page) {
            case 0:
                pageFragment = bandsFragment;
                break;
            case 1:
                pageFragment = effectsFragment;
                break;
            case 2:
                pageFragment = proFragment;
                break;
        }
        return pageFragment;
    }

    public int getCount() {
        // Must match the sizes of the title and icon arrays and the cases in getItem.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getIconResId(int position) {
        // Returns 0 in place of an icon id when the skin turns tab icons off.
        return tabsWithIcons ? iconIds[position] : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object frag = super.instantiateItem(container, position);
        if (pageListener != null) {
            // The listener gets whatever fragment super returns for this position, and may be null
            // if none is set.
            pageListener.onPageInstantiated(frag, position);
        }
        return frag;
    }

    // Pages are kept alive by this adapter, so the fragments are not removed here.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (pageListener != null) {
            pageListener.onPageDestroyed(container, position);
        }
    }

    /**
     * Calls each fragment in the fixed order bands, effects, pro. The pro call does nothing until
     * that fragment's view exists.
     */
    public void pauseAll() {
        bandsFragment.bindTouchListeners();
        effectsFragment.applyEffectValues();
        proFragment.initEffects();
    }

    public void resumeAll() {
        bandsFragment.reloadBandLevels();
        effectsFragment.loadEffectValues();
        // Only reloads the stored level into the field, and refreshEffectValue is what puts it on
        // screen.
        proFragment.loadEffectValue();
    }

    public void releaseAll() {
        bandsFragment.updateBandLabels();
        effectsFragment.refreshValueLabels();
        proFragment.refreshEffectValue();
    }

    public void setEnabledAll(boolean enabled) {
        bandsFragment.setBandsEnabled(enabled);
        effectsFragment.onEffectsToggled(enabled);
        // The pro fragment stores the flag even without a view and applies it once the view is
        // created.
        proFragment.setBalanceEnabled(enabled);
    }

    public static interface PageListener {

        void onPageInstantiated(Object frag, int position);

        void onPageDestroyed(ViewGroup container, int position);

    }
}
