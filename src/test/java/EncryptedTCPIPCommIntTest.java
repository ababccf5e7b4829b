/*
 * Opens an EncryptedTCPIPCommInt to a plain loopback server and checks both directions. What it
 * sends arrives changed but at the same length, and those same wire bytes, sent back, are
 * deciphered to the original text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class EncryptedTCPIPCommIntTest
{
	@Test
	public void bytesOnTheWireDifferFromThePlainTextAndComeBackDeciphered() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try(ServerSocket server = new ServerSocket(0, 1, loopback))
		{
			EncryptedTCPIPCommInt link = new EncryptedTCPIPCommInt(loopback, server.getLocalPort(), 64);
			link.open();
			try(Socket peer = server.accept())
			{
				byte[] plain = "unlock all ports".getBytes(StandardCharsets.US_ASCII);
				assertEquals(16, link.send(plain, plain.length, 1000));
				byte[] wire = new byte[16];
				new DataInputStream(peer.getInputStream()).readFully(wire);
				assertFalse(Arrays.equals(plain, wire));

				// Echoing works because each direction's cipher starts from the same key and IV,
				// so the decipher undoes the encipher's first 16 bytes.
				peer.getOutputStream().write(wire);
				byte[] back = new byte[16];
				assertEquals(16, link.receive(back, back.length, 2000));
				assertArrayEquals(plain, back);
			}
			finally
			{
				link.close();
			}
		}
	}
}
