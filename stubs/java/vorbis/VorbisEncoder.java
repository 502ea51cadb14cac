package vorbis;

/**
 * Stand-in for the outside Vorbis binding's encoder setup (stubs/): libvorbisenc through
 * libvorbisnative.so.
 */
public class VorbisEncoder {

	/** @return true when the info is set up for variable bit rate at the given quality */
	public boolean initVbr(VorbisInfo info, int channels, int rate, float quality) {
		info.channels = channels;
		return initVbr(info.info, channels, rate, quality);
	}

	private static native boolean initVbr(long info, int channels, int rate, float quality);
}
