/*
 * Converts a method graph between a protobuf binary form (Acdfg) and an XML form rooted at
 * LibraryUsage, in both directions. AcdfgToIntigroum reads the binary and writes the source info
 * as root attributes. It then writes each node and edge list as one child element per entry,
 * adding SrcLine from the node line table. IntigroumToAcdfg parses that XML and rebuilds the
 * source info, the node and edge lists and the line table. Method names are URL-encoded and data
 * node names and types are XML-escaped, and each direction undoes the other's encoding.
 */
package be.draralix.intigroums.converter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import be.draralix.intigroums.converter.ProtoAcdfg.Acdfg;

public class AcdfgConverter {
	/**
	 * Any I/O failure is printed and the method returns normally, so the caller cannot tell from
	 * the return whether an XML file was produced.
	 */
	public static void AcdfgToIntigroum(File acdfg, File intigroum) {

		try {
			InputStream in = new FileInputStream(acdfg);
			Acdfg groum = Acdfg.parseFrom(in);
			in.close();
			// Line table mapping node IDs to source lines, looked up for each CfgNode by
			// lineNoAttribute.
			java.util.List<Acdfg.LineNum> lines = groum.getNodeLinesList();
			Acdfg.SourceInfo info = groum.getSourceInfo();

			// Overwrites any existing file because append is false, and writes UTF-8 to match the
			// encoding declared in the header.
			FileWriter fw = new FileWriter(intigroum, StandardCharsets.UTF_8, false);
			// File joins package and class with a dot, and IntigroumToAcdfg splits it again at the
			// last dot, e.g. "a.b.Foo" gives package "a.b" and class "Foo".
			fw.write(	"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
					"<LibraryUsage File=\"" +
					info.getPackageName() + "." + info.getSourceClassName() +
					"\" Section=\"" +
					encode(info.getMethodName()) +
					"\" SrcLine=\"" +
					info.getMethodLineNumber() +
					"\">\n");

			String tab = "  ";
			for (Acdfg.MethodNode node : groum.getMethodNodeList()) {
				fw.write(tab + "<CfgNode ID=\"" +
						node.getId() +
						"\"" + lineNoAttribute(node.getId(),lines) + ">" +
						encode(node.getName()) +
						"</CfgNode>\n");
			}

			// Misc nodes are empty self-closing CfgNodes, and the reader tells them apart from
			// method nodes only by their empty text.
			for (Acdfg.MiscNode node : groum.getMiscNodeList()) {
				fw.write(tab + "<CfgNode ID=\"" +
						node.getId() +
						"\"" + lineNoAttribute(node.getId(),lines) + " />\n");
			}

			// Name and type are XML-escaped, so the parser gives them back verbatim.
			for (Acdfg.DataNode node : groum.getDataNodeList()) {
				fw.write(tab + "<VarNode ID=\"" +
						node.getId() +
						"\" Type=\"" +
						escape(node.getType()) + "\" >" +
						escape(node.getName()) +
						"</VarNode>\n");		    	
			}

			// Edges carry only ID, From and To; no edge or VarNode gets SrcLine, since
			// lineNoAttribute is called only for CfgNodes.
			for (Acdfg.ControlEdge edge : groum.getControlEdgeList()) {
				fw.write(tab + "<CfgEdge ID=\"" +
						edge.getId() +
						"\" From=\"" +
						edge.getFrom() +
						"\" To=\"" +
						edge.getTo() +
						"\" />\n");
			}

			for (Acdfg.DefEdge edge : groum.getDefEdgeList()) {
				fw.write(tab + "<DefEdge ID=\"" +
						edge.getId() +
						"\" From=\"" +
						edge.getFrom() +
						"\" To=\"" +
						edge.getTo() +
						"\" />\n");
			}		    

			for (Acdfg.UseEdge edge : groum.getUseEdgeList()) {
				fw.write(tab + "<UseEdge ID=\"" +
						edge.getId() +
						"\" From=\"" +
						edge.getFrom() +
						"\" To=\"" +
						edge.getTo() +
						"\" />\n");
			}		    

			for (Acdfg.TransEdge edge : groum.getTransEdgeList()) {
				fw.write(tab + "<TransitiveEdge ID=\"" +
						edge.getId() +
						"\" From=\"" +
						edge.getFrom() +
						"\" To=\"" +
						edge.getTo() +
						"\" />\n");
			}		    

			fw.write("</LibraryUsage>");
			fw.close();    	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void IntigroumToAcdfg(File intigroum, File acdfg) {

		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Makes the parser reject any document containing a DOCTYPE declaration; the writer
			// never emits one, so its own output still parses.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(intigroum);
			// Merges adjacent text nodes under the root, so each element's text comes back as one
			// node.
			doc.getDocumentElement().normalize();

			Element docElem = doc.getDocumentElement();
			Acdfg.Builder groum = Acdfg.newBuilder();
			Acdfg.SourceInfo.Builder info = Acdfg.SourceInfo.newBuilder();

			String f = docElem.getAttribute("File");
			// File must contain a dot: with none, lastIndexOf gives -1, substring throws, and the
			// catch at the end prints it, so no binary is written.
			int split = f.lastIndexOf(".");
			info.setPackageName(f.substring(0, split));
			info.setSourceClassName(f.substring(split + 1,f.length()));
			info.setMethodName(decode(docElem.getAttribute("Section")));
			info.setMethodLineNumber(Integer.parseInt(docElem.getAttribute("SrcLine")));
			groum.setSourceInfo(info.build());

			java.util.List<Acdfg.LineNum> lines = new ArrayList<Acdfg.LineNum>();
			java.util.List<Acdfg.ControlEdge> controlEdges = new ArrayList<Acdfg.ControlEdge>();
			java.util.List<Acdfg.DataNode> dataNodes = new ArrayList<Acdfg.DataNode>();
			java.util.List<Acdfg.DefEdge> defEdges = new ArrayList<Acdfg.DefEdge>();
			java.util.List<Acdfg.MethodNode> methodNodes = new ArrayList<Acdfg.MethodNode>();
			java.util.List<Acdfg.MiscNode> miscNodes = new ArrayList<Acdfg.MiscNode>();
			java.util.List<Acdfg.TransEdge> transEdges = new ArrayList<Acdfg.TransEdge>();
			java.util.List<Acdfg.UseEdge> useEdges = new ArrayList<Acdfg.UseEdge>();

			NodeList nodeList = docElem.getChildNodes();
			// Whitespace text between elements fails the ELEMENT_NODE check, so indentation and
			// line breaks are skipped.
			for (int i = 0; i < nodeList.getLength(); i++) {
				if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Node child = nodeList.item(i);
					Element childElem = (Element)child;

					Acdfg.LineNum.Builder line = Acdfg.LineNum.newBuilder();
					// Every child element needs a numeric ID; a missing one makes parseInt throw,
					// which aborts the whole conversion.
					int id = Integer.parseInt(childElem.getAttribute("ID"));

					// SrcLine is collected from any element that has it, not only from CfgNodes.
					if (childElem.hasAttribute("SrcLine")) {
						line.setId(id);
						line.setLine(Integer.parseInt(childElem.getAttribute("SrcLine")));
						lines.add(line.build());
					}

					// Elements with any other name are ignored, apart from the ID and SrcLine
					// handling above.
					switch (child.getNodeName()) {

					case "CfgNode":
						// Method nodes carry their name as text, misc nodes are empty
						String txt = child.getTextContent();
						// For method nodes the URL-encoded name is decoded back, e.g. "%3Cinit%3E"
						// becomes "<init>".
						if (!txt.equals("")) {
							Acdfg.MethodNode.Builder mnode = Acdfg.MethodNode.newBuilder();
							mnode.setName(decode(txt));
							mnode.setId(id);
							methodNodes.add(mnode.build());
						}
						else {
							Acdfg.MiscNode.Builder mnode = Acdfg.MiscNode.newBuilder();
							mnode.setId(id);
							miscNodes.add(mnode.build());
						}
						break;

					case "VarNode":
						Acdfg.DataNode.Builder dnode = Acdfg.DataNode.newBuilder();
						dnode.setId(id);
						dnode.setType(childElem.getAttribute("Type"));
						// Unlike method names, this text is not decoded, because data names were
						// entity-escaped rather than URL-encoded.
						dnode.setName(child.getTextContent());
						dataNodes.add(dnode.build());
						break;

					case "CfgEdge":
						Acdfg.ControlEdge.Builder cedge = Acdfg.ControlEdge.newBuilder();
						cedge.setId(id);
						// From and To are parsed as long, while ID was parsed as int.
						cedge.setFrom(Long.parseLong(childElem.getAttribute("From")));
						cedge.setTo(Long.parseLong(childElem.getAttribute("To")));
						controlEdges.add(cedge.build());
						break;

					case "DefEdge":
						Acdfg.DefEdge.Builder dedge = Acdfg.DefEdge.newBuilder();
						dedge.setId(id);
						dedge.setFrom(Long.parseLong(childElem.getAttribute("From")));
						dedge.setTo(Long.parseLong(childElem.getAttribute("To")));
						defEdges.add(dedge.build());    					
						break;

					case "UseEdge":
						Acdfg.UseEdge.Builder uedge = Acdfg.UseEdge.newBuilder();
						uedge.setId(id);
						uedge.setFrom(Long.parseLong(childElem.getAttribute("From")));
						uedge.setTo(Long.parseLong(childElem.getAttribute("To")));
						useEdges.add(uedge.build());    					
						break;

					case "TransitiveEdge":
						Acdfg.TransEdge.Builder tedge = Acdfg.TransEdge.newBuilder();
						tedge.setId(id);
						tedge.setFrom(Long.parseLong(childElem.getAttribute("From")));
						tedge.setTo(Long.parseLong(childElem.getAttribute("To")));
						transEdges.add(tedge.build());    					
						break;
					}

				}
			}

			// Each list keeps document order, so every binary list has its entries in the same
			// order as their elements in the XML.
			groum.addAllMethodNode(methodNodes);
			groum.addAllMiscNode(miscNodes);
			groum.addAllDataNode(dataNodes);
			groum.addAllControlEdge(controlEdges);
			groum.addAllDefEdge(defEdges);
			groum.addAllUseEdge(useEdges);
			groum.addAllTransEdge(transEdges);
			groum.addAllNodeLines(lines);

			// Overwrites the target and writes the serialized message in a single call.
			DataOutputStream os = new DataOutputStream(new FileOutputStream(acdfg));
			os.write(groum.build().toByteArray());
			os.close();    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Form-style URL encoding turns spaces into "+" and XML-special characters into percent
	 * escapes, e.g. "<init>" becomes "%3Cinit%3E", so the result needs no further escaping in an
	 * attribute or in element text. Every Java platform must support UTF-8, so the fallback string
	 * is not expected.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "ENCODING ERROR";
		}
	}

	/**
	 * Inverse of encode: "+" becomes a space and percent escapes are turned back into UTF-8
	 * characters.
	 */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "ENCODING ERROR";
		}
	}

	/**
	 * Ampersand is replaced first, so the "&" of the later entities is not escaped again; e.g.
	 * "a<b" becomes "a&lt;b".
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Returns the attribute with a leading space, ready to append after the ID, or an empty string
	 * when the node has no line entry; a linear scan where the first matching entry wins.
	 */
	private static String lineNoAttribute(long id, java.util.List<Acdfg.LineNum> lines) {
		for (Acdfg.LineNum line : lines) {
			if (line.getId() == id)
				return " SrcLine=\"" + line.getLine() + "\"";
		}
		return "";
	}

}
