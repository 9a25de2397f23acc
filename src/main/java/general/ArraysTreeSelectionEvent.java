/*
 * Carries a tree selection to listeners as a node index plus an origin code, with the AWT event id
 * fixed at 0.
 */
package general;

import java.awt.AWTEvent;

public class ArraysTreeSelectionEvent extends AWTEvent {
  public static final int FLAG_DEFAULT = 0;
  public static final int FLAG_MOUSE = 1;
  public static final int FLAG_KEYBOARD = 2;

  /**
   * Any int is kept here; nothing checks it against the FLAG_ constants.
   */
  private int origin;
  private int index;

  public ArraysTreeSelectionEvent(Object object, int origin, int index){
    super(object, 0);
    this.origin = origin;
    this.index = index;
  }

  public int getOrigin(){
    return this.origin;
  }

  public int getIndex(){
    return this.index;
  }

}
