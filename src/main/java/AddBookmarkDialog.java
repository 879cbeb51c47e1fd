/*
 * Modal dialog that collects a bookmark position and range and hands them to the owning
 * EVEPlotter. The four text fields are sized from a placeholder text, then filled with default
 * values. OK parses all four fields and passes them on through the plotter's addBookmark, and
 * Cancel simply closes the dialog.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddBookmarkDialog extends JDialog
{
	private static class OkAction extends AbstractAction
	{
		final AddBookmarkDialog dialog;
		
		OkAction(AddBookmarkDialog dialog)
		{
			this.dialog = dialog;
			putValue(NAME, "OK");
			putValue(MNEMONIC_KEY, new Integer('O'));
		}
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// All four fields are parsed before addBookmark is called, so one bad value means
				// nothing is added.
				double X = Double.parseDouble(dialog.x.getText());
				double Y = Double.parseDouble(dialog.y.getText());
				double Z = Double.parseDouble(dialog.z.getText());
				double RANGE = Double.parseDouble(dialog.range.getText());
				
				dialog.parent.addBookmark(X, Y, Z, RANGE);
				
				dialog.dispose();
				
			}
			catch (NumberFormatException x)
			{
				// The dialog stays open with its text unchanged so the user can correct the input;
				// no message is shown.
				return;
			}
		}
	}
	
	private static class CancelAction extends AbstractAction
	{
		final AddBookmarkDialog dialog;
		
		CancelAction(AddBookmarkDialog dialog)
		{
			this.dialog = dialog;
			putValue(NAME, "Cancel");
			putValue(MNEMONIC_KEY, new Integer('C'));
		}
		public void actionPerformed(ActionEvent e)
		{
			dialog.dispose();
		}
		
	}

	EVEPlotter parent;

	/**
	 * The placeholder text only sets each field's width, because its preferred size is measured
	 * and fixed before the text is replaced.
	 */
	JTextField x = new JTextField("XXXXXXXXXXXXXX");
	JTextField y = new JTextField("XXXXXXXXXXXXXX");
	JTextField z = new JTextField("XXXXXXXXXXXXXX");
	JTextField range = new JTextField("XXXXXXXXXXXXXX");

	public AddBookmarkDialog(EVEPlotter parent)
	{
		// The dialog is modal, so the setVisible(true) call that shows it blocks until OK or
		// Cancel disposes it.
		super(parent, "Add bookmark", true);
		this.parent = parent;

		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		pane.add(new JLabel("X coordinates (m)"), c);
		c.gridx++;
		pane.add(x, c);

		c.gridx = 0;
		c.gridy++;
		pane.add(new JLabel("Y coordinates (m)"), c);
		c.gridx++;
		pane.add(y, c);

		c.gridx = 0;
		c.gridy++;
		pane.add(new JLabel("Z coordinates (m)"), c);
		c.gridx++;
		pane.add(z, c);

		c.gridx = 0;
		c.gridy++;
		pane.add(new JLabel("Range (km)"), c);
		c.gridx++;
		pane.add(range, c);

		// A fixed minimum size stops GridBagLayout from collapsing a field when space runs short.
		// A fixed preferred size stops the field from resizing when its text changes.
		x.setMinimumSize(x.getPreferredSize());
		y.setMinimumSize(y.getPreferredSize());
		z.setMinimumSize(z.getPreferredSize());
		
		x.setPreferredSize(x.getPreferredSize());
		y.setPreferredSize(y.getPreferredSize());
		z.setPreferredSize(z.getPreferredSize());

		range.setMinimumSize(range.getPreferredSize());
		range.setPreferredSize(range.getPreferredSize());
		
		x.setText("");
		y.setText("");
		z.setText("");
		range.setText("");

		// default position
		x.setText("-446711938134");
		y.setText("18424337854");
		z.setText("-1069555648818");
		
		range.setText("287953350");
		
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton(new OkAction(this));
		getRootPane().setDefaultButton(okButton);
		p.add(okButton);
		p.add(new JButton(new CancelAction(this)));
		pane.add(p, c);
		
		// This must come after all components are added, because centering packs the dialog to
		// measure its real size.
		centerOnParent();
		setResizable(false);
	}
	
	void centerOnParent()
	{
		pack();
		Point pPos = parent.getLocation();
		Dimension pDim = parent.getSize();
		Dimension dDim = this.getSize();
		
		// Example: with the parent at (100, 50) sized 800x600 and the dialog sized 300x200, the
		// dialog is placed at (350, 250). A dialog larger than its parent gets a smaller
		// coordinate than the parent's.
		int x = pPos.x + (pDim.width - dDim.width)/2;
		int y = pPos.y + (pDim.height - dDim.height)/2;
		
		setLocation(x, y);
		
	}

}
