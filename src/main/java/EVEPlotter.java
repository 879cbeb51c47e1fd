/*
 * Main window of the solar-system viewer. The left side of a split pane holds a tree of stars,
 * planets and gates above an information text area, and the right side holds a Java 3D canvas
 * driven by a SpaceScene. Loading a file through the Open action calls setSolarSystem, which feeds
 * both the scene and the tree. Selecting a tree node or clicking a sphere in the canvas calls
 * showInformation, which lists distances to every other object. At startup an HSQLDB connection is
 * opened and, if it succeeds, the Search action is enabled; on exit the connection is shut down.
 */
import com.sun.j3d.utils.geometry.Sphere;

import eve.io.ModelLoader;
import eve.model.SolarObject;
import eve.model.SolarSystem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Node;
import javax.media.j3d.SceneGraphPath;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.NumberFormatter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class EVEPlotter extends JFrame
{
	/**
	 * showInformation divides a distance it prints in km by this value to show the same distance
	 * in AU.
	 */
	public static final double AU = 1.49597870691E08;

	private static final String titleString = "EVE System Mapper";

	private JPanel statusBar = null;

	private SolarSystem solarSystem;
	private Canvas3D canvas3D;
	private SpaceScene spaceScene;
	/**
	 * Invisible root that setSolarSystem empties and refills with three group nodes. The tree
	 * model is built on this same node, so changes must be announced through treeModel.
	 */
	private DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
	private DefaultTreeModel treeModel = new DefaultTreeModel(treeRoot);
	
	private JTextArea infoArea;
	
	/**
	 * Stays null if loading the driver or connecting fails; closeDB returns at once for null.
	 */
	private Connection dbConn;

	private static class OpenAction extends AbstractAction
	{
		final EVEPlotter plotter;
		
		OpenAction(EVEPlotter plotter)
		{
			this.plotter = plotter;
			putValue(NAME, "Open ..");
			putValue(MNEMONIC_KEY, new Integer('O'));
		}
		public void actionPerformed(ActionEvent e)
		{
			System.out.println("Open file");
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.revalidate();
			// The dialog's return code is not checked; the guard below decides from the selected
			// file alone.
			fileChooser.showOpenDialog(plotter);
			File file = fileChooser.getSelectedFile();
			if (file != null && file.exists() && file.isFile())
			{
				System.out.println(file);
				// The loader's result goes straight to setSolarSystem. A null result still reaches
				// the scene, but the tree and title stay as they were.
				plotter.setSolarSystem(ModelLoader.loadSolarSystem(file.getAbsolutePath()));
			}
		}
	}
	
	private static class SaveAction extends AbstractAction
	{
		final EVEPlotter plotter;
		
		SaveAction(EVEPlotter plotter)
		{
			this.plotter = plotter;
			putValue(NAME, "Save ..");
			putValue(MNEMONIC_KEY, new Integer('S'));
		}
		public void actionPerformed(ActionEvent e)
		{
			
		}
	}
	
	private static class ClearAction extends AbstractAction
	{
		final EVEPlotter plotter;
		
		ClearAction(EVEPlotter plotter)
		{
			this.plotter = plotter;
			putValue(NAME, "Clear");
			putValue(MNEMONIC_KEY, new Integer('S'));
		}
		public void actionPerformed(ActionEvent e)
		{
			// Only the 3D scene is cleared; the tree, the info text and the solarSystem field keep
			// their contents.
			plotter.spaceScene.clearScene();
		}
	}
	
	private static class ExitAction extends AbstractAction
	{
		final EVEPlotter plotter;
		
		ExitAction(EVEPlotter plotter)
		{
			this.plotter = plotter;
			putValue(NAME, "Exit");
			putValue(MNEMONIC_KEY, new Integer('X'));
		}
		public void actionPerformed(ActionEvent e)
		{
			// Menu exit goes through the same path as closing the window, so the database is shut
			// down before the process ends.
			plotter.exitProgram();
		}
	}
	
	private static class AddBookmarkAction extends AbstractAction
	{
		final EVEPlotter plotter;
		
		AddBookmarkAction(EVEPlotter plotter)
		{
			this.plotter = plotter;
			putValue(NAME, "Add bookmark ..");
			putValue(MNEMONIC_KEY, new Integer('A'));
		}
		public void actionPerformed(ActionEvent e)
		{
			// A new dialog is built for each use. It reports back through addBookmark.
			new AddBookmarkDialog(plotter).setVisible(true);
		}
	}
	
	private static class SearchAction extends AbstractAction
	{
		final EVEPlotter plotter;
		
		SearchAction(EVEPlotter plotter)
		{
			this.plotter = plotter;
			putValue(NAME, "Search ..");
			putValue(MNEMONIC_KEY, new Integer('S'));
		}
		public void actionPerformed(ActionEvent e)
		{
			new SearchDialog(plotter).setVisible(true);
		}
	}
	

	
	private static class SplitCanvas3D extends Canvas3D
	{
		final EVEPlotter plotter;
		
		public SplitCanvas3D(EVEPlotter plotter, 
			GraphicsConfiguration config,
			boolean offScreen)
		{
			super(config, offScreen);
			this.plotter = plotter;
		}
		public SplitCanvas3D(EVEPlotter plotter, GraphicsConfiguration config)
		{
			super(config);
			this.plotter = plotter;
		}
		public Dimension getPreferredSize()
		{
			// This preferred size sets the canvas's starting share of the horizontal split pane.
			return new Dimension(400, 300);
		}
		/**
		 * Allows the split pane divider to shrink the canvas freely.
		 */
		public Dimension getMinimumSize()
		{
			return new Dimension(0, 0);
		}
		
	}
	
	private class ObjectSelectionListener implements TreeSelectionListener
	{
		ObjectSelectionListener()
		{
			
		}
		public void valueChanged(TreeSelectionEvent e)
		{
			// Every node in the model is a DefaultMutableTreeNode, because setSolarSystem builds
			// the tree only from that class.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
			// Group headers such as "Stars" hold plain strings and are skipped, and so is a
			// path that leaves the selection, as when a new system replaces the tree.
			if (e.isAddedPath() && node.getUserObject() instanceof SolarObject)
			{
				showInformation((SolarObject) node.getUserObject());
			}
		}
	}
	
	class MouseClickedBehaviour implements MouseListener
	{
		public void mouseClicked(MouseEvent e)
		{
			// Returns null when nothing lies under the cursor, which the else branch below
			// handles.
			SceneGraphPath[] picked = spaceScene.getObjectsAtLocation(e.getX(), e.getY());
			if (picked != null)
			{
				for (int i=0; i<picked.length; i++)
				{
					int nodeCount = picked[i].nodeCount();
					// Each node of each picked path is checked in order, and the first Sphere
					// found wins. Its user data must be the SolarObject it draws, or the cast
					// fails.
					for (int j=0; j<nodeCount; j++)
					{
						Node pickedNode = picked[i].getNode(j);
						if (pickedNode instanceof Sphere)
						{
							SolarObject pickedObject = (SolarObject) pickedNode.getUserData();
							showInformation(pickedObject);
							return;
						}
					}
				}
			}
			else
			{
				System.out.println("Nothing there");
			}
		}

		/**
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
		 */
		public void mouseEntered(MouseEvent e)
		{
		}

		/**
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		public void mouseExited(MouseEvent e)
		{
		}

		/**
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(MouseEvent e)
		{
		}

		/**
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(MouseEvent e)
		{
			
		}

	}
	
	/**
	 * Field initializers run before the constructor body, so createMenubar and loadDatabase both
	 * work on this one instance. Enabling it after connecting therefore enables the menu item
	 * already in place.
	 */
	private SearchAction searchAction = new SearchAction(this);

	public EVEPlotter()
	{
		super(titleString);
		// Closing the window does nothing by itself; the listener routes it to exitProgram so the
		// database is shut down first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				exitProgram();
			}
		});
		setJMenuBar(createMenubar());
		setContentPane(getMainContents());
		setSize(800, 600);
		// The window is shown before the database connects, so Search appears disabled until
		// loadDatabase succeeds.
		setVisible(true);
		
		loadDatabase();
		
	}
	
	public static void main(String[] args)
	{
		new EVEPlotter();
	}
	
	JMenuBar createMenubar()
	{
		// Heavyweight popups are needed so menus draw above the heavyweight Canvas3D instead of
		// being hidden behind it.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		JMenuBar menuBar = new JMenuBar();
		
		JMenu menu = new JMenu("File");
		menu.setMnemonic('F');
		menu.add(new OpenAction(this));
		// search stays disabled until the database is connected
		searchAction.setEnabled(false);
		menu.add(searchAction);
		menu.addSeparator();
		menu.add(new ExitAction(this));
		menuBar.add(menu);
		
		menu = new JMenu("Edit");
		menu.setMnemonic('E');
		menu.add("Modify solar system ..");
		menu.addSeparator();
		menu.add(new ClearAction(this));
		menuBar.add(menu);
		
		menu = new JMenu("Bookmarks");
		menu.setMnemonic('B');
		menu.add(new AddBookmarkAction(this));
		menuBar.add(menu);
		
		
		return menuBar;
	}

	JPanel getStatusbar()
	{
		// The panel is built on the first call and cached; later calls return the same instance.
		if (statusBar == null)
		{
			statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			statusBar.setBorder(BorderFactory.createEtchedBorder());
			JComponent comp = new JLabel("status");
			comp.setBorder(BorderFactory.createLoweredBevelBorder());
			statusBar.add(comp);
			comp = new JLabel("something");
			comp.setBorder(BorderFactory.createLoweredBevelBorder());
			statusBar.add(comp);
			comp = new JLabel("progress");
			comp.setBorder(BorderFactory.createLoweredBevelBorder());
			statusBar.add(comp);
		}
		return statusBar;
	}
	
	JSplitPane getMainContents()
	{
		JSplitPane contents = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		contents.setLeftComponent(getLeftComponent());
		contents.setRightComponent(get3DViewPane());
		return contents;
	}
	
	protected Component getLeftComponent()
	{
		JSplitPane contents = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// In a vertical split the "left" component is the top one, so the tree sits above the info
		// area.
		contents.setLeftComponent(getSystemTree());
		contents.setRightComponent(getInfoPanel());
		return contents;
	}
	
	protected Component getInfoPanel()
	{
		// infoArea is assigned only here, and showInformation writes into it. This method must
		// therefore run, as it does in the constructor, before any selection can occur.
		infoArea = new JTextArea();
		return new JScrollPane(infoArea);
	}
	
	protected Component getSystemTree()
	{
		JTree treeView = new JTree(treeModel);
		treeView.addTreeSelectionListener(new ObjectSelectionListener());
		// Hiding the root makes the Stars, Planets and Gates groups appear as top-level entries.
		treeView.setRootVisible(false);
		JScrollPane panel = new JScrollPane(treeView);
		return panel;
	}
	
	
	
	protected Component get3DViewPane()
	{
		// The canvas and spaceScene are created together and only once. Actions such as Clear and
		// addBookmark rely on this having run in the constructor.
		if (canvas3D == null)
		{
			GraphicsConfigTemplate3D tmpl = new GraphicsConfigTemplate3D();
			GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice device = env.getDefaultScreenDevice();
			GraphicsConfiguration config = device.getBestConfiguration(tmpl);
			canvas3D = new SplitCanvas3D(this, config);
			canvas3D.addMouseListener(new MouseClickedBehaviour());
			spaceScene = new SpaceScene(canvas3D);
		}
		return canvas3D;
	}
	
	protected void exitProgram()
	{
		try
		{
			closeDB(dbConn);
		}
		catch (SQLException e)
		{
			// A failure while closing is only printed; the program still exits.
			e.printStackTrace();
		}
		System.exit(0);
	}

	public SolarSystem getSolarSystem()
	{
		return solarSystem;
	}

	public void setSolarSystem(SolarSystem solarSystem)
	{
		this.solarSystem = solarSystem;
		spaceScene.setSolarSystem(this.solarSystem);
	
		if (this.solarSystem != null)
		{
			// Emptying the tree and notifying the model before rebuilding drops the old selection.
			// The deselection events this fires are ignored by ObjectSelectionListener.
			treeRoot.removeAllChildren();
			treeModel.nodeStructureChanged(treeRoot);
			
			LinkedList stars = solarSystem.getStars();
			DefaultMutableTreeNode starsNode = new DefaultMutableTreeNode("Stars");
			Iterator starIterator = stars.iterator();
			while (starIterator.hasNext())
			{
				starsNode.add(new DefaultMutableTreeNode(starIterator.next()));
			}
			treeRoot.add(starsNode);
			
			LinkedList planets = solarSystem.getPlanets();
			DefaultMutableTreeNode planetsNode = new DefaultMutableTreeNode("Planets");
			Iterator planetIterator = planets.iterator();
			while (planetIterator.hasNext())
			{
				planetsNode.add(new DefaultMutableTreeNode(planetIterator.next()));
			}
			treeRoot.add(planetsNode);
			
			LinkedList gates = solarSystem.getStargates();
			DefaultMutableTreeNode gatesNode = new DefaultMutableTreeNode("Gates");
			Iterator gateIterator = gates.iterator();
			while (gateIterator.hasNext())
			{
				gatesNode.add(new DefaultMutableTreeNode(gateIterator.next()));
			}
			treeRoot.add(gatesNode);
			
			// A second notification makes the tree display the three newly added groups.
			treeModel.nodeStructureChanged(treeRoot);
			setTitle(titleString + " - " + solarSystem.getName());
			System.out.println("Solar system \"" + solarSystem.getName() + "\" loaded.");
			
		}
		
	}
	
	protected void addBookmark(double x, double y, double z, double radius)
	{
		spaceScene.addBookmark(x, y, z, radius);
	}
	
	protected void showInformation(SolarObject source)
	{
		// The text lists, for every star, planet and gate except the source itself (compared by
		// identity), the distance in km and in AU.
		StringBuffer sb = new StringBuffer();
		sb.append("Information for ").append(source.getName()).append("\n");
		// Grouping separators and decimal marks follow the default locale. Example: a distance of
		// 149597870.691 prints as "149,597,871 km [1.000 AU]" in an English locale.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setGroupingSize(3);
		df.setGroupingUsed(true);
		df.setMaximumFractionDigits(3);
		df.setMinimumFractionDigits(3);
		NumberFormatter formatter = new NumberFormatter(df);

		// getInstance returns a separate format object, so changing it here leaves the first
		// formatter with three decimal places.
		df = (DecimalFormat) NumberFormat.getInstance();
		df.setGroupingSize(3);
		df.setGroupingUsed(true);
		df.setMaximumFractionDigits(0);
		df.setMinimumFractionDigits(0);
		NumberFormatter kmFormatter = new NumberFormatter(df);
 		
				
		Iterator starIterator = solarSystem.getStars().iterator();
		while (starIterator.hasNext())
		{
			SolarObject target = (SolarObject)starIterator.next();
			if (target != source)
			{
				double dist = calcDistance(source, target);
				double distAU = dist/AU;
				sb.append(target.getName()).append(" : ");
				try
				{
					sb.append(kmFormatter.valueToString(new Double(dist))).append(" km [");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					// If formatting fails, the value is printed truncated to a whole number with
					// no grouping; the same fallback is used below.
					sb.append((long)dist).append(" km [");
				}
				try
				{
					sb.append(formatter.valueToString(new Double(distAU))).append(" AU]\n");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					sb.append((long)distAU).append(" AU]\n");
				}
			}
		}
		Iterator planetIterator = solarSystem.getPlanets().iterator();
		while (planetIterator.hasNext())
		{
			SolarObject target = (SolarObject)planetIterator.next();
			if (target != source)
			{
				double dist = calcDistance(source, target);
				double distAU = dist/AU;
				sb.append(target.getName()).append(" : ");
				try
				{
					sb.append(kmFormatter.valueToString(new Double(dist))).append(" km [");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					sb.append((long)dist).append(" km [");
				}
				try
				{
					sb.append(formatter.valueToString(new Double(distAU))).append(" AU]\n");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					sb.append((long)distAU).append(" AU]\n");
				}
			}
		}
		Iterator gateIterator = solarSystem.getStargates().iterator();
		while (gateIterator.hasNext())
		{
			SolarObject target = (SolarObject)gateIterator.next();
			if (target != source)
			{
				double dist = calcDistance(source, target);
				double distAU = dist/AU;
				sb.append(target.getName()).append(" : ");
				try
				{
					sb.append(kmFormatter.valueToString(new Double(dist))).append(" km [");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					sb.append((long)dist).append(" km [");
				}
				try
				{
					sb.append(formatter.valueToString(new Double(distAU))).append(" AU]\n");
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					sb.append((long)distAU).append(" AU]\n");
				}
			}
		}
		
		infoArea.setText(sb.toString());
	
	}
	
	protected double calcDistance(SolarObject from, SolarObject to)
	{
		// model coordinates are scaled by 5E07
		double dx = 5E07*to.getX() - 5E07*from.getX();
		double dy = 5E07*to.getY() - 5E07*from.getY();
		double dz = 5E07*to.getZ() - 5E07*from.getZ();
		
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}
	
	void loadDatabase()
	{
		try
		{
			// If the HSQLDB driver class is missing, the method returns early, so dbConn stays
			// null and Search stays disabled.
			Class.forName("org.hsqldb.jdbcDriver");
		} catch (Exception e)
		{
			System.out.println("ERROR: failed to load HSQLDB JDBC driver.");
			e.printStackTrace();

			return;
		}

		try 
		{
			// A file URL names a database on disk that HSQLDB resolves against the working
			// directory and creates if it is absent.
			dbConn =
				DriverManager.getConnection(
					"jdbc:hsqldb:file:locations",
					"sa",
					"");
			
			searchAction.setEnabled(true);
		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
			// On failure the connection stays null and Search stays disabled, because the enabling
			// line above was never reached.
			dbConn = null;
		}
	}
	
	void closeDB(Connection c) throws SQLException
	{
		if (c == null)
			return;

		// The SHUTDOWN statement tells HSQLDB to write its files and stop. If it throws, the
		// statement is still closed, but c.close is skipped and the exception passes to
		// exitProgram.
		Statement s = c.createStatement();
		try
		{
			String query = "SHUTDOWN";

			// The printed value is execute's flag, which is true only when the statement returned
			// a result set.
			System.out.println("SHUTDOWN 1:" + s.execute(query));
		} finally
		{
			s.close();
		}

		c.close();
	}

	public Connection getDbConn()
	{
		return dbConn;
	}

	public void setDbConn(Connection connection)
	{
		// The previous connection is not closed here; exitProgram closes whichever connection is
		// held at exit.
		dbConn = connection;
	}

}
