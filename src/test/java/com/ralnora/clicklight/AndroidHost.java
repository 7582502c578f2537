/*
 * The constructor builds IabService and registers its binder at once, while LightService waits for
 * startLightService, either called directly or reached by settle on the first intent that names
 * it. Nothing the app starts is delivered and no posted work runs until settle is called, so
 * callers run it after every action that starts or binds a service, sends a message or hands work
 * to another thread. The two services are shared by every caller of one host, so state carries
 * over between calls.
 */
package com.ralnora.clicklight;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;

import com.ralnora.clicklight.services.IabService;
import com.ralnora.clicklight.services.LightService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric, which runs none by itself: it
 * creates LightService and IabService, hands their binders to bindService, delivers each started
 * intent to onStartCommand and idles the main looper until IabService's threads are done.
 */
public class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built eagerly so its binder is registered before any code can bind to it.
     */
    public final IabService iabService = Robolectric.buildService(IabService.class).create().get();
    /**
     * Null until startLightService runs, whether a caller runs it or settle does on the first
     * intent for LightService.
     */
    public LightService lightService;

    public AndroidHost() {
        register(IabService.class, iabService.onBind(null));
    }

    /**
     * Creates LightService as the first start or bind does on a phone.
     */
    public AndroidHost startLightService() {
        lightService = Robolectric.buildService(LightService.class).create().get();
        register(LightService.class, lightService.onBind(null));
        return this;
    }

    private void register(Class<?> service, IBinder binder) {
        // Per intent: the plain setter would hand this binder to every later bind, whatever service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /**
     * Runs until no started intent is pending, the main looper is idle and no thread runs the app's
     * code, for a few rounds in a row.
     */
    public AndroidHost settle() {
        // A ten-second cap, so a thread that never ends cannot hang the caller; settle then
        // returns without reaching three quiet rounds.
        long end = System.currentTimeMillis() + 10000;
        // quiet counts consecutive rounds with nothing to do; three in a row end the loop, and any
        // busy round resets it to 0.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            // Busy is judged before idling, so work the looper already held at the start of a
            // round keeps the loop going for another round.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || appThreadRunning();
            shadowOf(Looper.getMainLooper()).idle();
            // Each delivered intent marks the round busy through the update clause, since
            // onStartCommand can post more work or start more services.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                String name = intent.getComponent().getClassName();
                // Robolectric records each bindService as a start too. The app binds without an
                // action, and LightService does nothing with a start that has none, so these are
                // left out: a bind reaches no onStartCommand.
                boolean bind = intent.getAction() == null;
                if (name.equals(LightService.class.getName())) {
                    if (lightService == null) {
                        startLightService();
                    }
                    if (!bind) {
                        // Every delivery passes flags 0 and start id 1, so the service sees the
                        // same start id each time.
                        lightService.onStartCommand(intent, 0, 1);
                    }
                } else if (name.equals(IabService.class.getName()) && !bind) {
                    iabService.onStartCommand(intent, 0, 1);
                }
            }
            // For example, rounds busy, quiet, quiet, quiet take quiet through 0, 1, 2 and 3, and
            // the loop stops after about 30 ms of sleeps beyond the busy round.
            quiet = busy ? 0 : quiet + 1;
            try {
                // The pause gives background threads time to finish between the polls of
                // appThreadRunning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    /**
     * The flash mode of the device's camera, as the last user left it.
     */
    public static String torch() {
        Camera camera = Camera.open();
        String mode = camera.getParameters().getFlashMode();
        // The camera is released before the mode is returned, so this reading leaves no camera
        // held open.
        camera.release();
        return mode;
    }

    /**
     * Skips the calling thread because it always runs this class, which itself matches the app's
     * package prefix; any other thread with a frame under that prefix counts as app work.
     */
    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.ralnora.clicklight")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
