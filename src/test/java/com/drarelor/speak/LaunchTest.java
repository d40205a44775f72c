/*
 * Checks the cold start: a launcher intent aimed at the package builds SplashActivity, which must
 * finish and start CameraFragmentMainActivity. The intent it started is then used to build a main
 * activity, whose first screen is checked for the bottom hint, the custom action bar view and the
 * camera fragment.
 */
package com.drarelor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheMainScreen() {
        Host.prepare();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.drarelor.speak");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // setup() runs the splash through resume, so a splash that is finishing by then has handed
        // over during that first pass.
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(CameraFragmentMainActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent, rather than a new one, keeps any extras the splash
        // put on it.
        CameraFragmentMainActivity main = Robolectric.buildActivity(CameraFragmentMainActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, main.mScreen_bottom.getVisibility());
        assertNotNull(main.getSupportActionBar().getCustomView());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(CameraFragmentMainActivity.FRAGMENT_TAG));
    }
}
