package quarivia;

/**
 * G.711 u-law: one 16-bit linear sample to its 8-bit code.
 */
public class HashSecondary
{
	public byte hash(short sample) { return 0; }
}
