/*
 * Holds the camera only while the torch is on. toggle opens it, sets torch mode and starts the
 * preview, while turnOff sets flash off, stops the preview and always releases it. lightOn and
 * camera change together, so camera is null whenever the light is off. Each toggle reports to the
 * listener, and a context that doesn't implement it makes the constructor throw
 * ClassCastException.
 */
package com.ralnora.clicklight.utils;

import android.content.Context;
import android.hardware.Camera;

/**
 * Turns the camera torch on and off through the legacy Camera API. The context passed in must
 * also be the LightStateListener that hears of every toggle.
 */
public class LightToggler {

    public interface LightStateListener {
        void onLightStateChanged(boolean correctStateSet, boolean newLightState);
    }

    private final LightStateListener listener;
    private Camera camera;
    private boolean lightOn;

    public LightToggler(Context context) {
        listener = (LightStateListener) context;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    /**
     * A camera that can't be opened or set leaves the light off and reports (false, false).
     */
    public void toggle() {
        if (lightOn) {
            turnOff();
            // Turning off always reports (true, false), even when turnOff logged an error.
            listener.onLightStateChanged(true, false);
            return;
        }

        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
            // Set only after every step above has run without throwing.
            lightOn = true;
        } catch (Exception e) {
            Utils.logError("ClickLight.LightToggler", "Could not turn the light on: " + e.getMessage());
            // Releases a camera that was opened before the failing step, so a failed start doesn't
            // keep hold of it.
            turnOff();
        }
        // Success reports (true, true).
        listener.onLightStateChanged(lightOn, lightOn);
    }

    public void shutdown() {
        // When already off, camera is null and turnOff only clears the flag.
        turnOff();
    }

    private void turnOff() {
        lightOn = false;
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
        } catch (Exception e) {
            Utils.logError("ClickLight.LightToggler", "Could not turn the light off: " + e.getMessage());
        } finally {
            // Release runs even when setting the parameters failed, so the camera is freed either
            // way.
            camera.release();
            camera = null;
        }
    }
}
