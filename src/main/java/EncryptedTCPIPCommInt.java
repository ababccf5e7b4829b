import bird.comm.TCPIPCommInt;
import bird.comm.TCPIPDataInputStream;
import bird.comm.TCPIPDataOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TCPIPCommInt whose bytes are enciphered on the wire with AES in CFB8 mode, a byte-for-byte
 * stream cipher, so every count sent or received stays as it is. Each direction of a link
 * starts its cipher afresh from the class's key and IV.
 */
public class EncryptedTCPIPCommInt extends TCPIPCommInt
{
	public EncryptedTCPIPCommInt(InetAddress hostIP, int hostPort, int nbufelements)
	{
		super(hostIP, hostPort, nbufelements);
	}

	protected void createDataStreams(Socket s) throws IOException
	{
		// Each direction gets its own cipher because a CFB cipher's state moves on with every
		// byte. If one cipher were shared, sending and receiving would push each other out of
		// step.
		final Cipher decipher = createCipher(Cipher.DECRYPT_MODE);
		final Cipher encipher = createCipher(Cipher.ENCRYPT_MODE);

		setDataInputStream(new TCPIPDataInputStream(s)
		{
			{
				in = new CipherInputStream(in, decipher);
			}
		});
		setDataOutputStream(new TCPIPDataOutputStream(s)
		{
			{
				out = new CipherOutputStream(out, encipher);
			}
		});
	}

	static Cipher createCipher(int mode) throws IOException
	{
		try
		{
			// NoPadding fits CFB8, which enciphers each byte as it arrives. Nothing waits for a
			// full 16-byte block, so every length stays the same.
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			// Key and IV are each 16 US-ASCII bytes, so this is AES-128 and the IV fills one
			// block. Both ends must use the same pair.
			cipher.init(mode, new SecretKeySpec(KEY_, "AES"), new IvParameterSpec(IV_));
			return cipher;
		}
		catch(GeneralSecurityException e)
		{
			// Wrapped so that callers see one IOException for any failure to set up the link.
			throw new IOException(e);
		}
	}

	private static final byte[] KEY_ = "BPME unit link k".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV_ = "BPME unit link v".getBytes(StandardCharsets.US_ASCII);
}
