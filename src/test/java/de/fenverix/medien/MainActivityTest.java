/*
 * Checks that MainActivity, once started under Robolectric and brought to the resumed state, holds
 * a Cordova web view whose plugin manager holds the LivebookURLProtocol plugin and whose last
 * loaded page is the livebook start URL. It then checks that the app's resources are reachable
 * through their generated R ids and by name in the app package.
 */
package de.fenverix.medien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import androidx.lifecycle.Lifecycle;

import de.syridex.dsb.plugin.LivebookURLProtocol;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPluginFromConfigAndResourcesUnderRIds() {
        // setup() runs create, start and resume in order, so onCreate has already loaded the
        // launch URL before the assertions run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());

        // The lookup by id 100 returns the view that Cordova created, and its cast to
        // SystemWebView gives access to the CordovaWebView and its plugin manager.
        SystemWebView webView = activity.findViewById(100);
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        // loaded at start from config.xml: its path handler is the only one
        assertEquals(1, plugins.getPluginPathHandlers().size());
        assertTrue(plugins.getPlugin("LivebookURLProtocol") instanceof LivebookURLProtocol);
        // The start page read from config.xml resolves to this URL, so the web view is served
        // under the livebook host.
        assertEquals("https://livebook/index.html", shadowOf(webView).getLastLoadedUrl());

        Resources res = activity.getResources();
        // This lookup by name only matches if config.xml is compiled into the app's own package.
        assertEquals(R.xml.config, res.getIdentifier("config", "xml", "de.fenverix.medien"));
        assertEquals("Theme.App.SplashScreen", res.getResourceEntryName(R.style.Theme_App_SplashScreen));
        // The launcher and activity labels must show the same text as app_name.
        assertEquals(res.getString(R.string.app_name), res.getString(R.string.launcher_name));
        assertEquals(res.getString(R.string.app_name), res.getString(R.string.activity_name));
        assertNotNull(res.getDrawable(R.mipmap.ic_launcher, null));
    }
}
