package ogg;

/**
 * Stand-in for the outside Ogg binding's page (stubs/): the bytes of one Ogg page, filled
 * by OggStream.
 */
public class OggPage {
	public byte[] header;
	public int headerLength;
	public byte[] body;
	public int bodyLength;
}
