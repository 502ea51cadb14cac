/*
 * Drives GissStreamer under Robolectric to check how its settings screens read from and write to
 * the private preferences file. Each test builds and sets up a fresh activity. It then either
 * edits TextViews directly and reads the stored values back, or stores values before setup and
 * reads the inputs. The text and type helpers reach views by ResourceIdsPrimary ids. Tests switch
 * screens by clicking the parameters, stream info and server buttons, and one restarts the
 * activity through its controller to check that values persist.
 */
package tv.calmetec.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import app.resources.ResourceIdsPrimary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Opened on the Robolectric application, this is the file the activity writes to, so the
	 * assertions read exactly what it saved. Robolectric gives each test a fresh application, so
	 * stored values do not carry over between tests.
	 */
	private final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("gissstreamer", Context.MODE_PRIVATE);

	private static String text(GissStreamer streamer, int id) {
		return ((TextView) streamer.findViewById(id)).getText().toString();
	}

	/**
	 * Setting text fires any TextWatcher on the view, as typing does, and the save assertions rely
	 * on that.
	 */
	private static void type(GissStreamer streamer, int id, String text) {
		((TextView) streamer.findViewById(id)).setText(text);
	}

	@Test
	public void startShowsTheSavedServerSettingsVibratesAndAsksForPermissions() {
		// Committed before setup so the activity finds these values when it fills its server
		// screen. The mount point has no saved value, so it shows its default.
		preferences.edit().putString("giss_server", "icecast.test").putInt("giss_port", 8010).commit();
		GissStreamer streamer = Robolectric.buildActivity(GissStreamer.class).setup().get();

		assertEquals("icecast.test", text(streamer, ResourceIdsPrimary.serverInput));
		assertEquals("8010", text(streamer, ResourceIdsPrimary.portInput));
		assertEquals("android.ogg", text(streamer, ResourceIdsPrimary.mountPointInput));
		// The Vibrator shadow records the duration of the last vibrate call, here one second.
		assertEquals(1000, shadowOf((Vibrator) streamer.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ShadowActivity.PermissionsRequest request = shadowOf(streamer).getLastRequestedPermission();
		// The same request code is fed back to onRequestPermissionsResult in the last test.
		assertEquals(126, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.VIBRATE, Manifest.permission.INTERNET}, request.requestedPermissions);
	}

	@Test
	public void serverScreenSavesEachKeystrokeAndKeepsThePortOnABadNumber() {
		GissStreamer streamer = Robolectric.buildActivity(GissStreamer.class).setup().get();
		type(streamer, ResourceIdsPrimary.serverInput, "icecast.test");
		type(streamer, ResourceIdsPrimary.portInput, "9000");
		// "90x" does not parse, so the stored port stays 9000 from the previous keystroke instead
		// of being cleared.
		type(streamer, ResourceIdsPrimary.portInput, "90x");
		type(streamer, ResourceIdsPrimary.mountPointInput, "live.ogg");
		type(streamer, ResourceIdsPrimary.passwordInput, "secret");

		assertEquals("icecast.test", preferences.getString("giss_server", null));
		assertEquals(9000, preferences.getInt("giss_port", 0));
		assertEquals("live.ogg", preferences.getString("giss_mountpoint", null));
		assertEquals("secret", preferences.getString("giss_password", null));
	}

	@Test
	public void parametersScreenOpensPrefilledAndSavesNumbers() {
		GissStreamer streamer = Robolectric.buildActivity(GissStreamer.class).setup().get();
		streamer.findViewById(ResourceIdsPrimary.parametersButton).performClick();

		assertEquals("640", text(streamer, ResourceIdsPrimary.widthInput));
		assertEquals("480", text(streamer, ResourceIdsPrimary.heightInput));
		assertEquals("7", text(streamer, ResourceIdsPrimary.frameRateInput));
		assertEquals("16", text(streamer, ResourceIdsPrimary.videoQualityInput));
		assertEquals("128", text(streamer, ResourceIdsPrimary.audioBitrateInput));
		assertEquals("2", text(streamer, ResourceIdsPrimary.audioChannelsInput));
		assertEquals("44100", text(streamer, ResourceIdsPrimary.audioRateInput));
		type(streamer, ResourceIdsPrimary.widthInput, "320");
		// An empty width is not stored either, so the saved width stays 320.
		type(streamer, ResourceIdsPrimary.widthInput, "");
		type(streamer, ResourceIdsPrimary.audioRateInput, "22050");
		assertEquals(320, preferences.getInt("giss_width", 0));
		assertEquals(22050, preferences.getInt("giss_arate", 0));

		// Back on the server screen, the input shows its default, since no server was saved in
		// this test.
		streamer.findViewById(ResourceIdsPrimary.serverButton).performClick();
		assertEquals("stream-server.example", text(streamer, ResourceIdsPrimary.serverInput));
	}

	@Test
	public void streamInfoScreenOpensPrefilledAndSavesText() {
		GissStreamer streamer = Robolectric.buildActivity(GissStreamer.class).setup().get();
		streamer.findViewById(ResourceIdsPrimary.streamInfoButton).performClick();

		assertEquals("Android modelo unico", text(streamer, ResourceIdsPrimary.nameInput));
		assertEquals("Free media", text(streamer, ResourceIdsPrimary.genreInput));
		assertEquals("http://media-portal.example", text(streamer, ResourceIdsPrimary.urlInput));
		type(streamer, ResourceIdsPrimary.nameInput, "Evening news");
		type(streamer, ResourceIdsPrimary.descriptionInput, "Live");
		assertEquals("Evening news", preferences.getString("giss_name", null));
		assertEquals("Live", preferences.getString("giss_description", null));

		streamer.findViewById(ResourceIdsPrimary.parametersButton).performClick();
		// Leaving and reopening the stream info screen refills it from the saved name, not from
		// its default.
		streamer.findViewById(ResourceIdsPrimary.streamInfoButton).performClick();
		assertEquals("Evening news", text(streamer, ResourceIdsPrimary.nameInput));
	}

	@Test
	public void settingsSurviveARestart() {
		ActivityController<GissStreamer> controller = Robolectric.buildActivity(GissStreamer.class).setup();
		type(controller.get(), ResourceIdsPrimary.serverInput, "icecast.test");
		// Clearing the file after typing means the value checked next can only come from a write
		// during pause, stop or destroy, not from the keystroke save.
		preferences.edit().clear().commit();
		controller.pause().stop().destroy();
		assertEquals("icecast.test", preferences.getString("giss_server", null));

		GissStreamer streamer = Robolectric.buildActivity(GissStreamer.class).setup().get();
		assertEquals("icecast.test", text(streamer, ResourceIdsPrimary.serverInput));
	}

	@Test
	public void updateRepaintsTheStatusTextsAndPermissionResultsAreLogged() {
		GissStreamer streamer = Robolectric.buildActivity(GissStreamer.class).setup().get();
		type(streamer, ResourceIdsPrimary.topStatusText, "old");
		// Even with null arguments, update leaves the top status as empty red text. Idling the
		// main looper runs any work posted to it before the view is read.
		streamer.update(null, null);
		shadowOf(Looper.getMainLooper()).idle();
		TextView top = streamer.findViewById(ResourceIdsPrimary.topStatusText);
		assertEquals("", top.getText().toString());
		assertEquals(Color.RED, top.getCurrentTextColor());

		// Grant results line up with the requested permissions by index. The -1 (denied) at index
		// 1 belongs to CAMERA, so that is the log line expected.
		streamer.onRequestPermissionsResult(126, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.VIBRATE, Manifest.permission.INTERNET}, new int[]{0, -1, 0, 0});
		assertTrue(ShadowLog.getLogsForTag("GISS Streamer").stream().anyMatch(log -> log.msg.equals("Permission : android.permission.CAMERA got : -1")));
	}
}
