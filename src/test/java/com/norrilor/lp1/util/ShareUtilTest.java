/*
 * Checks, inside a game started under Robolectric, how ShareUtil opens another app. Each test
 * registers fake packages and intent handlers with the shadow package manager, then calls
 * ShareUtil. It then reads the activity that was started or the latest toast. An installed app
 * with a launcher activity is started, and an installed app without one starts nothing. An absent
 * app leads to a market details page, or to a toast when no market handles it.
 */
package com.norrilor.lp1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.GameHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    private AppActivity game;
    /**
     * Shadow of the game's package manager; install and handle both write into it, and each test
     * gets a fresh one from startGame.
     */
    private ShadowPackageManager packages;

    @Before
    public void startGame() {
        game = GameHost.startGame();
        packages = shadowOf(game.getPackageManager());
    }

    /**
     * Makes the package known as installed but gives it no activities, so a launch also needs
     * handle.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
    }

    /**
     * Makes queries for an intent like this one resolve to an activity in the given package, named
     * after the package plus ".Main".
     */
    private void handle(Intent intent, String packageName) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        packages.addResolveInfoForIntent(intent, resolveInfo);
    }

    @Test
    public void anInstalledAppIsLaunchedElseItsMarketPageIsOpened() {
        install("com.example.game");
        handle(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"),
                "com.example.game");
        ShareUtil.openAppByBundleId(game, "com.example.game");
        Intent launched = shadowOf(game).getNextStartedActivity();
        assertEquals("com.example.game", launched.getComponent().getPackageName());
        // Masking with the flag checks only that NEW_TASK is set, whatever other flags the launch
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        install("com.example.service");
        ShareUtil.openAppByBundleId(game, "com.example.service");
        // This package is installed but no launcher activity is registered for it, so no activity
        // is started.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Only the id-less details URI is given a market handler here; the assertions below show
        // the started intent still carries the absent app's id and names this market's package.
        handle(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=")), "com.example.market");
        ShareUtil.openAppByBundleId(game, "com.example.absent");
        Intent market = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.absent"), market.getData());
        assertEquals("com.example.market", market.getPackage());

        // An empty or a null package name reports not installed rather than throwing.
        assertFalse(ShareUtil.checkApkExist(game, ""));
        assertFalse(ShareUtil.checkApkExist(game, null));
    }

    @Test
    public void withoutAnAppMarketAToastSaysSo() {
        ShareUtil.openInAppMarket(game, "com.example.absent");
        // Idling the main looper runs any work ShareUtil posted there, so the toast exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("没有找到对应的应用市场", ShadowToast.getTextOfLatestToast());
    }
}
