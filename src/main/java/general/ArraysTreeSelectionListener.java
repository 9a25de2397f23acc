/*
 * Callback that receives each ArraysTreeSelectionEvent through valueChanged.
 */
package general;

import java.util.EventListener;

public interface ArraysTreeSelectionListener extends EventListener {
  public abstract void valueChanged(ArraysTreeSelectionEvent event);
}
