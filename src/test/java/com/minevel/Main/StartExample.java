package com.minevel.Main;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program: the server stand-in on its folder (-Dappserver.dir, -Dappserver.port), then
 * com.minevel.Main under Robolectric, and prints and saves the screen (target/screen-N.png) before
 * and after each step of -Dsteps, e.g. -Dsteps="tap:Welcome;back" (steps: tap:TEXT, back, type:TEXT,
 * fix:LAT,LNG, drag:X,Y,X2,Y2).
 * Run it by name: mvn test -Dtest=StartExample -Dsteps="tap:Welcome;back"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		AppServer server = AppServer.start();
		try {
			AppHost host = new AppHost();
			host.launch();
			show(host, 0, "start");
			String[] steps = System.getProperty("steps", "").split(";");
			for (int i = 0; i < steps.length; i++) {
				String step = steps[i].trim();
				if (step.isEmpty()) continue;
				String[] at = step.substring(step.indexOf(':') + 1).split(",");
				if (step.equals("back")) host.back();
				else if (step.startsWith("tap:") && !host.tap(step.substring(4))) System.out.println("no view shows \"" + step.substring(4) + "\"");
				else if (step.startsWith("type:") && !host.type(step.substring(5))) System.out.println("no text field shows");
				else if (step.startsWith("fix:")) host.fix(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
				else if (step.startsWith("drag:")) {
					float x = Float.parseFloat(at[0]), y = Float.parseFloat(at[1]), x2 = Float.parseFloat(at[2]), y2 = Float.parseFloat(at[3]);
					host.touch(x, y, x2, y2, x2, y2);
				}
				show(host, i + 1, step);
			}
		} finally {
			server.stop();
		}
	}

	private static void show(AppHost host, int n, String step) throws Exception {
		File picture = new File("target/screen-" + n + ".png");
		host.picture(picture);
		System.out.println("=== " + step + " (" + picture + ")\n" + host.text());
	}
}
