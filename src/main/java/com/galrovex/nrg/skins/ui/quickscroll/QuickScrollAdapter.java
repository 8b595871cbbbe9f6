package com.galrovex.nrg.skins.ui.quickscroll;

/**
 * An adapter whose list the quick scroll moves through: it names the section of a row (the
 * letter shown beside the handle) and the row the list scrolls to for it.
 * <p>
 * The adapters name the two methods in several ways; each way answers for the others, so an
 * adapter implements one of each group.
 */
public interface QuickScrollAdapter {

	default String getIndicatorText(int position) {
		return getSectionTitle(position);
	}

	default String getSectionTitle(int position) {
		return getSectionName(position);
	}

	default String getSectionName(int position) {
		return getIndicatorText(position);
	}

	default int getScrollPosition(int position) {
		return getSectionIndex(position);
	}

	default int getSectionIndex(int position) {
		return getSectionPosition(position);
	}

	default int getSectionPosition(int position) {
		return getScrollPosition(position);
	}
}
