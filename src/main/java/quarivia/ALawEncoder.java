package quarivia;

/**
 * G.711 A-law: one 16-bit linear sample to its 8-bit code, with the code's bits in reverse order
 * (G711OutputStream reverses them back when it builds its table).
 */
public class ALawEncoder
{
	public byte encode(short sample)
	{
		int value = sample >> 3;
		int mask = 0xD5;
		if (value < 0)
		{
			value = -value - 1;
			mask = 0x55;
		}
		// segment: where the 13-bit magnitude ends, 0x1F, 0x3F, ... 0xFFF
		int segment = 0;
		while (segment < 8 && value >= (0x20 << segment))
		{
			segment++;
		}
		int code = segment >= 8 ? 0x7F : (segment << 4) | ((value >> (segment < 2 ? 1 : segment)) & 0x0F);
		return (byte) (Integer.reverse(code ^ mask) >>> 24);
	}
}
