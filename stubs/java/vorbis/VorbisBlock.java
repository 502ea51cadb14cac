package vorbis;

import ogg.OggPacket;

/**
 * Stand-in for the outside Vorbis binding's vorbis_block (stubs/): libvorbis through
 * libvorbisnative.so.
 */
public class VorbisBlock {
	private final long block;

	public VorbisBlock(VorbisDspState dsp) {
		block = init(dsp.dsp);
	}

	public boolean analysisBlockout(VorbisDspState dsp) {
		return blockout(dsp.dsp, block);
	}

	/** analyses the block for the bitrate manager (the app passes null) */
	public void analysis(OggPacket packet) {
		analyse(block);
	}

	public void bitrateAddBlock() {
		addBlock(block);
	}

	private static native long init(long dsp);
	private static native boolean blockout(long dsp, long block);
	private static native void analyse(long block);
	private static native void addBlock(long block);
}
