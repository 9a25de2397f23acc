/*
 * Provides a Swing panel that builds an ID search pattern and, in a second mode, tallies a
 * supplied list of family IDs. Cascading combo boxes supply the pieces for several positions. A
 * grid of 95 clickable cells plus nine rare-pattern toggle buttons supply the two-character code
 * for positions 5 and 6. Every change goes through setID. In ID mode it writes the assembled
 * pattern to the ID field and fetches its hit count from the configured URL on a background
 * thread. In Family mode it filters the stored family IDs and counts them per code, and
 * paintComponent draws those counts in the grid. The search button passes the current pattern to
 * the SearchListener.
 */
package id;

import event.SearchEvent;
import event.SearchListener;

import general.Lang;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The panel is the ActionListener only for the rare-pattern toggle buttons; every other control
 * uses its own anonymous listener.
 */
public class ClassSearch extends JPanel implements ActionListener
{
	private static final int MARGIN = 20;
	private static final int HEIGHT = 20;
	/**
	 * Hit count shown in ID mode before any count has been fetched; switching back to ID mode
	 * shows it again before a new count arrives.
	 */
	private static final int ALL_COUNT = 6850;

	private static final Color MARK_COLOR = new Color(255,216,216);
	/**
	 * Fill colour for both committed and previewed cells.
	 */
	private static final Color HIT_COLOR = new Color(255,96,96);
	private static final Color FIG_COLOR = new Color(128,128,255);

	private IDManager idManager;

	private Font font;
	private Font bFont;
	private BasicStroke stroke1;
	private BasicStroke stroke2;
	private BasicStroke stroke3;

	/**
	 * Two-character code of each table cell, indexed like table, hitFlag, markFlag and the first
	 * 95 entries of hpCount: 44 small cells row by row, then three tall cells, then six cells for
	 * each lower row (44 + 3 + 48 = 95).
	 */
	public static final String[] ch = { "AA", "AB", "AC", "AD", "AE", "AF", "AG", "AH", "AI", "AJ", "AK", "BA", "BB", "BC", "BD", "BE", "BF", "BG", "BH", "BI", "BJ", "BK", "CA", "CB", "CC", "CD", "CE", "CF", "CG", "CH", "CI", "CJ", "CK", "DA", "DB", "DC", "DD", "DE", "DF", "DG", "DH", "DI", "DJ", "DK", "AL", "A8", "A9", "EA", "EC", "EG", "EL", "E8", "E9", "FA", "FC", "FG", "FL", "F8", "F9", "GA", "GC", "GG", "GL", "G8", "G9", "1A", "1C", "1G", "1L", "18", "19", "2A", "2C", "2G", "2L", "28", "29", "3A", "3C", "3G", "3L", "38", "39", "4A", "4C", "4G", "4L", "48", "49", "9A", "9C", "9G", "9L", "98", "99" };
	/**
	 * Codes of the rare-pattern buttons; parallel to rareButton and rare, and counted in
	 * hpCount[95] to hpCount[103].
	 */
	public static final String[] rareCh = { "HX", "HY", "QU", "PT", "RT", "WX", "WY", "RN", "UN" };
	/**
	 * Column headers above the table, one for each of the 14 columns, matched index for index by
	 * patternRect[0] and bFigure.
	 */
	private static final String[] c1 = { "A", "(B)", "C", "(D)", "(E)", "(F)", "G", "(H)", "(I)", "(J)", "(K)", "L", "8", "9" };
	/**
	 * Row headers left of the table, one for each of the 12 rows, matched index for index by
	 * patternRect[1] and aFigure.
	 */
	private static final String[] c2 = { "A", "(B)", "(C)", "(D)", "E", "F", "G", "1", "2", "3", "4", "9" };
	private static final String[] rare = { "alpha-Hydroxy", "beta-Hydroxy", "Quinone", "Peltogynoid", "Retrochalcone", "Dehydro-core", "Dehydro-core", "Ring core", "Unusual core" };
	/**
	 * Family-mode tallies: indexes 0 to 94 count each cell's code, and 95 to 103 each rare code.
	 * setID rebuilds them and paintComponent draws them in place of the codes.
	 */
	private int[] hpCount;

	private JToggleButton[] modeButton;
	private JButton searchButton;
	private JButton resetButton;
	/**
	 * Index 0 is the ID-mode count restored on switching back to ID; index 1 is the size of the
	 * family list last passed to setFamilyIDs.
	 */
	private int[] hitCount;
	/**
	 * Last pattern whose count was requested. setID skips a request when the pattern is unchanged,
	 * and setHitCount drops replies for any other pattern.
	 */
	private String prevID;
	private String categoryID;
	/**
	 * Family list to filter and tally in Family mode; null until setFamilyIDs is called, and setID
	 * does nothing in Family mode while it is null.
	 */
	private String[] familyIDs;

	/**
	 * Family IDs that passed the last Family-mode filter.
	 */
	private String[] familyTmpIDs;

// ID field //
	private JTextField idField;
	private JTextField hitField;
// Combo boxes //
	private JComboBox id1;
	private JComboBox id3;
	private JComboBox id4;
	private JComboBox id7;
	private JComboBox id8;
	private JComboBox id9;

// other graphical components //
	private Rectangle[][] patternRect;
	/**
	 * Header under the mouse: ptIndex1 is 0 for a column header and 1 for a row header, and
	 * ptIndex2 is its index; both are -1 when there is none.
	 */
	private int ptIndex1;
	private int ptIndex2;
	private JToggleButton[] rareButton;

	/**
	 * Table geometry: baseY is the table's top (160), by the header band height (62), bx the
	 * row-header width (80), and each small cell is cx by cy (30 by 24). The first cell therefore
	 * spans x 100 to 130 and y 222 to 246.
	 */
	private int baseY = 100 + MARGIN*3;
	private int by = HEIGHT*3 + 2;
	private int bx = HEIGHT*4;
	private int cy = 24;
	private int cx = HEIGHT + 10;

	private Image figure;
	private Image[] hFigure;
	private Image[] vFigure;
	private Image[] aFigure;
	private Image[] bFigure;

	/**
	 * Clickable cells, built in the constructor in the same order as ch.
	 */
	private Rectangle[] table;
	/**
	 * Cell under the mouse, drawn with a frame and bold text, or -1 when there is none.
	 */
	private int tableIndex;
	/**
	 * Committed cell selection that setID reads.
	 */
	private boolean[] hitFlag;
	/**
	 * Selection preview during a drag; it is copied into hitFlag when the drag ends.
	 */
	private boolean[] markFlag;

	/**
	 * Top-left corner of the header popup; paintComponent clamps it.
	 */
	private int msX;
	private int msY;
	/**
	 * Drag start (mx1, my1) and current end (mx2, my2) of the rubber band.
	 */
	private int mx1;
	private int my1;
	private int mx2;
	private int my2;
	private boolean isDrag;

	/**
	 * Base address of the query service; queryID and setID append id and flag parameters to it.
	 */
	private String url;
	private SearchListener searchListener;

// Constructor //
	public ClassSearch(String url, SearchListener searchListener)
	{
		this.url = url;
		this.searchListener = searchListener;
		setLayout(null);

		// MODE //
		modeButton = new JToggleButton[2];
		modeButton[0] = new JToggleButton("ID", true);
		modeButton[1] = new JToggleButton("Family");
		add(modeButton[0]);
		add(modeButton[1]);
		modeButton[0].setBounds(MARGIN, MARGIN - 7, HEIGHT*2 + 10, HEIGHT - 3);
		modeButton[0].setMargin(new Insets(0,0,0,0));
		modeButton[0].setToolTipText(Lang.getMes("Search backbones and modification patterns using the flavonoid ID."));
		modeButton[1].setBounds(MARGIN, MARGIN*2 - 10, HEIGHT*2 + 10, HEIGHT - 3);
		modeButton[1].setMargin(new Insets(0,0,0,0));
		modeButton[1].setToolTipText(Lang.getMes("Show statistic of the plant family."));
		// The group makes the two modes exclusive, so modeButton[0].isSelected() decides between
		// ID and Family mode everywhere.
		ButtonGroup group = new ButtonGroup();
		group.add(modeButton[0]);
		group.add(modeButton[1]);
		// Switching back to ID shows the current ID pattern again and fetches its count anew.
		modeButton[0].addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				searchButton.setText(Lang.getMes("ID search"));
				hitField.setText(hitCount[0] + "");
				// Clearing prevID defeats setID's unchanged-pattern check.
				prevID = "";
				setID();
				repaint();
			}
		});
		// Shows the category and family-list size first; setID then replaces the count with the
		// filtered tally if familyIDs is set.
		modeButton[1].addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				searchButton.setText(Lang.getMes("Show figure"));
				idField.setText(categoryID);
				hitField.setText(hitCount[1] + "");
				setID();
				repaint();
			}
		});

		// ID //
		JLabel label = new JLabel("ID");
		// Read-only; only setID, the Family mode button and setFamilyIDs change its text.
		idField = new JTextField("FL??????????", 14);
		idField.setEditable(false);
		add(label);
		add(idField);
		label.setBounds(MARGIN*4, HEIGHT, HEIGHT, HEIGHT);
		idField.setBounds(MARGIN*5, HEIGHT, HEIGHT*7, HEIGHT);

		// HIT COUNT FIELD //
		hitCount = new int[2];
		hitCount[0] = ALL_COUNT;
		hitCount[1] = 0;
		JLabel label1 = new JLabel(Lang.getMes("Hit count"));
		hitField = new JTextField(hitCount[0] + "", 6);
		hitField.setHorizontalAlignment(JTextField.RIGHT);
		hitField.setEditable(false);
		add(label1);
		add(hitField);
		label1.setBounds(MARGIN*12 + 10, HEIGHT, HEIGHT*3, HEIGHT);
		hitField.setBounds(MARGIN*15 + 10, HEIGHT, HEIGHT*2 + 10, HEIGHT);

		// SEARCH BUTTON //
		searchButton = new JButton(Lang.getMes("ID search"));
		add(searchButton);
		searchButton.setBounds(MARGIN*18 + 10, HEIGHT, HEIGHT*4, HEIGHT);
		searchButton.setMargin(new Insets(0,0,0,0));
		searchButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				// In ID mode the listener receives the pattern now shown in the ID field. In
				// Family mode nothing is sent and the tally is only recomputed.
				if(modeButton[0].isSelected()){
					searchListener.searchPerformed(new SearchEvent(ClassSearch.this, true, false, SearchEvent.FLAG_METABID, getID(), 0));
				} else {
					setID();
					repaint();
				}
			}
		});

		// RESET BUTTON //
		resetButton = new JButton(Lang.getMes("Reset"));
		add(resetButton);
		resetButton.setBounds(MARGIN*23, HEIGHT, HEIGHT*4, HEIGHT);
		resetButton.setMargin(new Insets(0,0,0,0));
		resetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				resetID();
			}
		});

// -------- POSITION1 -------- //
		JLabel label2 = new JLabel("Metabolite Group(1,2)");

		idManager = new IDManager();
		// Top-level choices; each later combo box is filled from idManager according to the
		// choices above it.
		ID[] ids = idManager.get1th();

		// ID1 //
		id1 = new JComboBox();
		for(int i=0; i<ids.length; i++){ id1.addItem(ids[i]); }
		id1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
				// Choosing a group rebuilds the core list with Any first, then rebuilds the
				// pattern.
				ID[] ids = idManager.get3th(((ID)id1.getSelectedItem()).getID());
				id3.removeAllItems();
					id3.addItem(new ID("?", "Any"));
				for(int i=0; i<ids.length; i++){ id3.addItem(ids[i]); }
				setID();
			}
		});
		add(label2);
		add(id1);
		label2.setBounds(MARGIN, HEIGHT*2 + 10, HEIGHT*7, HEIGHT);
		id1.setBounds(HEIGHT*8, HEIGHT*2 + 10, HEIGHT*8, HEIGHT);

// -------- POSITION3 -------- //
		JLabel label3 = new JLabel("Core(3)");

		// The initial core list follows id1's first item, which JComboBox selects when it is added
		// to the empty box.
		ID[] ids1 = idManager.get3th(((ID)id1.getSelectedItem()).getID());

		// ID3 //
		id3 = new JComboBox();
			id3.addItem(new ID("?", "Any"));
		for(int i=0; i<ids1.length; i++){ id3.addItem(ids1[i]); }
		id3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
				// Emptying a combo box can notify its listeners while nothing is selected, so
				// these listeners return on a null item.
				if(id3.getSelectedItem() == null) return;
				// Sub-core options depend on the core, and so do the position-8 options through
				// set8th, so both lists are rebuilt before the pattern.
				ID[] ids = idManager.get4th(((ID)id3.getSelectedItem()).getID());
				id4.removeAllItems();
					id4.addItem(new ID("?", "Any"));
				for(int i=0; i<ids.length; i++){ id4.addItem(ids[i]); }
				set8th();
				setID();
			}
		});
		add(label3);
		add(id3);
		label3.setBounds(MARGIN, HEIGHT*3 + MARGIN, HEIGHT*7, HEIGHT);
		id3.setBounds(HEIGHT*8, HEIGHT*3 + MARGIN, HEIGHT*15, HEIGHT);

// -------- POSITION4 -------- //
		JLabel label4 = new JLabel("Sub Core(4)");

		// ID4 //
		id4 = new JComboBox();
			// Holds only Any until a core is chosen.
			id4.addItem(new ID("?","Any"));
		id4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event){
				if(id4.getSelectedItem() == null) return;
				setID();
			}
		});
		add(label4);
		add(id4);
		label4.setBounds(MARGIN, HEIGHT*5 + 10, HEIGHT*7, HEIGHT);
		id4.setBounds(HEIGHT*8, HEIGHT*5 + 10, HEIGHT*12 + 10, HEIGHT);

// -------- POSITION5,POSITION6 -------- //
		JLabel label5 = new JLabel("Hydroxylation Pattern(5,6)");
		add(label5);
		label5.setBounds(MARGIN, HEIGHT*7, HEIGHT*12 + 10, HEIGHT);

// -------- POSITION7 -------- //
		JLabel label6 = new JLabel("Glycosidation Pattern(7)");

		// ID7 //
		id7 = new JComboBox();
		ID[] ids2 = idManager.get7th("");
			id7.addItem(new ID("?", "Any"));
		for(int i=0; i<ids2.length; i++){ id7.addItem(ids2[i]); }
		add(label6);
		add(id7);
		id7.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				if(id7.getSelectedItem() == null) return;
				// Position 7 limits position 8, so that list is rebuilt before the pattern.
				set8th();
				setID();
			}
		});
		label6.setBounds(MARGIN, HEIGHT*26, HEIGHT*7, HEIGHT);
		id7.setBounds(HEIGHT*8, HEIGHT*26, HEIGHT*12 + 10, HEIGHT);

// -------- POSITION8 -------- //
		JLabel label7 = new JLabel("Substitution Pattern(8)");

		// ID8 //
		id8 = new JComboBox();
		// set8th replaces this initial list whenever the core or position 7 changes.
		ID[] ids3 = idManager.get8th("??");
			id8.addItem(new ID("?", "Any"));
		for(int i=0; i<ids3.length; i++){ id8.addItem(ids3[i]); }
		add(label7);
		add(id8);
		id8.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				if(id8.getSelectedItem() == null) return;
				setID();
			}
		});
		label7.setBounds(MARGIN, HEIGHT*27 + 10, HEIGHT*7, HEIGHT);
		id8.setBounds(HEIGHT*8, HEIGHT*27 + 10, HEIGHT*14, HEIGHT);

// -------- POSITION9 -------- //
		JLabel label8 = new JLabel("Minor modifiers(9)");

		// ID9 //
		id9 = new JComboBox();
		ID[] ids4 = idManager.get9th("");
			id9.addItem(new ID("?", "Any"));
		for(int i=0; i<ids4.length; i++){ id9.addItem(ids4[i]); }
		add(label8);
		add(id9);
		id9.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				if(id9.getSelectedItem() == null) return;
				setID();
			}
		});
		label8.setBounds(MARGIN, HEIGHT*28 + MARGIN, HEIGHT*7, HEIGHT);
		id9.setBounds(HEIGHT*8, HEIGHT*28 + MARGIN, HEIGHT*7, HEIGHT);

		// One toggle per rare code, stacked 36 pixels apart beside the rare-pattern column: button
		// 0 is at y 182 and button 8 at y 470.
		rareButton = new JToggleButton[rareCh.length];
		for(int i=0; i<rareCh.length; i++){
			rareButton[i] = new JToggleButton(rareCh[i]);
			rareButton[i].addActionListener(this);
			rareButton[i].setBounds(530, baseY + i*36 + 22, 60, 18);
			add(rareButton[i]);
		}

		font = new Font("monospaced", Font.PLAIN, 15);
		bFont = new Font("monospaced", Font.BOLD, 15);
		float[] fs = { 2f, 2f };
		stroke1 = new BasicStroke(2f);
		// Dashed line, 2 pixels on and 2 off, used for the subdivisions inside the upper block.
		stroke2 = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, fs, 0f);
		stroke3 = new BasicStroke(1f);
// --------  Table  -------- //
		int i = 0;
		table = new Rectangle[95];
		for(int row=0; row<4; row++){
			for(int col=0; col<11; col++){
				table[i++] = new Rectangle(MARGIN + bx + cx*col, baseY + by + cy*row, cx, cy);
			}
		}
		for(int row=0; row<1; row++){
			for(int col=0; col<3; col++){
				table[i++] = new Rectangle(MARGIN + bx + cx*(col+11), baseY + by, cx, cy*4);
			}
		}
		for(int row=0; row<8; row++){
			table[i++] = new Rectangle(MARGIN + bx, baseY + by + cy*(4+row), cx*2, cy);
			table[i++] = new Rectangle(MARGIN + bx + cx*2, baseY + by + cy*(4+row), cx*4, cy);
			table[i++] = new Rectangle(MARGIN + bx + cx*6, baseY + by + cy*(4+row), cx*5, cy);
			for(int col=0; col<3; col++){
				table[i++] = new Rectangle(MARGIN + bx + cx*(col+11), baseY + by + cy*(4+row), cx, cy);
			}
		}
// --------  MouseListener  -------- //
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent event){
				// The right button cancels a drag preview; any other button starts a rubber band
				// at the press point.
				if(event.getButton() == MouseEvent.BUTTON3){
					isDrag = false;
					repaint();
				} else {
					mx1 = mx2 = event.getX();
					my1 = my2 = event.getY();
					isDrag = true;
				}
			}
			public void mouseReleased(MouseEvent event){
				// A release exactly at the press point counts as a click and toggles the one cell
				// containing it; otherwise a drag's preview is committed.
				if(mx1 == event.getX() && my1 == event.getY()){
					for(int i=0; i<table.length; i++){
						if(table[i].contains(mx1, my1)){
							hitFlag[i] = !hitFlag[i];
							break;
						}
					}
				} else if(isDrag){
					for(int i=0; i<hitFlag.length; i++){
						hitFlag[i] = markFlag[i];
					}
				}
				isDrag = false;
				// The pattern is rebuilt after every release, whether click or drag.
				setID();
				repaint();
			}
		});
// --------  MouseMotionListener  -------- //
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent event){
				mx2 = event.getX();
				my2 = event.getY();
				Rectangle rect = getRect(mx1, my1, mx2, my2);

				// Cells touched by the band show the opposite of their committed state, so
				// dragging over selected cells deselects them. For example, a band across cells 0
				// and 1 when only cell 0 is selected previews cell 1 alone.
				for(int i=0; i<table.length; i++){
					if(rect.intersects(table[i])){
						markFlag[i] = !hitFlag[i];
					} else {
						markFlag[i] = hitFlag[i];
					}
				}
				// tableIndex follows the pointer during a drag so the hover frame moves with it.
				for(int i=0; i<table.length; i++){
					if(table[i].contains(event.getX(), event.getY())){
						tableIndex = i;
					}
				}
				repaint();
			}
			public void mouseMoved(MouseEvent event){
				// Cell hover wins over header hover: the method returns before header rectangles
				// are checked, which leaves both ptIndex values at -1.
				ptIndex1 = ptIndex2 = -1;

				for(int t=0; t<table.length; t++){
					if(table[t].contains(event.getX(), event.getY())){
						repaint();
						tableIndex = t;
						return;
					}
				}
				tableIndex = -1;

				Rectangle rect;
				for(int t=0; t<2; t++){
					for(int r=0; r<patternRect[t].length; r++){
						rect = patternRect[t][r];
						if(rect.contains(event.getX(), event.getY())){
							ptIndex1 = t;
							ptIndex2 = r;
							msX = event.getX();
							msY = event.getY();
							// The popup anchors to the table edge nearest the header. A column
							// header's popup starts at the table's top (y 222) and a row header's
							// at its left edge (x 102), and each follows the pointer along the
							// other axis.
							if(ptIndex1 == 0) {
								msY = baseY + by;
							} else {
								msX = MARGIN + bx + 2;
							}
							break;
						}
					}
				}
				repaint();
			}
		});

		tableIndex = -1;
		msY = msX = my2 = my1 = mx2 = mx1 = 0;
		isDrag = false;

		hitFlag = new boolean[95];
		markFlag = new boolean[95];
		for(int j=0; j<95; j++){
			hitFlag[j] = markFlag[j] = false;
		}
		prevID = "";
		categoryID = "";
		familyIDs = null;
		familyTmpIDs = null;

		// Nine extra entries hold the rare-code counts after the 95 cell counts.
		hpCount = new int[95 + 9];
		for(int j=0; j<hpCount.length; j++) hpCount[j] = 0;

		ptIndex1 = ptIndex2 = -1;
		patternRect = new Rectangle[2][];

		patternRect[0] = new Rectangle[c1.length];
		for(int j=0; j<c1.length; j++){
			// One column-header rectangle per column, inset by a pixel, in the band just above the
			// cells.
			patternRect[0][j] = new Rectangle(MARGIN + bx + cx*j + 1, baseY + by - HEIGHT + 1, cx - 1, HEIGHT - 2);
		}
		patternRect[1] = new Rectangle[c2.length];
		for(int j=0; j<c2.length; j++){
			// One 23-pixel-wide row-header rectangle per row, just left of the cells.
			patternRect[1][j] = new Rectangle(MARGIN + bx - 25 + 1, baseY + by + cy*j + 1, 23, cy - 2);
		}

		// The structure pictures are missing art: the arrays are left blank (no image).
		hFigure = new Image[6];
		vFigure = new Image[9];
		aFigure = new Image[c2.length];
		bFigure = new Image[c1.length];

		setPreferredSize(new Dimension(650, 610));
	}
	public String getID(){
		// In Family mode this returns the category ID shown there instead of a pattern.
		return idField.getText();
	}
// Method to query with a Regular Expression to the ID database //
	public String[] queryID(String id){
		String[] result = null;
		try {
			URL url = new URL(this.url + "?id=" + id + "&flag=1");
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String text = "";
			String line;

			try {
				while((line=reader.readLine()) != null){
					text += line + "\n";
				}
			} finally {
				reader.close();
			}

			// Every line read ends with a newline, and split drops trailing empty strings, so the
			// result has one element per line read.
			result = text.split("\n");
		} catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}
// Method to reset ID composition //
	public void resetID(){
		for(int i=0; i<hitFlag.length; i++){ hitFlag[i] = false; }
		for(int i=0; i<rareButton.length; i++){ rareButton[i].setSelected(false); }

		id1.setSelectedIndex(0);
		id3.setSelectedIndex(0);
		id4.setSelectedIndex(0);
		id7.setSelectedIndex(0);
		id8.setSelectedIndex(0);
		id9.setSelectedIndex(0);

		repaint();
	}
// Method to set SearchListener (from parent) //
	public void setSearchListener(SearchListener searchListener){
		// Replaces the listener given to the constructor; the search button uses whichever is
		// current.
		this.searchListener = searchListener;
	}
	public void actionPerformed(ActionEvent event){
		// Reached only from the rare-pattern toggles; a change rebuilds the pattern.
		setID();
		repaint();
	}
	/**
	 * Stores the family list and its size. The display changes only in Family mode, where setID
	 * filters and tallies the new list at once. familyIDs must be non-null because its length is
	 * read.
	 */
	public void setFamilyIDs(String categoryID, String[] familyIDs){
		this.familyIDs = familyIDs;
		this.categoryID = categoryID;
		hitCount[1] = this.familyIDs.length;
		if(modeButton[1].isSelected()){
			idField.setText(this.categoryID);
			hitField.setText(hitCount[1] + "");
			setID();
		}
	}
// Implemented method (paintComponent) //
	public void paintComponent(Graphics graphics){
	    super.paintComponent(graphics);
		Graphics2D d = (Graphics2D)graphics;

		// During a drag the preview replaces the committed selection on screen.
		if(isDrag){
			d.setColor(HIT_COLOR);
			for(int i=0; i<markFlag.length; i++){
				if(markFlag[i]){
					d.fillRect((int)table[i].getX(), (int)table[i].getY(), (int)table[i].getWidth(), (int)table[i].getHeight());
				}
			}
		} else {
			d.setColor(HIT_COLOR);
			for(int i=0; i<hitFlag.length; i++){
				if(hitFlag[i]){
					d.fillRect((int)table[i].getX(), (int)table[i].getY(), (int)table[i].getWidth(), (int)table[i].getHeight());
				}
			}
		}

		d.setColor(Color.BLACK);
		d.setStroke(stroke1);
		// Outer frame of the table, 500 by 350 from (20,160), and its heavy dividing lines.
		d.drawRect(MARGIN, baseY, bx + cx*14, by + cy*12);
		d.drawLine(MARGIN, baseY + by, MARGIN + bx + cx*14, baseY + by);
		d.drawLine(MARGIN + bx, baseY, MARGIN + bx, baseY + by + cy*12);
		d.drawLine(MARGIN + bx + cx*12, baseY, MARGIN + bx + cx*12, baseY + by + cy*12);
		d.drawLine(MARGIN, baseY + by + cy*7, MARGIN + bx + cx*14, baseY + by + cy*7);
		d.drawLine(MARGIN, baseY + by + cy*11, MARGIN + bx + cx*14, baseY + by + cy*11);
		// Frame of the rare-pattern column, x 520 to 635.
		d.drawLine(500 + MARGIN, baseY, 615 + MARGIN, baseY);
		d.drawLine(500 + MARGIN, baseY+18, 615 + MARGIN, baseY+18);
		d.drawLine(615 + MARGIN, baseY, 615 + MARGIN, baseY + by + cy*12);
		d.drawLine(500 + MARGIN, baseY + by + cy*12, 615 + MARGIN, baseY + by + cy*12);

		// The hover frame is inset by one pixel so it stays inside the heavy grid lines.
		if(tableIndex >= 0){
			d.drawRect((int)table[tableIndex].getX()+1, (int)table[tableIndex].getY()+1, (int)table[tableIndex].getWidth()-2, (int)table[tableIndex].getHeight()-2);
		}

		d.setStroke(stroke2);
		d.drawLine(MARGIN + bx - cx + MARGIN/4, baseY + by + cy*1, MARGIN + bx + cx*11, baseY + by + cy*1);
		d.drawLine(MARGIN + bx - cx + MARGIN/4, baseY + by + cy*2, MARGIN + bx + cx*11, baseY + by + cy*2);
		d.drawLine(MARGIN + bx - cx + MARGIN/4, baseY + by + cy*3, MARGIN + bx + cx*11, baseY + by + cy*3);
		d.drawLine(MARGIN + bx + cx*1, baseY + by - cy + MARGIN/4, MARGIN + bx + cx*1, baseY + by + cy*4);
		d.drawLine(MARGIN + bx + cx*3, baseY + by - cy + MARGIN/4, MARGIN + bx + cx*3, baseY + by + cy*4);
		d.drawLine(MARGIN + bx + cx*4, baseY + by - cy + MARGIN/4, MARGIN + bx + cx*4, baseY + by + cy*4);
		d.drawLine(MARGIN + bx + cx*5, baseY + by - cy + MARGIN/4, MARGIN + bx + cx*5, baseY + by + cy*4);
		d.drawLine(MARGIN + bx + cx*7, baseY + by - cy + MARGIN/4, MARGIN + bx + cx*7, baseY + by + cy*4);
		d.drawLine(MARGIN + bx + cx*8, baseY + by - cy + MARGIN/4, MARGIN + bx + cx*8, baseY + by + cy*4);
		d.drawLine(MARGIN + bx + cx*9, baseY + by - cy + MARGIN/4, MARGIN + bx + cx*9, baseY + by + cy*4);
		d.drawLine(MARGIN + bx + cx*10, baseY + by - cy + MARGIN/4, MARGIN + bx + cx*10, baseY + by + cy*4);

		d.setStroke(stroke3);
		d.drawLine(MARGIN + bx, baseY + by - HEIGHT, MARGIN + bx + cx*14, baseY + by - HEIGHT);
		d.drawLine(MARGIN + bx - 25, baseY + by, MARGIN + bx - 25, baseY + by + cy*12);
		d.drawLine(MARGIN + bx + cx*2, baseY, MARGIN + bx + cx*2, baseY + by + cy*12);
		d.drawLine(MARGIN + bx + cx*6, baseY, MARGIN + bx + cx*6, baseY + by + cy*12);
		d.drawLine(MARGIN + bx + cx*11, baseY, MARGIN + bx + cx*11, baseY + by + cy*12);
		d.drawLine(MARGIN + bx + cx*13, baseY, MARGIN + bx + cx*13, baseY + by + cy*12);
		d.drawLine(MARGIN, baseY + by + cy*4, MARGIN + bx + cx*14, baseY + by + cy*4);
		d.drawLine(MARGIN, baseY + by + cy*5, MARGIN + bx + cx*14, baseY + by + cy*5);
		d.drawLine(MARGIN, baseY + by + cy*6, MARGIN + bx + cx*14, baseY + by + cy*6);
		d.drawLine(MARGIN, baseY + by + cy*8, MARGIN + bx + cx*14, baseY + by + cy*8);
		d.drawLine(MARGIN, baseY + by + cy*9, MARGIN + bx + cx*14, baseY + by + cy*9);
		d.drawLine(MARGIN, baseY + by + cy*10, MARGIN + bx + cx*14, baseY + by + cy*10);

		// Separators between the nine rare entries.
		for(int i=0; i<8; i++){
			d.drawLine(500 + MARGIN, baseY + i*36 + 37 + 18, 615 + MARGIN, baseY + i*36 + 37 + 18);
		}

		d.setFont(font);
		int i;
		// Hovered headers are skipped here and drawn bold later. The (3 - length) * 4 term shifts
		// shorter labels right to roughly centre them: "A" starts 8 pixels further right than
		// "(B)".
		for(i=0; i<c1.length; i++){
			if(ptIndex1 == 0 && ptIndex2 == i) continue;
			d.drawString(c1[i], (int)(patternRect[0][i].getX()) + 4 + (3-c1[i].length()) * 4, (int)(patternRect[0][i].getY()) + 15);
		}
		for(i=0; i<c2.length; i++){
			if(ptIndex1 == 1 && ptIndex2 == i) continue;
			d.drawString(c2[i], (int)(patternRect[1][i].getX()) + (3-c2[i].length()) * 4, (int)(patternRect[1][i].getY()) + 17);
		}

		// ID mode prints each cell's code, skipping the hovered cell; Family mode prints each
		// cell's count.
		if(modeButton[0].isSelected()){
			for(i=0; i<table.length; i++){
				if(tableIndex == i) continue;
				int x = (int)(table[i].getX() + table[i].getWidth()/2.0);
				int y = (int)(table[i].getY() + table[i].getHeight()/2.0);
				d.drawString(ch[i], x - 7, y + 7);
			}
		} else {
			for(i=0; i<table.length; i++){
				int x = (int)(table[i].getX() + table[i].getWidth()/2.0);
				int y = (int)(table[i].getY() + table[i].getHeight()/2.0);
				String s = hpCount[i] + "";
				// x + 9 minus 7 per digit keeps counts roughly right-aligned: "5" starts at x + 2
				// and "12" at x - 5.
				d.drawString(s, x + 9 - s.length()*7, y + 7);
			}
			for(i=0; i<rareCh.length; i++){
				String s = hpCount[i + 95] + "";
				// Rare counts come from hpCount[95 + i], right-aligned near x 615.
				d.drawString(s, 615 - s.length()*7, baseY + i*36 + 37);
			}
		}
		d.drawString("Rare pattern", 500 + MARGIN + 10, baseY + 15);
		for(i=0; i<rare.length; i++){
			d.drawString(rare[i], 500 + MARGIN + 7, baseY + i*36 + 37 + 16);
		}

		if(tableIndex >= 0 && tableIndex < 95){
			d.setFont(bFont);
			// The hovered cell's code or count is drawn again in bold over its cell.
			if(modeButton[0].isSelected()){
				int x = (int)(table[tableIndex].getX() + table[tableIndex].getWidth()/2.0);
				int y = (int)(table[tableIndex].getY() + table[tableIndex].getHeight()/2.0);
				d.drawString(ch[tableIndex], x - 8, y + 7);
			} else {
				int x = (int)(table[tableIndex].getX() + table[tableIndex].getWidth()/2.0);
				int y = (int)(table[tableIndex].getY() + table[tableIndex].getHeight()/2.0);
				String s = hpCount[tableIndex] + "";
				d.drawString(s, x + 9 - s.length()*7, y + 7);
			}
		}

		if(ptIndex1 >= 0 && ptIndex2 >= 0){
			d.setFont(bFont);
			if(ptIndex1 == 0){
				d.drawString(c1[ptIndex2], (int)(patternRect[0][ptIndex2].getX()) + 4 + (3-c1[ptIndex2].length()) * 4, (int)(patternRect[0][ptIndex2].getY()) + 15);
			} else {
				d.drawString(c2[ptIndex2], (int)(patternRect[1][ptIndex2].getX()) + (3-c2[ptIndex2].length()) * 4, (int)(patternRect[1][ptIndex2].getY()) + 17);
			}
			d.drawRect((int)patternRect[ptIndex1][ptIndex2].getX(), (int)patternRect[ptIndex1][ptIndex2].getY(),
							(int)patternRect[ptIndex1][ptIndex2].getWidth(), (int)patternRect[ptIndex1][ptIndex2].getHeight());
		}

		d.drawImage(figure, 22, baseY + 2, this);

		// The first three column figures each have their own x offset; the rest share one.
		i = 0;
		d.drawImage(hFigure[i], MARGIN + bx + cx*i + MARGIN, baseY + MARGIN/2, this);
		i++;
		d.drawImage(hFigure[i], MARGIN + bx + cx*i + 83, baseY + MARGIN/2, this);
		i++;
		d.drawImage(hFigure[i], MARGIN + bx + cx*i + 187, baseY + MARGIN/2, this);
		i++;
		for(; i<hFigure.length; i++){
			d.drawImage(hFigure[i], MARGIN + bx + cx*i + 246, baseY + MARGIN/2, this);
		}
		int v = 0;
		d.drawImage(vFigure[v], MARGIN + 18, baseY + by + cy*v + MARGIN*2, this);
		v++;
		for(; v<vFigure.length; v++){
			d.drawImage(vFigure[v], MARGIN + 18, baseY + by + cy*v + 75, this);
		}

		// The rubber band is drawn over everything except the popup.
		if(isDrag){
			Rectangle rect = getRect(mx1, my1, mx2, my2);
			d.drawRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight());
		}

// Draw Substitution Pattern Figure Here //
		if(ptIndex1 >= 0 && ptIndex2 >= 0){
			Image image;
			if(ptIndex1 == 0) image = bFigure[ptIndex2]; else image = aFigure[ptIndex2];
			d.setColor(Color.WHITE);
			// The clamp keeps the 160-pixel box inside the table: its right edge stops at 520, the
			// table's right edge, and its bottom at 509, one pixel above the table's bottom of
			// 510. The clamped values are stored back in msX and msY.
			if(msX > 360) msX = 360;
			if(msY > 349) msY = 349;
			// The white backing at 80 percent opacity lets the table show faintly through before
			// the figure is drawn at full opacity.
			d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
			d.fillRect(msX, msY, 160, 160);
			d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
			d.drawImage(image, msX, msY, this);
		}
	}

// Method to set 8th Position which has combination limitation //
	private void set8th(){
		String coreID = ((ID)id3.getSelectedItem()).getID();
		String glycosidationID = ((ID)id7.getSelectedItem()).getID();
		String s;
		if(glycosidationID.indexOf("G") >= 0 || glycosidationID.indexOf("D") >= 0){
			s = coreID + "?";
		} else {
			s = coreID + glycosidationID;
		}
		id8.removeAllItems();
		ID[] ids = idManager.get8th(s);
			id8.addItem(new ID("?", "Any"));
		for(int i=0; i<ids.length; i++){ id8.addItem(ids[i]); }
	}

// Method to set ID and search with a Regular Expression //
	private void setID(){
		String s = ((ID)id1.getSelectedItem()).getRegex() + ((ID)id3.getSelectedItem()).getRegex();
		s += ((ID)id4.getSelectedItem()).getRegex();
		int hitNum = 0;
		for(int j=0; j<hitFlag.length; j++){
			if(hitFlag[j]) hitNum++;
		}
		int rareNum = 0;
		for(int k=0; k<rareButton.length; k++){
			if(rareButton[k].isSelected()) rareNum++;
		}
		int k;
		// No selection gives ??, one gives its code alone, and several give an alternation in
		// table-then-rare order. For example, cells 0 and 11 plus rare button 0 give (AA|BA|HX).
		if(hitNum + rareNum == 0){
			s += "??";
		} else if(hitNum + rareNum == 1){
			if(rareNum == 1){
				for(k=0; k<rareButton.length; k++){
					if(rareButton[k].isSelected()){
						s += rareButton[k].getText();
						break;
					}
				}
			} else {
				for(k=0; k<hitFlag.length; k++){
					if(hitFlag[k]){
						s += ch[k];
						break;
					}
				}
			}
		} else {
			String s2 = "";
			for(k=0; k<hitFlag.length; k++){
				if(hitFlag[k]) s2 += "|" + ch[k];
			}
			for(k=0; k<rareButton.length; k++){
				if(rareButton[k].isSelected()) s2 += "|" + rareButton[k].getText();
			}
			s += "(" + s2.substring(1) + ")";
		}
// Position7 //
		s += ((ID)id7.getSelectedItem()).getRegex();
// Position8 //
		s += ((ID)id8.getSelectedItem()).getRegex();
// Position9 //
		s += ((ID)id9.getSelectedItem()).getRegex();

		// Three trailing ? complete the pattern.
		String searchID = s + "???";
		String tmpID;

		// Family mode ignores the cell and rare selections (positions 5 and 6 stay ??) so the grid
		// shows how the filtered family IDs spread over every code.
		if(modeButton[1].isSelected()){
			if(familyIDs == null) return;

			tmpID = ((ID)id1.getSelectedItem()).getRegex() + ((ID)id3.getSelectedItem()).getRegex();
			tmpID += ((ID)id4.getSelectedItem()).getRegex();
			tmpID += "??";
			tmpID += ((ID)id7.getSelectedItem()).getRegex();
			tmpID += ((ID)id8.getSelectedItem()).getRegex();
			tmpID += ((ID)id9.getSelectedItem()).getRegex();
			tmpID += "???";
			// Each ? becomes the regex any-character, and the match is anchored at both ends, so
			// an ID must match the whole pattern.
			tmpID = tmpID.replaceAll("\\?", ".");

			Vector v = new Vector();
			for(k=0; k<familyIDs.length; k++){
				if(familyIDs[k].matches("^" + tmpID + "$")) v.add(familyIDs[k]);
			}
			familyTmpIDs = new String[v.size()];
			for(k=0; k<v.size(); k++){
				familyTmpIDs[k] = (String)v.get(k);
			}

			for(k=0; k<95+9; k++) hpCount[k] = 0;
			int count = 0;

			search_loop:
			for(int n=0; n<familyTmpIDs.length; n++){
				// The code at character indexes 4 and 5 is tallied. Each ID is counted at most
				// once, and an ID whose code matches no known code is not counted, so the shown
				// total can be below familyTmpIDs.length.
				String code = familyTmpIDs[n].substring(4, 6);
				for(int m=0; m<ch.length; m++){
					if(ch[m].equals(code)) {
						hpCount[m]++;
						count++;
						continue search_loop;
					}
				}
				for(int r=0; r<rareCh.length; r++){
					if(rareCh[r].equals(code)) {
						hpCount[r+95]++;
						count++;
						continue search_loop;
					}
				}
			}
			hitField.setText(count + "");

			repaint();
			return;
		}

		// Only ID mode reaches here; the field shows the pattern even when no new request follows.
		idField.setText(searchID);

// Search current database ID list //
		if(searchID.equals(prevID)) return;

		prevID = searchID;

		// The count is fetched on a background thread so the panel stays responsive. The field
		// shows "?" when the reply is empty or the request fails, and only while the pattern is
		// still the latest one in ID mode (see setHitCount).
		try {
			Thread thread = new Thread(new Runnable(){
				public void run(){
					try {
						// Only the first reply line is read; it is shown as the count.
						URL url = new URL(ClassSearch.this.url + "?id=" + searchID + "&flag=0");
						BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
						String line;
						try {
							line = reader.readLine();
						} finally {
							reader.close();
						}

						if(line == null){
							setHitCount(searchID, "?");
						} else {
							setHitCount(searchID, line);
						}
					} catch (Exception ex){
						ex.printStackTrace();
						setHitCount(searchID, "?");
					}
				}
			});

			// The request thread runs at the lowest priority, and setHitCount moves its result
			// back to the event thread.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Shows on the event thread the count fetched for searchID, unless another pattern has been
	 * built since or Family mode is on, whose count the field then holds.
	 */
	private void setHitCount(final String searchID, final String count){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				if(searchID.equals(prevID) && modeButton[0].isSelected()) hitField.setText(count);
			}
		});
	}
	/**
	 * Normalizes two corners given in any order into a rectangle with nonnegative size. For
	 * example, (50,40) and (10,20) give x 10, y 20, width 40, height 20.
	 */
	private Rectangle getRect(int x1, int y1, int x2, int y2){
		if(x1 > x2){ int tmp = x1; x1 = x2; x2 = tmp; }
		if(y1 > y2){ int tmp = y1; y1 = y2; y2 = tmp; }
		return new Rectangle(x1, y1, x2-x1, y2-y1);
	}
}
