/*
 * Runs GissStreamer end to end against a local socket server that plays the part of Icecast, while
 * DeviceStandIn feeds camera frames, microphone samples and surface events in real time. Listener
 * records each authorized SOURCE request and the bytes sent after it. pages splits those bytes
 * into Ogg pages, and begins checks a page's packet type and codec name, so the tests can check
 * Theora and Vorbis headers and data on the wire. Every test starts through startStreamingTo, and
 * the After method resets the camera flag and drops the surface.
 */
package tv.calmetec.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import app.resources.ResourceIdsPrimary;

import device.DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

	/**
	 * Stands in for Icecast on 127.0.0.1: answers a source request without credentials with 401,
	 * as Icecast does, accepts one with credentials and keeps what follows, dropping the
	 * connection after dropAfter bytes.
	 */
	static class Listener extends Thread {
		final ServerSocket server;
		final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
		final LinkedBlockingQueue<byte[]> streams = new LinkedBlockingQueue<>();
		final int dropAfter;

		Listener(int dropAfter) throws Exception {
			// Port 0 lets the system pick a free port, which tests read back through getLocalPort.
			// The socket is bound and listening once constructed, so connections queue even before
			// run reaches accept.
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			this.dropAfter = dropAfter;
			// As a daemon, the endless accept loop does not keep the test JVM alive.
			setDaemon(true);
			start();
		}

		public void run() {
			while(true) {
				try(Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					StringBuilder request = new StringBuilder();
					// Reads one byte at a time up to the blank line that ends the headers, so none
					// of the stream after them is consumed here.
					while(!request.toString().endsWith("\r\n\r\n")) {
						request.append((char) in.read());
					}
					// A request without credentials gets a 401, and leaving the try block closes
					// its socket. Only authorized requests reach the requests queue, so its size
					// counts accepted connections.
					if(!request.toString().contains("Authorization:")) {
						socket.getOutputStream().write("HTTP/1.0 401 Authentication Required\r\nWWW-Authenticate: Basic realm=\"Icecast2 Server\"\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
						continue;
					}
					requests.add(request.toString());
					socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// Stops once at least dropAfter bytes are kept or the client closes. With
					// 20000, the last read can overshoot by up to 4095 bytes. Leaving the try then
					// closes the socket, which the app sees as a dropped connection.
					for(int n; stream.size() < dropAfter && (n = in.read(buffer)) > 0; ) {
						stream.write(buffer, 0, n);
					}
					streams.add(stream.toByteArray());
				} catch(Exception e) {
					// Any failure, such as accept on a closed server, ends the thread.
					return;
				}
			}
		}
	}

	/** One Ogg page: its serial number, whether it begins its stream, and its body. */
	static class Page {
		int serial;
		boolean bos;
		byte[] body;
	}

	/**
	 * Walks 27-byte Ogg page headers. Byte 26 gives the segment count, the lacing values after it
	 * sum to the body length, and the next page begins right after the body. For example, 2
	 * segments of 255 and 10 give a 265-byte body and a next page at start + 294. A page cut off
	 * by a dropped connection fails the length check and ends the walk.
	 */
	static List<Page> pages(byte[] stream) {
		List<Page> pages = new ArrayList<>();
		ByteBuffer bytes = ByteBuffer.wrap(stream).order(ByteOrder.LITTLE_ENDIAN);
		while(bytes.remaining() >= 27) {
			assertEquals("OggS", new String(stream, bytes.position(), 4, StandardCharsets.US_ASCII));
			int start = bytes.position(), segments = stream[start + 26] & 0xff, length = 0;
			for(int i = 0; i < segments && start + 27 + i < stream.length; i++) {
				length += stream[start + 27 + i] & 0xff;
			}
			if(start + 27 + segments + length > stream.length) break;
			Page page = new Page();
			// Bit 2 of the header type flag marks the first page of a logical stream. The serial
			// is the little-endian int at offset 14, which is why the buffer is little-endian.
			page.bos = (stream[start + 5] & 2) != 0;
			page.serial = bytes.getInt(start + 14);
			page.body = java.util.Arrays.copyOfRange(stream, start + 27 + segments, start + 27 + segments + length);
			pages.add(page);
			bytes.position(start + 27 + segments + length);
		}
		return pages;
	}

	/**
	 * Compares the packet type byte and the codec name after it, for example 0x80 then theora for
	 * a Theora identification header.
	 */
	private static boolean begins(Page page, int type, String codec) {
		return (page.body[0] & 0xff) == type && new String(page.body, 1, codec.length(), StandardCharsets.US_ASCII).equals(codec);
	}

	private GissStreamer streamer;
	private DeviceStandIn phone;

	private String text(int id) {
		return ((TextView) streamer.findViewById(id)).getText().toString();
	}

	private void startStreamingTo(int port) throws Exception {
		streamer = Robolectric.buildActivity(GissStreamer.class).setup().get();
		phone = new DeviceStandIn(streamer);
		phone.play("type serverInput 127.0.0.1");
		phone.play("type portInput " + port);
		phone.play("type passwordInput secret");
		phone.play("tap startButton");
	}

	@After
	public void loseTheSurface() {
		// busy is static and outlives the test that sets it, so it is reset here. Dropping the
		// surface fires surfaceDestroyed, so streaming ends before the next test.
		DeviceStandIn.PhoneCamera.busy = false;
		phone.destroySurface();
	}

	@Test
	public void streamsTheOggHeadersFramesAndAudioToTheMountUntilTheSurfaceIsLost() throws Exception {
		Listener icecast = new Listener(Integer.MAX_VALUE);
		startStreamingTo(icecast.server.getLocalPort());
		// Collects every value the frame rate text takes, so the figures can be checked after
		// streaming.
		List<String> frameRates = new ArrayList<>();
		((TextView) streamer.findViewById(ResourceIdsPrimary.frameRateText)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				frameRates.add(s.toString());
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// After one frame, the first connection attempt shows as Connecting (1).
		phone.stream(1);
		assertEquals("Connecting (1)...", text(ResourceIdsPrimary.statusText));
		// Altogether 35 frames at the default 7 frames a second take about 5 seconds. The elapsed
		// time reads 4 or 5 seconds, depending on when the clock started.
		phone.stream(34);
		assertTrue(text(ResourceIdsPrimary.statusText), text(ResourceIdsPrimary.statusText).matches("Streaming : 00:00:0[45]"));
		// Leaving the screen removes the preview view, and DeviceStandIn.settle then destroys its
		// surface. That ends the stream, so the listener queues the bytes it kept.
		phone.play("tap backImage");

		String request = icecast.requests.poll(5, TimeUnit.SECONDS);
		assertTrue(request, request.startsWith("SOURCE /android.ogg "));
		// The Basic credentials are the base64 of the user name source, a colon and the typed
		// password.
		assertTrue(request, request.contains("Authorization: Basic " + Base64.getEncoder().encodeToString("source:secret".getBytes(StandardCharsets.US_ASCII))));
		List<Page> pages = pages(icecast.streams.poll(5, TimeUnit.SECONDS));
		// Ogg puts each stream's first page before any others, so the Theora and Vorbis
		// identification pages lead, followed by their comment headers. Their serials tell the two
		// streams apart in the data pages.
		assertTrue(pages.get(0).bos && begins(pages.get(0), 0x80, "theora"));
		assertTrue(pages.get(1).bos && begins(pages.get(1), 0x01, "vorbis"));
		int theora = pages.get(0).serial, vorbis = pages.get(1).serial;
		assertTrue(pages.get(2).serial == theora && begins(pages.get(2), 0x81, "theora"));
		assertTrue(pages.get(3).serial == vorbis && begins(pages.get(3), 0x03, "vorbis"));
		List<Page> data = pages.subList(4, pages.size());
		// A Theora packet whose first byte has its top bit clear is video data, not a header.
		assertTrue(data.stream().anyMatch(page -> page.serial == theora && (page.body[0] & 0x80) == 0));
		assertTrue(data.stream().anyMatch(page -> page.serial == vorbis));

		// a steady 7 frames a second shows 7 fps (a jitter of one at a second's edge aside); the
		// first figure counts the part of a second since the stream started
		List<Integer> figures = new ArrayList<>();
		for(String frameRate : frameRates) {
			assertTrue(frameRates.toString(), frameRate.matches("\\d+fps @ 640x480"));
			figures.add(Integer.parseInt(frameRate.split("f")[0]));
		}
		// For example, figures 3, 7, 7, 6, 8 pass: the first is at most 8, and the rest sum to 28
		// against 7 × 4 = 28.
		assertTrue(frameRates.toString(), figures.size() >= 3 && figures.get(0) <= 8);
		int fullSeconds = figures.stream().skip(1).mapToInt(Integer::intValue).sum();
		assertTrue(frameRates.toString(), Math.abs(fullSeconds - 7 * (figures.size() - 1)) <= 1);
	}

	@Test
	public void reconnectsWhenTheServerDropsTheConnection() throws Exception {
		// Keeping about 20000 bytes, the listener cuts the first connection once streaming is
		// under way.
		Listener icecast = new Listener(20000);
		startStreamingTo(icecast.server.getLocalPort());
		// At 7 frames a second, 60 single frames give the app roughly 8.6 seconds to notice the
		// drop and start its second attempt. Stepping one frame at a time lets the loop stop as
		// soon as the status changes.
		for(int frame = 0; frame < 60 && !text(ResourceIdsPrimary.statusText).equals("Connecting (2)..."); frame++) {
			phone.stream(1);
		}
		assertEquals("Connecting (2)...", text(ResourceIdsPrimary.statusText));
		phone.stream(8);
		assertTrue(text(ResourceIdsPrimary.statusText).startsWith("Streaming : "));
		phone.play("tap backImage");

		// Both attempts got past the 401, so two authorized requests were queued.
		assertEquals(2, icecast.requests.size());
		// The first, cut-off stream is discarded. The second must begin again with a Theora
		// identification page, so headers are sent afresh on each connection.
		icecast.streams.poll(5, TimeUnit.SECONDS);
		List<Page> pages = pages(icecast.streams.poll(5, TimeUnit.SECONDS));
		assertTrue(pages.get(0).bos && begins(pages.get(0), 0x80, "theora"));
	}

	@Test
	public void anUnreachableServerShowsOneDialogWhoseOkFinishes() throws Exception {
		// Binding and then closing frees a port that nothing listens on, so connecting to it
		// fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		startStreamingTo(closed.getLocalPort());
		phone.stream(6);

		// Six frames give the app time to fail, and only one dialog is shown although frames keep
		// coming.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reason : Cannot connect to the server.", shadowOf(dialog).getMessage().toString());
		// ok clicks the dialog's positive button, which finishes the activity.
		phone.play("ok");
		assertTrue(streamer.isFinishing());
	}

	@Test
	public void aCameraThatCannotBeOpenedShowsItsDialogAndTheServerScreen() throws Exception {
		// busy makes PhoneCamera.open throw, so starting fails at the camera rather than the
		// network. The error dialog shows, and the app stays on the server screen with its typed
		// values.
		DeviceStandIn.PhoneCamera.busy = true;
		startStreamingTo(8000);

		assertEquals("Could not initialize camera.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("127.0.0.1", text(ResourceIdsPrimary.serverInput));
		assertFalse(streamer.isFinishing());
	}
}
