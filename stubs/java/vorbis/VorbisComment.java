package vorbis;

/**
 * Stand-in for the outside Vorbis binding's vorbis_comment (stubs/), held by libvorbis
 * through libvorbisnative.so.
 */
public class VorbisComment {
	final long comment = init();

	public void addTag(String tag, String contents) {
		add(comment, tag, contents);
	}

	private static native long init();
	private static native void add(long comment, String tag, String contents);
}
