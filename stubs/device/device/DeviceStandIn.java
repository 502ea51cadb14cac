package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import app.resources.ResourceIdsPrimary;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in (stubs/): plays the phone that Robolectric does not. It fires the preview
 * SurfaceView's callbacks, gives camera preview frames and a microphone tone paced in real time,
 * and plays the phone's part of a Session.
 */
public class DeviceStandIn {

	/** The phone's camera (registered in robolectric.properties); busy makes it fail to open. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		public static Camera opened;
		public static boolean busy = false;

		@Implementation
		protected static Camera open() {
			if(busy) throw new RuntimeException("Fail to connect to camera service");
			return opened = ShadowCamera.open();
		}
	}

	private final Activity activity;
	private SurfaceView surface;
	private int frameNumber = 0;

	/** A phone holding the activity, with a microphone that gives a 440 Hz tone. */
	public DeviceStandIn(Activity activity) {
		this.activity = activity;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private final long start = System.nanoTime();
			private long given = 0;

			public int readInShortArray(short[] samples, int offset, int length, boolean blocking) {
				int rate = record.getSampleRate();
				try {
					Thread.sleep(Math.max(0, (given + length) * 1000 / rate - (System.nanoTime() - start) / 1000000));
				} catch(InterruptedException e) {
					return 0;
				}
				for(int i = 0; i < length; i++, given++) {
					samples[offset + i] = (short)(8000 * Math.sin(2 * Math.PI * 440 * given / rate));
				}
				return length;
			}
		});
	}

	/** As a phone does after each change of screen: the preview surface appears or goes. */
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView shown = activity.findViewById(ResourceIdsPrimary.previewSurface);
		if(surface != null && surface != shown) {
			destroySurface();
		}
		if(shown != null && surface == null) {
			surface = shown;
			holder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
			settle();
		}
	}

	/** The surface is lost, as when the screen is left or the session ends. */
	public void destroySurface() {
		if(surface != null) {
			ShadowSurfaceView.FakeSurfaceHolder holder = holder();
			surface = null;
			for(SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	private ShadowSurfaceView.FakeSurfaceHolder holder() {
		return ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
	}

	/** Gives preview frames in NV21, a pattern that moves, at the camera's frame rate. */
	public void stream(int frames) throws InterruptedException {
		Camera.Parameters parameters = PhoneCamera.opened.getParameters();
		int width = parameters.getPreviewSize().width, height = parameters.getPreviewSize().height;
		long interval = 1000000000L / parameters.getPreviewFrameRate(), start = System.nanoTime();
		for(int i = 0; i < frames && surface != null; i++) {
			byte[] frame = new byte[width * height * 3 / 2];
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++) {
					frame[y * width + x] = (byte)(x + y + 8 * frameNumber);
				}
			}
			Arrays.fill(frame, width * height, frame.length, (byte)(128 + 4 * (frameNumber % 16)));
			frameNumber++;
			shadowOf(PhoneCamera.opened).invokePreviewCallback(frame);
			settle();
			// as a camera does, the next frame comes at the next tick: one that the app was too
			// busy for is dropped
			Thread.sleep((interval - (System.nanoTime() - start) % interval) / 1000000);
		}
	}

	/** Each view with an id, by its ResourceIdsPrimary name, with its text, and any dialog. */
	public String screen() throws IllegalAccessException {
		StringBuilder text = new StringBuilder();
		for(Field field : ResourceIdsPrimary.class.getFields()) {
			View view = activity.findViewById(field.getInt(null));
			if(view != null) {
				text.append(field.getName()).append(view instanceof TextView ? " : " + ((TextView) view).getText() : "").append('\n');
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(dialog != null && dialog.isShowing()) {
			text.append("dialog : ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage()).append('\n');
		}
		return text.toString();
	}

	public View view(String name) throws ReflectiveOperationException {
		return activity.findViewById(ResourceIdsPrimary.class.getField(name).getInt(null));
	}

	/** Plays one line of a session file. */
	public void play(String line) throws Exception {
		String[] words = line.trim().split(" ", 3);
		if(words[0].equals("type")) {
			((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
		} else if(words[0].equals("tap")) {
			view(words[1]).performClick();
		} else if(words[0].equals("stream")) {
			stream(Integer.parseInt(words[1]) * PhoneCamera.opened.getParameters().getPreviewFrameRate());
		} else if(words[0].equals("ok")) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		settle();
	}
}
