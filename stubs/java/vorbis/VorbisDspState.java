package vorbis;

import ogg.OggPacket;

/**
 * Stand-in for the outside Vorbis binding's vorbis_dsp_state (stubs/): libvorbis through
 * libvorbisnative.so.
 */
public class VorbisDspState {
	final long dsp = init();
	/** where the samples of the last analysisBuffer go in each channel's array */
	public int pcmCurrent;
	private int channels;
	private float[][] pcm;

	public boolean analysisInit(VorbisInfo info) {
		channels = info.channels;
		return analysisInit(dsp, info.info);
	}

	/** @return one array a channel, to be filled at [pcmCurrent, pcmCurrent + length) */
	public float[][] analysisBuffer(int length) {
		pcmCurrent = buffer(dsp, length);
		if(pcm == null || pcm[0].length < pcmCurrent + length) {
			pcm = new float[channels][pcmCurrent + length];
		}
		return pcm;
	}

	/** commits length samples of analysisBuffer; 0 marks the end of input */
	public void analysisWrote(int length) {
		wrote(dsp, pcm, pcmCurrent, length);
	}

	public boolean flushPacket(OggPacket packet) {
		return flush(dsp, packet);
	}

	public void headerOut(VorbisComment comment, OggPacket identification, OggPacket commentHeader, OggPacket codebook) {
		headers(dsp, comment.comment, identification, commentHeader, codebook);
	}

	private static native long init();
	private static native boolean analysisInit(long dsp, long info);
	private static native int buffer(long dsp, int length);
	private static native void wrote(long dsp, float[][] pcm, int offset, int length);
	private static native boolean flush(long dsp, OggPacket packet);
	private static native void headers(long dsp, long comment, OggPacket identification, OggPacket commentHeader, OggPacket codebook);
}
