package event;

import java.awt.AWTEvent;

/**
 * Carries a search request; the event id passed to AWTEvent is always 0, so listeners tell
 * searches apart by getFlag and the words, not by getID.
 */
public class SearchEvent extends AWTEvent{

  public static final int FLAG_METABOLITE = 0;
  public static final int FLAG_METABID = 1;
  public static final int FLAG_SPECIES = 2;

  private boolean initFlag;
  private boolean pileFlag;
  private int flag;
  private String words[];
  private int shift_mask;

  /**
   * constructor
   * @param object sender
   * @param initFlag
   * @param pileFlag
   * @param type
   * @param word a searching keyword by String
   */
  public SearchEvent(Object object, boolean initFlag, boolean pileFlag, int type, String word, int shift_mask){
    super(object, 0);
    this.initFlag = initFlag;
    this.pileFlag = pileFlag;
    this.flag = type;
    // A single keyword is wrapped in a one-element array so getWords has the same shape for both
    // constructors.
    words = new String[1];
    words[0] = word;
    this.shift_mask = shift_mask;
  }

  /**
   * constructor
   * @param object sender
   * @param initFlag
   * @param pileFlag
   * @param type
   * @param words searching keywords by String array
   */
  public SearchEvent(Object object, boolean initFlag, boolean pileFlag, int type, String words[], int shift_mask){
    super(object, 0);
    this.initFlag = initFlag;
    this.pileFlag = pileFlag;
    this.flag = type;
    // The caller's array is stored as given, so later changes to it show through getWords.
    this.words =words;
    this.shift_mask = shift_mask;
  }

  /**
   * Returns a flag of searching instruction
   * @return
   */
  public boolean getInitFlag(){
    return this.initFlag;
  }

  /**
   * Returns the pile flag
   * @return
   */
  public boolean getPileFlag(){
    return this.pileFlag;
  }

  /**
   * Returns the search type flag
   * @return
   */
  public int getFlag(){
    return this.flag;
  }

  /**
   * Returns a searching keyword
   * @return
   */
  public String[] getWords(){
    return this.words;
  }

  /**
   * Returns the stored mask as an int, not a boolean; callers test its bits themselves.
   */
  public int isShift(){
    return this.shift_mask;
  }

}
