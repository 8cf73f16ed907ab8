package com.zenvira.library;

import android.content.Intent;

import androidx.core.content.FileProvider;

import com.zenvira.glowburst.free.GlowBurst;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts GlowBurst as the launcher would, with the defines that the native-game stand-in answers
 * from getDefines, and reads what reached the game. App statics outlive a test in the one
 * Robolectric sandbox, so each start begins from empty params and no recorded events.
 */
public final class GlowBurstRun {

    /** The defines given to the whole run (-Dglowburst.defines=...), read before any test sets them. */
    public static final String GIVEN_DEFINES = System.getProperty("glowburst.defines", "");

    private GlowBurstRun() { }

    public static ActivityController<GlowBurst> start(String defines) {
        return start(defines, null);
    }

    /** Starts GlowBurst with the given launch intent (null: the launcher's). */
    public static ActivityController<GlowBurst> start(String defines, Intent intent) {
        CoreActivity.mParams.clear();
        newProcess();
        System.setProperty("glowburst.defines", defines);
        System.setProperty("glowburst.events", "");
        return Robolectric.buildActivity(GlowBurst.class, intent).setup();
    }

    /**
     * Log keeps its first init, and FileProvider its roots, for the process; each test has new app
     * directories, so a run starts them anew, as a new process would.
     */
    private static void newProcess() {
        try {
            Field initialized = Log.class.getDeclaredField("mInitialized");
            initialized.setAccessible(true);
            initialized.setBoolean(null, false);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The lines "name argument" that reached the native game since the last start or clear. */
    public static String events() {
        return System.getProperty("glowburst.events", "");
    }

    public static void clearEvents() {
        System.setProperty("glowburst.events", "");
    }

    /** Ends the activity, as the system would, so the next test starts clean. */
    public static void finish(ActivityController<GlowBurst> controller) {
        controller.pause().stop().destroy();
    }
}
