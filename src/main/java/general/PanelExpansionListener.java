/*
 * Callbacks that CollapsibleSplitPane registers on each panel to move its divider.
 */
package general;

import java.util.EventListener;

public interface PanelExpansionListener extends EventListener{
	
	public abstract void panelExpanded();
	
	public abstract void panelCollapsed();
}
