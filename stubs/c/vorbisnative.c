/*
 * Stand-in for the outside Vorbis binding's native part (libvorbisnative.so): JNI glue that
 * hands the vorbis.* classes' work on to Debian's libvorbis and libvorbisenc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>

#define POINTER(type, value) ((type *)(intptr_t)(value))

/* copies a packet that libvorbis owns into an ogg.OggPacket */
static void fillPacket(JNIEnv *env, jobject target, ogg_packet *packet) {
	jclass packetClass = (*env)->GetObjectClass(env, target);
	jbyteArray data = (*env)->NewByteArray(env, packet->bytes);
	(*env)->SetByteArrayRegion(env, data, 0, packet->bytes, (jbyte *)packet->packet);
	(*env)->SetObjectField(env, target, (*env)->GetFieldID(env, packetClass, "packet", "[B"), data);
	(*env)->SetLongField(env, target, (*env)->GetFieldID(env, packetClass, "granulepos", "J"), packet->granulepos);
	(*env)->SetLongField(env, target, (*env)->GetFieldID(env, packetClass, "packetno", "J"), packet->packetno);
	(*env)->SetBooleanField(env, target, (*env)->GetFieldID(env, packetClass, "bos", "Z"), packet->b_o_s != 0);
	(*env)->SetBooleanField(env, target, (*env)->GetFieldID(env, packetClass, "eos", "Z"), packet->e_o_s != 0);
}

JNIEXPORT jlong JNICALL Java_vorbis_VorbisInfo_init(JNIEnv *env, jclass cls) {
	vorbis_info *info = malloc(sizeof(vorbis_info));
	vorbis_info_init(info);
	return (jlong)(intptr_t)info;
}

JNIEXPORT jlong JNICALL Java_vorbis_VorbisComment_init(JNIEnv *env, jclass cls) {
	vorbis_comment *comment = malloc(sizeof(vorbis_comment));
	vorbis_comment_init(comment);
	return (jlong)(intptr_t)comment;
}

JNIEXPORT void JNICALL Java_vorbis_VorbisComment_add(JNIEnv *env, jclass cls, jlong comment, jstring tag, jstring contents) {
	const char *tagChars = (*env)->GetStringUTFChars(env, tag, NULL);
	const char *contentChars = (*env)->GetStringUTFChars(env, contents, NULL);
	vorbis_comment_add_tag(POINTER(vorbis_comment, comment), tagChars, contentChars);
	(*env)->ReleaseStringUTFChars(env, tag, tagChars);
	(*env)->ReleaseStringUTFChars(env, contents, contentChars);
}

JNIEXPORT jboolean JNICALL Java_vorbis_VorbisEncoder_initVbr(JNIEnv *env, jclass cls, jlong info, jint channels, jint rate, jfloat quality) {
	return vorbis_encode_init_vbr(POINTER(vorbis_info, info), channels, rate, quality) == 0;
}

JNIEXPORT jlong JNICALL Java_vorbis_VorbisDspState_init(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)calloc(1, sizeof(vorbis_dsp_state));
}

JNIEXPORT jboolean JNICALL Java_vorbis_VorbisDspState_analysisInit(JNIEnv *env, jclass cls, jlong dsp, jlong info) {
	return vorbis_analysis_init(POINTER(vorbis_dsp_state, dsp), POINTER(vorbis_info, info)) == 0;
}

/* makes room for length samples a channel; returns where they go (pcm_current) */
JNIEXPORT jint JNICALL Java_vorbis_VorbisDspState_buffer(JNIEnv *env, jclass cls, jlong dsp, jint length) {
	vorbis_analysis_buffer(POINTER(vorbis_dsp_state, dsp), length);
	return POINTER(vorbis_dsp_state, dsp)->pcm_current;
}

/* commits length samples of each channel, taken from pcm at offset; 0 marks the end of input */
JNIEXPORT void JNICALL Java_vorbis_VorbisDspState_wrote(JNIEnv *env, jclass cls, jlong dsp, jobjectArray pcm, jint offset, jint length) {
	vorbis_dsp_state *state = POINTER(vorbis_dsp_state, dsp);
	int channel;
	if(length > 0) {
		float **buffer = vorbis_analysis_buffer(state, length);
		for(channel = 0; channel < state->vi->channels; channel++) {
			jfloatArray samples = (*env)->GetObjectArrayElement(env, pcm, channel);
			(*env)->GetFloatArrayRegion(env, samples, offset, length, buffer[channel]);
			(*env)->DeleteLocalRef(env, samples);
		}
	}
	vorbis_analysis_wrote(state, length);
}

JNIEXPORT jboolean JNICALL Java_vorbis_VorbisDspState_flush(JNIEnv *env, jclass cls, jlong dsp, jobject target) {
	ogg_packet packet;
	if(vorbis_bitrate_flushpacket(POINTER(vorbis_dsp_state, dsp), &packet) != 1) return JNI_FALSE;
	fillPacket(env, target, &packet);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_vorbis_VorbisDspState_headers(JNIEnv *env, jclass cls, jlong dsp, jlong comment, jobject identification, jobject commentHeader, jobject codebook) {
	ogg_packet first, second, third;
	vorbis_analysis_headerout(POINTER(vorbis_dsp_state, dsp), POINTER(vorbis_comment, comment), &first, &second, &third);
	fillPacket(env, identification, &first);
	fillPacket(env, commentHeader, &second);
	fillPacket(env, codebook, &third);
}

JNIEXPORT jlong JNICALL Java_vorbis_VorbisBlock_init(JNIEnv *env, jclass cls, jlong dsp) {
	vorbis_block *block = malloc(sizeof(vorbis_block));
	vorbis_block_init(POINTER(vorbis_dsp_state, dsp), block);
	return (jlong)(intptr_t)block;
}

JNIEXPORT jboolean JNICALL Java_vorbis_VorbisBlock_blockout(JNIEnv *env, jclass cls, jlong dsp, jlong block) {
	return vorbis_analysis_blockout(POINTER(vorbis_dsp_state, dsp), POINTER(vorbis_block, block)) == 1;
}

JNIEXPORT void JNICALL Java_vorbis_VorbisBlock_analyse(JNIEnv *env, jclass cls, jlong block) {
	vorbis_analysis(POINTER(vorbis_block, block), NULL);
}

JNIEXPORT void JNICALL Java_vorbis_VorbisBlock_addBlock(JNIEnv *env, jclass cls, jlong block) {
	vorbis_bitrate_addblock(POINTER(vorbis_block, block));
}
