package com.ralsadex.multiscreen;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's TabHost is the platform's own: Robolectric's default TabHost shadow keeps the tabs
 * in a list without indicator views or content switching, so the media share screen would show no
 * tabs. This shadow implements nothing, so every TabHost call runs the real code
 * (robolectric.properties names both).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/** Its tab specs too. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
