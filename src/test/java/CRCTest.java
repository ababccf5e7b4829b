/*
 * Checks that CRC sums the ASCII digits 1 to 9 to 0xBB3D, right after a restart that must drop an
 * earlier byte from the shared static state.
 */
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CRCTest
{
	@Test
	public void checkValueOfTheASCIIDigits() throws Exception
	{
		CRC.startRollingCRC();
		CRC.rollingCRC((byte)0x55);
		CRC.startRollingCRC();
		for(byte b : "123456789".getBytes(StandardCharsets.US_ASCII))
		{
			CRC.rollingCRC(b);
		}
		assertEquals(0xBB3D, CRC.finishRollingCRC());
	}
}
