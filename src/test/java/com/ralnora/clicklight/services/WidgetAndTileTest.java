/*
 * Checks the home-screen widget and the Quick Settings tile against LightService: each sends a
 * toggle that AndroidHost delivers, and each test reads the light's state and what the widget or
 * tile shows. Two shadows, enabled per test through Config, change Robolectric's behaviour.
 * HomeScreen makes updates sent for a whole provider reach its created widgets, and BusyCamera
 * makes every camera open throw.
 */
package com.ralnora.clicklight.services;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.hardware.Camera;
import android.service.quicksettings.Tile;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.ralnora.clicklight.AndroidHost;
import com.ralnora.clicklight.R;
import com.ralnora.clicklight.ui.ClickLightWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget and the Quick Settings tile toggle the light and show its state. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndTileTest {

    /** A camera that another app holds, so opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Throws on every open, so the service's toggle fails before the torch changes.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** Applies an update sent by provider to each of its widgets, which Robolectric skips. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload with every id the provider has, so a widget made by
            // createWidget is redrawn by a provider-wide update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    @Config(shadows = HomeScreen.class)
    public void widgetBulbTogglesTheLightAndShowsItsState() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // createWidget inflates R.layout.widget for this provider, so the bulb view exists before
        // the click.
        int id = widgets.createWidget(ClickLightWidgetProvider.class, R.layout.widget);

        // The click fires the widget's intent, which reaches LightService only when settle
        // delivers it; settle also creates the service, since nothing started it here.
        widgets.getViewFor(id).findViewById(R.id.imageView_bulb).performClick();
        host.settle();

        assertTrue(host.lightService.isLightOn());
        // The view is fetched again after settle, so the check sees the views as the service's
        // update left them.
        ImageView bulb = widgets.getViewFor(id).findViewById(R.id.imageView_bulb);
        assertEquals(R.drawable.ic_bulb_on, shadowOf(bulb.getDrawable()).getCreatedFromResId());
    }

    private CustomTileService clickTile() {
        CustomTileService tile = Robolectric.buildService(CustomTileService.class).create().get();
        // onStartListening makes the tile read the light's state; with the light off the tile must
        // be inactive before the click.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // onClick sends the toggle, and settle delivers it and lets the tile update.
        tile.onClick();
        host.settle();
        return tile;
    }

    @Test
    public void tileTogglesTheLightAndTurnsActive() {
        assertEquals(Tile.STATE_ACTIVE, clickTile().getQsTile().getState());
        assertTrue(host.lightService.isLightOn());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void tileStaysInactiveWhenTheToggleFails() {
        // With BusyCamera the toggle fails, the light stays off and the tile is left inactive.
        assertEquals(Tile.STATE_INACTIVE, clickTile().getQsTile().getState());
        assertFalse(host.lightService.isLightOn());
    }
}
