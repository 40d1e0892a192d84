package quarivia;

/**
 * G.711 u-law: one 16-bit linear sample to its 8-bit code, with the code's bits in reverse order
 * (G711OutputStream reverses them back when it builds its table).
 */
public class ULawEncoder
{
	public byte encode(short sample)
	{
		int value = sample >> 2;
		int mask = 0xFF;
		if (value < 0)
		{
			value = -value;
			mask = 0x7F;
		}
		// clipped to 8159, plus the bias 0x84 >> 2; segment: where it ends, 0x3F, 0x7F, ... 0x1FFF
		value = Math.min(value, 8159) + 0x21;
		int segment = 0;
		while (segment < 8 && value >= (0x40 << segment))
		{
			segment++;
		}
		int code = segment >= 8 ? 0x7F : (segment << 4) | ((value >> (segment + 1)) & 0x0F);
		return (byte) (Integer.reverse(code ^ mask) >>> 24);
	}
}
