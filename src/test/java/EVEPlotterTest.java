/*
 * Drives one shared EVEPlotter window through its menus, tree, info text area, bookmark dialog and
 * 3D canvas, and checks what each action shows. Components are found by walking the window's
 * component tree with find, and the menu positions used here (File 0, Edit 1, Bookmarks 2) are
 * what the other tests rely on. Tests that read the scene first set a system, because JUnit does
 * not fix their order. Modal choosers are answered from a helper thread started before the click
 * that opens them. Clicks on the canvas wait first so the renderer has taken in scene changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eve.io.ModelLoader;
import eve.model.SolarSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.util.Locale;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EVEPlotterTest
{
	/**
	 * If basedir is unset, the parent is null and File resolves the path against the working
	 * directory.
	 */
	static final File systemFile = new File(System.getProperty("basedir"), "systems/6EG7-R.xml");
	static EVEPlotter plotter;

	@BeforeClass
	public static void start()
	{
		// Fixes the grouping and decimal characters in the formatted distances that the info
		// assertions compare as text.
		Locale.setDefault(Locale.US);
		plotter = new EVEPlotter();
	}

	@AfterClass
	public static void stop()
	{
		plotter.dispose();
	}

	@Test
	public void startsWithItsMenusAndShowsALoadedSystem()
	{
		JMenuBar bar = plotter.getJMenuBar();
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Edit", bar.getMenu(1).getText());
		assertEquals("Bookmarks", bar.getMenu(2).getText());

		plotter.setSolarSystem(ModelLoader.loadSolarSystem(systemFile.getPath()));
		// The title is the fixed prefix followed by the loaded system's name.
		assertEquals("EVE System Mapper - 6EG7-R", plotter.getTitle());
		// treeText gives one bracketed group per root child, with its entries in tree order.
		assertEquals("[Stars: 6EG7-R - Star][Planets: 6EG7-R I, 6EG7-R II, 6EG7-R III]"
			+ "[Gates: Stargate (Sendaya), Stargate (Aeschee)]", treeText(plotter));
	}

	@Test
	public void fileOpenLoadsTheChosenFileAndCancelLoadsNothing()
	{
		JMenuItem open = plotter.getJMenuBar().getMenu(0).getItem(0);
		assertEquals("Open ..", open.getText());
		SolarSystem before = plotter.getSolarSystem();
		// The answering thread must start before doClick, since the modal chooser blocks the click
		// until it is answered; null cancels, so the same system object must remain.
		answerFileChooser(null);
		open.doClick();
		assertSame(before, plotter.getSolarSystem());

		answerFileChooser(systemFile);
		open.doClick();
		// Opening the same file still replaces the system with a new instance.
		assertNotSame(before, plotter.getSolarSystem());
		assertEquals("6EG7-R", plotter.getSolarSystem().getName());
		assertEquals("EVE System Mapper - 6EG7-R", plotter.getTitle());
	}

	@Test
	public void selectingAnObjectShowsItsDistancesToAllOthers()
	{
		plotter.setSolarSystem(ModelLoader.loadSolarSystem(systemFile.getPath()));
		JTree tree = find(plotter, JTree.class);
		JTextArea info = find(plotter, JTextArea.class);
		TreeNode root = (TreeNode) tree.getModel().getRoot();

		info.setText("");
		// The first root child is a group node, not an object, so selecting it writes nothing.
		tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(0)).getPath()));
		assertEquals("", info.getText());

		tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(1).getChildAt(0)).getPath()));
		// Every other object is listed in tree order, without the selected one; for example
		// 54,549,373 km divided by about 149.6 million km per AU gives 0.365 AU.
		String shown = "Information for 6EG7-R I\n"
			+ "6EG7-R - Star : 54,549,373 km [0.365 AU]\n"
			+ "6EG7-R II : 204,150,832 km [1.365 AU]\n"
			+ "6EG7-R III : 346,612,109 km [2.317 AU]\n"
			+ "Stargate (Sendaya) : 1,149,748,021 km [7.686 AU]\n"
			+ "Stargate (Aeschee) : 760,574,551 km [5.084 AU]\n";
		assertEquals(shown, info.getText());

		// a new system drops the selection; that shows nothing for the old object
		plotter.setSolarSystem(ModelLoader.loadSolarSystem(systemFile.getPath()));
		assertEquals(shown, info.getText());
	}

	@Test
	public void addBookmarkDrawsAPickableSphereAndKeepsTheDialogOnBadInput() throws Exception
	{
		// An empty system leaves the bookmark as the only thing the centre click can pick.
		plotter.setSolarSystem(new SolarSystem());
		JTextArea info = find(plotter, JTextArea.class);
		AddBookmarkDialog dialog = new AddBookmarkDialog(plotter);
		dialog.x.setText("0");
		dialog.y.setText("0");
		// A value that does not parse must keep the dialog open and draw nothing.
		dialog.z.setText("zero");
		JButton ok = find(dialog, JButton.class);
		ok.doClick();
		assertTrue(dialog.isDisplayable());
		info.setText("");
		clickCentre();
		assertEquals("", info.getText());

		dialog.z.setText("0");
		ok.doClick();
		assertFalse(dialog.isDisplayable());
		clickCentre();
		// The bookmark sits at the origin, which clickCentre hits.
		assertEquals("Information for BM[287.953.350 km]\n", info.getText());
	}

	@Test
	public void clearRemovesEveryDrawnObject() throws Exception
	{
		plotter.setSolarSystem(ModelLoader.loadSolarSystem(systemFile.getPath()));
		JTextArea info = find(plotter, JTextArea.class);
		clickCentre();
		// The star is drawn at the origin, so the centre click picks it.
		assertTrue(info.getText().startsWith("Information for 6EG7-R - Star\n"));

		// The third Edit item clears the scene; afterwards the same click picks nothing.
		plotter.getJMenuBar().getMenu(1).getItem(2).doClick();
		info.setText("");
		clickCentre();
		assertEquals("", info.getText());
	}

	@Test
	public void aLabelInALiveSceneTakesNewText()
	{
		Label3D label = new Label3D("6EG7-R", new Point3f(), new Color3f(1f, 1f, 1f), "Arial", 10, 1);
		BranchGroup group = new BranchGroup();
		group.addChild(label);
		// Attaching the group to a Locale makes the label live, where changing a node without the
		// needed capability bits throws, so setString is tested after this.
		new javax.media.j3d.Locale(new VirtualUniverse()).addBranchGraph(group);
		label.setString("6EG7-R I");
		assertEquals("6EG7-R I", label.getString());
	}

	@Test
	public void closeDBShutsTheDatabaseDown() throws Exception
	{
		Connection c = plotter.getDbConn();
		plotter.closeDB(c);
		assertTrue(c.isClosed());
		// Closing must also remove the database's lock file from the working directory.
		assertFalse(new File("locations.lck").exists());
	}

	/** A click in the middle of the 3D view, where the scene's origin is drawn. */
	static void clickCentre() throws InterruptedException
	{
		// let the renderer take in the scene's changes first
		Thread.sleep(1500);
		Canvas3D canvas = find(plotter, Canvas3D.class);
		// A single button-1 click at the canvas centre, where the origin is drawn.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
			0, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
	}

	/** Answers the next file chooser as a user would: picks the file, or cancels for null. */
	static void answerFileChooser(final File file)
	{
		// Polls every 100 ms until a showing JDialog holds a JFileChooser.
		new Thread()
		{
			public void run()
			{
				JFileChooser chooser = null;
				while (chooser == null)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the thread without answering the chooser.
						return;
					}
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
							chooser = find(w, JFileChooser.class);
				}
				// A final copy lets the inner Runnable use the chooser, since chooser itself is
				// reassigned in the loop.
				final JFileChooser shown = chooser;
				// The chooser is answered on the event dispatch thread, where Swing components
				// must be changed.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (file == null)
							shown.cancelSelection();
						else
						{
							shown.setSelectedFile(file);
							shown.approveSelection();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Depth-first search that checks c itself before its children and returns the first match in
	 * component order, or null if none matches.
	 */
	static <T> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The tree's groups with the names of what they list, as [Group: name, name]. */
	static String treeText(EVEPlotter plotter)
	{
		TreeNode root = (TreeNode) find(plotter, JTree.class).getModel().getRoot();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < root.getChildCount(); i++)
		{
			TreeNode group = root.getChildAt(i);
			sb.append('[').append(group).append(':');
			for (int j = 0; j < group.getChildCount(); j++)
				sb.append(j == 0 ? " " : ", ").append(group.getChildAt(j));
			sb.append(']');
		}
		return sb.toString();
	}
}
