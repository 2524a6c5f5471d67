package org.milerex.locale;

import java.util.ArrayList;
import java.util.List;

/**
 * The open tabs, told of a language change.
 */
public class TabHelper {

	private final List<Localizable> tabs = new ArrayList<Localizable>();

	public void register(Localizable tab) {
		tabs.add(tab);
	}

	public void clear() {
		tabs.clear();
	}

	public void refresh() {
		for (Localizable tab : tabs) {
			tab.reloadLanguage();
		}
	}
}
