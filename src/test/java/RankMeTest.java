// Tests of RankMe: start, connect, pick, lose, win and the sequence check
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.*;

public class RankMeTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own RankMe window and
	 * empty buffers.
	 */
	RankMe rm = new RankMe();
	/**
	 * reply collects the server bytes that send builds, which are later fed to the client; sent
	 * captures every byte the client writes back.
	 */
	ByteArrayOutputStream reply = new ByteArrayOutputStream(), sent = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(this.reply);
	String message;

	@After
	public void close() {
		// Disposes the window after each test, so no frame from one test stays open into the next.
		this.rm.dispose();
	}

	// Server bytes: statuses (< 0) and square pictures of these sizes
	void send(int... values) throws Exception {
		for(int n : values) {
			if(n < 0) {
				// A status goes out as a single int XORed with the same constant that masks
				// picture lengths.
				this.out.writeInt(n ^ 0xC932F768);
				continue;
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB), "png", png);
			// A picture frame is the masked PNG length followed by the PNG bytes; write(int) keeps
			// only the low 8 bits, so each byte is XORed with the low byte of the length.
			this.out.writeInt(png.size() ^ 0xC932F768);
			for(byte b : png.toByteArray())
				this.out.write(b ^ png.size());
		}
	}

	// Clicks Bottom on the reply's first pair, answering dialogs with typed (null: Cancel)
	String pick(String typed) throws Exception {
		// getData consumes the first pair, so the Bottom click below reads whatever follows it in
		// the reply.
		this.rm.dis = new DataInputStream(new ByteArrayInputStream(this.reply.toByteArray()));
		this.rm.os = this.sent;
		this.rm.getData();
		// The click blocks in a modal dialog, so this timer polls every 100 ms to record the
		// dialog's message and to answer it with OK or Cancel.
		Timer timer = new Timer(100, e -> {
			for(Window w : this.rm.getOwnedWindows())
				if(w.isShowing()) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					this.message = "" + pane.getMessage();
					pane.setInputValue(typed);
					pane.setValue(typed == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
				}
		});
		timer.start();
		// This manager allows everything except System.exit, which becomes a SecurityException
		// carrying "exit N", so an ending is returned instead of stopping the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			this.rm.actionPerformed(new ActionEvent(this.rm.Bottom, 0, ""));
			return null;
		}
		catch(SecurityException e) {
			return e.getMessage();
		}
		finally {
			// Restored in finally so that later tests, and JUnit itself, can exit normally.
			System.setSecurityManager(null);
			timer.stop();
		}
	}

	// A pick answered by the statuses, then answer "A", ends in the dialog shown
	void end(String typed, String shown, int... statuses) throws Exception {
		this.reply.reset();
		this.sent.reset();
		send(60, 90);
		send(statuses);
		// The answer frame is an unmasked int length of 1 followed by the byte 'A'.
		this.out.writeInt(1);
		this.out.write('A');
		assertEquals("exit 0", pick(typed));
		assertEquals(shown, this.message);
	}

	@Test(timeout = 20000)
	public void start() throws Exception {
		for(String arg : new String[] {"-h", "[x"}) {
			// main exits with a status, so it runs in its own JVM from the compiled classes; "-h"
			// gives only the usage line, and "[x" also gives "Invalid server address", both with
			// status 1.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "RankMe", arg).redirectErrorStream(true).start();
			assertEquals(1, p.waitFor());
			assertEquals((arg.equals("[x") ? "Invalid server address\n" : "") + "java -jar t400_49d12929d2eeb6df.jar <host>\n", new String(p.getInputStream().readAllBytes()));
		}
	}

	@Test(timeout = 10000)
	public void connectShowsPair() throws Exception {
		try(ServerSocket server = new ServerSocket(8129)) {
			Thread client = new Thread(() -> {
				try {this.rm.play("localhost");} catch(Exception e) {}
			});
			client.start();
			Socket sock = server.accept();
			// play must open port 8129 and send the 10 bytes "illogical\n" before it reads the
			// first pair.
			assertEquals("illogical\n", new String(sock.getInputStream().readNBytes(10)));
			send(60, 90);
			sock.getOutputStream().write(this.reply.toByteArray());
			// Joining waits until play has read both pictures, so the icon checks below see the
			// loaded pair.
			client.join();
		}
		assertTrue(this.rm.isVisible());
		assertEquals(60, this.rm.Top.getIcon().getIconWidth());
		assertEquals(90, this.rm.Bottom.getIcon().getIconHeight());
	}

	@Test(timeout = 10000)
	public void pickSendsByteAndShowsNextPair() throws Exception {
		send(60, 90, 70, 50, 80, 55);
		assertNull(pick(""));
		assertEquals(70, this.rm.Top.getIcon().getIconWidth());
		this.rm.actionPerformed(new ActionEvent(this.rm.Top, 0, ""));
		// The Bottom click in pick sent 1, and this Top click sends 0.
		assertArrayEquals(new byte[] {1, 0}, this.sent.toByteArray());
	}

	@Test(timeout = 10000)
	public void lose() throws Exception {
		end("", "Better luck next time", -1);
	}

	@Test(timeout = 10000)
	public void winShowsAnswer() throws Exception {
		end("", "Answer: A", -4);
	}

	@Test(timeout = 20000)
	public void sequenceCheck() throws Exception {
		// After status -3 the typed text "R" is sent after the pick byte 1; a following -4 shows
		// the answer, -5 gives the plain loss and -6 the slow loss.
		end("R", "Answer: A", -3, -4);
		assertEquals("\1R", this.sent.toString());
		end("L", "Better luck next time", -3, -5);
		end(null, "Too slow. Better luck next time", -3, -6);
		// Cancel sends nothing beyond the pick byte.
		assertEquals("\1", this.sent.toString());
	}
}
