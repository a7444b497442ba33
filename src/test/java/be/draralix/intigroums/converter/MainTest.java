/*
 * Tests the command-line converter by putting XML or protobuf files in a subfolder of a temporary
 * folder, running Main.main with -xmlpath or -binpath on the folder root, and checking the file
 * written beside each input. The XML fixture and the graph built in the binpath test describe the
 * same graph, so together they check both directions against one expected text. The usage test
 * captures output by swapping System.out.
 */
package be.draralix.intigroums.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import be.draralix.intigroums.converter.ProtoAcdfg.Acdfg;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n";

	/**
	 * The fixture holds the encodings the test expects to be undone: "%3Cinit%3E" becomes
	 * "<init>", "+" in a node name becomes a space, and the XML entities become "<", ">" and "&".
	 */
	private static final String XML = HEAD +
			"<LibraryUsage File=\"a.b.C\" Section=\"%3Cinit%3E\" SrcLine=\"7\">\n" +
			"  <CfgNode ID=\"1\" SrcLine=\"9\">get+Name</CfgNode>\n" +
			"  <CfgNode ID=\"2\" />\n" +
			"  <VarNode ID=\"3\" Type=\"List&lt;String&gt;\" >x&amp;\u00e9</VarNode>\n" +
			"  <CfgEdge ID=\"4\" From=\"1\" To=\"2\" />\n" +
			"  <DefEdge ID=\"5\" From=\"1\" To=\"3\" />\n" +
			"  <UseEdge ID=\"6\" From=\"3\" To=\"2\" />\n" +
			"  <TransitiveEdge ID=\"7\" From=\"1\" To=\"2\" />\n" +
			"</LibraryUsage>";

	/** Writes the file in a subfolder of the temporary folder. */
	private void write(String name, byte[] content) throws Exception {
		// Putting inputs under "sub/" makes the tests check that the converter looks below the
		// given root, not only at its top level.
		File f = new File(tmp.getRoot(), "sub/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
	}

	private static Acdfg parse(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			return Acdfg.parseFrom(in);
		}
	}

	@Test
	public void xmlpathConvertsEveryXmlUnderTheFolder() throws Exception {
		write("m.xml", XML.getBytes("UTF-8"));
		Main.main(new String[] { "-xmlpath", tmp.getRoot().getPath() });

		// The expected output name takes the input name, drops ".xml" and adds ".acdfg.bin":
		// "m.xml" becomes "m.acdfg.bin".
		Acdfg g = parse(new File(tmp.getRoot(), "sub/m.acdfg.bin"));
		// The File attribute "a.b.C" is expected to split at its last dot into package "a.b" and
		// class "C".
		assertEquals("a.b", g.getSourceInfo().getPackageName());
		assertEquals("C", g.getSourceInfo().getSourceClassName());
		assertEquals("<init>", g.getSourceInfo().getMethodName());
		assertEquals(7, g.getSourceInfo().getMethodLineNumber());
		assertEquals("get Name", g.getMethodNode(0).getName());
		assertEquals(1, g.getMethodNode(0).getId());
		assertEquals(2, g.getMiscNode(0).getId());
		assertEquals("List<String>", g.getDataNode(0).getType());
		assertEquals("x&\u00e9", g.getDataNode(0).getName());
		assertEquals(2, g.getControlEdge(0).getTo());
		assertEquals(3, g.getDefEdge(0).getTo());
		assertEquals(3, g.getUseEdge(0).getFrom());
		assertEquals(7, g.getTransEdge(0).getId());
		assertEquals(1, g.getNodeLinesCount());
		assertEquals(9, g.getNodeLines(0).getLine());
	}

	@Test
	public void binpathWritesTheXmlThatXmlpathReads() throws Exception {
		Acdfg.Builder g = Acdfg.newBuilder();
		g.setSourceInfo(Acdfg.SourceInfo.newBuilder().setPackageName("a.b").setSourceClassName("C")
				.setMethodName("<init>").setMethodLineNumber(7));
		g.addMethodNode(Acdfg.MethodNode.newBuilder().setId(1).setName("get Name"));
		g.addMiscNode(Acdfg.MiscNode.newBuilder().setId(2));
		g.addDataNode(Acdfg.DataNode.newBuilder().setId(3).setName("x&\u00e9").setType("List<String>"));
		g.addControlEdge(Acdfg.ControlEdge.newBuilder().setId(4).setFrom(1).setTo(2));
		g.addDefEdge(Acdfg.DefEdge.newBuilder().setId(5).setFrom(1).setTo(3));
		g.addUseEdge(Acdfg.UseEdge.newBuilder().setId(6).setFrom(3).setTo(2));
		g.addTransEdge(Acdfg.TransEdge.newBuilder().setId(7).setFrom(1).setTo(2));
		g.addNodeLines(Acdfg.LineNum.newBuilder().setId(1).setLine(9));
		write("m.acdfg.bin", g.build().toByteArray());

		Main.main(new String[] { "-binpath", tmp.getRoot().getPath() });

		// An exact string comparison, so the header, attribute order, indentation, spacing and
		// escaping must all match the fixture.
		assertEquals(XML, new String(Files.readAllBytes(new File(tmp.getRoot(), "sub/m.xml").toPath()), "UTF-8"));
	}

	@Test
	public void noOrUnknownFlagPrintsUsage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// "-binpath" without a folder and an unknown flag should each print the usage text
			// once.
			Main.main(new String[] { "-binpath" });
			Main.main(new String[] { "-other", tmp.getRoot().getPath() });
		} finally {
			System.setOut(out);
		}
		// The header splits the output into parts, so the number of parts minus one counts the
		// headers printed.
		assertEquals(2, buf.toString().split("Intigroums converter usage:").length - 1);
	}

	@Test
	public void badXmlLeavesNoOutputAndAnEmptyMethodNameBecomesAMiscNode() throws Exception {
		// The three XML inputs are a DOCTYPE, a File with no dot, and a CfgNode with no ID. None
		// of them may produce a .acdfg.bin file.
		write("doctype.xml", (HEAD + "<!DOCTYPE LibraryUsage>\n" + XML.substring(HEAD.length())).getBytes("UTF-8"));
		write("nodot.xml", XML.replace("a.b.C", "C").getBytes("UTF-8"));
		write("noid.xml", XML.replace("<CfgNode ID=\"2\" />", "<CfgNode />").getBytes("UTF-8"));
		Acdfg.Builder g = Acdfg.newBuilder();
		g.setSourceInfo(Acdfg.SourceInfo.newBuilder().setPackageName("a").setSourceClassName("C"));
		g.addMethodNode(Acdfg.MethodNode.newBuilder().setId(1).setName(""));
		write("empty.acdfg.bin", g.build().toByteArray());

		// Running binpath first turns empty.acdfg.bin into empty.xml, and the xmlpath run then
		// reads that file back.
		Main.main(new String[] { "-binpath", tmp.getRoot().getPath() });
		Main.main(new String[] { "-xmlpath", tmp.getRoot().getPath() });

		for (String name : new String[] { "doctype", "nodot", "noid" })
			assertFalse(name, new File(tmp.getRoot(), "sub/" + name + ".acdfg.bin").exists());
		Acdfg back = parse(new File(tmp.getRoot(), "sub/empty.acdfg.bin"));
		// The method node with an empty name is expected back as a misc node that keeps id 1.
		assertEquals(0, back.getMethodNodeCount());
		assertEquals(1, back.getMiscNode(0).getId());
	}
}
