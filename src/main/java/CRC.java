/**
 * Rolling CRC-16/ARC: polynomial 0x8005 (0xA001 reflected), initial value 0, input and output
 * reflected, no final XOR. Its check value, for the ASCII bytes "123456789", is 0xBB3D.
 */
public class CRC
{
	public static void startRollingCRC()
	{
		crc_ = 0;
	}

	public static void rollingCRC(byte b)
	{
		// Only the low eight bits of b are folded in, so a negative byte adds no sign-extended
		// ones.
		crc_ ^= (b & 0xFF);
		for(int i = 0; i < 8; ++i)
		{
			crc_ = ((crc_ & 1) != 0) ? ((crc_ >>> 1) ^ 0xA001) : (crc_ >>> 1);
		}
	}

	public static int finishRollingCRC()
	{
		return crc_;
	}

	private static int crc_ = 0;
}
