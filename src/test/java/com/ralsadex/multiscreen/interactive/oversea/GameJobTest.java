/*
 * Runs the grid's Game and TV return items against a connected TV with a given client type. Once
 * the TV has sent its 159 message, a tap on Game sends the TV a start command and opens the
 * installed game's launch activity on the phone. A tap on TV return only shows a not-supported
 * toast. The tap and game helpers are shared with GameWithoutTvTest.
 */
package com.ralsadex.multiscreen.interactive.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ralsadex.multiscreen.Host;

/** Job 8, Game (and TV return on a TV that does not support it). */
@RunWith(RobolectricTestRunner.class)
public class GameJobTest {
	/**
	 * Grid positions in the order StartJobTest checks: Media share 0, Remote 1, TV return 2, Game
	 * 3.
	 */
	static final int GAME = 3;
	private static final int TV_RETURN = 2;

	@After
	public void stopTv() throws Exception {
		Host.tvStop();
	}

	/**
	 * Fires the GridView's item click with the child at that position, passing the index as both
	 * position and id.
	 */
	static void tap(MainActivity home, int item) {
		GridView grid = home.findViewById(R.id.gridView1);
		grid.performItemClick(grid.getChildAt(item), item, item);
	}

	/**
	 * Builds a minimal PackageInfo, with only the package names set, so the shadow package manager
	 * reports the game as installed.
	 */
	static PackageInfo game() {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.Aibelive.AiwiMobile";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		return game;
	}

	@Test
	public void gameStartsOnTheTvAndTvReturnIsRefusedOnRt95() throws Exception {
		Host.tv("--client-type", "TCL-RT95-TV");
		Host host = new Host().wifi("10.77.0.1");
		MainActivity home = host.open(MainActivity.class, new Intent());
		shadowOf(home.getPackageManager()).installPackage(game());
		host.until(() -> ShadowToast.getTextOfLatestToast() != null, 30000, "connected");
		Host.tvSaw("send 159", 10000);
		tap(home, GAME);
		Host.tvSaw("cmd 156 \"com.aibelive.aiwi\"", 5000);
		host.run(300);
		// The first intent in host.elsewhere must target the game's launch activity.
		assertEquals(new ComponentName("com.Aibelive.AiwiMobile", "com.Aibelive.AiwiMobile.stage.Logo"), host.elsewhere.get(0).getComponent());
		tap(home, TV_RETURN);
		host.until(() -> "This feature isn't supported by the current TV".equals(ShadowToast.getTextOfLatestToast()), 3000, "TV return refused");
		assertEquals(0, host.run(300).size());
		host.close();
	}
}
