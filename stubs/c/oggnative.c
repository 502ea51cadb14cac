/*
 * Stand-in for the outside Ogg binding's native part (liboggnative.so): JNI glue that hands
 * ogg.OggStream's work on to Debian's libogg.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <ogg/ogg.h>

static jbyteArray newBytes(JNIEnv *env, unsigned char *data, long length) {
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, bytes, 0, length, (jbyte *)data);
	return bytes;
}

JNIEXPORT jlong JNICALL Java_ogg_OggStream_init(JNIEnv *env, jclass cls, jint serial) {
	ogg_stream_state *state = malloc(sizeof(ogg_stream_state));
	ogg_stream_init(state, serial);
	return (jlong)(intptr_t)state;
}

JNIEXPORT void JNICALL Java_ogg_OggStream_in(JNIEnv *env, jclass cls, jlong state, jbyteArray data, jlong granulepos, jlong packetno, jboolean bos, jboolean eos) {
	ogg_packet packet;
	packet.bytes = (*env)->GetArrayLength(env, data);
	packet.packet = (unsigned char *)(*env)->GetByteArrayElements(env, data, NULL);
	packet.granulepos = granulepos;
	packet.packetno = packetno;
	packet.b_o_s = bos;
	packet.e_o_s = eos;
	ogg_stream_packetin((ogg_stream_state *)(intptr_t)state, &packet);
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *)packet.packet, JNI_ABORT);
}

/* fills the page with the next full page, or with all that is queued when flush is set */
JNIEXPORT jboolean JNICALL Java_ogg_OggStream_out(JNIEnv *env, jclass cls, jlong state, jobject target, jboolean flush) {
	ogg_stream_state *stream = (ogg_stream_state *)(intptr_t)state;
	ogg_page page;
	jclass pageClass = (*env)->GetObjectClass(env, target);
	if(!(flush ? ogg_stream_flush(stream, &page) : ogg_stream_pageout(stream, &page))) return JNI_FALSE;
	(*env)->SetObjectField(env, target, (*env)->GetFieldID(env, pageClass, "header", "[B"), newBytes(env, page.header, page.header_len));
	(*env)->SetIntField(env, target, (*env)->GetFieldID(env, pageClass, "headerLength", "I"), page.header_len);
	(*env)->SetObjectField(env, target, (*env)->GetFieldID(env, pageClass, "body", "[B"), newBytes(env, page.body, page.body_len));
	(*env)->SetIntField(env, target, (*env)->GetFieldID(env, pageClass, "bodyLength", "I"), page.body_len);
	return JNI_TRUE;
}
