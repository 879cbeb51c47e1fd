import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * This is a skelletal class to provide two features
 * -- Load an external text file that has been dumped to columns from the
 *    MySql database into HSQLDB.
 * -- Execute complex queries that will eventually be roped into the loading
 *    database code.
 */
public class LoadData
{
	public LoadData(String args[])
	{
		try
		{
			// Load the HSQLDB JDBC driver
			Class.forName("org.hsqldb.jdbcDriver");
		}
		catch (Exception e)
		{
			System.out.println("ERROR: failed to load HSQLDB JDBC driver.");
			e.printStackTrace();
			return;
		}

		try
		{
			System.out.println("Open DB");
			long start = System.currentTimeMillis();
			// The HSQLDB file database named by this path; HSQLDB creates it if it does not exist.
			Connection c =
				DriverManager.getConnection("jdbc:hsqldb:file:locations", "sa", "");
			long stop = System.currentTimeMillis();
			
			System.out.println("DB opened in " + (stop - start) + " ms.");
			
			try
			{
				// Started with a dump file: create the table and fill it from that file first
				if (args.length > 0)
				{
					createTable(c);
					loadTable(c, args[0]);
				}
				
				// Query for all of the following locations in a known solar system:
				//   stars, planets, stargates and stations
				dumpSystem(c, "Sendaya");
				
				// Finalize the table to disk
				closeTable(c);
			}
			finally
			{
				c.close();
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void main(String args[])
	{
		new LoadData(args);
	}
	
	void dumpSystem(Connection c, String systemName) throws SQLException
	{
		String query;
		// Query for all of the following locations in a known solar system:
		//   stars, planets, stargates and stations
		query = "SELECT groupID,itemName,x,y,z FROM locations WHERE solarSystemID = (SELECT itemID FROM locations WHERE itemName = ?" +
			") AND groupID IN (6,7,10,15) ORDER BY groupID";
		
		System.out.println("Execute: " + query);
		PreparedStatement s = c.prepareStatement(query);
		try
		{
			s.setString(1, systemName);
			
			long start = System.currentTimeMillis();
			ResultSet rs = s.executeQuery();
			long stop = System.currentTimeMillis();
			System.out.println("Dureation: " + (stop - start) + " ms.");
			try
			{
				  int groupId;
				  String itemName;
				  float x;
				  float y;
				  float z;
				
				while(rs.next())
				{
					groupId = rs.getInt(1);					// groupID (INT)
					itemName = rs.getString(2);			// itemName (VARCHAR)
					x = rs.getFloat(3);
					y = rs.getFloat(4);
					z = rs.getFloat(5);
					
					// Rows of any other group are skipped without output.
					switch (groupId)
					{
						case 6:
							// Coordinates are cast to long, so fractions are dropped; 12.9 prints
							// as 12. Names are not escaped for XML.
							System.out.println("<star name=\"" + itemName + "\" x=\"" + (long) x + "\" y=\"" + ((long) y) + "\" z=\"" + ((long) z) + "\"/>");
							break;
						case 7:
							System.out.println("<planet name=\"" + itemName + "\" x=\"" + (long) x + "\" y=\"" + ((long) y) + "\" z=\"" + ((long) z) + "\"/>");
							break;
						case 10:
							System.out.println("<stargate name=\"" + itemName + "\" x=\"" + (long) x + "\" y=\"" + ((long) y) + "\" z=\"" + ((long) z) + "\"/>");
							break;
						case 15:
							System.out.println("<station name=\"" + itemName + "\" x=\"" + (long) x + "\" y=\"" + ((long) y) + "\" z=\"" + ((long) z) + "\"/>");
							break;
					}
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			s.close();
		}
	}
	
	void testTable(Connection c, String query) throws SQLException
	{
		System.out.println("Execute: " + query);
		Statement s = c.createStatement();
		try
		{
			
			long start = System.currentTimeMillis();
			ResultSet rs = s.executeQuery(query);
			long stop = System.currentTimeMillis();
			System.out.println("Dureation: " + (stop - start) + " ms.");
			try
			{
				int colCount = rs.getMetaData().getColumnCount();
				while(rs.next())
				{
					// JDBC columns are numbered from 1, so the loop runs 1 to colCount inclusive.
					for (int i = 1; i <= colCount; i++)
					{
						if (i > 1) System.out.print(", ");
						System.out.print(rs.getString(i));
					}
					System.out.println();
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			s.close();
		}
	}
	
	/**
	 * Needs to be executed once on an empty table
	 */
	void createTable(Connection c) throws SQLException
	{
		Statement s = c.createStatement();
		try
		{
		    String query;
		    // This column order must match the 13 positional parameters in loadTable's INSERT.
		    query = "CREATE TABLE locations " +
		    	"(itemID INTEGER PRIMARY KEY," +
					"typeID INTEGER," +
					"groupID INTEGER," +
					"solarSystemID INTEGER," +				// may be null
					"constellationID INTEGER," +			// may be null
					"regionID INTEGER," +					// may be null
					"orbitID INTEGER," +					// may be null
					"x REAL NOT NULL," +
					"y REAL NOT NULL," +
					"z REAL NOT NULL," +
					"radius REAL NOT NULL," +
					"itemName VARCHAR NOT NULL," +
					"security REAL" +						// may be null
					")";

			System.out.println("Create 1:" + s.execute(query));
			// Each statement is committed on its own so a failed index leaves the earlier steps in
			// place.
			c.commit();
			
			query = "CREATE INDEX LOC_NAME_IDX ON locations (itemName)";
			System.out.println("Create 2:" + s.execute(query));
			c.commit();
			query = "CREATE INDEX LOC_SOLSYS_IDX ON locations (solarSystemID)";
			System.out.println("Create 3:" + s.execute(query));
			c.commit();
			query = "CREATE INDEX LOC_CONSTL_IDX ON locations (constellationID)";
			System.out.println("Create 4:" + s.execute(query));
			c.commit();
			query = "CREATE INDEX LOC_REGION_IDX ON locations (regionID)";
			System.out.println("Create 5:" + s.execute(query));
			c.commit();
			query = "CREATE INDEX LOC_ORBIT_IDX ON locations (orbitID)";
			System.out.println("Create 6:" + s.execute(query));
			c.commit();
		}
		finally
		{
			s.close();
		}
	}
	
	/**
	 * Shuts the database down so its contents are written to disk
	 */
	void closeTable(Connection c) throws SQLException
	{
		Statement s = c.createStatement();
		try
		{
			String query = "SHUTDOWN";
			System.out.println("SHUTDOWN 1:" + s.execute(query));
		}
		finally
		{
			s.close();
		}
	}

	/**
	 * Reads a filtered flat file from MySql (ie, raw data with record delimeters,
	 * comma separated fields, no qualifiers and all null values forced to the
	 * string "NULL").
	 */
    void loadTable(Connection c, String fileName) throws SQLException
	{
		File f = new File(fileName);
		try
		{
			FileReader fis = new FileReader(f);
			try
			{
				String cmd = "INSERT INTO locations VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
				PreparedStatement s = c.prepareStatement(cmd);
				int counter = 0;
				try
				{
					BufferedReader bis = new BufferedReader(fis);
					String line = null;
					// Each line is one row with exactly 13 comma fields; a missing field throws
					// NoSuchElementException and stops the load.
					while ((line = bis.readLine()) != null)
					{
						counter++;
						if ((counter % 10) == 0)
							System.out.println(counter);
						
						// StringTokenizer collapses adjacent commas, so an empty field shifts all
						// later fields left; nulls must appear as the text NULL.
						StringTokenizer st = new StringTokenizer(line, ",");
						s.setInt(1, Integer.parseInt(st.nextToken()));
						s.setInt(2, Integer.parseInt(st.nextToken()));
						s.setInt(3, Integer.parseInt(st.nextToken()));
					
						String value = null;
						value = st.nextToken();
						if ("NULL".equals(value))
							s.setNull(4, Types.INTEGER);
						else
							s.setInt(4, Integer.parseInt(value));
						value = st.nextToken();
						if ("NULL".equals(value))
							s.setNull(5, Types.INTEGER);
						else
							s.setInt(5, Integer.parseInt(value));
						value = st.nextToken();
						if ("NULL".equals(value))
							s.setNull(6, Types.INTEGER);
						else
							s.setInt(6, Integer.parseInt(value));
						value = st.nextToken();
						if ("NULL".equals(value))
							s.setNull(7, Types.INTEGER);
						else
							s.setInt(7, Integer.parseInt(value));
					
						s.setFloat(8, Float.parseFloat(st.nextToken()));
						s.setFloat(9, Float.parseFloat(st.nextToken()));
						s.setFloat(10, Float.parseFloat(st.nextToken()));
						s.setFloat(11, Float.parseFloat(st.nextToken()));
						// itemName is NOT NULL, so a name spelled NULL is stored as that text.
						s.setString(12, st.nextToken());
					
						value = st.nextToken();
						if ("NULL".equals(value))
							s.setNull(13, Types.FLOAT);
						else
							s.setFloat(13, Float.parseFloat(value));
						 			
						// Each row is sent separately; with auto-commit on, rows before a failing
						// line stay in the table.
						s.execute();
					}
				}
				finally
				{
					s.close();
				}
			}
			finally
			{
				fis.close();
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
}
