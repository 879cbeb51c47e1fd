/*
 * Builds small container files byte by byte and runs ReadMacho on them, then reads the .eve files
 * it writes. One container holds a deflated and a plain entry; the other holds an entry whose name
 * climbs out of the working folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.Test;

public class ReadMachoTest
{
	@Test
	public void writesEachEntryInflatedOrAsItIs() throws Exception
	{
		byte[] text = "zlib packed entry data".getBytes();
		Deflater deflater = new Deflater();
		deflater.setInput(text);
		deflater.finish();
		byte[] packed = new byte[100];
		// deflate returns the number of bytes written, and copyOf trims the buffer to that length.
		packed = java.util.Arrays.copyOf(packed, deflater.deflate(packed));

		ByteArrayOutputStream container = new ByteArrayOutputStream();
		// Seven header bytes, the last set to the number of entries written after it.
		container.write(new byte[] {0, 0, 0, 0, 0, 0, 2});
		entry(container, 4, 13, packed, "macho.packed");
		entry(container, 1, 0, "plain".getBytes(), "macho.plain");
		ReadMacho.main(new String[] {write("macho.test", container.toByteArray())});

		assertArrayEquals(text, Files.readAllBytes(new File("macho.packed.eve").toPath()));
		assertArrayEquals("plain".getBytes(), Files.readAllBytes(new File("macho.plain.eve").toPath()));
	}

	@Test
	public void refusesAnEntryNamedOutsideTheFolder() throws Exception
	{
		ByteArrayOutputStream container = new ByteArrayOutputStream();
		container.write(new byte[] {0, 0, 0, 0, 0, 0, 1});
		entry(container, 1, 0, "plain".getBytes(), "../macho.outside");
		ReadMacho.main(new String[] {write("macho.outside.test", container.toByteArray())});

		// No file may appear beside the working folder for that name.
		assertFalse(new File("../macho.outside.eve").exists());
	}

	/** One entry in the layout that ReadMacho.readFile reads. */
	static void entry(ByteArrayOutputStream out, int tag, int marker, byte[] data, String name) throws Exception
	{
		out.write(new byte[16]);
		out.write(tag);
		// Tag 4 is followed by 11 padding bytes, other tags by 9.
		out.write(new byte[tag == 4 ? 11 : 9]);
		out.write(marker);
		// Marker 13 takes a two-byte length inside a five-byte field; otherwise write keeps only
		// the low byte, limiting data to 255 bytes.
		if (marker == 13)
			out.write(new byte[] {0, (byte) data.length, (byte) (data.length >> 8), 0, 0});
		else
			out.write(data.length);
		out.write(data);
		out.write(new byte[2]);
		out.write(name.length());
		out.write(name.getBytes());
		out.write(new byte[2 + name.length()]);
	}

	static String write(String fileName, byte[] bytes) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(fileName);
		fos.write(bytes);
		fos.close();
		return fileName;
	}
}
