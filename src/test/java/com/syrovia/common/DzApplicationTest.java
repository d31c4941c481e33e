/*
 * Robolectric tests of DzApplication and its helpers. The test host's application must be a
 * DzApplication, with its charset and supported languages taken from the packaged resources.
 * Toasts go through the main looper. Private files must round-trip text and report whether a
 * delete happened. TimeUtils.now must format to the second. relaunchApp must start the launcher
 * activity in a fresh task and finish the activity on top.
 */
package com.syrovia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DzApplicationTest {

    @Test
    public void hostCreatesTheApplicationWithItsResources() {
        // Both the Robolectric environment and DzApplication's static accessor must return the
        // application created for this test.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DzApplication);
        assertTrue(DzApplication.getApplication() instanceof DzApplication);
        // res/values/strings.xml: default_language ENGLISH and the ';'-separated supported list.
        assertEquals("ISO8859-1", DzApplication.getCharsetName());
        DzApplication.AppLanguage[] languages = DzApplication.getSupportedLanguages();
        // The list has eight entries in resource order, with simplified Chinese first and English
        // third. Reordering the resource list changes these indices.
        assertEquals(8, languages.length);
        assertEquals(DzApplication.AppLanguage.SIMPLIFIED_CHINESE, languages[0]);
        assertEquals(DzApplication.AppLanguage.ENGLISH, languages[2]);
    }

    @Test
    public void toastShowsItsText() {
        ToastUtils.show("Hello label");
        // Idling the main looper runs any work that show posted there, before the toast is
        // inspected.
        ShadowLooper.idleMainLooper();
        assertEquals("Hello label", ShadowToast.getTextOfLatestToast());
        // A text toast has no view here; the check a second later leaves it to its own duration.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void privateFilesKeepAndDropTheirText() {
        // Text with non-ASCII characters must survive a write and a read. After a delete, readFile
        // returns null and a second delete reports false.
        assertTrue(DzApplication.writeFile("note.txt", "标签 label"));
        assertEquals("标签 label", DzApplication.readFile("note.txt"));
        assertTrue(DzApplication.deleteFile2("note.txt"));
        assertNull(DzApplication.readFile("note.txt"));
        assertFalse(DzApplication.deleteFile2("note.txt"));
    }

    @Test
    public void nowIsInSecondsFormat() {
        // Year, month and day, then hours, minutes and seconds, with no fractional part allowed.
        assertTrue(TimeUtils.now().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void relaunchStartsTheLauncherAndFinishesTheTopActivity() throws Exception {
        // The lifecycle callbacks go to the first Application of this class loader; each test has a new one.
        for (String flag : new String[] { "receiverRegistered", "lifecycleRegistered" }) {
            // Clearing both static flags through reflection makes registerScreenReceiver register
            // again on this test's application, instead of skipping because an earlier test
            // already did.
            Field field = DzApplication.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        DzApplication.registerScreenReceiver();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(app, Activity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering Activity under a MAIN/LAUNCHER filter gives relaunchApp a launcher activity
        // to resolve. Its component is what the started intent is compared with below.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // setup drives the activity to the resumed state, so it is the top activity that
        // relaunchApp is expected to finish.
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        // relaunchApp ends the process with System.exit, which is refused here.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only the exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // The finally block clears the security manager whatever relaunchApp does, so the exit
        // veto does not outlast this call.
        try {
            DzApplication.relaunchApp();
        } finally {
            System.setSecurityManager(null);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // Only the two task flags are masked in, so any other flags on the intent do not affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags()
                & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(top.isFinishing());
    }
}
