/*
 * Extracts the entries packed in a binary container file and writes each one out as its own file.
 * readFile reads an entry count from a single byte at offset 6. For each entry it skips
 * fixed-width fields, reads a payload size, the payload itself and a name, then writes the payload
 * to "<name>.eve" in the working directory, inflating it first when it begins with 0x78.
 * outputFile confines output to that directory, and readInt decodes the little-endian size field.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

public class ReadMacho
{
	public static final int DATATYPE_NORMAL = 0;
	public static final int DATATYPE_GZIP = 1;

	public void readFile(String inFileName)
	{
		try (FileInputStream fis = new FileInputStream(inFileName))
		{
			fis.skip(6);
			// Masking gives an unsigned count from 0 to 255.
			int nEntryCount = 0x00FF & fis.read();
			System.out.println("entryCount = " + nEntryCount);

			for (int n=0; n<nEntryCount; ++n)
			{
				int nDataType = DATATYPE_NORMAL;
				int nGzipSize = 0;
				int nTemp = 0;

				fis.skip(16);
				nTemp = fis.read();
				if (nTemp == 4)
				{
					fis.skip(11);
				}
				else
				{
					fis.skip(9);
				}

				nTemp = fis.read();
				
				if (nTemp == 13)
				{
					// read int
					fis.skip(1);
					nGzipSize = readInt(fis);
				}
				else
				{
					// Without the marker, the size is a single unsigned byte, so at most 255.
					nGzipSize = 0xFF & fis.read();
				}

				byte[] zipData = new byte[nGzipSize];
				// A single read may return fewer bytes than asked, and any shortfall stops this
				// whole file rather than being retried.
				int bytesRead = fis.read(zipData);
				if ((bytesRead < 0))
				{
					System.out.println("EOF !");
					return;
				}
				else if (bytesRead != nGzipSize)
				{
					System.out.println("Only read " + bytesRead +" bytes :(");
					return;
				}

				// zlib header starts with 0x78
				if (nGzipSize > 0 && (0x00FF & zipData[0]) == 0x78)
				{
					nDataType = DATATYPE_GZIP;
				}

				// int u0
				// int len
				// bytes[len]
				// int u1
				fis.skip(2);
				nTemp = 0x00FF & fis.read();
				byte[] nameBytes = new byte[nTemp];
				fis.read(nameBytes);
				String name = new String(nameBytes);
				System.out.println("name = " + name);
				// Skips two bytes plus the name's length again before the next entry begins.
				fis.skip(2 + nTemp);

				FileOutputStream fos = new FileOutputStream(outputFile(name));
				try
				{
					if (nDataType == DATATYPE_GZIP)
					{
						Inflater inflater = new Inflater();
						inflater.setInput(zipData);

						byte[] buffer = new byte[10240];
						int nOut;

						while (true)
						{
							// All input is supplied at once, so a return of 0 means the inflater
							// has produced everything it can.
							nOut = inflater.inflate(buffer);
							if (nOut == 0)
							{
								break;
							}

							fos.write(buffer, 0, nOut);
						}
						inflater.end();
					}
					else
					{
						fos.write(zipData);
					}
				}
				finally
				{
					fos.close();
				}

			}
		}
		catch (FileNotFoundException fileNotFoundException)
		{
			System.err.println(fileNotFoundException.getMessage());
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	private File outputFile(String name)
		throws IOException
	{
		// Both paths are canonical, so a name such as "../x" resolves outside base and throws; the
		// trailing separator stops a sibling folder like "/work2" from matching base "/work".
		File base = new File(".").getCanonicalFile();
		File out = new File(base, name + ".eve").getCanonicalFile();
		if (!out.getPath().startsWith(base.getPath() + File.separator))
		{
			throw new IOException("Entry name outside output folder: " + name);
		}
		return out;
	}

	int readInt(InputStream is)
		throws IOException
	{
		int value = 0;
		byte[] buffer = new byte[4];
		is.read(buffer);
		// Little-endian: the bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
		value =
			((0xFF & buffer[0]) |
			((0xFF & buffer[1]) << 8) |
			((0xFF & buffer[2]) << 16) |
			((0xFF & buffer[3]) << 24));
		return value;
	}

	public static void main(String[] args)
	{
		if (args.length > 0)
		{
			ReadMacho readMacho = new ReadMacho();
			// Each argument is read on its own, and an error in one file does not stop the next.
			for (int i=0; i<args.length; ++i) readMacho.readFile(args[i]);
		}
	}
}
