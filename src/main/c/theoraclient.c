/*
 * The native streaming client behind GissStreamer's native methods: Theora video encoding
 * (libtheora), Ogg paging (libogg) and the Icecast source connection (libshout).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <theora/theoraenc.h>
#include <ogg/ogg.h>
#include <shout/shout.h>

/* session settings, kept by initStreaming */
static char *server, *mountPoint, *password, *name, *description, *genre, *url;
static int port, framerate, quality, audioBitrate, audioChannels, audioRate;

/* 4:2:0 picture planes of the stream size */
static th_ycbcr_buffer picture;
static int pictureWidth, pictureHeight;

static th_enc_ctx *encoder = NULL;
static th_comment comment;
static ogg_stream_state oggStream;

static shout_t *shout = NULL;
static int connected = 0;
static jobject printHandler = NULL;

static char *keepString(JNIEnv *env, char *old, jstring value) {
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	free(old);
	old = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return old;
}

/* a failed send marks the connection lost */
static void sendData(const unsigned char *data, long length) {
	if(connected && shout_send(shout, data, length) != SHOUTERR_SUCCESS) {
		fprintf(stderr, "GISS Streamer: send failed : %s\n", shout_get_error(shout));
		connected = 0;
	}
}

static void sendPages(int flush) {
	ogg_page page;
	while(flush ? ogg_stream_flush(&oggStream, &page) : ogg_stream_pageout(&oggStream, &page)) {
		sendData(page.header, page.header_len);
		sendData(page.body, page.body_len);
	}
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_initStreaming(JNIEnv *env, jclass cls, jstring streamServer, jint streamPort, jstring streamMountPoint, jstring streamPassword, jint videoWidth, jint videoHeight, jint videoFramerate, jint videoQuality, jint abitrate, jint achannels, jint asamplerate, jstring streamName, jstring streamDescription, jstring streamGenre, jstring streamUrl) {
	server = keepString(env, server, streamServer);
	mountPoint = keepString(env, mountPoint, streamMountPoint);
	password = keepString(env, password, streamPassword);
	name = keepString(env, name, streamName);
	description = keepString(env, description, streamDescription);
	genre = keepString(env, genre, streamGenre);
	url = keepString(env, url, streamUrl);
	port = streamPort;
	framerate = videoFramerate;
	quality = videoQuality;
	audioBitrate = abitrate;
	audioChannels = achannels;
	audioRate = asamplerate;
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_allocateStreaming(JNIEnv *env, jobject obj, jint width, jint height) {
	/* Theora frames are whole 16x16 macroblocks; the picture is the stream size inside them */
	int frameWidth = (width + 15) & ~15, frameHeight = (height + 15) & ~15;
	int plane;
	pictureWidth = width;
	pictureHeight = height;
	for(plane = 0; plane < 3; plane++) {
		picture[plane].width = plane == 0 ? frameWidth : frameWidth / 2;
		picture[plane].height = plane == 0 ? frameHeight : frameHeight / 2;
		picture[plane].stride = picture[plane].width;
		free(picture[plane].data);
		picture[plane].data = calloc(picture[plane].width * picture[plane].height, 1);
	}
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_releaseStreaming(JNIEnv *env, jobject obj) {
	int plane;
	for(plane = 0; plane < 3; plane++) {
		free(picture[plane].data);
		picture[plane].data = NULL;
	}
}

JNIEXPORT jint JNICALL Java_tv_calmetec_streamer_GissStreamer_initEncoder(JNIEnv *env, jobject obj) {
	th_info info;
	th_info_init(&info);
	info.frame_width = picture[0].width;
	info.frame_height = picture[0].height;
	info.pic_width = pictureWidth;
	info.pic_height = pictureHeight;
	info.fps_numerator = framerate;
	info.fps_denominator = 1;
	info.colorspace = TH_CS_UNSPECIFIED;
	info.pixel_fmt = TH_PF_420;
	info.quality = quality;
	encoder = th_encode_alloc(&info);
	th_info_clear(&info);
	if(encoder == NULL) return -1;
	th_comment_init(&comment);
	/* the Vorbis stream's serial number is drawn from 0..255 */
	ogg_stream_init(&oggStream, 256 + rand() % 65536);
	return 0;
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_shutdownEncoder(JNIEnv *env, jobject obj) {
	if(encoder != NULL) {
		th_encode_free(encoder);
		th_comment_clear(&comment);
		ogg_stream_clear(&oggStream);
		encoder = NULL;
	}
}

JNIEXPORT jint JNICALL Java_tv_calmetec_streamer_GissStreamer_connectStreaming(JNIEnv *env, jobject obj) {
	char bitrate[16], channels[16], samplerate[16];
	snprintf(bitrate, sizeof bitrate, "%d", audioBitrate);
	snprintf(channels, sizeof channels, "%d", audioChannels);
	snprintf(samplerate, sizeof samplerate, "%d", audioRate);
	shout_init();
	shout = shout_new();
	shout_set_host(shout, server);
	shout_set_port(shout, port);
	shout_set_mount(shout, mountPoint);
	shout_set_user(shout, "source");
	shout_set_password(shout, password);
	shout_set_protocol(shout, SHOUT_PROTOCOL_HTTP);
	shout_set_tls(shout, SHOUT_TLS_DISABLED);
	shout_set_content_format(shout, SHOUT_FORMAT_OGG, SHOUT_USAGE_AUDIO | SHOUT_USAGE_VISUAL, NULL);
	shout_set_meta(shout, SHOUT_META_NAME, name);
	shout_set_meta(shout, SHOUT_META_DESCRIPTION, description);
	shout_set_meta(shout, SHOUT_META_GENRE, genre);
	shout_set_meta(shout, SHOUT_META_URL, url);
	shout_set_audio_info(shout, SHOUT_AI_BITRATE, bitrate);
	shout_set_audio_info(shout, SHOUT_AI_CHANNELS, channels);
	shout_set_audio_info(shout, SHOUT_AI_SAMPLERATE, samplerate);
	if(shout_open(shout) != SHOUTERR_SUCCESS) {
		fprintf(stderr, "GISS Streamer: cannot connect to %s:%d : %s\n", server, port, shout_get_error(shout));
		shout_free(shout);
		shout = NULL;
		return -1;
	}
	connected = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_tv_calmetec_streamer_GissStreamer_isStreaming(JNIEnv *env, jobject obj) {
	return connected;
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_disconnectStreaming(JNIEnv *env, jobject obj) {
	if(shout != NULL) {
		shout_close(shout);
		shout_free(shout);
		shout = NULL;
	}
	connected = 0;
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_writeBosHeader(JNIEnv *env, jobject obj) {
	ogg_packet packet;
	/* the identification header goes out on a page of its own */
	if(th_encode_flushheader(encoder, &comment, &packet) > 0) {
		ogg_stream_packetin(&oggStream, &packet);
		sendPages(1);
	}
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_writeHeaders(JNIEnv *env, jobject obj) {
	ogg_packet packet;
	while(th_encode_flushheader(encoder, &comment, &packet) > 0) {
		ogg_stream_packetin(&oggStream, &packet);
	}
	sendPages(1);
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_writeFrame(JNIEnv *env, jobject obj, jbyteArray imageData, jint width, jint height) {
	ogg_packet packet;
	unsigned char *nv21 = (unsigned char *)(*env)->GetByteArrayElements(env, imageData, NULL);
	unsigned char *vu = nv21 + width * height;
	int x, y, sx, sy;
	/* NV21 (Y plane, then interleaved V and U at half size) to 4:2:0 planes, nearest pixel */
	for(y = 0; y < pictureHeight; y++) {
		sy = y * height / pictureHeight;
		for(x = 0; x < pictureWidth; x++) {
			picture[0].data[y * picture[0].stride + x] = nv21[sy * width + x * width / pictureWidth];
		}
	}
	for(y = 0; y < (pictureHeight + 1) / 2; y++) {
		sy = (2 * y * height / pictureHeight) / 2;
		for(x = 0; x < (pictureWidth + 1) / 2; x++) {
			sx = (2 * x * width / pictureWidth) / 2;
			picture[2].data[y * picture[2].stride + x] = vu[sy * width + 2 * sx];
			picture[1].data[y * picture[1].stride + x] = vu[sy * width + 2 * sx + 1];
		}
	}
	(*env)->ReleaseByteArrayElements(env, imageData, (jbyte *)nv21, JNI_ABORT);
	if(th_encode_ycbcr_in(encoder, picture) == 0) {
		while(th_encode_packetout(encoder, 0, &packet) > 0) {
			ogg_stream_packetin(&oggStream, &packet);
		}
		sendPages(0);
	}
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_writeOggPacket(JNIEnv *env, jobject obj, jbyteArray data, jint length) {
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	sendData((unsigned char *)bytes, length);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_tv_calmetec_streamer_GissStreamer_setPrintHook(JNIEnv *env, jobject obj, jobject handler) {
	if(printHandler != NULL) (*env)->DeleteGlobalRef(env, printHandler);
	printHandler = (*env)->NewGlobalRef(env, handler);
}
