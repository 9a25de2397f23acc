package event;

import java.util.EventListener;

/**
 * Implementers receive every SearchEvent the sender fires.
 */
public interface SearchListener extends EventListener{
  /**
   * SearchEvent 発生時に呼び出されるメソッド。
   * @param event
   */
  public void searchPerformed(SearchEvent event);
}
