/*
 * Turns 16-bit little-endian PCM into one G.711 byte per sample, A-law or u-law as chosen at
 * construction, by indexing a 65536-entry table. Both tables are built once at class load from the
 * encoders' output with its bit order reversed.
 */
package quarivia;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class G711OutputStream extends FilterOutputStream 
{
	private static byte[] alawTable=new byte[65536];
	private static byte[] ulawTable=new byte[65536];

	static 
	{
		// reversed[i] is i with its 8 bits reversed: 1 gives 128, 2 gives 64.
		byte[] reversed=new byte[256];

		int acc=0;

		for (int i=0;i<256;i++)
		{
			reversed[i]=(byte)acc;
			int mask=256;
			// Adds one to acc counting from the high bit: bits are flipped from 128 downward until
			// one turns from 0 to 1.
			do
			{
				mask>>=1;
				acc^=mask;
			}while ((acc^mask)>acc);
		}

		ALawEncoder alaw=new ALawEncoder();
		ULawEncoder ulaw=new ULawEncoder();
		for (int i=0;i<65536;i++)
		{
			// Index i taken as a signed short, so 0x8000..0xFFFF are the negative samples.
			alawTable[i]=reversed[alaw.encode((short)i)&0xff];
			ulawTable[i]=reversed[ulaw.encode((short)i)&0xff];
		}
	}

	private byte[] table=null;

    public G711OutputStream(final OutputStream os,
    					        final boolean alaw) 
    	throws IOException 
    {
    	super(os);
    	table=alaw?alawTable:ulawTable;
    }

    public void write (final int b) 
    	throws IOException
    {
        throw new IOException(getClass().getName()+".write() :\n"+
							  "\tDo not support simple write(int b).");
    }						  

   	/**
   	 * Each output byte replaces two input bytes, read little-endian as a table index. An odd last
   	 * byte is dropped.
   	 */
   	public void write (final byte[] b, 
					   final int start, 
					   final int thelen) 
		throws IOException
	{
		int ii=start;
		int len=thelen>>1;
		for (int i=0;i<len;i++)
		{
			// Bytes 0x34, 0x12 give index 0x1234.
			int idx=(b[ii++]&0xff)|((b[ii++]&0xff)<<8);
  			out.write(table[idx]);
		}
	}
}
