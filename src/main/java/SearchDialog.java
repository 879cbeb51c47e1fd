/*
 * Shows a modal dialog that finds a solar system by name and loads it into the parent plotter.
 * Search upper-cases the typed text and takes the first location whose name contains it. It then
 * queries that system's stars, planets, stargates and stations, builds the system with
 * DatabaseLoader and passes it to the parent through setSolarSystem, which closes the dialog. Both
 * queries use the parent's shared connection, which is never closed here. Cancel only disposes the
 * dialog.
 */
import eve.io.DatabaseLoader;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SearchDialog extends JDialog
{
	JTextField searchName = new JTextField(25);
	private EVEPlotter parent;
	
	public SearchDialog(EVEPlotter parent)
	{
		super(parent, "Find system", true);
		this.parent = parent;
		
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(createSearchPanel(), BorderLayout.CENTER);
		JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton(new SearchAction(this));
		// Making Search the default button lets Enter run it.
		getRootPane().setDefaultButton(okButton);
		p.add(okButton);
		p.add(new JButton(new CancelAction(this)));
		pane.add(p, BorderLayout.SOUTH);
		// centerOnParent calls pack first so getSize reports the real size; a parent at (100,100)
		// sized 800x600 and a 300x100 dialog place it at (350,350).
		centerOnParent();
		setResizable(false);
	}
	
	JPanel createSearchPanel()
	{
		JPanel searchPanel = new JPanel(new BorderLayout());
		searchPanel.add(searchName, BorderLayout.NORTH);
		return searchPanel;
	}
	
	void centerOnParent()
	{
		pack();
		Point pPos = parent.getLocation();
		Dimension pDim = parent.getSize();
		Dimension dDim = getSize();
		int x = pPos.x + (pDim.width - dDim.width) / 2;
		int y = pPos.y + (pDim.height - dDim.height) / 2;
		this.setLocation(x, y);
	}

	private static class SearchAction extends AbstractAction
	{
		final SearchDialog dialog;
		
		SearchAction(SearchDialog dialog)
		{
			this.dialog = dialog;
			putValue(NAME, "Search");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			String sysName = dialog.searchName.getText().toUpperCase();
			// Text shorter than 3 characters is ignored, and the dialog stays open.
			if (sysName.length() < 3) return;
			Connection c = dialog.parent.getDbConn();
			try
			{
				String query;
				query =
					"SELECT itemID,itemName FROM locations WHERE UCASE(itemName) LIKE ?";
				// This statement runs the second query and is closed in the outer finally even
				// when no match is found.
				Statement s = c.createStatement();
				try
				{
					int sysId = 0;
					
					ResultSet rs;
					PreparedStatement ps = c.prepareStatement(query);
					try
					{
						// Wrapping the text in % matches it anywhere in the name; with no ORDER
						// BY, which of several matches comes first is up to the database.
						ps.setString(1, "%" + sysName + "%");
						rs = ps.executeQuery();
						try
						{
							if (rs.next())
							{
								sysId = rs.getInt(1);
								// The stored name replaces the typed text, so the label keeps the
								// database's casing.
								sysName = rs.getString(2);
							}
						}
						finally
						{
							rs.close();
						}
					}
					finally
					{
						ps.close();
					}
					
					// sysId stays 0 when nothing matched, leaving the dialog open with no message.
					if (sysId > 0)
					{
						System.out.println("sysId for " + sysName + " = " + sysId);
						
						// groupID=6 -> star
						// groupID=7 -> planet
						// groupID=10 -> stargate
						// groupID=15 -> station
						query = "SELECT groupID,itemName,x,y,z FROM locations WHERE solarSystemID = " + sysId +
							" AND groupID IN (6,7,10,15) ORDER BY groupID";

						rs = s.executeQuery(query);
						try
						{
							// The result set is consumed inside loadSolarSystem before the finally
							// closes it.
							dialog.parent.setSolarSystem(DatabaseLoader.loadSolarSystem(sysName, rs));
						}
						finally
						{
							rs.close();
						}
						dialog.dispose();
					}
				}
				finally
				{
					s.close();
				}
			}
			catch(SQLException se)
			{
				// SQL errors are only printed, and the dialog remains open.
				se.printStackTrace();
			}
		}
	}

	private static class CancelAction extends AbstractAction
	{
		final SearchDialog dialog;
		
		CancelAction(SearchDialog dialog)
		{
			this.dialog = dialog;
			putValue(NAME, "Cancel");
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			dialog.dispose();
		}
	}
}
