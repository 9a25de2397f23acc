/*
 * Places two CollapsiblePanels in a JSplitPane and moves the divider when either panel collapses
 * or expands. Each panel's listener checks the other panel's collapsed state: collapsing squeezes
 * a panel to BAR_SIZE at its end, and expanding restores the position kept in dividerLocation.
 */
package general;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class CollapsibleSplitPane extends JPanel{

	private CollapsiblePanel panel1, panel2;
	private int dividerLocation = 0, orientation;
	private JSplitPane splitPane;
	
	public CollapsibleSplitPane(String s1, String s2, int ori) {
		orientation = ori;
		setLayout(new BorderLayout());
		panel1 = new CollapsiblePanel(ori, s1, null);
		panel2 = new CollapsiblePanel(ori, s2, null);
		if (ori==CollapsiblePanel.HORIZONTAL)
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panel1, panel2);
		else
			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel1, panel2);
		add(splitPane, BorderLayout.CENTER);
		panel1.addPanelExpansionListener(new PanelExpansionListener() {
			@Override
			public void panelExpanded() {
				if (panel2.isCollapsed()) {
					if (orientation==CollapsiblePanel.VERTICAL) {
						// panel2 stays collapsed, so the divider goes to the far end, leaving
						// BAR_SIZE for panel2's bar.
						splitPane.setDividerLocation(splitPane.getHeight()-CollapsiblePanel.BAR_SIZE-splitPane.getDividerSize());
					} else {
						splitPane.setDividerLocation(splitPane.getWidth()-CollapsiblePanel.BAR_SIZE-splitPane.getDividerSize());
					}
				} else {
					splitPane.setDividerLocation(dividerLocation);
				}
			}
			@Override
			public void panelCollapsed() {
				if (!panel2.isCollapsed()) {
					if (orientation==CollapsiblePanel.VERTICAL) {
						// Saves the position that keeps panel2's size: height 500, divider 5 and
						// panel2 height 200 give 295.
						dividerLocation = splitPane.getHeight()-splitPane.getDividerSize()-panel2.getHeight();
					} else {
						dividerLocation = splitPane.getWidth()-splitPane.getDividerSize()-panel2.getWidth();
					}
				}
				splitPane.setDividerLocation(CollapsiblePanel.BAR_SIZE);
			}
		});
		panel2.addPanelExpansionListener(new PanelExpansionListener() {
			@Override
			public void panelExpanded() {
				// With panel1 collapsed the divider stays put; the saved position is used when
				// panel1 expands.
				if (panel1.isCollapsed()) return;
				splitPane.setDividerLocation(dividerLocation);
			}
			@Override
			public void panelCollapsed() {
				if (!panel1.isCollapsed()) {
					dividerLocation = splitPane.getDividerLocation();
					if (orientation==CollapsiblePanel.VERTICAL) {
						splitPane.setDividerLocation(splitPane.getHeight()-CollapsiblePanel.BAR_SIZE-splitPane.getDividerSize());
					} else {
						splitPane.setDividerLocation(splitPane.getWidth()-CollapsiblePanel.BAR_SIZE-splitPane.getDividerSize());
					}
				}
			}
		});
	}
	
	/**
	 * Any value other than 1 returns panel2.
	 */
	public CollapsiblePanel getCollapsiblePanel(int i) {
		if (i==1) return panel1;
		return panel2;
	}

	/**
	 * Also saves the position so a later expansion returns to it.
	 */
	public void setDividerLocation(int i) {
		splitPane.setDividerLocation(i);
		dividerLocation = i;
	}
}
