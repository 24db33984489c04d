/*
 * Tests Exec's CSV reader, template loader, placeholder substitution and full run against files
 * written into a JUnit temporary directory. The helpers csv and template write UTF-16 variable
 * files and serialized CmdTemplate protobuf files for Exec to read. Standard output is redirected
 * into a buffer before each test and restored after it, so assertions can read what Exec prints.
 * The end-to-end test starts two SwitchStub SSH servers on loopback addresses and redirects
 * user.home to the temp directory, whose .ssh/known_hosts lists their host keys. It then checks
 * the echoed prompts and the *_sucstr.pbf files left in the working directory.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.netapp.fpodautomation.CmdTemplate;

class ExecTest {
	@TempDir
	Path dir;
	final PrintStream stdout = System.out;
	/**
	 * Every output assertion reads this one buffer, so the second run in the main test resets it
	 * first.
	 */
	final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	@BeforeEach
	void capture() {
		Exec.abort = false; // static and never cleared by Exec
		// Autoflush pushes each println into the buffer at once, so captured.toString() sees all
		// output.
		System.setOut(new PrintStream(captured, true));
	}

	@AfterEach
	void release() {
		System.setOut(stdout);
	}

	Path csv(String... lines) throws Exception {
		Path file = dir.resolve("vars.csv");
		// Rows are joined with CRLF and have no trailing line break; UTF_16 writes a byte-order
		// mark before the text.
		Files.write(file, String.join("\r\n", lines).getBytes(StandardCharsets.UTF_16));
		return file;
	}

	// a command written "cmd => success" gets a defined success string
	void template(String name, int sequence, String fabric, String... cmds) throws Exception {
		CmdTemplate.Template.Builder tmpl = CmdTemplate.Template.newBuilder().setName(name).setSequence(sequence).setFabric(fabric);
		for (String cmd : cmds) {
			// "configure terminal => config" splits into the command and "config"; a line without
			// the arrow leaves success unset.
			String[] part = cmd.split(" => ");
			CmdTemplate.Template.Command.Builder command = CmdTemplate.Template.Command.newBuilder().setCmd(part[0]);
			if (part.length > 1) command.setSuccess(part[1]);
			tmpl.addCommands(command);
		}
		// The file is named after the template, so writing the same name again replaces the
		// earlier template.
		try (OutputStream out = Files.newOutputStream(dir.resolve(name + ".pbf"))) {
			tmpl.build().writeTo(out);
		}
	}

	@Test
	void variablesFileKeepsVarRowsAndMasksPassword() throws Exception {
		// Only the two "<<var_...>>;value" rows are expected back: the title row and the row
		// without a semicolon must be dropped.
		Path file = csv("<<var_vlan>>;42", "<<var_global_default_passwd>>;secret", "title;not a variable", "<<var_alone>>");
		assertEquals(Map.of("<<var_vlan>>", "42", "<<var_global_default_passwd>>", "secret"), Exec.read_csv(file.toString()));
		assertTrue(captured.toString().contains("<<var_global_default_passwd>> = ****"));
		assertFalse(captured.toString().contains("secret"));
	}

	@Test
	void templatesOrderedBySequenceAndNarrowedToFabric() throws Exception {
		template("third", 3, "A");
		template("first", 1, "AB");
		template("second", 2, "B");
		// A file without the .pbf template form must not show up in the result.
		Files.writeString(dir.resolve("notes.txt"), "not a template");
		// "first" is stored with fabric "AB" but must come back as "first/A" here and "first/B"
		// below, ordered by sequence.
		assertEquals(List.of("first/A", "third/A"), names(Exec.return_Templates_in_order(dir.toString(), "A")));
		assertEquals(List.of("first/B", "second/B"), names(Exec.return_Templates_in_order(dir.toString(), "B")));
	}

	static List<String> names(List<CmdTemplate.Template> templates) {
		return templates.stream().map(t -> t.getName() + "/" + t.getFabric()).collect(Collectors.toList());
	}

	@Test
	void leftoverPlaceholderAborts() {
		HashMap<String, String> config = new HashMap<>(Map.of("<<var_port>>", "Eth1/1"));
		assertEquals("interface Eth1/1", Exec.customize(config, "interface <<var_port>>"));
		assertFalse(Exec.abort);
		// The return value is ignored; only the flag set by the unresolved <<var_vlan>> is
		// checked.
		Exec.customize(config, "vlan <<var_vlan>>");
		assertTrue(Exec.abort);
	}

	@Test
	void mainConfiguresBothFabricsSavesLearnedSuccessStringsAndStopsOnFailure() throws Exception {
		SshServer switchA = SwitchStub.start("127.0.0.1", "swA", "pw");
		SshServer switchB = SwitchStub.start("127.0.0.2", "swB", "pw");
		String home = System.getProperty("user.home");
		try {
			Files.createDirectories(dir.resolve(".ssh"));
			Files.writeString(dir.resolve(".ssh/known_hosts"), knownHost(switchA) + knownHost(switchB));
			System.setProperty("user.home", dir.toString());
			Path file = csv("<<var_nexus_A_mgmt0_IP>>;127.0.0.1", "<<var_nexus_B_mgmt0_IP>>;127.0.0.2",
					"<<var_global_default_passwd>>;pw", "<<var_vlan>>;42", "<<var_port>>;Eth1/1");
			template("vlans", 1, "AB", "configure terminal", "vlan <<var_vlan>>", "end");
			template("ports", 2, "B", "configure terminal => config", "interface <<var_port>>");
			Exec.main(new String[] { file.toString(), dir.toString() });

			String out = captured.toString();
			assertTrue(out.contains("sent: vlan 42\nPROMPT: swA(config-vlan)# \n"), out);
			assertTrue(out.contains("sent: vlan 42\nPROMPT: swB(config-vlan)# \n"), out);
			assertTrue(out.contains("sent: configure terminal\nPROMPT: swB(config)# \nok\n"), out);
			assertFalse(out.contains("interface Eth1/1\nPROMPT: swA"), out);
			List<String> learned = Exec.read("ports_sucstr.pbf").getCommandsList().stream()
					.map(CmdTemplate.Template.Command::getSuccess).collect(Collectors.toList());
			// "config" was given explicitly; "config-if" must be taken from the prompt
			// swB(config-if)# that follows "interface Eth1/1".
			assertEquals(List.of("config", "config-if"), learned);
			assertTrue(Files.exists(Path.of("vlans_sucstr.pbf")));

			// a prompt without the success string stops the run; nothing later is sent or saved
			Files.delete(Path.of("ports_sucstr.pbf"));
			captured.reset();
			// The prompt after "configure terminal" is swA(config)#, which lacks "config-if", so
			// the run must stop before "vlan 42" and before the ports template.
			template("vlans", 1, "AB", "configure terminal => config-if", "vlan <<var_vlan>>");
			Exec.main(new String[] { file.toString(), dir.toString() });
			assertFalse(captured.toString().contains("sent: vlan 42"), captured.toString());
			assertFalse(Files.exists(Path.of("ports_sucstr.pbf")));
			// a failed login stops the run
			assertThrows(RuntimeException.class, () -> Exec.connect("admin", "wrong", "127.0.0.1"));
		} finally {
			System.setProperty("user.home", home);
			// The success files land in the working directory, outside the temp directory, so they
			// are removed here.
			Files.deleteIfExists(Path.of("ports_sucstr.pbf"));
			Files.deleteIfExists(Path.of("vlans_sucstr.pbf"));
			switchA.stop();
			switchB.stop();
		}
	}

	static String knownHost(SshServer server) throws Exception {
		KeyPair key = server.getKeyPairProvider().loadKeys(null).iterator().next();
		// Builds a known_hosts line: host, a space, then the public key in OpenSSH text form.
		return server.getHost() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n";
	}
}
