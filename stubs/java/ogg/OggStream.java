package ogg;

/**
 * Stand-in for the outside Ogg binding's logical stream (stubs/): hands the work on to
 * Debian's libogg through liboggnative.so, which the app loads.
 */
public class OggStream {
	private final long state;

	public OggStream(int serial) {
		state = init(serial);
	}

	public void packetIn(OggPacket packet) {
		in(state, packet.packet, packet.granulepos, packet.packetno, packet.bos, packet.eos);
	}

	/** @return true when a full page was put in page */
	public boolean pageOut(OggPage page) {
		return out(state, page, false);
	}

	/** @return true when what is queued was put in page */
	public boolean flush(OggPage page) {
		return out(state, page, true);
	}

	private static native long init(int serial);
	private static native void in(long state, byte[] data, long granulepos, long packetno, boolean bos, boolean eos);
	private static native boolean out(long state, OggPage page, boolean flush);
}
