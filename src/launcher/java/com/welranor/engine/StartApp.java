package com.welranor.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as Android would, lets the startup screen finish, prints which
 * screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		WelraNorActivity activity = AppHost.start().get();
		AppHost.waitFor(() -> !AppHost.screenName(activity).equals("startup"), 20000);
		String screen = AppHost.screenName(activity);
		System.out.println("WelraNor screen: " + screen + ", picture " + AppHost.screenshot(activity, "start-screen"));
		assertTrue("the start reaches the login screen", screen.equals("login"));
	}
}
