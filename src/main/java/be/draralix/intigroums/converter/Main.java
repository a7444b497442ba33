/*
 * Command-line entry point that walks a directory tree and converts each matching file, writing
 * the result next to the original. A flag picks the direction: binary graphs to XML, or XML back
 * to binary.
 */
package be.draralix.intigroums.converter;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Main {

	public static void main(String args[]) throws Exception {

		if (args.length < 2) {
			usage();
		}
		else if (args[0].equals("-binpath")) {
			Main.processDirectory(args[1],true);
		}
		else if (args[0].equals("-xmlpath")) {
			Main.processDirectory(args[1],false);
		}
		else {
			usage();
		}

	}

	/**
	 * path must name an existing directory, otherwise listFiles returns null and the loop throws;
	 * subdirectories are handled by recursion.
	 */
	public static void processDirectory(String path, boolean binToXml) {

		File folder = new File(path);
		File[] listOfFiles = folder.listFiles();

		for (File f : listOfFiles) {
			if (f.isFile()) {
				// Strips the 10-character ".acdfg.bin" suffix, e.g. "Foo.acdfg.bin" becomes
				// "Foo.xml"; the XML branch strips the 4 characters of ".xml".
				if (binToXml && f.getName().endsWith(".acdfg.bin")) {
					String n = f.getName();
					Path p = Paths.get(f.getParent(),
							n.substring(0,n.length()-10) + ".xml");
					AcdfgConverter.AcdfgToIntigroum(f,p.toFile());
				}
				else if (!binToXml && f.getName().endsWith(".xml")) {
					System.out.println("Converting " + f.getName());
					String n = f.getName();
					Path p = Paths.get(f.getParent(),
							n.substring(0,n.length()-4) + ".acdfg.bin");
					AcdfgConverter.IntigroumToAcdfg(f,p.toFile());
				}
			} else if (f.isDirectory()) {
				processDirectory(f.getPath(), binToXml);
			}
		}
	}

	public static void usage() {
		System.out.println("Intigroums converter usage:\n" +
				"\n" +
				"  java -jar converter.jar -binpath BIN_PATH\n" +
				"  Converts a directory containing .acdfg.bin files to .xml files\n" +
				"\n" +
				"  java -jar converter.jar -xmlpath XML_PATH\n" +
				"  Converts a directory containing .xml files to .acdfg.bin files");
	}

	public static void test() {

	}

}
