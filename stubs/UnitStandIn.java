import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Stand-in for a unit on the network, so that both programs have something to talk to on this
 * machine. It is no model of the device: it answers only what the programs ask, and prints each
 * thing it is asked.
 *
 *   java -cp target/classes UnitStandIn ADDRESS NAME FOLDER
 *
 * - UDP 30718 on every local address: a query (byte 3 = 0xE5) gets a 130-byte reply with NAME
 *   NUL-terminated from byte 106; a setup record (byte 3 = 0xC0 to 0xC7) is kept, printed and
 *   answered with 4 bytes.
 * - TCP 10004 on ADDRESS, through EncryptedTCPIPCommInt's cipher: "unlock all ports" gets 8
 *   bytes back, anything else no answer.
 * - TFTP on ADDRESS port 69: Debian's tftpd-hpa (in.tftpd), writing what it receives into FOLDER.
 */
public class UnitStandIn
{
	public static void main(String args[]) throws Exception
	{
		if(args.length != 3)
		{
			System.err.println("usage: UnitStandIn ADDRESS NAME FOLDER");
			System.exit(2);
		}
		final InetAddress addr = InetAddress.getByName(args[0]);
		final String name = args[1];
		File folder = new File(args[2]).getAbsoluteFile();
		folder.mkdirs();

		final DatagramSocket udp = new DatagramSocket(30718);
		final ServerSocket tcp = new ServerSocket(10004, 5, addr);
		final Process tftpd = new ProcessBuilder("/usr/sbin/in.tftpd", "-L", "-c", "-s", "-u", "root",
			"-a", addr.getHostAddress() + ":69", folder.getPath()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				tftpd.destroy();
			}
		});

		new Thread("TCP")
		{
			public void run()
			{
				while(true)
				{
					try
					{
						final Socket s = tcp.accept();
						new Thread()
						{
							public void run()
							{
								serveUnlock(s);
							}
						}.start();
					}
					catch(IOException e)
					{
						return;
					}
				}
			}
		}.start();

		System.out.println("Unit " + name + " at " + addr.getHostAddress() + ", files into " + folder);
		serveUDP(udp, name);
	}

	private static void serveUDP(DatagramSocket udp, String name) throws IOException
	{
		byte[] buf = new byte[1024];
		while(true)
		{
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			byte[] data = Arrays.copyOf(p.getData(), p.getLength());
			int cmd = (data.length > 3) ? (data[3] & 0xFF) : -1;
			byte[] reply;
			if(cmd == 0xE5)
			{
				System.out.println("query from " + p.getAddress().getHostAddress());
				reply = new byte[130];
				byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(nameBytes, 0, reply, 106, Math.min(nameBytes.length, 23));
			}
			else if(cmd >= 0xC0 && cmd <= 0xC7)
			{
				System.out.println("record " + (cmd - 0xC0) + ": " + describeRecord(cmd - 0xC0, data));
				reply = new byte[4];
			}
			else
			{
				System.out.println("unknown datagram of " + data.length + " bytes");
				continue;
			}
			udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
		}
	}

	/** Record 0 carries the IP address in bytes 4-7; the others are shown by their texts. */
	private static String describeRecord(int record, byte[] data)
	{
		if(record == 0 && data.length >= 8)
		{
			return "IP " + (data[4] & 0xFF) + "." + (data[5] & 0xFF) + "." + (data[6] & 0xFF) + "." + (data[7] & 0xFF);
		}
		StringBuilder texts = new StringBuilder();
		for(String text : new String(data, 4, Math.max(data.length - 4, 0), StandardCharsets.ISO_8859_1).split("[^\\x20-\\x7E]+"))
		{
			if(text.length() > 1)
			{
				texts.append(texts.length() > 0 ? ", " : "").append(text);
			}
		}
		return texts.toString();
	}

	private static void serveUnlock(Socket s)
	{
		try(Socket link = s)
		{
			DataInputStream in = new DataInputStream(new CipherInputStream(link.getInputStream(), EncryptedTCPIPCommInt.createCipher(Cipher.DECRYPT_MODE)));
			OutputStream out = new CipherOutputStream(link.getOutputStream(), EncryptedTCPIPCommInt.createCipher(Cipher.ENCRYPT_MODE));
			byte[] buf = new byte[16];
			in.readFully(buf);
			String asked = new String(buf, StandardCharsets.ISO_8859_1);
			System.out.println("asked over TCP: " + asked);
			if(asked.equals("unlock all ports"))
			{
				out.write("unlocked".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			while(in.read() >= 0) {}
		}
		catch(IOException e) {}
	}
}
