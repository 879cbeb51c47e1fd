/*
 * Builds a fresh database from the sample dump by running LoadData once with its printed output
 * captured, then opens a plotter on it. The tests check the captured XML dump and the search
 * dialog's handling of long and short names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eve.model.SolarSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoadDataTest
{
	static String output;
	static EVEPlotter plotter;

	/** LoadData builds a new database from the sample dump; then the program opens it. */
	@BeforeClass
	public static void buildDatabase() throws Exception
	{
		// Deleting the leftover database files makes LoadData start from an empty database; a
		// missing file is just skipped.
		for (String part : new String[] {"properties", "script", "log", "data", "backup", "lck"})
			new File("locations." + part).delete();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			LoadData.main(new String[] {new File(System.getProperty("basedir"), "data/mapData.raw").getPath()});
		}
		finally
		{
			// Restored in finally so a failing load cannot leave System.out redirected for later
			// tests.
			System.setOut(out);
		}
		output = printed.toString();
		// The plotter is created only after the database exists so it can open it.
		plotter = new EVEPlotter();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The database is closed before the window goes away.
		plotter.closeDB(plotter.getDbConn());
		plotter.dispose();
	}

	@Test
	public void loadDataFillsTheTableAndDumpsSendaya()
	{
		assertTrue(output, output.contains("<star name=\"Sendaya - Star\" x=\"0\" y=\"0\" z=\"0\"/>"));
		assertTrue(output, output.contains("<planet name=\"Sendaya I\" x=\"51999997952\" y=\"1400000000\" z=\"-38000001024\"/>"));
		assertTrue(output, output.contains("<stargate name=\"Stargate (6EG7-R)\" "));
		assertTrue(output, output.contains("<station name=\"Sendaya II - Station\" "));
	}

	@Test
	public void searchLoadsTheMatchingSystemWithoutItsStations()
	{
		assertTrue(plotter.getJMenuBar().getMenu(0).getItem(1).isEnabled());
		SearchDialog dialog = new SearchDialog(plotter);
		// A three-letter fragment of the name is enough to find Sendaya.
		dialog.searchName.setText("send");
		EVEPlotterTest.find(dialog, JButton.class).doClick();

		assertFalse(dialog.isDisplayable());
		assertEquals("EVE System Mapper - Sendaya", plotter.getTitle());
		// The dump contains a station, yet the loaded tree has no station group.
		assertEquals("[Stars: Sendaya - Star][Planets: Sendaya I, Sendaya II][Gates: Stargate (6EG7-R)]",
			EVEPlotterTest.treeText(plotter));
	}

	@Test
	public void searchOfFewerThanThreeCharactersLoadsNothing()
	{
		SolarSystem before = plotter.getSolarSystem();
		SearchDialog dialog = new SearchDialog(plotter);
		dialog.searchName.setText("se");
		EVEPlotterTest.find(dialog, JButton.class).doClick();

		// Two characters are rejected, so the dialog stays open and must be disposed by the test.
		assertTrue(dialog.isDisplayable());
		assertSame(before, plotter.getSolarSystem());
		dialog.dispose();
	}
}
