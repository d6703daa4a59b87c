// Stand-in for the RankMe game server, which can't be had.
// Run: java stubs/RankServer.java ROUNDS ANSWER [SECONDS]; serves games on port 8129
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;

import javax.imageio.ImageIO;

public class RankServer {
	static Random random = new Random();

	// A plain square of the given size, as an XORed PNG frame
	static void picture(DataOutputStream out, int size) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
		out.writeInt(png.size() ^ 0xC932F768);
		for(byte b : png.toByteArray())
			out.write(b ^ png.size());
	}

	static void game(Socket sock, int rounds, byte[] answer, int seconds) throws Exception {
		InputStream in = sock.getInputStream();
		DataOutputStream out = new DataOutputStream(sock.getOutputStream());
		while(in.read() > '\n'); // the client's first line, "illogical"
		String picks = "";
		for(int round = 1; round <= rounds; round++) {
			int top = 50 + random.nextInt(201), bottom;
			do bottom = 50 + random.nextInt(201); while(bottom == top);
			picture(out, top);
			picture(out, bottom);
			int pick = in.read();
			System.out.println("round " + round + ": " + top + " " + bottom + " pick " + pick);
			if(pick < 0 || (pick == 0 ? top < bottom : bottom < top)) {
				out.writeInt(-1 ^ 0xC932F768);
				return;
			}
			picks += pick == 0 ? "L" : "R";
		}
		if(seconds > 0) {
			out.writeInt(-3 ^ 0xC932F768);
			sock.setSoTimeout(seconds * 1000);
			byte[] typed = new byte[256];
			int n = 0;
			try {n = in.read(typed);}
			catch(SocketTimeoutException e) {}
			String sequence = n > 0 ? new String(typed, 0, n) : null;
			if(!picks.equals(sequence)) {
				out.writeInt((sequence == null ? -6 : -5) ^ 0xC932F768);
				return;
			}
		}
		out.writeInt(-4 ^ 0xC932F768);
		out.writeInt(answer.length);
		out.write(answer);
	}

	public static void main(String[] args) throws Exception {
		int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		ServerSocket server = new ServerSocket(8129);
		while(true) {
			try(Socket sock = server.accept()) {
				game(sock, Integer.parseInt(args[0]), args[1].getBytes(), seconds);
			}
			catch(Exception e) {}
		}
	}
}
