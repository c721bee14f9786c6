package com.fennorix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherButtonsOpenLoginAndSignup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.login).performClick();
        assertEquals(LoginUserActivity.class.getName(), Backend.nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.signup).performClick();
        assertEquals(SignupUserActivity.class.getName(), Backend.nextStarted(main).getComponent().getClassName());
    }
}
