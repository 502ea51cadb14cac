package device;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.calmetec.streamer.GissStreamer;

/**
 * Device stand-in (stubs/): starts GissStreamer on the phone of DeviceStandIn and plays a session
 * file, one user action a line (type ID TEXT, tap ID, stream SECONDS, ok), printing the screen
 * after each: mvn -q test -Dtest=Session -Dsession=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Session {

	@Test
	public void session() throws Exception {
		GissStreamer streamer = Robolectric.buildActivity(GissStreamer.class).setup().get();
		DeviceStandIn phone = new DeviceStandIn(streamer);
		System.out.println(phone.screen());
		for(String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
			if(line.trim().isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			phone.play(line);
			System.out.println(streamer.isFinishing() ? "(the app has finished)" : phone.screen());
		}
		phone.destroySurface();
	}
}
