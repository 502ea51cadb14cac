package vorbis;

/**
 * Stand-in for the outside Vorbis binding's vorbis_info (stubs/), held by libvorbis through
 * libvorbisnative.so, which the app loads.
 */
public class VorbisInfo {
	final long info = init();
	int channels;

	private static native long init();
}
