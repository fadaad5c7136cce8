/*
 * A single launch checks the starting state. The web view is the first child of main_layout and
 * has loaded the lobby hall page, and READ_PHONE_STATE was requested with code 1, as getImei does.
 * debug is on, and the ShareManager singleton holds the activity as its listener and has created
 * its API object.
 */
package com.selrilin.leju;

import static android.Manifest.permission.READ_PHONE_STATE;
import static com.selrilin.leju.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import app.share.ShareManager;
import config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLobbyInMainLayoutAndAsksForPhoneState() {
        MainActivity activity = launch();
        FrameLayout layout = activity.findViewById(R.id.main_layout);
        assertSame(webView(activity), layout.getChildAt(0));
        assertEquals("https://game.portal.example/h5/lobby/hall", shadowOf(webView(activity)).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_PHONE_STATE}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);
        assertTrue(AppConfig.debug);
        assertSame(activity, ShareManager.ShareManagerHolder.instance.listener);
        assertNotNull(ShareManager.ShareManagerHolder.instance.api);
    }
}
