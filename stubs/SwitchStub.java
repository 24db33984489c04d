// Stand-in for a fabric switch, which this machine lacks: an SSH server on port 22 of a loopback
// address that lets "admin" in with the given password and opens a small switch command line.
// It echoes each line, answers "echo X" with X and shows the configuration mode in its prompt.
// Start: SwitchStub <address> <hostname> <password>. The host key is kept in target/<address>.hostkey.

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SwitchStub implements Command {
	final String hostname;
	InputStream in;
	OutputStream out;
	ExitCallback exit;
	String mode = "";

	SwitchStub(String hostname) {
		this.hostname = hostname;
	}

	public static SshServer start(String address, String hostname, String password) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(address);
		sshd.setPort(22);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target", address + ".hostkey")));
		sshd.setUserAuthFactories(List.of(UserAuthPasswordFactory.INSTANCE));
		sshd.setPasswordAuthenticator((user, pass, session) -> user.equals("admin") && pass.equals(password));
		sshd.setShellFactory(channel -> new SwitchStub(hostname));
		sshd.start();
		return sshd;
	}

	public static void main(String[] arg) throws Exception {
		start(arg[0], arg[1], arg[2]);
		System.out.println("switch " + arg[1] + " listening on " + arg[0] + ":22");
		Thread.currentThread().join();
	}

	// switch modes: exec "", "(config)", and below it "(config-if)" or "(config-vlan)"
	String answer(String line) {
		String cmd = line.trim();
		String reply = "";
		if (cmd.startsWith("echo ")) reply = cmd.substring(5) + "\r\n";
		else if (cmd.equals("configure terminal") && mode.isEmpty()) mode = "(config)";
		else if (cmd.startsWith("interface ") && !mode.isEmpty()) mode = "(config-if)";
		else if (cmd.startsWith("vlan ") && !mode.isEmpty()) mode = "(config-vlan)";
		else if (cmd.equals("exit")) mode = mode.startsWith("(config-") ? "(config)" : "";
		else if (cmd.equals("end")) mode = "";
		return line + "\r\n" + reply + hostname + mode + "# ";
	}

	public void start(ChannelSession channel, Environment env) {
		new Thread(() -> {
			try {
				out.write((hostname + "# ").getBytes());
				out.flush();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					out.write(answer(line).getBytes());
					out.flush();
				}
			} catch (Exception e) {
				// the client went away
			}
			exit.onExit(0);
		}).start();
	}

	public void destroy(ChannelSession channel) {
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public void setErrorStream(OutputStream err) {
	}

	public void setExitCallback(ExitCallback exit) {
		this.exit = exit;
	}
}
