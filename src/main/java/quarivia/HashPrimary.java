package quarivia;

/**
 * G.711 A-law: one 16-bit linear sample to its 8-bit code.
 */
public class HashPrimary
{
	public byte hash(short sample) { return 0; }
}
