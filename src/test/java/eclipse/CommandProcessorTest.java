package eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/*
 * Talks to the plug-in as Enterprise Architect does: the workbench runs from eclipse.sh
 * on a fresh workspace, the fixture project is imported into it, and each command goes
 * over TCP. The order matters: Execute waits on a prompt while the project has errors.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandProcessorTest {
	static Process m_Eclipse;
	static Path m_Workspace;
	static Path m_Project;

	@BeforeAll
	static void startWorkbench(@TempDir Path Temp) throws Exception {
		m_Workspace = Temp.resolve("R&D/workspace");
		m_Project = Temp.resolve("fixture");
		Path Fixture = Path.of("src/test/fixture");
		try (Stream<Path> Walk = Files.walk(Fixture)) {
			for (Path p : (Iterable<Path>) Walk::iterator)
				Files.copy(p, m_Project.resolve(Fixture.relativize(p).toString()));
		}
		m_Eclipse = new ProcessBuilder("./eclipse.sh", "-data", m_Workspace.toString())
			.redirectErrorStream(true).redirectOutput(new File("target/eclipse-test.log")).start();
		// import the project as the native launcher's --launcher.openFile does, then finish the wizard
		waitFor(() -> run("gdbus", "call", "--session", "--dest", "org.eclipse.swt.SWT", "--object-path",
			"/org/eclipse/swt", "--method", "org.eclipse.swt.FileOpen", "['" + m_Project + "']"));
		waitFor(() -> {
			if (run("xdotool", "search", "--name", "Import Projects"))
				run("xdotool", "key", "Return");
			return send("GetWorkspaceDetails").contains("fixture");
		});
	}

	@AfterAll
	static void stopWorkbench() throws Exception {
		m_Eclipse.destroy();
		m_Eclipse.waitFor(60, TimeUnit.SECONDS);
	}

	static void waitFor(Callable<Boolean> Condition) throws Exception {
		for (int i = 0; i < 120; i++) {
			try {
				if (Condition.call())
					return;
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(1000);
		}
		fail("timed out");
	}

	static boolean run(String... Command) throws Exception {
		return new ProcessBuilder(Command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
			.start().waitFor() == 0;
	}

	/* Sends one command, its parts joined by 0x01, and reads the reply until the link closes */
	static String send(String... Parts) throws Exception {
		return sendSplit(0, Parts);
	}

	/* As send, with the last Held bytes in a second segment a moment later, as a large file may come */
	static String sendSplit(int Held, String... Parts) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 58341)) {
			s.setSoTimeout(120000);
			byte[] Command = String.join("\u0001", Parts).getBytes();
			s.getOutputStream().write(Command, 0, Command.length - Held);
			if (Held > 0)
				Thread.sleep(50);
			s.getOutputStream().write(Command, Command.length - Held, Held);
			String Reply = new String(s.getInputStream().readAllBytes());
			assertTrue(Reply.endsWith("###"), Reply);
			return Reply;
		}
	}

	static String path(String Name) {
		return m_Project.resolve("src/com/example/" + Name).toString();
	}

	static String genFile(String Name) {
		return path(Name).replace('/', '\\');
	}

	/* The XML reply's text at an XPath: the model's order of classes is not fixed */
	static String xpath(String Reply, String Path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(Path, new InputSource(new StringReader(Reply.replace("###", ""))));
	}

	@Test
	@Order(1)
	void workspaceDetails() throws Exception {
		// the workspace lies in a folder named R&D
		assertEquals("<xml><Solution Name=\"" + m_Workspace.toString().replace("&", "&amp;") + "\"><Project Name=\"fixture\"><Path>"
			+ m_Project.resolve("src") + "</Path></Project></Solution></xml>###", send("GetWorkspaceDetails"));
		// only this machine connects, not the network through its other addresses
		for (InetAddress Address : (Iterable<InetAddress>) NetworkInterface.networkInterfaces()
				.flatMap(NetworkInterface::inetAddresses).filter(a -> !a.isLoopbackAddress())::iterator)
			assertThrows(IOException.class, () -> new Socket(Address, 58341).close(), Address.toString());
	}

	@Test
	@Order(2)
	void currentModel() throws Exception {
		String Reply = send("GetCurrentModel", "fixture");
		String Shop = "/CodeModel/Namespace[@Name='com']/Namespace[@Name='example']/Namespace[@Name='shop']/";
		assertEquals(genFile("shop/Color.java"), xpath(Reply, Shop + "Enum[@Name='Color']/GenFile"));
		assertEquals(genFile("shop/Hello.java"), xpath(Reply, Shop + "Class[@Name='Hello']/GenFile"));
	}

	@Test
	@Order(3)
	void buildProject() throws Exception {
		String Reply = send("BuildProject", "fixture");
		assertTrue(Reply.contains("<Description>Type mismatch: cannot convert from String to int</Description>\n"
			+ "    <LineNo>4</LineNo>\n    <FilePath>" + path("Broken.java") + "</FilePath>"), Reply);
	}

	@Test
	@Order(4)
	void showProblem() throws Exception {
		String Id = send("BuildProject", "fixture").replaceAll("(?s).*<ID>(\\d+)</ID>.*", "$1");
		assertEquals("###", send("ShowProblem", "fixture", Id));
		// the window's title names the file of the active editor
		assertTrue(run("xdotool", "search", "--name", "^workspace - fixture/src/com/example/Broken.java"));
	}

	@Test
	@Order(5)
	void bringToForeground() throws Exception {
		String Window = "^workspace";
		assertTrue(run("xdotool", "search", "--name", Window, "windowunmap", "--sync"));
		assertEquals("###", send("BringToForeground"));
		waitFor(() -> run("xdotool", "search", "--onlyvisible", "--name", Window));
	}

	@Test
	@Order(6)
	void view() throws Exception {
		assertEquals("<xml>OK</xml>###", send("View", "fixture", "@com@example@shop#Hello"));
		assertEquals("###", send("View", "fixture", "@com@example@shop#Missing"));
	}

	@Test
	@Order(7)
	void viewCodeIdForms() throws Exception {
		for (String CodeId : new String[] {"@com@example@shop", "@com@example@shop#Hello%greet(String)",
				"@com@example@shop#Hello%Hello()", "@com@example@shop#Hello$count"})
			assertEquals("<xml>OK</xml>###", send("View", "fixture", CodeId), CodeId);
	}

	@Test
	@Order(8)
	void preGenerate() throws Exception {
		// View leaves the caret in the editor: an unsaved edit there is what PreGenerate commits
		send("View", "fixture", "@com@example@shop#Hello%greet(String)");
		assertTrue(run("xdotool", "key", "End", "type", " // edited"));
		Thread.sleep(1000);
		assertFalse(Files.readString(Path.of(path("shop/Hello.java"))).contains("// edited"));
		assertEquals("###", send("PreGenerate", "fixture"));
		assertTrue(Files.readString(Path.of(path("shop/Hello.java"))).contains("greet(String name) { // edited"));
	}

	@Test
	@Order(9)
	void postGenerate() throws Exception {
		String Contents = "package com.example;\n\npublic class Broken {\n\tint value = 1;\n}\n";
		assertEquals("###", sendSplit(10, "PostGenerate", "fixture", genFile("Broken.java"), Contents));
		assertEquals(Contents, Files.readString(Path.of(path("Broken.java"))));
		assertFalse(send("BuildProject", "fixture").contains("<Problem>"));
	}

	@Test
	@Order(10)
	void refreshWorkspace() throws Exception {
		Path Later = Path.of(path("extra/Later.java"));
		Files.createDirectories(Later.getParent());
		Files.writeString(Later, "package com.example.extra;\n\npublic class Later {\n}\n");
		assertFalse(send("GetCurrentModel", "fixture").contains("Later"));
		assertEquals("###", send("RefreshWorkspace"));
		assertTrue(send("GetCurrentModel", "fixture").contains("<Namespace Name=\"extra\"><Class Name=\"Later\">"));
	}

	@Test
	@Order(11)
	void errors() throws Exception {
		// a link closed before its command, or broken off during it, leaves the port answering
		new Socket("127.0.0.1", 58341).close();
		try (Socket s = new Socket("127.0.0.1", 58341)) {
			s.getOutputStream().write("GetWorkspaceDetails".getBytes());
			s.setSoLinger(true, 0);
		}
		assertEquals("<Error>Invalid Command: Bogus</Error>###", send("Bogus"));
		assertTrue(send("GetCurrentModel", "missing").startsWith("<Error>GetCurrentModel,missing\r\n\r\n"));
	}

	@Test
	@Order(12)
	void execute() throws Exception {
		assertEquals("<Result>NoConfig</Result>###", send("Execute", "missing"));
		// Hello.launch names the project; with errors left, Execute would wait on a prompt
		assertEquals("###", send("Execute", "fixture"));
		Path Trace = m_Project.resolve("trace.txt");
		waitFor(() -> Files.exists(Trace) && Files.readString(Trace).equals("Hello EA 1"));
	}
}
