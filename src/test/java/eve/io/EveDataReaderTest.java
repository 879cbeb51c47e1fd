/*
 * Writes a records.eve file of four records in the byte layout EveDataReader reads, runs its main
 * with captured standard output, and compares the printed SQL. The first record supplies the
 * column names; the rest cover an integer, a string, a little-endian double and the null markers.
 * Passing the same file twice checks that each argument gets its own CREATE TABLE and COPY block.
 */
package eve.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EveDataReaderTest
{
    @Test
    public void printsEachFileAsTableAndCopyBlock() throws Exception
    {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // first record: the field names
        records.write(new byte[] {0x15, 3});
        string(records, "itemID");
        string(records, "itemName");
        string(records, "x");
        // second record: 30000001, "Sendaya", 1.5E12
        records.write(new byte[] {0x15, 3});
        records.write(new byte[] {0x04, (byte) 0x81, (byte) 0xc3, (byte) 0xc9, 0x01});
        string(records, "Sendaya");
        records.write(0x0a);
        long bits = Double.doubleToLongBits(1.5E12);
        // The double's bits are written lowest byte first.
        for (int i = 0; i < 8; i++)
            records.write((int) (bits >> (8 * i)));
        // third record: 30000002, a string reading NULL, STRING_NULL
        records.write(new byte[] {0x15, 3});
        records.write(new byte[] {0x04, (byte) 0x82, (byte) 0xc3, (byte) 0xc9, 0x01});
        // A string whose text is NULL is printed as \N, the same as a real null.
        string(records, "NULL");
        records.write(0x0e);
        // fourth record: 30000003, NULL, DOUBLE_ZERO
        records.write(new byte[] {0x15, 3});
        records.write(new byte[] {0x04, (byte) 0x83, (byte) 0xc3, (byte) 0xc9, 0x01, 0x00, 0x0b});
        FileOutputStream fos = new FileOutputStream("records.eve");
        fos.write(records.toByteArray());
        fos.close();

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // Reading the file twice must print the whole block twice, as sql + sql shows.
            EveDataReader.main(new String[] {"records.eve", "records.eve"});
        }
        finally
        {
            System.setOut(out);
        }

        // Lines end with the platform separator, so the expected text is built with it.
        String n = System.getProperty("line.separator");
        String sql = n + "-- ef_ prefix for EVE field" + n
            + "CREATE TABLE tablename (" + n
            + "    ef_itemID varchar," + n
            + "    ef_itemName varchar," + n
            + "    ef_x varchar" + n
            + ");" + n
            + "-- Load the data" + n
            + "COPY tablename ( ef_itemID, ef_itemName, ef_x ) FROM stdin;" + n
            + "30000001\tSendaya\t1.5E12" + n
            + "30000002\t\\N\t\\N" + n
            + "30000003\t\\N\t0.0" + n
            + "\\." + n;
        assertEquals(sql + sql, printed.toString());
    }

    static void string(ByteArrayOutputStream out, String s) throws Exception
    {
        out.write(0x10);
        // The length takes one byte, so strings longer than 255 characters would not fit.
        out.write(s.length());
        out.write(s.getBytes());
    }
}
