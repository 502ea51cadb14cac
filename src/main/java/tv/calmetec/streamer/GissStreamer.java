/*
 * Streams live camera video and microphone audio from an Android device to a streaming server as
 * an Ogg stream, with server, video, audio and stream-info settings edited on swappable screens
 * and saved to SharedPreferences on every change. The start button shows a full-screen preview,
 * and surfaceChanged opens the camera and installs previewCallback. That callback runs a small
 * state machine: startPending, streamingState, streamingStatus, connectFailed and stopRequested
 * decide whether a frame shows "Connecting", starts a session through startStreaming and
 * connectAndStartStream, or is passed to native writeFrame. Audio is read on an AudioRecorder
 * thread and encoded in Java by encodeAudioSamples into the same native output. stopStreaming
 * tears everything down in a fixed order.
 */
package tv.calmetec.streamer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import compat.PermissionCompat;

import ogg.OggPacket;
import ogg.OggPage;
import ogg.OggStream;

import vorbis.VorbisBlock;
import vorbis.VorbisComment;
import vorbis.VorbisDspState;
import vorbis.VorbisEncoder;
import vorbis.VorbisInfo;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import app.resources.ResourceIdsPrimary;
import app.resources.ResourceIdsSecondary;

public class GissStreamer extends Activity implements Observer {
	/**
	 * Obtained in onCreate and used once there for a one-second vibration.
	 */
	Vibrator vibrator;
	MediaPlayer mediaPlayer         = null;
	/**
	 * Set true only at the end of onCreate; uiHandler updates no views while it is false.
	 */
	private boolean uiActive = false;
	/**
	 * Wall-clock time of the most recent frame handed to writeFrame.
	 */
	private long lastFrameTimeMillis = -1;
	private String serverName = "stream-server.example";
	private int port = 8000;
	private String mountPoint = "android.ogg";
	private String password = "PASSWORD_PLACEHOLDER";
	/**
	 * Camera preview size: openCamera requests it, and previewCallback drops any frame whose byte
	 * length is not cameraWidth * cameraHeight * 3 / 2 (460800 for 640x480).
	 */
	private int cameraWidth = 640;
	private int cameraHeight = 480;
	/**
	 * Output video size given to the native session in startStreaming; it can differ from the
	 * camera size.
	 */
	private int streamWidth = 640;
	private int streamHeight = 480;
	private int frameRate = 7;
	private int videoQuality = 16;
	private int audioRate = 44100;
	/**
	 * Passed to initStreaming and saved, while the Java Vorbis encoder in initVbr runs at a fixed
	 * quality of 0.1.
	 */
	private int audioBitrate = 128;
	private int audioChannels = 2;
	/**
	 * 1 while a session has been set up by startStreaming, 0 otherwise; stopStreaming and init
	 * failures reset it, and writeVorbisHeaders and shutdownVorbis act only when it is 1.
	 */
	private int streamingState = 0;
	/**
	 * 0 means the session clock has not started; the first frame written after connecting sets it,
	 * and the on-screen elapsed time counts from it.
	 */
	private long streamStartMillis = 0;
	private long nowMillis = 0;
	/**
	 * Cached result of native isStreaming (1 connected, 0 not); encodeAudioSamples, on the
	 * recorder thread, drops audio while it is 0.
	 */
	private int streamingStatus = 0;
	/**
	 * Two-frame handshake: the first unconnected frame only sets it to 1 and shows "Connecting",
	 * so the blocking start work happens on the next frame, after the text has been posted.
	 */
	private int startPending = 0;
	/**
	 * Once true, previewCallback ignores every frame; it is set when startStreaming returns a
	 * negative status.
	 */
	private boolean stopRequested = false;
	/**
	 * Set on the first failed connect so the exit dialog appears once and previewCallback makes no
	 * further start attempts.
	 */
	private boolean connectFailed = false;
	private String streamName = "Android modelo unico";
	private String streamDescription = "";
	private String streamGenre = "Free media";
	private String streamUrl = "http://media-portal.example";
	private SharedPreferences preferences;
	Context context;
	/**
	 * Null when no recorder thread runs; startRecorder creates one only when null and stopRecorder
	 * joins it and clears this back to null.
	 */
	private AudioRecorder audioRecorder = null;
	private Camera.Parameters cameraParameters;
	private long startTimeMillis = -1;
	private long stopTimeMillis = -1;

	/**
	 * Whole seconds (currentTimeMillis / 1000) used to count frames per second; lastSecond is -1
	 * until the first streamed frame.
	 */
	private long currentSecond = -1;
	private long lastSecond = -1;
	private int frameCounter = 0;

	/**
	 * Incremented each time the "Connecting (n)..." text is shown.
	 */
	private int connectAttempts = 0;
	private Camera camera = null;
	/**
	 * Read by uiHandler: 0 paints both status texts red, any other value black.
	 */
	int statusFlag;
	private String statusTop;
	private String statusBottom;
	/**
	 * True while surfaceChanged believes it owns an open camera; it is set before openCamera is
	 * tried.
	 */
	private boolean cameraOpen = false;
	
	static {  
	    // Each library is loaded in its own try so one missing library is logged and the rest are
	    // still attempted; a native method from a library that failed to load throws
	    // UnsatisfiedLinkError when called.
	    try {  
	      Log.v("GISS Streamer", "loading liboggnative.so");  
	      System.loadLibrary("oggnative");  
	    } catch (UnsatisfiedLinkError e) {  
	      Log.e("GISS Streamer", "Error: Could not load liboggnative.so : " + e.getMessage());  
	    }
	    try {  
		      Log.v("GISS Streamer", "loading libvorbisnative.so");  
		      System.loadLibrary("vorbisnative");  
		    } catch (UnsatisfiedLinkError e) {  
		      Log.e("GISS Streamer", "Error: Could not load libvorbisnative.so : " + e.getMessage());  
		    }
	    try {  
		      Log.v("GISS Streamer", "loading libtheoranative.so");  
		      System.loadLibrary("theoranative");  
		    } catch (UnsatisfiedLinkError e) {  
		      Log.e("GISS Streamer", "Error: Could not load libtheoranative.so : " + e.getMessage());  
		    }
	    try {  
		      Log.v("GISS Streamer", "loading libtheoraclientnative.so");  
		      System.loadLibrary("theoraclientnative");  
		    } catch (UnsatisfiedLinkError e) {  
		      Log.e("GISS Streamer", "Error: Could not load libtheoraclientnative.so : " + e.getMessage());  
		    }
	}
	
	/**
	 * Thread that repeatedly reads 16-bit PCM from the microphone and passes each non-empty chunk
	 * to encodeAudioSamples until requestStop is called or an exception ends the loop.
	 */
	class AudioRecorder extends Thread {
		private AudioRecord audioRecord;
		private int bufferSize;

		private int sampleRate;
		private int channelConfig;

		private long encodeStartMillis = -1;
		private long encodeEndMillis   = -1;	
		/**
		 * Samples requested per read: 32768 shorts, so one read can return up to 64 KB of audio.
		 */
		private int bufferLength     = 4096 * 8;
		private short[] sampleBuffer = new short[bufferLength];
		int samplesRead;

		/**
		 * Separate from the activity's field of the same name; only requestStop sets it, and run
		 * checks it once per loop.
		 */
		private boolean stopRequested = false;

		/**
		 *  Create the audio recorder and start recording
		 */
		public void initRecorder() {
			// The AudioRecord buffer is 64 times the reported minimum; the recorder is opened mono
			// 16-bit at sampleRate whatever channelConfig holds, and any failure is only logged,
			// not returned.
			int state;
			int recordState;
			try {
				/** guess minimum buffer size */
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

				// allocate audio recorder
				this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
						sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
						bufferSize * 64);
				// A state other than STATE_INITIALIZED is logged but not acted on, so
				// startRecording is still attempted.
				state = this.audioRecord.getState();
				if(state != AudioRecord.STATE_INITIALIZED) {
					Log.v("GISS Streamer", "problem initializing audio recorder : " + state);
				} else {
					Log.v("GISS Streamer", "audio recorder initialized : " + state);
				}

				// start recording				
				audioRecord.startRecording();
				recordState = audioRecord.getRecordingState();
				if(recordState != AudioRecord.RECORDSTATE_RECORDING) {
					Log.v("GISS Streamer", "problem starting audio recorder : " + recordState);
				} else {
					Log.v("GISS Streamer", "audio recorder started : " + recordState);
				}
			} catch(Exception e) {
				Log.v("GISS Streamer", "could not create audio record at " + sampleRate + " Hz.");
			}
		}

		/**
		 * Set the number of channels for the current audio recorder
		 * @param channels count
		 */
		public void setChannels(int channels) {
			// Any count other than 1 or 2 leaves channelConfig as it was.
			if(channels == 1) this.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			if(channels == 2) this.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}

		/**
		 * Set the sample rate for the current audio recorder
		 * @param rate in Hz
		 */
		public void setSampleRate(int rate) {
			sampleRate = rate;
		}

		/**
		 * Stop the current audio recorder gracefully
		 */
		public void requestStop() {
			stopRequested = true;				
		}

		/**
		 *  thread loop
		 */
		public void run() {
			// set up priority of the recorder thread itself
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// read blocks for up to bufferLength samples; a zero or negative result (an
			// AudioRecord error code) skips encoding, and each pass then sleeps 100 ms.
			while(!stopRequested) {
				try {
					samplesRead = audioRecord.read(sampleBuffer, 0, bufferLength);
					// send any allready read data
					if(samplesRead > 0) {
						encodeStartMillis = System.currentTimeMillis();
						// encodeAudioSamples is synchronized on the activity, so this waits while
						// header writing or shutdownVorbis holds the lock.
						encodeAudioSamples(sampleBuffer, samplesRead);
						encodeEndMillis = System.currentTimeMillis();
						Log.v("GISS Streamer", "audio encoding took : " + (encodeEndMillis - encodeStartMillis) + " ms. samples : " + samplesRead);
					}

					// give it some rest
					sleep(100);
				} catch(Exception e) {
					// exit loop on error
					this.audioRecord.stop();
					this.audioRecord.release();
					this.audioRecord = null;
					Log.v("GISS Streamer", "stopped recorder on interrupt");
					break;
				}
			}
			// release the recorder once stopped
			stopRequested = false;
			if(this.audioRecord != null) {
				this.audioRecord.stop();
				this.audioRecord.release();
				this.audioRecord = null;
			}
			Log.v("GISS Streamer", "stopped recorder on request");
		}
	};

	/* =====================================================================
	 * 							VORBIS ENCODER
	 * ===================================================================== */  
	/** vorbis variables */
	private VorbisInfo vorbisInfo;
	/**
	 * Vorbis and Ogg state for one session: initVorbis creates it, encodeAudioSamples and the
	 * header methods use it, and shutdownVorbis clears the stream, block, DSP state, comment and
	 * info.
	 */
	private VorbisComment vorbisComment;
	private VorbisDspState vorbisDspState;
	private VorbisBlock vorbisBlock;
	private OggPacket oggPacket;
	private OggStream oggStream;
	private OggPage oggPage;
	private VorbisEncoder vorbisEncoder;
	/**
	 * The three Vorbis header packets made by writeVorbisHeaders; the comment and codebook packets
	 * are held until sendVorbisHeaders sends them.
	 */
	private OggPacket oggIdPacket;
	private OggPacket commentPacket;
	private OggPacket codebookPacket;


	/* =====================================================================
	 * 							JNI Native calls
	 * ===================================================================== */
	public static synchronized native void initStreaming(String streamServer, int streamPort, String streamMountPoint, String streamPassword, int videoWidth, int videoHeight, int videoFramerate, int videoQuality, int audioBitrate, int audioChannels, int audioSamplerate, String name, String description, String genre, String url);
	/**
	 * Session calls are made in this order elsewhere in the class: initStreaming,
	 * allocateStreaming, initEncoder in startStreaming; connectStreaming, writeBosHeader,
	 * writeHeaders in connectAndStartStream; shutdownEncoder, releaseStreaming,
	 * disconnectStreaming in stopStreaming.
	 */
	private synchronized native void allocateStreaming(int videoWidth, int videoHeight);
	private synchronized native void releaseStreaming();
	/**
	 * Read as 1 when connected and 0 when not.
	 */
	private synchronized native int isStreaming();
	private synchronized native void disconnectStreaming();
	/**
	 * 0 means connected; any other value sends connectAndStartStream to its failure dialog.
	 */
	private synchronized native int connectStreaming();
	/**
	 * A negative result makes startStreaming return it before Vorbis is set up.
	 */
	private synchronized native int initEncoder();
	private synchronized native void shutdownEncoder();
	private synchronized native void writeBosHeader();
	private synchronized native void writeHeaders();
	private synchronized native void writeFrame(byte[] imageData, int width, int height);
	/**
	 * Also used by the Java Vorbis code to send each Ogg page header and body.
	 */
	private synchronized native void writeOggPacket(byte[] data, int length);
	/**
	 * Installed in onCreate, before any other native call in this class.
	 */
	public synchronized native void setPrintHook(PrintHandler printHandler);

	
	/**
	 * Opens the default camera and sets picture size, preview size and preview frame rate from the
	 * settings before applying rotation. cameraParameters must be assigned first because
	 * applyCameraRotation edits and reapplies that same object. Returns 0 on success; on any
	 * exception it shows a dialog whose Ok button only closes it, and returns -1 so surfaceChanged
	 * goes back to the server settings screen.
	 */
	public int openCamera() {
		try {
			camera = Camera.open();
			cameraParameters = camera.getParameters();
			cameraParameters.setPictureSize(cameraWidth, cameraHeight);
			cameraParameters.setPreviewSize(cameraWidth, cameraHeight);
			cameraParameters.setPreviewFrameRate(frameRate);
			camera.setParameters(cameraParameters);
			applyCameraRotation(camera);
			return 0;
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("GISS Streamer", "Could not initialize camera : " + e.getMessage());
			AlertDialog.Builder adb=new AlertDialog.Builder(GissStreamer.this);
			adb.setTitle("Could not initialize camera.");
			adb.setMessage("Fix : Change camera parameters.");
			adb.setCancelable(false);
			adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			adb.create().show();
			return -1;
		}
	}
	
	/**
	 * Called for every preview frame. The camera is opened from surfaceChanged on the UI thread,
	 * so frames arrive on that thread's looper, which lets this touch views directly but also
	 * means connecting and header writing block the UI. After a failed connect, one more
	 * "Connecting" frame sets startPending to 1, and from then on neither start branch matches, so
	 * frames are dropped without further attempts.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] imageData, android.hardware.Camera callbackCamera) {
			try {
				if(imageData != null && stopRequested == false) {
					streamingStatus = isStreaming();
					// Not connected and no start pending: show the attempt count and return,
					// leaving the start for the next frame.
					if((streamingStatus == 0) && (startPending == 0)) {
						/** notify user */
						TextView tv = (TextView) findViewById(ResourceIdsPrimary.statusText);
						tv.setText("Connecting (" + (++connectAttempts) + ")...");
						tv.postInvalidate();
						startPending = 1;
						return;
					} else if((startPending == 1) && (connectFailed == false)) {
						// startPending is cleared first, so a start that throws is retried only
						// after another "Connecting" frame.
						try {		
							startPending = 0;
							// A session still marked active while the native side reports no
							// connection is torn down first, so the restart begins from clean
							// state.
							if(streamingState == 1) {
								Log.v("GISS Streamer", "stopping streaming");
								stopStreaming();
							}
							if(streamingState == 0) {
								// startStreaming returns 0 on success and a negative value from
								// initEncoder or initVorbis on failure; a failure stops all
								// further frame handling through stopRequested.
								int status = startStreaming();
								streamingState = status == 0 ? 1 : 0;
								if(status < 0) {
									stopRequested = true;
								}
							}
							if(streamingState == 1) {
								Log.v("GISS Streamer", "starting streaming");
								streamStartMillis = 0;
								connectAndStartStream();
							}
						} catch(Exception e) {
							Log.e("GISS Streamer", "Cannot start streaming", e);
						}
					}
					// Re-read after a possible connect, so the frame that triggered a successful
					// connection is itself written.
					streamingStatus = isStreaming();
					if(streamingStatus == 1) {
						// A preview in the 12-bit-per-pixel NV21 format takes width * height * 3 /
						// 2 bytes; any other length is logged and skipped.
						if(imageData.length != cameraWidth * cameraHeight * 3 / 2) {
							Log.e("GISS Streamer", "Image size should be : "+ (cameraWidth * cameraHeight * 3 / 2) +" : got : "+imageData.length);
							return;
						}
						long frameTimeMillis = System.currentTimeMillis();
						if(lastSecond == -1) lastSecond = frameTimeMillis / 1000;
						currentSecond = frameTimeMillis / 1000;
						if(streamStartMillis == 0) streamStartMillis = frameTimeMillis; 
						// Once per wall-clock second, shows how many frames were written in the
						// previous second and restarts the count.
						if(currentSecond != lastSecond) {
							lastSecond = currentSecond;
							Log.v("GISS Streamer", "measured framerate : " + frameCounter);
							TextView tv = (TextView) findViewById(ResourceIdsPrimary.frameRateText);
							tv.setText(frameCounter + "fps @ " + streamWidth + "x" + streamHeight);
							frameCounter = 0;
						}

						/** record framerate */
						frameCounter++;
						writeFrame(imageData, cameraWidth, cameraHeight);
						// Elapsed time is split into hours, minutes and seconds and zero-padded to
						// two digits: 3725 s gives 1 h, 2 min, 5 s and the text "Streaming :
						// 01:02:05"; hours above 99 print in full.
						if(streamingStatus == 1 && streamStartMillis != 0) {
							nowMillis = System.currentTimeMillis();
							int elapsedSeconds = (int)(nowMillis - streamStartMillis) / 1000;
							int seconds = elapsedSeconds % 60;
							int minutes = (elapsedSeconds / 60) % 60;
							int hours   = elapsedSeconds / 3600;

							//display time in correct format
							String time = "Streaming : ";
							if(hours < 10)
								time += "0" + hours + ":";
							else
								time += hours + ":";
							if(minutes < 10)
								time += "0" + minutes + ":";
							else
								time += minutes + ":";
							if(seconds < 10)
								time += "0" + seconds;
							else
								time += seconds;
							
							TextView tv = (TextView) findViewById(ResourceIdsPrimary.statusText);
							tv.setText(time);
						}
						lastFrameTimeMillis = frameTimeMillis;
						// nowMillis was taken just after writeFrame, so this difference covers the
						// native frame write.
						Log.v("GISS Streamer", "video encoding took : " + (nowMillis - frameTimeMillis) + " ms.");
					}
				}
			} catch(Exception e) {
				// Any exception while handling a frame leaves a red "Transmission error" in the
				// status text; the next frame is handled normally.
				e.printStackTrace();
				Log.e("GISS Streamer", "Could not decode picture : " +e.getMessage());
				TextView tv = (TextView) findViewById(ResourceIdsPrimary.statusText);
				tv.setText("Transmission error");
				tv.setTextColor(Color.RED);
			}
		}
	};
	
	/**
	 * Created during construction on the UI thread, so its messages are handled there; update
	 * posts empty messages so other threads can refresh the two status texts from statusTop,
	 * statusBottom and statusFlag.
	 */
	private final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(uiActive) {
				TextView tt = (TextView) findViewById(ResourceIdsPrimary.topStatusText);
				TextView tb = (TextView) findViewById(ResourceIdsPrimary.bottomStatusText);
				// The current layout may lack these views, so each is updated only if found.
				if(tt != null) {
					tt.setText(statusTop);
					if(statusFlag == 0) {
						tt.setTextColor(Color.RED);
					} else {
						tt.setTextColor(Color.BLACK);
					}
				}
				if(tb != null ) {
					tb.setText(statusBottom);
					if(statusFlag == 0) {
						tb.setTextColor(Color.RED);
					} else {
						tb.setTextColor(Color.BLACK);
					}
				}
			}
		}
	};

	/**
	 * Encode raw PCM short audio samples
	 * @param audioSamples
	 * @param sampleCount
	 */
	private synchronized void encodeAudioSamples(short[] audioSamples, int sampleCount) {
		// nothing to encode while not streaming
		if(streamingStatus == 0) return;
		
		/** encode audio samples */
		float floatSamples[][] = vorbisDspState.analysisBuffer(sampleCount);
		// analysisBuffer returned one float array per channel, with free space starting at
		// pcmCurrent. Each 16-bit sample is divided by 65536, mapping -32768..32767 onto
		// -0.5..just under 0.5; for example 16384 becomes 0.25. In the two-channel case the single
		// microphone sample is written to both channels.
		long audioCopy = System.currentTimeMillis();
		if(audioChannels == 2) {
			int floatSampleIndex = vorbisDspState.pcmCurrent;
			for(int audioInputIndex = 0; audioInputIndex < sampleCount; audioInputIndex++) {
				float normalizedSample = ((float)audioSamples[audioInputIndex] / 65536.0f);
				floatSamples[0][floatSampleIndex + audioInputIndex] = normalizedSample;
				floatSamples[1][floatSampleIndex + audioInputIndex] = normalizedSample;
			}
		} else 
		{
			for(int audioInputIndex = 0; audioInputIndex < sampleCount; audioInputIndex++) {
				floatSamples[0][audioInputIndex + vorbisDspState.pcmCurrent] = ((float)audioSamples[audioInputIndex] / 65536.0f);
			}
		}
		audioCopy = System.currentTimeMillis() - audioCopy;
		Log.v("GISS Streamer", "copying audio took : " + audioCopy + " ms. samples : " + sampleCount + "(" + vorbisDspState.pcmCurrent + ")");
		// Commits sampleCount samples so analysisBlockout can hand out complete blocks.
		vorbisDspState.analysisWrote(sampleCount);

		// Each full block is analysed and its packets moved into the Ogg stream; leftover samples
		// stay buffered for the next call.
		while(vorbisBlock.analysisBlockout(vorbisDspState)) {
			vorbisBlock.analysis(null);
			vorbisBlock.bitrateAddBlock();

			while(vorbisDspState.flushPacket(oggPacket)) {
				oggStream.packetIn(oggPacket);
			}
		}

		// pageOut yields only finished pages; each is sent as header then body through the native
		// writer, and a partial page waits for more audio.
		while(oggStream.pageOut(oggPage)) {
			try	{
				writeOggPacket(oggPage.header, oggPage.headerLength);
				writeOggPacket(oggPage.body, oggPage.bodyLength);
				Log.v("GISS Streamer", "wrote vorbis packet : " + (oggPage.headerLength + oggPage.bodyLength));
			} catch(Exception e) {
				Log.e("GISS Streamer", "Error: Could not flush data : " + e.getMessage());
				// This runs on the recorder thread: stopStreaming joins that thread and the views
				// belong to the UI thread, so both are handed to it.
				runOnUiThread(new Runnable() {
					public void run() {
						stopStreaming();
						TextView tv = (TextView) findViewById(ResourceIdsPrimary.statusText);
						tv.setText("Transmission error ");
						tv.setTextColor(Color.RED);
					}
				});
			}
		}
	}

	/**
	 * Write vorbis headers to the output stream
	 * @return 0 on success, -1 on error
	 */
	public synchronized int sendVorbisHeaders() {
		// The comment and codebook packets follow the identification page sent earlier by
		// writeVorbisHeaders; flush forces them out now, so audio data starts on a new page. On a
		// write error the session is stopped and -1 returned.
		oggStream.packetIn(commentPacket);
		oggStream.packetIn(codebookPacket);
		while(oggStream.flush(oggPage)) {
			try {
				writeOggPacket(oggPage.header, oggPage.headerLength);
				writeOggPacket(oggPage.body, oggPage.bodyLength);
				Log.v("GISS Streamer","sent vorbis header : " + (oggPage.headerLength + oggPage.bodyLength));
			} catch(Exception e) {
				Log.e("GISS Streamer", "Error: Could not send data to server : " + e.getMessage());
				stopStreaming();
				return -1;
			}
		}
		Log.v("GISS Streamer","vorbis write headers : done.");
		return 0;
	}


	/**
	 * Start a new streaming session
	 */
	public int startStreaming() {
		// Runs on the thread that calls it (the UI thread, from previewCallback) and raises that
		// thread to urgent-audio priority. Native init and allocation use the current settings,
		// then the native encoder and the Vorbis encoder are set up; returns initEncoder's
		// negative status, or initVorbis's 0 or -1.
		int status;
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		initStreaming(serverName, port, mountPoint, password, streamWidth, streamHeight, frameRate, videoQuality, audioBitrate, audioChannels, audioRate, streamName, streamDescription, streamGenre, streamUrl);
		allocateStreaming(streamWidth, streamHeight);
		status = initEncoder();
		if(status < 0) return status;
		return initVorbis();
	}
	
	public void savePreferences()
	{
		// Writes every setting under its key and commits synchronously; it runs on each text
		// change and in onPause.
		SharedPreferences.Editor editor = preferences.edit();
		Log.v("GISS Streamer","saving server name : " + serverName);
		editor.putString("giss_server", serverName);
		editor.putInt("giss_port", port);
		editor.putString("giss_mountpoint", mountPoint);
		editor.putString("giss_password", password);
		
		editor.putInt("giss_width", streamWidth);
		editor.putInt("giss_height", streamHeight);
		editor.putInt("giss_framerate", frameRate);
		editor.putInt("giss_vquality", videoQuality);
		editor.putInt("giss_abitrate", audioBitrate);
		editor.putInt("giss_achannels", audioChannels);
		editor.putInt("giss_arate", audioRate);
		
		editor.putString("giss_name",streamName);
		editor.putString("giss_description",streamDescription);
		editor.putString("giss_genre",streamGenre);
		editor.putString("giss_url",streamUrl);
		editor.commit();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The native print hook is installed before preferences are read or any other native call
		// is made.
		setPrintHook(new PrintHandler());
		
		/* ================ restore settings ================== */
		context = getApplicationContext();
		// Each stored value falls back to the field's current value, so on first run the defaults
		// above remain.
		preferences = context.getSharedPreferences("gissstreamer", Context.MODE_PRIVATE);
		serverName = preferences.getString("giss_server", this.serverName);
		Log.v("GISS Streamer","restoring server name : " + serverName);
		port = preferences.getInt("giss_port", this.port);
		mountPoint = preferences.getString("giss_mountpoint",this.mountPoint);
		password = preferences.getString("giss_password",this.password);

		streamWidth = preferences.getInt("giss_width", this.streamWidth);
		streamHeight = preferences.getInt("giss_height", this.streamHeight);
		frameRate = preferences.getInt("giss_framerate",this.frameRate);
		videoQuality = preferences.getInt("giss_vquality",this.videoQuality);
		audioBitrate = preferences.getInt("giss_abitrate",this.audioBitrate);
		audioChannels = preferences.getInt("giss_achannels",this.audioChannels);
		audioRate = preferences.getInt("giss_arate",this.audioRate);

		streamName = preferences.getString("giss_name",this.streamName);
		streamDescription = preferences.getString("giss_description",this.streamDescription);
		streamGenre = preferences.getString("giss_genre",this.streamGenre);
		streamUrl = preferences.getString("giss_url",this.streamUrl);
		
		/* ================ generate menu ================= */
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(ResourceIdsSecondary.serverSettings);
		
		// The server screen is filled before addSettingsListeners attaches its watchers, so these
		// setText calls do not trigger saves.
		TextView ctf = (EditText)findViewById(ResourceIdsPrimary.serverInput);
		ctf.setText(serverName);
		ctf = (EditText)findViewById(ResourceIdsPrimary.portInput);
		ctf.setText(Integer.toString(port));
		ctf = (EditText)findViewById(ResourceIdsPrimary.mountPointInput);
		ctf.setText(mountPoint);
		ctf = (EditText)findViewById(ResourceIdsPrimary.passwordInput);
		ctf.setText(password);
		addSettingsListeners();
		setupButtons();
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(1000);
		uiActive = true;
		
		// If any of the four permissions is missing, all four are requested together under request
		// code 126.
		if ((PermissionCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || PermissionCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED ) ||
		(PermissionCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ) ||
		(PermissionCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED )) {
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.VIBRATE, Manifest.permission.INTERNET},126);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		savePreferences();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] permissionResults) {
		Log.e("GISS Streamer", "Permission result for : "+requestCode+" : "+permissionResults.length+" result(s)");
		// Results with fewer than three entries are ignored; otherwise each result is only logged.
		if(permissionResults.length < 3) return;
		switch(requestCode) {
				case 126: // permissions requested in onCreate
					if(permissionResults.length > 0) {
						for(int i=0;i<permissionResults.length;i++) {
							Log.d("GISS Streamer", "Permission : "+permissionNames[i]+" got : "+permissionResults[i]);
						}
					}
					break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void applyCameraRotation(android.hardware.Camera mCamera)
	{
		// Maps the display rotation constant to degrees (ROTATION_90 gives 90) and stores it
		// through setRotation, which sets the orientation recorded for captured pictures rather
		// than the preview.
		int rotation = getWindowManager().getDefaultDisplay().getOrientation();
		int degrees = 0;

		switch (rotation) {
		case Surface.ROTATION_0:  degrees = 0;break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180:degrees = 180;break;
		case Surface.ROTATION_270:degrees = 270;break;
		}
		
		cameraParameters.setRotation(degrees);
		mCamera.setParameters(cameraParameters);
	}
	
	public void addSettingsListeners()
	{
		// Attaches a watcher to each settings field present in the current layout and skips the
		// absent ones, so it serves all three settings screens. Every keystroke copies the text
		// into its field and saves all preferences. For numeric fields a parse failure, such as an
		// empty field while erasing, keeps the previous value and is only logged.
		TextView ctf;
		ctf = (EditText)findViewById(ResourceIdsPrimary.serverInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					serverName = s.toString();
					Log.v("GISS Streamer","server set to : " + serverName);
					savePreferences();
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.portInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						port = Integer.parseInt(s.toString());
						Log.v("GISS Streamer","port set to : " + port);
						savePreferences();
					} catch(Exception e) {
						Log.v("GISS Streamer","wong port format : " + s.toString());
					}
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.mountPointInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					mountPoint = s.toString();
					Log.v("GISS Streamer","mountpoint set to : " + mountPoint);
					savePreferences();
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.passwordInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					password = s.toString();
					savePreferences();
				}
			});
		}
		
		ctf = (EditText)findViewById(ResourceIdsPrimary.widthInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						streamWidth = Integer.parseInt(s.toString());
						Log.v("GISS Streamer","width set to : " + streamWidth);
						savePreferences();
					} catch(Exception e) {
						Log.v("GISS Streamer","wong width format : " + s.toString());
					}
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.heightInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						streamHeight = Integer.parseInt(s.toString());
						Log.v("GISS Streamer","height set to : " + streamHeight);
						savePreferences();
					} catch(Exception e) {
						Log.v("GISS Streamer","wong height format : " + s.toString());
					}
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.frameRateInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						frameRate = Integer.parseInt(s.toString());
						Log.v("GISS Streamer","framerate set to : " + frameRate);
						savePreferences();
					} catch(Exception e) {
						Log.v("GISS Streamer","wong framerate format : " + s.toString());
					}
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.videoQualityInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						videoQuality = Integer.parseInt(s.toString());
						Log.v("GISS Streamer","vquality set to : " + videoQuality);
						savePreferences();
					} catch(Exception e) {
						Log.v("GISS Streamer","wong vquality format : " + s.toString());
					}
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.audioBitrateInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						audioBitrate = Integer.parseInt(s.toString());
						Log.v("GISS Streamer","abitrate set to : " + audioBitrate);
						savePreferences();
					} catch(Exception e) {
						Log.v("GISS Streamer","wong abitrate format : " + s.toString());
					}
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.audioChannelsInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						audioChannels = Integer.parseInt(s.toString());
						Log.v("GISS Streamer","achannels set to : " + audioChannels);
						savePreferences();
					} catch(Exception e) {
						Log.v("GISS Streamer","wong achannels format : " + s.toString());
					}
				}
			});
		}

		ctf = (EditText)findViewById(ResourceIdsPrimary.audioRateInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						audioRate = Integer.parseInt(s.toString());
						Log.v("GISS Streamer","arate set to : " + audioRate);
						savePreferences();
					} catch(Exception e) {
						Log.v("GISS Streamer","wong arate format : " + s.toString());
					}
				}
			});
		}
		
		ctf = (EditText)findViewById(ResourceIdsPrimary.nameInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					streamName = s.toString();
					Log.v("GISS Streamer","name set to : " + streamName);
					savePreferences();
				}
			});
		}
		
		ctf = (EditText)findViewById(ResourceIdsPrimary.descriptionInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					streamDescription = s.toString();
					Log.v("GISS Streamer","description set to : " + streamDescription);
					savePreferences();
				}
			});
		}
		
		ctf = (EditText)findViewById(ResourceIdsPrimary.genreInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					streamGenre = s.toString();
					Log.v("GISS Streamer","genre set to : " + streamGenre);
					savePreferences();
				}
			});
		}
		
		ctf = (EditText)findViewById(ResourceIdsPrimary.urlInput);
		if(ctf != null) {
			ctf.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					streamUrl = s.toString();
					Log.v("GISS Streamer","url set to : " + streamUrl);
					savePreferences();
				}
			});
		}
	}

	public void setupButtons() {
		// Wires whichever navigation buttons the current layout has. Each click inflates a new
		// layout, refills its fields from the current settings and calls addSettingsListeners and
		// setupButtons again, because the new views carry no listeners.
		Button bp = (Button) findViewById(ResourceIdsPrimary.parametersButton);
		if(bp != null) {
			bp.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					setContentView(ResourceIdsSecondary.parameters);
					TextView ctf;
					ctf = (EditText)findViewById(ResourceIdsPrimary.widthInput);
					ctf.setText(Integer.toString(streamWidth));
					ctf = (EditText)findViewById(ResourceIdsPrimary.heightInput);
					ctf.setText(Integer.toString(streamHeight));
					ctf = (EditText)findViewById(ResourceIdsPrimary.frameRateInput);
					ctf.setText(Integer.toString(frameRate));
					ctf = (EditText)findViewById(ResourceIdsPrimary.videoQualityInput);
					ctf.setText(Integer.toString(videoQuality));
					ctf = (EditText)findViewById(ResourceIdsPrimary.audioBitrateInput);
					ctf.setText(Integer.toString(audioBitrate));
					ctf = (EditText)findViewById(ResourceIdsPrimary.audioChannelsInput);
					ctf.setText(Integer.toString(audioChannels));
					ctf = (EditText)findViewById(ResourceIdsPrimary.audioRateInput);
					ctf.setText(Integer.toString(audioRate));
					addSettingsListeners();
					setupButtons();
				}
			});
		}
		Button bserver = (Button) findViewById(ResourceIdsPrimary.serverButton);
		if(bserver != null) {
			bserver.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					setContentView(ResourceIdsSecondary.serverSettings);
					TextView ctf;
					ctf = (EditText)findViewById(ResourceIdsPrimary.serverInput);
					ctf.setText(serverName);
					ctf = (EditText)findViewById(ResourceIdsPrimary.portInput);
					ctf.setText(Integer.toString(port));
					ctf = (EditText)findViewById(ResourceIdsPrimary.mountPointInput);
					ctf.setText(mountPoint);
					ctf = (EditText)findViewById(ResourceIdsPrimary.passwordInput);
					ctf.setText(password);
					addSettingsListeners();
					setupButtons();
				}
			});
		}
		Button bname = (Button) findViewById(ResourceIdsPrimary.streamInfoButton);
		if(bname != null) {
			bname.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					setContentView(ResourceIdsSecondary.streamInfo);
					EditText ctf;
					ctf = (EditText)findViewById(ResourceIdsPrimary.nameInput);
					ctf.setText(streamName);
					ctf = (EditText)findViewById(ResourceIdsPrimary.descriptionInput);
					ctf.setText(streamDescription);
					ctf = (EditText)findViewById(ResourceIdsPrimary.genreInput);
					ctf.setText(streamGenre);
					ctf = (EditText)findViewById(ResourceIdsPrimary.urlInput);
					ctf.setText(streamUrl);
					addSettingsListeners();
					setupButtons();
				}
			});
		}
		
		Button bmainmenu = (Button) findViewById(ResourceIdsPrimary.startButton);
		if(bmainmenu != null) {
			bmainmenu.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					setContentView(ResourceIdsSecondary.streaming);
					
					// The preview surface is sized to the whole display, and the 80x80 back image
					// is placed 100 px from the right edge and 20 px from the top; on a 1280-wide
					// display its left margin is 1180.
					final RelativeLayout bp = (RelativeLayout) findViewById(ResourceIdsPrimary.streamLayout);
					final SurfaceView sv = (SurfaceView) findViewById(ResourceIdsPrimary.previewSurface);
					final TextView tv = (TextView) findViewById(ResourceIdsPrimary.frameRateText);
					final TextView dv = (TextView) findViewById(ResourceIdsPrimary.statusText);
					final ImageView iv = (ImageView) findViewById(ResourceIdsPrimary.backImage);
					
					Display display = getWindowManager().getDefaultDisplay(); 
					int width = display.getWidth();
					int height = display.getHeight();
					RelativeLayout.LayoutParams allbp = new RelativeLayout.LayoutParams(width , height);
					allbp.leftMargin = 0;
					allbp.topMargin = 0;
					bp.updateViewLayout(sv,allbp);
					RelativeLayout.LayoutParams ibp = new RelativeLayout.LayoutParams(80 , 80);
					ibp.leftMargin = width - 100;
					ibp.topMargin = 20;
					bp.updateViewLayout(iv,ibp);
					// Returning to server settings replaces the layout, which destroys the preview
					// surface and so stops streaming through surfaceDestroyed.
					iv.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view) 
						{
							setContentView(ResourceIdsSecondary.serverSettings);
							TextView ctf;
							ctf = (EditText)findViewById(ResourceIdsPrimary.serverInput);
							ctf.setText(serverName);
							ctf = (EditText)findViewById(ResourceIdsPrimary.portInput);
							ctf.setText(Integer.toString(port));
							ctf = (EditText)findViewById(ResourceIdsPrimary.mountPointInput);
							ctf.setText(mountPoint);
							ctf = (EditText)findViewById(ResourceIdsPrimary.passwordInput);
							ctf.setText(password);
							addSettingsListeners();
							setupButtons();
						}
					});

					// Push-buffer type is the surface type camera preview needs on older Android
					// versions.
					sv.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					sv.getHolder().addCallback(new SurfaceHolder.Callback()
					{
						public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
						{
							try 
							{
								// Any camera opened by an earlier change is stopped, unhooked and
								// released first, because the camera is reopened for the new
								// surface size.
								if(cameraOpen) {
									cameraOpen = false;
									Log.v("GISS Streamer","Stop preview");
									camera.stopPreview();
									camera.setPreviewCallback(null);
									camera.release();
									camera = null;
								}
							} catch (Exception e) {
								Log.e("GISS Streamer","Cannot stop preview : " + e.getMessage());
							}

							try 
							{
								cameraOpen = true;
								// On success, preview frames start reaching previewCallback; on
								// failure, openCamera has already shown its dialog and the server
								// settings screen is restored.
								if(openCamera() == 0) {
									SurfaceView sv = (SurfaceView) findViewById(ResourceIdsPrimary.previewSurface);
									SurfaceHolder sh = sv.getHolder();
									sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
									camera.setPreviewDisplay(sh);
									camera.setPreviewCallback(previewCallback);
									camera.startPreview();
									Log.v("GISS Streamer","Start preview");
								} else {
									setContentView(ResourceIdsSecondary.serverSettings);
									TextView ctf;
									ctf = (EditText)findViewById(ResourceIdsPrimary.serverInput);
									ctf.setText(serverName);
									ctf = (EditText)findViewById(ResourceIdsPrimary.portInput);
									ctf.setText(Integer.toString(port));
									ctf = (EditText)findViewById(ResourceIdsPrimary.mountPointInput);
									ctf.setText(mountPoint);
									ctf = (EditText)findViewById(ResourceIdsPrimary.passwordInput);
									ctf.setText(password);
									addSettingsListeners();
									setupButtons();
								}
							} catch (Exception e) {
								Log.e("GISS Streamer","Cannot start preview : " + e.getMessage());
							}
						}
						public void surfaceCreated(SurfaceHolder holder) 
						{
						}

						public void surfaceDestroyed(SurfaceHolder holder) 
						{	
							Log.v("GISS Streamer","Surface destroyed : stop preview");
							// Losing the surface releases the camera, if openCamera got one, and also
							// ends the streaming session.
							if(camera != null) {
								camera.stopPreview();
								camera.setPreviewCallback(null);
								camera.release();
								camera = null;
							}
							cameraOpen = false;
							Log.v("GISS Streamer", "Stop streaming");

							stopStreaming();
						}
					});
					// Wires any buttons present in the streaming layout.
					setupButtons();
				}
			});
		}
	}

	/**
	 * Release the native streaming session
	 */
	public void releaseStreamingSession() {
		// Thin wrapper over native releaseStreaming, called from stopStreaming.
		releaseStreaming();
	}

	/**
	 * Start the audio recorder
	 * @return 0 on success
	 */
	public int startRecorder() {
		// Only one recorder thread exists at a time: sample rate and channel count come from the
		// settings, and initRecorder runs before start so run has a recorder to read. Always
		// returns 0.
		if(audioRecorder == null) {
			Log.v("GISS Streamer", "start recorder");
			audioRecorder = new AudioRecorder();
			audioRecorder.setSampleRate(audioRate);
			audioRecorder.setChannels(audioChannels);
			audioRecorder.initRecorder();
			audioRecorder.start();	
		}
		return 0;
	}

	/**
	 * Connects to the streaming server and sends the headers stored in memory to the server
	 */
	public void connectAndStartStream() {
		// After connecting, headers go out in a fixed order: the native beginning-of-stream page,
		// then the Vorbis identification page, then the remaining native headers, then the Vorbis
		// comment and codebook pages. In Ogg every stream's first page comes before any other
		// header page, which this order keeps. The recorder starts only after all headers are
		// sent; any header failure shows a dialog that finishes the activity.
		if(connectStreaming() == 0) {
			// write headers
			writeBosHeader();
			if(writeVorbisHeaders() != 0) {
				Log.e("GISS Streamer", "Could not write headers");
				AlertDialog.Builder adb=new AlertDialog.Builder(GissStreamer.this);
				adb.setTitle("The application will exit now .");
				adb.setMessage("Reason : Cannot send headers to the server.");
				adb.setCancelable(false);
				adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GissStreamer.this.finish();
					}
				});
				adb.create().show();
				return;
			}  else {
				Log.e("GISS Streamer", "vorbis bos header sent to the server.");
			} 
			writeHeaders();
			if(sendVorbisHeaders() != 0) {
				Log.e("GISS Streamer", "Could not write headers");
				AlertDialog.Builder adb=new AlertDialog.Builder(GissStreamer.this);
				adb.setTitle("The application will exit now .");
				adb.setMessage("Reason : Cannot send headers to the server.");
				adb.setCancelable(false);
				adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GissStreamer.this.finish();
					}
				});
				adb.create().show();
				return;
			} else {
				Log.e("GISS Streamer", "headers sent to the server.");
			} 
			startRecorder();
		} else if(connectFailed == false) {
			connectFailed = true;
			Log.e("GISS Streamer", "Could not connect streaming");
			AlertDialog.Builder adb=new AlertDialog.Builder(GissStreamer.this);
			adb.setTitle("The application will exit now .");
			adb.setMessage("Reason : Cannot connect to the server.");
			adb.setCancelable(false);
			adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					GissStreamer.this.finish();
				}
			});
			adb.create().show();
		}
	}

	/**
	 * Can be called from any thread: it only posts an empty message, and uiHandler refreshes the
	 * status views on the UI thread.
	 */
	public void update(Observable o, Object arg) {
		Message msg = uiHandler.obtainMessage();
		uiHandler.sendMessage(msg);
	}

	/**
	 * Stop the recorder thread
	 */
	public void stopRecorder() {
		// join waits until run returns, which can take one blocking read plus the 100 ms sleep; an
		// interrupt while waiting is ignored and the reference is cleared anyway.
		if(audioRecorder != null) {
			Log.v("GISS Streamer", "stop recorder");
			audioRecorder.requestStop();
			try{
				audioRecorder.join();
			} catch (Exception dontcare) {}
			audioRecorder = null;
		}
	}

	/**
	 * Shut down any encoding session
	 */
	public void stopStreaming() {
		// The recorder is stopped and joined first so no audio is encoded during teardown.
		// shutdownVorbis flushes pending audio only while streamingState is still 1, which is why
		// streamingState is reset after it; disconnecting comes last.
		stopRecorder();	
		shutdownEncoder();
		shutdownVorbis();
		releaseStreamingSession();
		streamingState = 0;
		disconnectStreaming();
	}


	/* =====================================================================
	 * 							VORBIS ENCODER
	 * ===================================================================== */
	
	/**
	 * Initialize vorbis audio encoder
	 * @return 0 on success, -1 on error
	 */
	public synchronized int initVorbis() {
		/** initialize audio */
		vorbisInfo = new VorbisInfo();
		// Fresh encoder objects are made for every session, so nothing from an earlier session
		// carries over.
		vorbisComment = new VorbisComment();
		vorbisDspState = new VorbisDspState();
		vorbisEncoder = new VorbisEncoder();
		oggPage = new OggPage();
		oggPacket = new OggPacket();

		/** create stream */
		Random rgen = new Random();
		// The Ogg stream serial number is a random value from 0 to 255.
		oggStream = new OggStream(rgen.nextInt(256));
		Log.v("GISS Streamer", "initialize vorbis at " + this.audioBitrate + " kbps, " + this.audioChannels + " channels, " + this.audioRate + " samplerate");

		// VBR at quality 0.1 with the configured channel count and rate; on failure a dialog
		// finishes the activity and the session is marked inactive.
		if(vorbisEncoder.initVbr(vorbisInfo, this.audioChannels, this.audioRate, 0.1f) == false) {
			Log.v("GISS Streamer", "could not initialize vorbis encoder");
			AlertDialog.Builder adb=new AlertDialog.Builder(GissStreamer.this);
			adb.setTitle("The application will exit now .");
			adb.setMessage("Reason : Cannot initialize vorbis encoder.");
			adb.setCancelable(false);
			adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					GissStreamer.this.finish();
				}
			});
			adb.create().show();
			this.streamingState = 0;
			return -1;
		}

		if(vorbisDspState.analysisInit(vorbisInfo) == false) {
			Log.v("GISS Streamer","could not initialize vorbis analysis");
			this.streamingState = 0;
			return -1;
		}
		Log.v("GISS Streamer", "initialized analysis");

		Log.v("GISS Streamer", "add comment fields");
		// These tags go into the comment header when writeVorbisHeaders calls headerOut.
		vorbisComment.addTag("TITLE", streamName);
		vorbisComment.addTag("GENRE", streamGenre);
		vorbisComment.addTag("DESCRIPTION", streamDescription);
		vorbisComment.addTag("LOCATION", streamUrl);
		vorbisComment.addTag("COPYRIGHT","copywrong");
		vorbisComment.addTag("ENCODER","Giss Streamer Android");

		vorbisBlock = new VorbisBlock(vorbisDspState);
		Log.v("GISS Streamer","vorbis encoder initialized.");

		/** initialized with no errors */
		return 0;
	}

	/**
	 * Shutdown vorbis encoder and release any allocated resource
	 */
	public synchronized void shutdownVorbis() {
		Log.v("GISS Streamer", "shutdown vorbis encoder");
		// only if streaming was initialized
		if(streamingState == 1) {
			// Writing zero samples marks the end of input, so the blocks drained below include the
			// final partial one.
			vorbisDspState.analysisWrote(0);

			// write any pending ogg packet

			streamingStatus = isStreaming();
			// Pending pages are sent only while still connected; write errors are logged and the
			// loop goes on.
			if(streamingStatus == 1) 
			{
				while(vorbisBlock.analysisBlockout(vorbisDspState)) {
					vorbisBlock.analysis(null);
					vorbisBlock.bitrateAddBlock();

					while(vorbisDspState.flushPacket(oggPacket)) {
						oggStream.packetIn(oggPacket);
					}
				}
				while(oggStream.pageOut(oggPage)) {
					try	{
						writeOggPacket(oggPage.header, oggPage.headerLength);
						writeOggPacket(oggPage.body, oggPage.bodyLength);
						Log.v("GISS Streamer","wrote ogg packet : " + (oggPage.headerLength + oggPage.bodyLength));
					} catch(Exception e) {
						Log.e("GISS Streamer","Error: Could not flush data : ", e);
					}
				}
			}
			// oggPage and oggPacket are left in place; initVorbis replaces them at the next
			// session.
			this.oggStream = null;
			this.vorbisBlock = null;
			this.vorbisDspState = null;
			this.vorbisComment = null;
			this.vorbisInfo = null;
			Log.v("GISS Streamer", "vorbis encoder cleared up ");
		}
	}

	/**
	 * Write the vorbis bos header to the output stream
	 * @return 0 on success, -1 on error
	 */
	public synchronized int writeVorbisHeaders() {
		// Returns -1 when no session is initialized. headerOut builds all three header packets,
		// but only the identification packet is flushed now, as a page of its own; the other two
		// wait for sendVorbisHeaders. A flush that yields no page, or a write error (which also
		// stops the session), returns -1.
		oggIdPacket = new OggPacket();
		commentPacket = new OggPacket();
		codebookPacket = new OggPacket();

		if(streamingState == 0) {
			Log.e("GISS Streamer","trying to write headers but encoder is not initialized.");
			return -1;
		}

		vorbisDspState.headerOut(vorbisComment, oggIdPacket, commentPacket, codebookPacket); 
		oggStream.packetIn(oggIdPacket);

		if(oggStream.flush(oggPage)) {
			try 
			{
				writeOggPacket(oggPage.header, oggPage.headerLength);
				writeOggPacket(oggPage.body, oggPage.bodyLength);
				Log.v("GISS Streamer","sent vorbis header : " + (oggPage.headerLength + oggPage.bodyLength));
			} catch(Exception e) {
				Log.e("GISS Streamer", "Error: Could not send data to server : " + e.getMessage());
				stopStreaming();
				return -1;
			}
		} else {
			Log.e("GISS Streamer","OGG : ogg encoding error.");
			return -1;
		}
		Log.v("GISS Streamer","vorbis write bos headers : done.");
		return 0;
	}
}
