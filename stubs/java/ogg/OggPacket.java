package ogg;

/**
 * Stand-in for the outside Ogg binding's packet (stubs/): one Ogg packet, filled by the
 * vorbis classes and read by OggStream.
 */
public class OggPacket {
	byte[] packet = new byte[0];
	long granulepos;
	long packetno;
	boolean bos;
	boolean eos;
}
