package com.ralnora.clicklight.services;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;

import com.ralnora.clicklight.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * LightService driven as Android drives it: broadcasts, alarms, sensor events and started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class LightServiceTest {

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The flash mode of the device's camera, as the last user left it. */
    static String torch() {
        Camera camera = Camera.open();
        String mode = camera.getParameters().getFlashMode();
        camera.release();
        return mode;
    }

    private void screen(String action) {
        host.app.sendBroadcast(new Intent(action));
        host.settle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void threePowerPressesToggleTheTorch() {
        host.startLightService().settle();
        // Past the charger guard that counts from boot
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(false, host.lightService.isLightOn());
        screen(Intent.ACTION_SCREEN_OFF);

        assertEquals(true, host.lightService.isLightOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
    }
}
