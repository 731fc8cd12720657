/*
 * Stand-in TV for runs and tests (not part of the app): the TV's TCP 6553 command channel. Every message,
 * both ways, is DataOutputStream.writeInt(cmd) then writeUTF(info). Several phones may be connected; the
 * TV's own messages (control port, end of play) go to all of them. Also the remote session of the DLNA TV.
 */
package tv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Channel {
	private final StandInTv tv;
	private final List<DataOutputStream> phones = new CopyOnWriteArrayList<>();

	Channel(StandInTv tv) {
		this.tv = tv;
	}

	void serve(Socket s) throws IOException {
		String peer = s.getInetAddress().getHostAddress() + ":" + s.getPort();
		tv.log("tcp6553 open " + peer);
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		phones.add(out);
		try {
			while (true) {
				int cmd = in.readInt();
				String info = in.readUTF();
				tv.log("cmd " + cmd + " \"" + info + "\"");
				handle(out, cmd, info);
			}
		} catch (EOFException e) {
			tv.log("tcp6553 closed " + peer);
		} finally {
			phones.remove(out);
		}
	}

	private void handle(DataOutputStream out, int cmd, String info) {
		Player p = tv.player;
		switch (cmd) {
		case 150: send(out, 150, "YES"); break;
		case 159: send(out, 159, tv.clientType); break;
		case 183: send(out, 184, String.valueOf(p.volume())); break;
		case 138: send(out, 144, p.exited() ? "PLAYER_EXIT" : "OK"); break;
		case 139: send(out, 145, p.error() ? "ERROR_OCCURRED" : p.state().equals(Player.NO_MEDIA) ? Player.STOPPED : p.state()); break;
		case 141: send(out, 146, String.valueOf(p.duration())); break;
		case 142: send(out, 147, String.valueOf(p.position())); break;
		case 186: send(out, 185, p.name()); break;
		case 133: p.prepare(info); break;
		case 134:
			if (info.isEmpty())
				p.resume();
			else
				p.play(info);
			break;
		case 135: p.pause(); break;
		case 129: p.stop(); break;
		case 132:
		case 188:
			try {
				p.seek(Long.parseLong(info.trim()));
			} catch (NumberFormatException e) {
				tv.log("bad seek \"" + info + "\"");
			}
			break;
		case 184:
			try {
				p.setVolume(Integer.parseInt(info.trim()));
			} catch (NumberFormatException e) {
				tv.log("bad volume \"" + info + "\"");
			}
			break;
		case 149:
			if (info.equals("21"))
				p.setVolume(p.volume() + 1);
			else if (info.equals("22"))
				p.setVolume(p.volume() - 1);
			else if (info.equals("23"))
				p.toggleMute();
			break;
		default: break; // logged only
		}
	}

	/** A TV message to every connected phone. */
	void sendAll(int cmd, String info) {
		if (phones.isEmpty())
			tv.log("send " + cmd + " \"" + info + "\": no phone connected");
		for (DataOutputStream out : phones)
			send(out, cmd, info);
	}

	private void send(DataOutputStream out, int cmd, String info) {
		try {
			synchronized (out) {
				out.writeInt(cmd);
				out.writeUTF(info);
				out.flush();
			}
			tv.log("send " + cmd + " \"" + info + "\"");
		} catch (IOException e) {
			tv.log("send " + cmd + " failed: " + e);
		}
	}
}
