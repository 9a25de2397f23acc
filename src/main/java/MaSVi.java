/*
 * An applet that turns its page parameters into an optional first query, then builds a window with
 * a species tree and a flavonoid tree, an image viewer and an ID search bar. A timer thread
 * downloads both trees, and a second thread shows a progress window that polls the static progress
 * counter until it reaches PROGRESS_MAX. Search requests from ClassSearch and ImageViewer all go
 * to MainPanel.search. Selecting a node in one tree queries the server's CGI scripts and marks
 * matching nodes in the other tree. firstTarget and firstSearch carry the start query into the
 * first search() and are cleared after it.
 */
import event.SearchEvent;
import event.SearchListener;

import general.ArraysNode;
import general.ArraysTree;
import general.ArraysTreeRenderer;
import general.ArraysTreeSelectionEvent;
import general.ArraysTreeSelectionListener;
import general.CollapsiblePanel;
import general.CollapsibleSplitPane;
import general.Lang;

import id.ClassSearch;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Main Program
 *
 */
public class MaSVi extends JApplet{

    /**
     * Static, so the timer thread that builds MainPanel and the progress thread that polls it
     * share one value. The increments add up to 2+1+1+6+1+8 = 19 in initializeAllTree plus 1 after
     * the window is shown, which is exactly PROGRESS_MAX.
     */
    public static int progress = 0; //処理の進み具合をプログレスバーに表示するためのもの
    /**
     * The progress window stays open until progress reaches this value. The failure path in
     * initializeAllTree jumps progress straight to it so the window still closes.
     */
    private final int PROGRESS_MAX = 20;
    /**
     * Decides whether species-to-name replies from map.cgi are decoded with jpCharCode or with the
     * platform default charset.
     */
    public static boolean osHasJP = false; //true: EUC_JPが使える, false: else
    /**
     * The same name is used for the Charset.isSupported check in init and for decoding replies, so
     * the two always agree.
     */
    private static String jpCharCode = "EUC_JP";

    private static final String TITLE = "Tree Viewer";

    //Files
    private final String FLAVONOID_TREE = "flavonoids.txt.gz";
    /**
     * Fetched from the server under dataBasePath + treePath. A name ending in ".gz" makes the
     * reader unzip the stream.
     */
    private final String SPECIES_TREE = "plantae.txt.gz";
    private final String CATEGORY_NAME = "category.txt.gz";
    /**
     * Read as a class resource, so it is resolved relative to MaSVi's package and not fetched from
     * the server.
     */
    private final String LANGUAGE = "lang.txt";

    //Parameters
    private String protocol;
    private String codeBaseURL;
    /**
     * Base for every server request: tree files, CGI scripts and wiki pages are all appended to
     * it.
     */
    private String url; //サーバーのアドレス
    /**
     * Appended directly to url, so it must end with a slash, as the "cgi-bin/" default does.
     */
    private String cgiBasePath = ""; //CGIのアドレス
    /**
     * Used for both lookup directions: target=s2n from the species tree and target=n2s from the
     * flavonoid tree.
     */
    private final String mapPath = "map.cgi";
    private final String molPath = "mol.cgi";
    /**
     * Given to ClassSearch, which sends the ID queries.
     */
    private final String idPath = "id.cgi";
    /**
     * Queried with underscore-joined species IDs to get related class IDs.
     */
    private final String categoryPath = "category.cgi";
    /**
     * Inserted between url and treePath when the tree files are fetched.
     */
    private String dataBasePath = ""; //データベースのアドレス
    private final String dataPath = "data/";
    private final String creditString = dataPath+"title.html";
    private final String treePath = dataPath+"tree/";
    private final String imagePath = "image/";
    private final String iconPath = imagePath+"icon/";
    private final String buttonPath = imagePath+"button/";
    /**
     * Open actions in both trees point the browser at url + wikiPath plus a page name built from
     * the node.
     */
    private final String wikiPath = "wiki/";

    //Components
    private JFrame jf = null;
    /**
     * Kept disabled until the main window exists. Its listener only re-shows that window.
     */
    private JButton showButton; //TreeView show
    private MainPanel mPanel;

    //Others
    private int screenWidth =0, screenHeight =0;
    /**
     * firstTarget is "id" or "species" when a page parameter supplied a query, and null otherwise.
     * firstSearch holds the cut-down query text.
     */
    private String firstTarget, firstSearch;
    /**
     * Start time for the elapsed-millisecond figures printed while the trees load.
     */
    private long time;

    //---------------------------------------------------------------------------------------------------
    //------------------------------------------<--  init  -->-------------------------------------------
    //---------------------------------------------------------------------------------------------------
    @Override
    public void init(){
        // init only parses parameters, loads language strings and places the button. It returns at
        // once, and the timer task below does the slow loading.
        time = System.currentTimeMillis();

        // The field is static, so a value left from an earlier run in the same class loader would
        // otherwise be carried over.
        progress = 0; //初期化
        String flavonoid = getParameter("flavonoid");
        String species = getParameter("species");
        firstTarget = null;
        firstSearch = null;
        // The flavonoid parameter wins when both are given. An empty string counts as absent.
        if(flavonoid != null && flavonoid.length() > 0){
            firstTarget = "id";
            flavonoid = flavonoid.replaceAll("&amp;", "&");
            // Escaped "&amp;" is turned into "&" first, so both forms cut the query at the first
            // ampersand: "ABC&x=1" gives "ABC". An ampersand at index 0 is not cut, and the whole
            // string is kept.
            int address = flavonoid.indexOf("&");
            if(address > 0){
                firstSearch = flavonoid.substring(0, address);
            }else{
                firstSearch = flavonoid;
            }
        }else if(species != null && species.length() > 0){
            firstTarget = "species";
            // Same cutting as the flavonoid branch: "Name&x=1" becomes "Name".
            species = species.replaceAll("&amp;", "&");
            int addressS = species.indexOf("&");
            if(addressS > 0){
                firstSearch = species.substring(0, addressS);
            }else{
                firstSearch = species;
            }

            //空白があったときは最初の語だけを使う
            addressS = firstSearch.indexOf(" ");
            // The cut needs the space at index 2 or later, so "Glycine max" becomes "Glycine", but
            // "A b" (space at 1) is kept whole.
            if(addressS > 1){
                firstSearch = firstSearch.substring(0, addressS);
            }
        }

        protocol = getParameter("protocol");
        codeBaseURL = getParameter("codeBaseURL");
        // No check is made here. A missing protocol or codeBaseURL becomes the text "null" inside
        // the URL.
        url = protocol +":/"+ codeBaseURL+"/";
        dataBasePath = getParameter("dataBasePath"); //インストールされたディレクトリ名
        cgiBasePath = getParameter("cgiBasePath");
        // A missing parameter falls back to "cgi-bin/", so CGI URLs become url + "cgi-bin/" +
        // script.
        if(cgiBasePath == null){
            cgiBasePath = "cgi-bin/";
        }

        //言語
        try{
           // Any failure loading the language table is only printed. Start-up goes on, and Lang
           // then answers from whatever map it already holds.
           InputStream is = this.getClass().getResourceAsStream(LANGUAGE);
           Lang.setMap(new BufferedReader(new InputStreamReader(is)));
        }catch(Exception e){
            e.printStackTrace();
        }
        // When EUC_JP is not available, species-name replies fall back to the default charset.
        if(Charset.isSupported(jpCharCode)){
            osHasJP = true;
        }

        String name = "Show Tree View";
        this.setLayout(new BorderLayout());
        // Placeholder filling the applet until loading ends. ClassSearch is later added below it.
        showButton = new JButton(name);
        showButton.setEnabled(false);
        add(showButton, BorderLayout.CENTER);

        // The heavy work, including the tree downloads in MainPanel's constructor, runs on this
        // timer thread 50 ms after init() returns. The progress window polls progress from its own
        // thread meanwhile. The timer is cancelled as the task starts, so its thread ends after
        // this single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            public void run(){
                timer.cancel();
                // Runs on its own thread so the bar keeps repainting while this timer thread is
                // blocked building MainPanel.
                new Thread(new Runnable(){
                    public void run(){
                        //プログレスバー
                        java.awt.Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
                        screenWidth =  (int) size.getWidth();
                        screenHeight = (int) size.getHeight();
                        JFrame frame = new JFrame();
                        frame.setTitle(Lang.getMes("Progress"));
                        JPanel pane = new JPanel();
                        pane.add(new JLabel(Lang.getMes("Starting...")));
                        JProgressBar progressBar = new JProgressBar(0, PROGRESS_MAX);
                        progressBar.setValue(progress);
                        pane.add(progressBar);
                        int width =200, height =120;
                        frame.getContentPane().add(pane);
                        frame.setSize(width, height);
                        // Centres the 200x120 window: on a 1920x1080 screen it goes to (860, 480).
                        frame.setLocation((screenWidth-width)/2, (screenHeight-height)/2);
                        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        frame.setVisible(true);

                        //メインウィンドウ準備中はプログレスバーを表示し続ける
                        int counter = 0;
                        // Ends only after progress has been seen at or above the maximum on five
                        // polls, about 15 ms apart, so the window lingers for roughly 75 ms after
                        // loading ends.
                        while(counter < 5){
                            if(progress >= PROGRESS_MAX){
                                counter++;
                            }
                            progressBar.setValue(progress);
                            frame.repaint();
                            try{ Thread.sleep(15); }catch(Exception e){}
                        }
                        frame.dispose();
                    } //end of run();
                }).start();
                // Created before MainPanel. If the MainPanel constructor throws, the exception
                // leaves this task, and the frame is never filled or shown.
                jf = new JFrame(TITLE);
                mPanel = new MainPanel();
                jf.getContentPane().add(mPanel);
                // Hiding instead of disposing lets the applet button bring the same window back.
                jf.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
                jf.pack();
                java.awt.Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // pack() is followed by a fixed 600x600 size, centred: on 1920x1080 the corner is
                // at (660, 240).
                jf.setSize(new java.awt.Dimension(600, 600));
                jf.setLocation(
                    (int)(screenSize.getWidth()/2 - 300), (int)(screenSize.getHeight()/2 - 300));
                jf.setVisible(true);
                // ClassSearch was built by MainPanel but is placed in the applet page, under the
                // show button.
                MaSVi.this.add(mPanel.classSearch, BorderLayout.SOUTH);
                MaSVi.this.validate();

                // Only enabled once jf exists, so the listener never sees a null window.
                showButton.setEnabled(true);
                showButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        jf.setVisible(true);
                    }
                });
                // The last of the 20 progress steps, which lets the progress window close.
                progress++;

                //クエリを当てはめる
                if(firstSearch != null){
                    // search() reads firstSearch to fill the search field, so it is cleared only
                    // after search() has returned. Later searches then leave the field alone.
                    if(firstTarget.equals("metabolite")){
                        // A metabolite start query searches by name with the metabolite flag.
                        mPanel.search(new SearchEvent(this,
                                      true, false, SearchEvent.FLAG_METABOLITE,
                                      firstSearch, 0));
                        firstSearch = null;
                    }else if(firstTarget.equals("species")){
                        // A species start query searches the species tree by the first word of the
                        // species parameter.
                        mPanel.search(new SearchEvent(this,
                                      true, false, SearchEvent.FLAG_SPECIES,
                                      firstSearch, 0));
                        firstSearch = null;
                    }else if(firstTarget.equals("id")){
                        // An "id" start query goes to the ID branch of search(), which asks the ID
                        // CGI through ClassSearch.
                        mPanel.search(new SearchEvent(this,
                                      true, false, SearchEvent.FLAG_METABID,
                                      firstSearch, 0));
                        firstSearch = null;
                    }
                }
            } //end of run();
        }, 50); //end of timer task
    }

    /**
     * treePanel[SPECIES] is the species tree and treePanel[FLAVONOIDS] the flavonoid tree.
     */
    class MainPanel extends JPanel{
        /**
         * Indexes into treePanel. They are also used to compare a panel against
         * treePanel[SPECIES].
         */
        public final int SPECIES = 0;
        public final int FLAVONOIDS = 1;

        //components
        private ImageViewer imageViewer;
        /**
         * Built here with a listener back to search(), then moved into the applet's south area by
         * init.
         */
        private ClassSearch classSearch;
        private TreePanel[] treePanel;
        /**
         * Total of the last name search, or the class-ID hits of the last category search. The ID
         * branch of search() uses a local of the same name instead.
         */
        private int hitCount = 0;
        /**
         * Set true only while search() runs the tree searches. It is reset to false there and at
         * the end of the flavonoid selection listener.
         */
        private boolean isSearch = false;
        private TreeMap<String, String> categoryMap;
        private ImageIcon helpImage;

        //---------------------------------------------------------------------------------------------------
        //------------------------------------------<--  constructor  -->-----------------------------------
        //---------------------------------------------------------------------------------------------------
        public MainPanel(){
            // The image viewer goes to the south edge first, and the split pane with both trees
            // then fills the centre.
            this.setLayout(new BorderLayout());

            // The array must exist before initializeAllTree fills it, and both panels must be
            // built before the split pane below adds them. If initializeAllTree fails, it throws
            // and no MainPanel is built.
            treePanel = new TreePanel[2];
            setImageViewer();
            initializeAllTree();
            classSearch = new ClassSearch(url+cgiBasePath+idPath,
                new SearchListener(){
                    public void searchPerformed(SearchEvent e){
                        search(e);
                    }
                }
            );

            //Tree split pane
            CollapsibleSplitPane sPane = new CollapsibleSplitPane(
                Lang.getMes("SpeciesTree"), Lang.getMes("FlavonoidTree"),
                CollapsiblePanel.HORIZONTAL);
            // The split pane numbers its collapsible halves from 1: the species tree is on the
            // left and the flavonoid tree on the right.
            sPane.getCollapsiblePanel(1).add(treePanel[SPECIES]);
            sPane.getCollapsiblePanel(2).add(treePanel[FLAVONOIDS]);
            // The left half starts 280 pixels wide.
            sPane.setDividerLocation(280);
            add(sPane);
        }

        /**
         * Puts the viewer at the bottom of the panel and routes its search requests into search(),
         * the same way as ClassSearch.
         */
        private void setImageViewer(){
            imageViewer = new ImageViewer();
            this.add(imageViewer, BorderLayout.SOUTH);
            imageViewer.setSearchListener(new SearchListener(){
                public void searchPerformed(SearchEvent e){
                    search(e);
                }
            });
        }

        /**
         * The flag picks the kind of search. An ID search is finished inside its case and returns.
         * Name and species searches optionally clear the trees, search one panel's labels, report
         * hits to the image viewer and show a dialog. words must hold at least one entry, because
         * words[0] is read on every path that gets that far.
         */
        public void search(SearchEvent e){
            TreePanel currentPanel = null;
            TreePanel relatedPanel = null;
            String[] words = e.getWords();
            int flag = e.getFlag();
            int hits1 = 0, hits2 = 0;

            // A flag matching no case leaves currentPanel null, so nothing is searched and the
            // dialog reports 0 hits.
            switch(flag){
                case SearchEvent.FLAG_METABOLITE: //metabolite name
                    currentPanel = treePanel[FLAVONOIDS]; //flavonoids
                    break;
                case SearchEvent.FLAG_METABID:
                    //ID search
                    if(!e.getPileFlag()){
                        // Without the pile flag the flavonoid tree is cleared first, so new ID
                        // hits replace old marks instead of adding to them.
                        treePanel[FLAVONOIDS].clear();
                    }
                    // Only the first word is sent. A null reply means the download failed, and the
                    // search stops after a dialog.
                    String[] fIDs = classSearch.queryID(words[0]);
                    if(fIDs == null){
                        JOptionPane.showMessageDialog(mPanel, Lang.getMes("Failed download."));
                        return;
                    }
                    // More than 400 IDs asks for confirmation: 401 asks, 400 does not. Answering
                    // No returns after any clearing above has already happened.
                    if(fIDs.length > 400 && JOptionPane.showConfirmDialog(this,
                        Lang.getMes("There are too many hits and the listing requires some time.  Continue?"),
                        Lang.getMes("Confirm"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION){
                        return;
                    }
                    // The count comes from marking the returned IDs in the flavonoid tree. Being a
                    // local, it leaves the field hitCount as it was.
                    int hitCount = treePanel[FLAVONOIDS].searchIDex(fIDs, e.getPileFlag());
                    imageViewer.setHitNumber(hitCount);
                    // firstSearch is only non-null during the search started from page parameters,
                    // so only that search fills the viewer's search field.
                    if(firstSearch != null){
                        imageViewer.setSearchField(firstSearch, SearchEvent.FLAG_METABID);
                    }
                    JOptionPane.showMessageDialog(mPanel, "ID: "+words[0]+"\n"+
                        Lang.getMes("Flavonoids")+": "+hitCount+Lang.getMes("Hits."));
                    return;
                case SearchEvent.FLAG_SPECIES:
                    currentPanel = treePanel[SPECIES]; //species
                    break;
            } //end of switch

            //Clear trees
            if(e.getInitFlag()){
                // A metabolite or ID flag keeps the species tree, and a species flag keeps the
                // flavonoid tree. Any other flag clears both.
                if(flag != SearchEvent.FLAG_METABOLITE && flag != SearchEvent.FLAG_METABID){
                    treePanel[SPECIES].clear();
                }
                // For example, a species search with the init flag clears only the species tree
                // and resets hitCount to 0.
                if(flag != SearchEvent.FLAG_SPECIES){
                    treePanel[FLAVONOIDS].clear();
                }
                hitCount = 0;
            }

            isSearch = true;
            // Skipped when the flag matched no case, which leaves both hit counts at 0.
            if(currentPanel != null){
                String[] hits1A = null;
                // isShift() is an int here, and any positive value turns the shift option on.
                hits1 = currentPanel.searchString(words, e.getPileFlag(), (e.isShift() > 0));
                String[] hits0A = currentPanel.getTree().getHitWords();
                if(relatedPanel != null){
                    hits2 = relatedPanel.searchString(words, e.getPileFlag(), (e.isShift() > 0));
                    hits1A = relatedPanel.getTree().getHitWords();
                }

                //species tree hits are counted as species
                if(currentPanel == treePanel[SPECIES]){
                    // The dialog lists hits1 as flavonoids and hits2 as species, so species-tree
                    // hits are swapped into hits2. A species search with 5 hits ends with hits1 =
                    // 0 and hits2 = 5.
                    int tmp = hits1;
                    hits1 = hits2;
                    hits2 = tmp;
                }
                //マージ
                String[] hitWords;
                // Joins both hit-word arrays one after the other, or takes whichever one is not
                // null. Sorting then orders them alphabetically in place.
                if(hits0A != null && hits1A != null){
                    hitWords = new String[hits0A.length + hits1A.length];
                    int i;
                    for(i =0; i < hits0A.length; i++){
                        hitWords[i] = hits0A[i];
                    }
                    for(int j =0; j < hits1A.length; j++){
                        hitWords[i] = hits1A[j];
                        i++;
                    }
                }else if(hits0A == null){
                    hitWords = hits1A;
                }else{
                    hitWords = hits0A;
                }
                if(hitWords != null){
                    Arrays.sort(hitWords);
                }
            }
            isSearch = false;

            // The total always adds both counts, so the swap above does not change it.
            hitCount = hits1 + hits2;
            imageViewer.setHitNumber(hitCount);
            // Only the parameter-driven first search refills the search field. Its flag defaults
            // to species, and an "id" start maps to the ID flag.
            if(firstSearch != null){
                int f = SearchEvent.FLAG_SPECIES;
                if(firstTarget.equals("metab")){
                    f = SearchEvent.FLAG_METABOLITE;
                }else if(firstTarget.equals("id")){
                    f = SearchEvent.FLAG_METABID;
                }
                imageViewer.setSearchField(firstSearch, f);
            }
            // Only the first word is named. For words {"a", "b"} the dialog shows "a, etc".
            String word = words[0];
            if(words.length > 1){
                word += ", "+Lang.getMes("etc");
            }
            JOptionPane.showMessageDialog(MaSVi.this.mPanel,
                Lang.getMes("Word")+": "+word+"\n"+
                Lang.getMes("Flavonoids")+": "+hits1+"\n"+
                Lang.getMes("Species")+": "+hits2+"\n"+
                Lang.getMes("Total")+" "+hitCount+" "+Lang.getMes("Hits."));
        }

        /**
         * Collapses each node by array position, from 0 to the node count minus 1, then drops the
         * selection. It assumes collapse takes positions in getAllNodes' array.
         */
        private void collapseTree(int index){
            ArraysTree aTree = treePanel[index].getTree();
            ArraysNode[] nodes = aTree.getAllNodes();
            for(int i =0; i < nodes.length; i++){
                aTree.collapse(i);
            }
            aTree.clearSelection();
        }

        /**
         * Builds both tree panels and adds to progress on the way. Any exception from the tree
         * part ends in the single catch at the bottom, and later steps and increments are skipped:
         * the progress window is then closed, the user is told, and the start ends there.
         */
        private void initializeAllTree(){
        // Any exception from the image reads or the tree downloads below ends up in the outer
        // catch and aborts the whole start.
        try{
                //---------------------------------------------------------------------------------------------------
                //---------------------------------<-  Initialize the trees:  begin  ->-------------------------------
                //---------------------------------------------------------------------------------------------------
                //Files components
                BufferedReader in;
                URL treeURL;

                // Tree icons are read from absolute classpath paths, so they come from the
                // applet's jar and not from the server.
                BufferedImage[] handleImages = new BufferedImage[2];
                handleImages[0] = javax.imageio.ImageIO.read(
                                  MaSVi.this.getClass().getResource("/icon/tree/open.gif"));
                handleImages[1] = javax.imageio.ImageIO.read(
                                  MaSVi.this.getClass().getResource("/icon/tree/close.gif"));
                BufferedImage[] checkImages = new BufferedImage[2];
                checkImages[0] = javax.imageio.ImageIO.read(
                                 MaSVi.this.getClass().getResource("/icon/tree/check.gif"));
                checkImages[1] = javax.imageio.ImageIO.read(
                                 MaSVi.this.getClass().getResource("/icon/tree/uncheck.gif"));
                BufferedImage[] nodeImages = new BufferedImage[3];
                nodeImages[0] = javax.imageio.ImageIO.read(
                                MaSVi.this.getClass().getResource("/icon/tree/dir.gif"));
                nodeImages[1] = javax.imageio.ImageIO.read(
                                MaSVi.this.getClass().getResource("/icon/tree/dir_root.gif"));
                nodeImages[2] = javax.imageio.ImageIO.read(
                                MaSVi.this.getClass().getResource("/icon/tree/file.gif"));
                BufferedImage[] infoImages = new BufferedImage[2];
                infoImages[0] = javax.imageio.ImageIO.read(
                                MaSVi.this.getClass().getResource("/icon/tree/dir_info.gif"));
                infoImages[1] = javax.imageio.ImageIO.read(
                                MaSVi.this.getClass().getResource("/icon/tree/dir_hide.gif"));
                // An empty array: the renderer gets no circle images.
                BufferedImage[] circles = new BufferedImage[0];

                ArraysTreeRenderer atr = new ArraysTreeRenderer(handleImages, checkImages,
                    nodeImages, infoImages, circles);

                // Two progress steps for the renderer images.
                progress += 2;
                ImageIcon[] buttonIcons = new ImageIcon[6];
                // Unlike the tree images, a failing button icon is only printed. The rest of the
                // array may then hold nulls, and loading goes on.
                try{
                    buttonIcons[0] = new ImageIcon(
                        getImage(MaSVi.this.getClass().getResource("/icon/button/showAll.gif")));
                    buttonIcons[1] = new ImageIcon(
                        getImage(MaSVi.this.getClass().getResource("/icon/button/fix.gif")));
                    buttonIcons[2] = new ImageIcon(
                        getImage(MaSVi.this.getClass().getResource("/icon/button/searchSwitch.gif")));
                    buttonIcons[3] = new ImageIcon(
                          getImage(MaSVi.this.getClass().getResource("/icon/button/reset.gif")));
                    buttonIcons[4] = new ImageIcon(
                          getImage(MaSVi.this.getClass().getResource("/icon/button/lang.gif")));
                    buttonIcons[5] = new ImageIcon(
                          getImage(MaSVi.this.getClass().getResource("/icon/button/help.gif")));
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Logs milliseconds since init started, using the time field.
                System.out.println("画像の読み込み完了: "+(System.currentTimeMillis() - time));

                // The species tree comes from url + dataBasePath + "data/tree/" +
                // "plantae.txt.gz". The ".gz" ending makes the stream go through GZIPInputStream.
                progress++;
                //species
                treeURL = new URL(url + dataBasePath + treePath + SPECIES_TREE);
                in = new BufferedReader(new InputStreamReader(
                     (treeURL.getFile().endsWith(".gz"))?
                         new GZIPInputStream(treeURL.openStream()):
                         treeURL.openStream()));
                // Only the first line is read, so the whole tree must be encoded on one line.
                String line;
                try{
                    line = in.readLine();
                }finally{
                    // Closing in finally releases the connection even when readLine throws. The
                    // exception still reaches the outer catch.
                    in.close();
                }

                System.out.println("Speciesのダウンロード完了: "+(System.currentTimeMillis() - time));
                progress++;
                // The last argument is true only when the active language is "JP".
                treePanel[SPECIES] = new TreePanel(buttonIcons, line, atr,
                        Lang.getMes("* The tree represents plant species that can produce flavonoids.  The number on the right of each icon\n"+
                          "  indicates its number of children.  The tree structure is obtained from the NCBI Taxonomy [1] and\n"+
                          "  Japanese names, from Koishikawa Botanical Garden, University of Tokyo [2].\n\n"+
                          "* Folder icons with red 'i' mark and document icons with lines (not blank ones) contain species information,\n"+
                          "  displayed on selection. Folder icons with red 'H' mark indicates the existence of children that are\n"+
                          "  currently not shown.  By mouse-right clicking such folders, you can change display options.\n\n"+
                          "* The number of search hits is displayed on the right of icons in parentheses.  When you select a folder or\n"+
                          "  document icon, related flavonoid structures are automatically searched in the Flavonoid Tree.\n"+
                          "  You can on/off the search using the buttons below the tree.\n\n"+
                          "[1] The NCBI Taxonomy http://www.ncbi.nlm.nih.gov/Taxonomy/taxonomyhome.html/\n"+
                          "[2] N. Hayashi, R. Ogawa (2003-) \"BG Plants Japanese-Latin Name Index\" http://www.bg.s.u-tokyo.ac.jp/\n"+
                          "[3] Y. Kimura \"Plant Nomenclature DataBase\" http://www.vector.co.jp/soft/data/edu/se062135.html (in Japanese)"), false, Lang.getLang().equals("JP"));

	                    System.out.println("Speciesの初期化完了: "+(System.currentTimeMillis() - time));
                // Six progress steps for building the species panel, the slowest stage.
                progress += 6;
                //flavonoids
                treeURL = new URL(url + dataBasePath + treePath + FLAVONOID_TREE);
                in = new BufferedReader(new InputStreamReader(
                        (treeURL.getFile().endsWith(".gz"))?
                            new GZIPInputStream(treeURL.openStream()):
                            treeURL.openStream()));
                // Read the same way as the species file, as a single line.
                try{
                    line = in.readLine();
                }finally{
                    in.close();
                }
                System.out.println("Flavonoidsのダウンロード完了: "+(System.currentTimeMillis() - time));
                progress++;

                // The flavonoid panel gets its own help text, and its last argument is always
                // true.
                treePanel[FLAVONOIDS] = new TreePanel(buttonIcons, line, atr,
                        Lang.getMes("* The tree represents hierarchical, structural classification of\n"+
                          "  flavonoids [1].  The leaf nodes correspond to flavonoid molecules\n"+
                          "  with information such as MOL file (structure), compound name, exact\n"+
                          "  mass, and biological species where it was detected.\n\n"+
                          "* The species is automatically searched in the Taxonomy Tree.  You can\n"+
                          "on/off the search using the buttons below the tree.\n\n"+
                          "[1] S. Mori, K. Ito \"Seeing Flavonoids in the Metabolic Map\n"+
                          "Viewer\" (in Japanese) Saibou Kougaku vol.25(12), 2006"), true, true);
                // The language button is turned off on the flavonoid panel only.
                treePanel[FLAVONOIDS].setEnabled(TreePanel.BUTTON_LANG, false);
                System.out.println("Flavonoidsの初期化完了: "+(System.currentTimeMillis() - time));
                // After this step initializeAllTree has added 19 in all, and the 20th comes from
                // init once the window is shown.
                progress += 8;
                //Tree listener
                setTreeListener();

	                // Logged after setTreeListener, which must run last because it reads both
	                // panels.
	                System.out.println("Treeの初期化完了: "+(System.currentTimeMillis() - time));
            }catch(Exception e){
                e.printStackTrace();
                // Pushing progress to the maximum lets the progress window's loop finish and
                // close.
                progress = PROGRESS_MAX;
                JOptionPane.showMessageDialog(MaSVi.this, Lang.getMes("Failed download."));
                // Rethrowing stops the MainPanel constructor, so no half-built panel is ever
                // shown.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Joins the IDs of the node's child indexes with "_", for example "A_B_C", and sends them
         * as the word parameter to category.cgi. It reads the whole reply, splits it into lines
         * and returns them sorted without duplicates. It returns null after a dialog when there
         * are no child indexes, the download fails or the reply is empty.
         */
        private String[] getFLIDFromSpecies(int index){
            ArraysTree spTree = treePanel[SPECIES].getTree();
            int[] childIndexes = spTree.getAllNodes(index);
            if(childIndexes != null && childIndexes.length > 0){
                ArraysNode[] spNodes = spTree.getAllNodes();
                String ids = spNodes[childIndexes[0]].getID();
                // The first ID starts the string, so separators only go between IDs: three nodes
                // give "A_B_C".
                for(int i =1; i < childIndexes.length; i++){
                    ids += "_"+spNodes[childIndexes[i]].getID();
                }
                //Download: query = sp id list
                BufferedReader nameReader; //using only here
                String line = "";
                try{
                    URL cgiURL = new URL(url + cgiBasePath + categoryPath+"?word="+ids);
                    nameReader = new BufferedReader(
                        new InputStreamReader(cgiURL.openStream()));
                    // The reply is read in 13000-character chunks and appended, so its length is
                    // not limited by the buffer.
                    char[] cbuf = new char[13000];
                    int readSize = 0;
                    StringBuffer result = new StringBuffer();
                    try{
                        while(true){
                            readSize = nameReader.read(cbuf);
                            // read returns -1 at end of stream, so the loop stops there, and on
                            // any non-positive count.
                            if(readSize <= 0){
                                break;
                            }
                            result.append(cbuf, 0, readSize);
                        }
                    }finally{
                        nameReader.close();
                    }
                    line = result.toString();
                }catch(Exception e){
                    JOptionPane.showMessageDialog(MaSVi.this, Lang.getMes("Failed download."));
                    return null;
                }
                // An empty reply means no class ID is linked to the selected species.
                if(line.length() <= 0){
                    JOptionPane.showMessageDialog(MaSVi.this, Lang.getMes("No node is related with the current species."));
                    return null;
                }
                // A trailing newline leaves no empty entry, because String.split drops trailing
                // empty strings.
                String[] lineA = line.split("\n");
                //重複を除く
                Arrays.sort(lineA);

                // Sorting puts equal lines next to each other, so one pass comparing each line to
                // the one before removes repeats: {"b", "a", "b"} becomes {"a", "b"}.
                Vector list2 = new Vector();
                if(lineA.length > 0){
                    list2.add(lineA[0]);
                    for(int i =1; i < lineA.length; i++){
                        if(!lineA[i].equals(lineA[i-1])){
                            list2.add(lineA[i]);
                        }
                    }
                }
                String[] lineA2 = new String[list2.size()];
                for(int i =0; i < lineA2.length; i++){
                    // Removing index 0 each time empties the vector in its original order.
                    lineA2[i] = (String)list2.remove(0);
                }
                return lineA2;
            }
            // Reached when getAllNodes(index) gives null or an empty array.
            JOptionPane.showMessageDialog(MaSVi.this, Lang.getMes("No keyword to search"));
            return null;
        }

        /**
         * Uses the species tree's current selection, which is -1 when nothing is selected.
         */
        public void categoryLevelSearch(){
            categoryLevelSearch(treePanel[SPECIES].getTree().getSelectedIndex());
        }
        public void categoryLevelSearch(int index){
            ArraysTree spTree = treePanel[SPECIES].getTree();
            if(index == -1){
                JOptionPane.showMessageDialog(MaSVi.this, Lang.getMes("No selected node."));
                return;
            }
            // Nodes with a level below 14 are refused with a dialog and nothing is searched.
            if(spTree.getAllNodes()[index].getLevel() < 14){
                JOptionPane.showMessageDialog(MaSVi.this,
                    Lang.getMes("Search under family or above is unsupported."));
                return;
            }
            // flids may be null after a failed lookup. The overload below then only clears the
            // flavonoid tree.
            String[] flids = getFLIDFromSpecies(index);
            categoryLevelSearch(flids);
        }

        //Searching categories by class ID
        public void categoryLevelSearch(String[] ids){
            //全ノードをIDで検索
            treePanel[FLAVONOIDS].clear();
            // The clear above runs first, so a null list still leaves the flavonoid tree empty.
            if(ids == null) return;
            // Marks flavonoid nodes by class ID without piling, and keeps the count in the
            // hitCount field.
            hitCount = treePanel[FLAVONOIDS].searchByClassID(ids, false);

            //Option
            ArraysTree flTree = treePanel[FLAVONOIDS].getTree();
            int rootIndex = flTree.getRootIndex();
            // Only when the root sits at index 0: every grandchild of the root is collapsed, then
            // the view scrolls to the root.
            if(rootIndex == 0){
                ArraysNode[] nodes = flTree.getAllNodes();
                int[] childIndexes = nodes[rootIndex].getChildren();
                for(int i =0; i < childIndexes.length; i++){
                    int[] grandChildIndexes = nodes[childIndexes[i]].getChildren();
                    for(int j =0; j < grandChildIndexes.length; j++){
                        flTree.collapse(grandChildIndexes[j]);
                    }
                }
                flTree.moveScrollForIndex(rootIndex, true);
            }
        }

        /**
         * Sets open actions that show wiki pages in a new browser window, and selection listeners
         * that mark related nodes in the other tree through map.cgi. Both panels must already
         * exist.
         */
        private void setTreeListener(){
            final ArraysTree spTree = treePanel[SPECIES].getTree();
            final ArraysTree flTree = treePanel[FLAVONOIDS].getTree();
            spTree.setActionListenerToOpen(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    int selectedIndex = spTree.getSelectedIndex();
                    if(selectedIndex == -1){
                        return;
                    }
                    ArraysNode node = spTree.getAllNodes()[selectedIndex];
                    int lev = node.getLevel();
                    // Only nodes at level 16 or 20 have pages. Level 16 goes to "Category:" and
                    // level 20 to "Species:".
                    if(!(lev == 16 || lev == 20)){
                        return;
                    }
                    String tax = node.getID();
                    // Keeps the first letter and lower-cases the rest: "GLYCINE" becomes
                    // "Glycine". This runs outside the try, so the ID must be non-empty.
                    String query = tax.substring(0, 1)+tax.substring(1).toLowerCase();
                    try{
                        String wikiAddress;
                        if(lev == 16){
                            wikiAddress = url + wikiPath + "Category:"+query;
                        }else{
                            wikiAddress = url + wikiPath + "Species:"+query;
                        }
                        // Opens in a new browser window. Any failure, including a bad URL, is only
                        // printed.
                        getAppletContext().showDocument(new URL(wikiAddress),
                            "_blank");
                    }catch(Exception ex){
                        System.out.println("Error: showDocument()");
                    }
                }
            });
            flTree.setActionListenerToOpen(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    int selectedIndex = flTree.getSelectedIndex();
                    if(selectedIndex == -1){
                        return;
                    }
                    ArraysNode node = flTree.getAllNodes()[selectedIndex];
                    // Only leaf nodes open a page, named by the node ID under wikiPath.
                    if(!node.isLeaf()){
                        return;
                    }
                    try{
                        getAppletContext().showDocument(new URL(url+wikiPath+node.getID()),
                            "_blank");
                    }catch(Exception ex){
                        System.out.println("Error: showDocument()");
                    }
                }
            });

            //for the children
            treePanel[SPECIES].addArraysTreeSelectionListener(new ArraysTreeSelectionListener(){
                public void valueChanged(ArraysTreeSelectionEvent e){
                    // Events whose origin is FLAG_DEFAULT are ignored. Only events with any other
                    // origin trigger the cross-tree lookup.
                    if(e.getOrigin() == ArraysTreeSelectionEvent.FLAG_DEFAULT){
                        return;
                    }
                    int selectedIndex = e.getIndex();
                    if(selectedIndex == -1){
                        return;
                    }
                    ArraysNode node = spTree.getAllNodes()[selectedIndex];
                    String query = node.getID();
                    String[] candidates = null;
                    // For level-16 nodes the related class IDs are fetched first and also handed
                    // to ClassSearch. A failed fetch ends the handler.
                    if(node.getLevel() == 16){ //Categoryから関連化合物を確認
                        candidates = getFLIDFromSpecies(selectedIndex);
                        if(candidates == null){
                            return;
                        }
                        classSearch.setFamilyIDs(query, candidates);
                    }

                    // 2 while the species panel's switch toggle is on and 0 when it is off, so the
                    // (flag & 2) branch below marks flavonoids only while the toggle is on.
                    int flag = treePanel[SPECIES].getToggleSelected(TreePanel.BUTTON_SWITCH) ? 2 : 0;
                    // candidates is only filled for level-16 nodes, and this check requires level
                    // 16, so it is never null here.
                    if(treePanel[SPECIES].getToggleSelected(TreePanel.BUTTON_SWITCH) && node.getLevel() == 16){
                        categoryLevelSearch(candidates);
                    }

                    //get map names
                    String nameStr = "";
                    try{
                        // For a query "X" with the toggle on this requests
                        // "map.cgi?word=X&target=s2n&flag=2".
                        URL cgiURL = new URL(url + cgiBasePath + mapPath+"?word="+query+
                                             "&target=s2n&flag="+flag);
                        BufferedReader nameReader;
                        // Replies are decoded as EUC_JP when the platform supports it.
                        if(osHasJP){
                            nameReader = new BufferedReader(new InputStreamReader(cgiURL.openStream(), jpCharCode));
                        }else{
                            nameReader = new BufferedReader(new InputStreamReader(cgiURL.openStream()));
                        }
                        String line;
                        try{
                            // Each line is re-joined with "\n" so the split below gets the same
                            // lines back.
                            while((line = nameReader.readLine()) != null){
                                nameStr += line+"\n";
                            }
                        }finally{
                            nameReader.close();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(MaSVi.this, Lang.getMes("Failed download."));
                        return;
                    }
                    int offset = 0;
                    String[] nameA = nameStr.split("\n");
                    // True only when flag is 2, which happens only while the species switch toggle
                    // is on.
                    if((flag & 2) != 0){
                        treePanel[FLAVONOIDS].clear(); //flavonoids
                        // Leading empty lines are skipped: {"", "", "a", "b"} gives offset 2 and
                        // then {"a", "b"}.
                        while(offset < nameA.length){
                            if(!nameA[offset].equals("")){ //get the head of the map names
                                break;
                            }
                            offset++;
                        }
                        // Copies the remaining lines, which are then marked in the flavonoid tree
                        // by class ID, replacing earlier marks.
                        String[] nameA2 = new String[nameA.length-offset];
                        int counter = 0;
                        while(offset < nameA.length){
                            nameA2[counter] = nameA[offset];
                            offset++;
                            counter++;
                        }

                        //Searching
                        treePanel[FLAVONOIDS].searchByClassID(nameA2, false);
                    }
                } //end of valueChanged on ArraysTreeSelectionListener
            });

            //for the children
            treePanel[FLAVONOIDS].addArraysTreeSelectionListener(new ArraysTreeSelectionListener(){
                public void valueChanged(ArraysTreeSelectionEvent e){
                    if(e.getOrigin() == ArraysTreeSelectionEvent.FLAG_DEFAULT){
                        return;
                    }
                    // Without the switch toggle in the flavonoid panel, no species lookup is made.
                    // The same toggle is checked again after the download.
                    if(!treePanel[FLAVONOIDS].getToggleSelected(TreePanel.BUTTON_SWITCH)){
                        return;
                    }
                    int selectedIndex = e.getIndex();
                    if(selectedIndex == -1){
                        return;
                    }
                    ArraysNode node = flTree.getAllNodes()[selectedIndex];
                    // Only leaf nodes, the individual molecules, trigger the species lookup.
                    if(!node.isLeaf()){
                        return;
                    }
                    try{
                        String nameStr = "";
                        String query = node.getID();

                        //Get names of species
                        BufferedReader nameReader;
                        try{
                            // Asks map.cgi with target=n2s for the species linked to the selected
                            // molecule's ID.
                            URL cgiURL = new URL(url + cgiBasePath + mapPath+
                                                 "?word="+query+"&target=n2s");
                            nameReader = new BufferedReader(new InputStreamReader(cgiURL.openStream()));
                            String line;
                            try{
                                while((line = nameReader.readLine()) != null){
                                    nameStr += line+"\n";
                                }
                            }finally{
                                nameReader.close();
                            }
                        }catch(Exception ex){
                            JOptionPane.showMessageDialog(MaSVi.this, Lang.getMes("Failed download."));
                            return;
                        }

                        //Searching
                        String[] nameA = nameStr.split("\n");
                        Vector vec2 = new Vector();
                        int counter = 0;
                        // Takes lines up to the first empty one: {"a", "b", "", "c"} keeps {"a",
                        // "b"}. This differs from the species listener, which skips leading empty
                        // lines.
                        while(counter < nameA.length){
                            if(nameA[counter].equals("")){
                                break;
                            }
                            vec2.add(nameA[counter]);
                            counter++;
                        }
                        // Draining the vector from index 0 keeps the reply order.
                        String[] names = new String[vec2.size()];
                        for(int i =0; i < names.length; i++){
                            names[i] = (String)vec2.remove(0);
                        }

                        if(treePanel[FLAVONOIDS].getToggleSelected(TreePanel.BUTTON_SWITCH)){
                            // The species tree is cleared first, so only this molecule's species
                            // stay marked.
                            treePanel[SPECIES].clear(); //species
                            Vector vec = new Vector();
                            int spaceAddress;
                            for(int i =0; i < names.length; i++){
                                // Keeps the text before the first space, so "Genus species"
                                // becomes "Genus". A space at index 0 is not cut.
                                spaceAddress = names[i].indexOf(' ');
                                if(spaceAddress > 0){
                                    names[i] = names[i].substring(0, spaceAddress);
                                }
                                // A name is dropped only when it equals the last kept one, so just
                                // adjacent repeats go: {"A x", "A y", "B z", "A w"} gives {"A",
                                // "B", "A"}.
                                if(vec.size() == 0 || !((String)vec.get(vec.size()-1)).equals(names[i])){
                                    vec.add(names[i]);
                                }
                            }
                            names = new String[vec.size()];
                            int counter2 = 0;
                            while(vec.size() > 0){
                                // Names are upper-cased before they are searched by ID in the
                                // species tree.
                                names[counter2] = ((String)vec.remove(0)).toUpperCase();

                                counter2++;
                            }

                            //Searching
                            treePanel[SPECIES].searchID(names, false);
                        }
                    }catch(Exception ex){
                        // Any other failure in the lookup or search is only printed.
                        ex.printStackTrace();
                    }
                    // Resets the shared search marker after the lookup, including when it ended in
                    // an exception.
                    isSearch = false;
                } //end of valueChanged()
            });
        }
    }
}
