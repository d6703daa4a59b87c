/*
 * Swing client for a game that shows pairs of images received over a TCP connection on port 8129.
 * play opens the socket, sends a fixed greeting line and calls getData, which reads two
 * length-prefixed, XOR-masked images into the Top and Bottom buttons. Each click sends byte 0 or 1
 * and fetches the next pair. A negative status from the server ends the game with a dialog, and
 * some statuses lead to reading a final answer string. getData uses the shared stream fields, so
 * it needs play to have opened them first.
 */
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class RankMe extends JFrame implements ActionListener {
	public JPanel panel;
	public JButton Top, Bottom;
	public Socket sock;
	public DataInputStream dis;
	public OutputStream os;
	
	public RankMe() {
		super("RankMe");
		this.panel = new JPanel(new FlowLayout());
		this.setSize(600, 350);
		this.setContentPane(this.panel);
		this.setLocation(200, 200);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	// XOR every byte with the low byte of the array length
	public void decode(byte[] image) {
		// The compound assignment keeps only the low byte of l. For example, a 300-byte array is
		// XORed with 44 (300 mod 256). Running it twice restores the bytes.
		int l = image.length;
		for(int i = 0; i < l; i++)
			image[i] ^= l;
	}
	
	public int decode(int i) {
		// Lengths and status codes arrive masked with this constant, and XOR undoes itself.
		return i ^ 0xC932F768;
	}
	
	public int getData() throws Exception {
		this.panel.removeAll();
		
		// Top image; a negative length is a status code from the server
		int l = this.decode(this.dis.readInt());
		// The panel was already cleared above, so on a status code the window is left empty.
		if(l < 0)
			return l;
		
		byte[] image = new byte[l];
		this.dis.readFully(image);
		this.decode(image);
		
		this.Top = new JButton(new ImageIcon(image));
		this.Top.addActionListener(this);
		
		// Bottom image
		l = this.decode(this.dis.readInt());
		byte[] image2 = new byte[l];
		this.dis.readFully(image2);
		this.decode(image2);
		
		this.Bottom = new JButton(new ImageIcon(image2));
		this.Bottom.addActionListener(this);
		
		this.panel.add(this.Top);
		this.panel.add(this.Bottom);
		
		this.panel.validate();
		this.panel.repaint();
		
		return 0;
	}
	
	public void play(String server) throws Exception {		
		this.sock = new Socket(server, 8129);
		this.dis = new DataInputStream(this.sock.getInputStream());
		this.os = this.sock.getOutputStream();
		
		this.os.write("illogical\n".getBytes());
		
		if(this.getData() == 0)
			this.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// This -1 survives when a write or read throws, so the switch below reports a loss and
		// exits.
		int i = -1;
		
		if(src == this.Top) {
			try {
				this.os.write(0);
				i = this.getData();
			}
			catch(Exception ex) {
				this.setVisible(false);
				try{this.sock.close();} catch(Exception ex2) {}
			}
		}
		else if(src == this.Bottom) {
			try {
				this.os.write(1);
				i = this.getData();
			}
			catch(Exception ex) {
				this.setVisible(false);
				try{this.sock.close();} catch(Exception ex2) {}
			}
		}
		
		if(i < 0) {
			switch(i) {
			case -1:
			case -2:
				JOptionPane.showMessageDialog(this, "Better luck next time");
				break;
			case -3:
				System.err.println();
				// The reply goes out without a newline. getData then reads the verdict: -5 and -6
				// end the game, and any other value falls through to case -4.
				String s = JOptionPane.showInputDialog(this, "What sequence did you follow to get here? Enter as a string of L/R.");
				if(s != null)
					try {
						this.os.write(s.getBytes());
					}
					catch(Exception ex) {
						return;
					}
				
				try {i = this.getData();}
				catch(Exception ex) {return;}
				
				if(i == -5) {
					JOptionPane.showMessageDialog(this, "Better luck next time");
					break;
				}
				
				if(i == -6) {
					JOptionPane.showMessageDialog(this, "Too slow. Better luck next time");
					break;
				}
				
				// Any other reply falls through to reading the answer

			case -4:
				// Success!
				try {
					// This length is read without decode, unlike the image lengths.
					int len = this.dis.readInt();
					byte[] flag = new byte[len];
					this.dis.readFully(flag);
					JOptionPane.showMessageDialog(this, "Answer: "+new String(flag), "Congratulations", JOptionPane.PLAIN_MESSAGE);
					System.err.println(new String(flag));
				}
				catch(Exception ex) {
					this.setVisible(false);
					try{this.sock.close();} catch(Exception ex2) {}
				}
				
				break;

			}
			
			// Every negative status, the success path included, closes the window and ends the
			// process.
			this.setVisible(false);
			System.exit(0);
		}
	}
	
	public static void usage() {
		System.err.println("java -jar t400_49d12929d2eeb6df.jar <host>");
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		// Exactly one argument, not starting with a dash, is accepted. Otherwise usage exits with
		// status 1.
		if(args.length != 1 || args[0].startsWith("-")) {
			usage();
		}
		
		try {
			// Resolving the name here rejects an unknown host before any window is built.
			InetAddress.getByName(args[0]);
		}
		catch(Exception e) {
			System.err.println("Invalid server address");
			usage();
		}

		RankMe rm = new RankMe();
		rm.play(args[0]);
	}
}
