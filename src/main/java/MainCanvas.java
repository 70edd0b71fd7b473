/*
 * Runs a full-screen 240x320 canvas as a set of panels chosen by nPanel: a four-frame logo, a
 * start screen, a four-option menu, a step-by-step sprite viewer, a creditsTable page and a paged
 * introText page. run() repaints every 20 ms, and paint both draws the current panel and advances
 * all the shared frame counters, so animation speed follows the paint rate. Each panel loads its
 * images and fonts on the first paint after conEnt is set. The key path drops those assets and
 * sets conEnt again when it switches panels. keyPressed turns keys into action codes 0 to 5, and
 * doAction applies them per panel. The viewer parses a text resource into sprite tables, per-step
 * id lists and screen positions, then plays the sprites while typing the step's instruction lines.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable: run() is the repaint loop, so nothing animates until some thread runs it; every other
 * method works on the public fields below, which paint, the key path and the parsers all share.
 */
public final class MainCanvas
extends Canvas
implements Runnable {
    /**
     * Per sprite id; drawSprite swaps the step backdrop for the full prop set when the value is 2
     * or more. getPoints fills it from the first header list, and ids past that list stay 0.
     */
    public int[] spriteStates;
    /**
     * Sheet number per entry, used both as the img_sprites slot and as the n in /sprite_<n>.png.
     * paint indexes it with the sequence position iSprCop when picking the sheet, and
     * load_mysprites with the sprite id.
     */
    public int[] spriteIndexes = null;
    /**
     * Per sprite id, the x and y of its frame inside its sheet; drawSprite shifts the sheet by
     * these so the frame lands at the clip's corner.
     */
    public int[][] spriteOffsets;
    /**
     * Per sprite id, the frame's width and height, used as the clip size.
     */
    public int[][] spriteSizes;
    public String objText;
    /**
     * Screen positions, one row per place in the step's sprite sequence; row iSprCop places the
     * frame shown now. Filled by getObj.
     */
    public int[][] objextr = null;
    public int cuhilla = 0;
    /**
     * While set, action 1 still returns to the menu, but every other action only closes the panel.
     */
    public boolean showingPanel = false;
    /**
     * Page of litext shown in the viewer's panel, six lines per page.
     */
    public byte linPag = 0;
    public short stPan = 0;
    public String[] litext = null;
    public int npCuadr = 0;
    /**
     * Set whenever a panel is entered; the next paint loads that panel's assets and clears it.
     * Starts true so the logo loads on the first paint.
     */
    public boolean conEnt = true;
    /**
     * Panel shown: 6 logo, 0 start screen, 1 menu, 2 viewer, 3 creditsTable page, 4 introText
     * pages. It starts at 6, so the logo comes first.
     */
    public short nPanel = 6;
    /**
     * Menu option in 0..3; doAction wraps it after every change.
     */
    public byte opcTitulo = 0;
    public byte opcPag = 0;
    public short tamTexto = 0;
    /**
     * Index of the last page in panel 4, (lines - 1) / 6; opcPag stays in 0..chop.
     */
    public byte chop = 0;
    public String[] elTxt = null;
    public Image img_fondo;
    public Image img_fondo2;
    public Image img_botones;
    public Image img_titulo;
    public Image img_alfombra;
    public Image img_flecha_sube;
    public Image img_flecha_baja;
    public Image img_alfombra2;
    public Image img_tituloj;
    public Image img_flecha_der;
    public Image img_flecha_izq;
    public Image img_ok;
    public Image img_salir;
    public Image img_volver;
    public Image rulerImage;
    public Image pencilImage;
    public Image eraserImage;
    public Image cheatSheetImage;
    public Image ringImage;
    public Image examImage;
    public Image[] img_sprites;
    public static BitmapFont fuenteCuerpo;
    public static BitmapFont2 fuenteMenuGrande;
    public static BitmapFont2 fuentePeque;
    /**
     * Time of the pending first left press in the viewer, or 0 when none is pending.
     */
    public long sav_tiemp = 0L;
    public MidletGenerico midini;
    /**
     * Sprite timer, 0..velant-1; the sequence steps when it reaches velant - 1.
     */
    public int concic = 0;
    /**
     * Typing timer, 0..velTel-1; each time it reaches velTel - 1 one more character shows.
     */
    public int cotxan = 0;
    /**
     * Cycles 0, 1, 2, one step per paint.
     */
    public int conAval = 0;
    /**
     * Cycles 0..19; the start screen's hint shows while it is below 10.
     */
    public int coubot = 0;
    /**
     * How many pixels of the menu mat are cut off at its bottom, 0..19.
     */
    public int deshora = 0;
    /**
     * Frames spent in the page pause; the box clears when it reaches 80.
     */
    public int pausFin = 0;
    public int anchbot = 0;
    public int altbot = 0;
    public int altalfom = 0;
    public int anchok = 0;
    public int altok = 0;
    public int anchsal = 0;
    public int altsal = 0;
    public int anchvol = 0;
    public int altvol = 0;
    /**
     * Logo frame, 0..3, chosen from ciclosLogo.
     */
    public int concicAnim = 0;
    public int ciclosLogo = 0;
    /**
     * desce drives deshora up and sube drives it back down; while either is set, the menu hides
     * its label and ignores selection.
     */
    public boolean desce = false;
    public boolean sube = false;
    /**
     * Set by a key in panels 3 and 4; paint then runs the closing wipe and goes back to the menu.
     */
    public boolean grandab = false;
    /**
     * Frames per sprite from VelocSprites; velant is the rate in use and is set back to this on
     * every step change.
     */
    public int velSpr = 0;
    public int velTel = 0;
    /**
     * Number of sheet slots, from NumMaxPNGs; every sheet number in spriteIndexes must be below
     * it.
     */
    public int nPNGmax = 0;
    /**
     * From NumMaxSprites; promax * nPNGmax sets the size of every sprite table.
     */
    public int promax = 0;
    public Image img_alfombra3;
    /**
     * Steps taken by the opening wipe (ptiA) and the closing wipe (ptiB); both are zeroed when a
     * panel loads.
     */
    public short ptiA = 0;
    public short ptiB = 0;
    public String textoFin = "";
    public String spriteIdsText = "";
    /**
     * Wrapped instruction lines for the step; entry 0 is the heading and the rest are typed.
     */
    public String[] ltex;
    /**
     * Splits the step file at '<'; getPoints takes the first piece, and the loop in paint keeps
     * the rest.
     */
    public Tokenizer tkFile;
    public String aviso = "";
    /**
     * Set when a step starts so boxTexto takes its heading once.
     */
    public boolean char_bool = true;
    /**
     * Asks the next paint to re-parse the current step's ids and positions.
     */
    public boolean repFich = false;
    /**
     * The three typed rows of the text box.
     */
    public String lineaA = "";
    public String lineaB = "";
    public String lineaC = "";
    /**
     * Heading drawn above the typed rows.
     */
    public String chaset_sombra = "";
    public int desdeaqui = 0;
    public int hastaaqui = 0;
    /**
     * One string per step, in file order; quefich indexes it.
     */
    public Vector vecproce;
    public String elTok = "";
    /**
     * Current step; reaching vecproce.size() returns to the menu.
     */
    public int quefich = 0;
    /**
     * Passed with /fuente_activa.png to BitmapFont when the start screen loads.
     */
    public final byte[] activeFontWidths = new byte[]{9, 7, 6, 8, 7, 13, 10, 4, 6, 6, 7, 7, 4, 8, 4, 10, 10, 5, 9, 9, 9, 8, 9, 8, 10, 9, 4, 5, 6, 7, 6, 10, 12, 9, 9, 9, 9, 9, 9, 9, 10, 5, 8, 10, 8, 12, 10, 10, 9, 9, 9, 9, 9, 9, 9, 12, 10, 9, 10, 6, 8, 6, 7, 8, 5, 9, 9, 9, 10, 8, 9, 10, 8, 5, 6, 9, 5, 11, 9, 9, 9, 10, 8, 8, 8, 9, 9, 11, 10, 9, 9, 7, 4, 7, 7, 7, 9, 9, 9, 9, 9, 9, 13, 9, 9, 9, 9, 9, 5, 6, 6, 7, 9, 10, 10, 10, 10, 10, 10, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 9, 14, 9, 8, 8, 8, 9, 5, 5, 5, 6, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9, 9};
    /**
     * Passed with /arial.png to BitmapFont in panels 2, 3 and 4.
     */
    public final byte[] arialWidths = new byte[]{5, 2, 3, 4, 5, 5, 5, 2, 3, 3, 3, 5, 2, 2, 2, 3, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 6, 8, 7, 4, 5, 5, 5, 4, 5, 5, 1, 4, 5, 4, 7, 5, 5, 4, 5, 5, 4, 5, 5, 7, 9, 5, 5, 6, 2, 3, 2, 3, 5, 2, 4, 4, 4, 4, 4, 3, 4, 4, 1, 2, 4, 1, 7, 4, 4, 4, 4, 3, 4, 2, 4, 5, 5, 4, 5, 3, 3, 2, 3, 4, 4, 7, 7, 7, 7, 7, 7, 9, 5, 5, 5, 5, 5, 3, 2, 2, 3, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4, 5, 4, 5};
    /**
     * Sheet numbers already loaded for this step, kept as strings.
     */
    public Vector idsSpr;
    /**
     * The step's sprite id sequence as strings, filled by getPunts. getPunts only appends, so
     * every caller clears this before a re-parse.
     */
    public Vector idsSprCopy;
    /**
     * Position in idsSprCopy of the sprite now shown.
     */
    public int iSprCop = 0;
    public int idSpr = 0;
    /**
     * Sprite id now shown; it picks the frame's size and offset and its state.
     */
    public int idsprot = 0;
    /**
     * Which of the three rows is being typed; boxTexto sets at most one of them.
     */
    public boolean img_activ = false;
    public boolean img_activ2 = false;
    public boolean img_activ3 = false;
    /**
     * Characters of the current row revealed so far.
     */
    public int nvecCar = 0;
    /**
     * Tells boxTexto to fetch ltex[npCuadr] into texteado before typing.
     */
    public boolean espota = false;
    public String texteado = "";
    /**
     * Page pause in progress; it ends after pausFin counts 80 frames.
     */
    public boolean espope = false;
    /**
     * Set when the sprite sequence reaches its last id. Together with all lines typed, it lets the
     * step restart its animation.
     */
    public boolean pero = true;
    public int velant = 0;
    /**
     * Set once a step has fully played; shows the hint, and makes the next reload keep the text
     * and sheets.
     */
    public boolean sprGridos = false;
    /**
     * Music starts on menu entry only while this is set.
     */
    public boolean cambios = false;
    public Player plr;
    public VolumeControl vc;
    /**
     * Cleared once the player is created, so the music is started at most once.
     */
    public boolean primaleta = true;
    /**
     * Index into stepInstructions; it moves with quefich.
     */
    public int numix = 0;

    /**
     * Only stores the midlet, goes full screen and asks for a paint. Assets load lazily in paint.
     */
    public MainCanvas(MidletGenerico midlet) {
        this.midini = midlet;
        this.setFullScreenMode(true);
        this.repaint();
    }

    /**
     * Draws the panel in nPanel, then advances the counters. Panel changes made here, such as
     * leaving the logo, show from the next paint.
     */
    public final void paint(Graphics graphics) {
        switch (this.nPanel) {
            case 0: {
                if (this.conEnt) {
                    System.gc();
                    // All loads share one try, so the first failure skips the rest and leaves
                    // those fields null.
                    try {
                        fuenteMenuGrande = new BitmapFont2("/comicsans_14_contorno_rc.png", BitmapFont2.alphabet, BitmapFont2.comicSans14Offsets);
                        new BitmapFont2("/arial_9_blanco_contorno_rc.png", BitmapFont2.alphabet, BitmapFont2.arial9OutlineOffsets);
                        fuentePeque = new BitmapFont2("/arial_9_blanco_rc.png", BitmapFont2.alphabet, BitmapFont2.arial9Offsets);
                        this.img_fondo = Image.createImage("/bg_inicio.png");
                        this.img_fondo2 = Image.createImage("/bg_menus.png");
                        new BitmapFont("/fuente_activa.png", activeFontWidths, (byte)0, (byte)17);
                        this.ringImage = Image.createImage("/anillo.png");
                        this.pencilImage = Image.createImage("/bolis2.png");
                        this.eraserImage = Image.createImage("/goma.png");
                        this.cheatSheetImage = Image.createImage("/chuleta.png");
                        this.rulerImage = Image.createImage("/regla2.png");
                        this.examImage = Image.createImage("/examen.png");
                    } catch (Exception exception) {
                    }
                    this.img_fondo.getWidth();
                    this.img_fondo.getHeight();
                    this.conEnt = false;
                    // These four application properties must exist and hold integers, or
                    // Integer.parseInt throws out of paint.
                    this.velSpr = Integer.parseInt(this.midini.getAppProperty("VelocSprites"));
                    this.velant = this.velSpr;
                    this.velTel = Integer.parseInt(this.midini.getAppProperty("VelocTexto"));
                    this.nPNGmax = Integer.parseInt(this.midini.getAppProperty("NumMaxPNGs"));
                    this.promax = Integer.parseInt(this.midini.getAppProperty("NumMaxSprites"));
                    new Random();
                }
                // Other draws narrow the clip, so each panel resets it to the full screen before
                // drawing.
                graphics.setClip(0, 0, 240, 320);
                // Anchor 20 is TOP|LEFT, so the image's corner sits at 0,0.
                graphics.drawImage(this.img_fondo, 0, 0, 20);
                // blinking hint: visible for the first half of every 20 frames
                if (this.coubot < 10) {
                    fuenteMenuGrande.drawCentered(graphics, TextTables.hintLabels[6][0], 290);
                    fuenteMenuGrande.drawCentered(graphics, TextTables.hintLabels[7][0], 300);
                }
                break;
            }
            case 1: {
                if (this.conEnt) {
                    System.gc();
                    try {
                        this.img_fondo2 = Image.createImage("/bg_menus.png");
                        this.img_botones = Image.createImage("/boton.png");
                        this.img_titulo = Image.createImage("/titulo.png");
                        this.img_alfombra = Image.createImage("/esterilla.png");
                        this.img_flecha_sube = Image.createImage("/flechaArriba.png");
                        this.img_flecha_baja = Image.createImage("/flechaAbajo.png");
                        this.img_alfombra3 = Image.createImage("/esterilla3.png");
                        this.img_ok = Image.createImage("/ok.png");
                        this.img_salir = Image.createImage("/salir.png");
                        // Music starts only when cambios is set, and only once because of
                        // primaleta. A loop count of -1 repeats it without end, and level 20 is on
                        // VolumeControl's 0 to 100 scale.
                        if (this.cambios && this.primaleta) {
                            this.plr = Manager.createPlayer(this.getClass().getResourceAsStream("/musica.midi"), "audio/midi");
                            this.plr.setLoopCount(-1);
                            this.plr.start();
                            this.vc = (VolumeControl)this.plr.getControl("VolumeControl");
                            this.vc.setLevel(20);
                            this.primaleta = false;
                        }
                    } catch (Exception exception) {
                    }
                    // Sizes are cached for static_botones and the mat layout below.
                    this.conAval = 0;
                    this.anchbot = this.img_botones.getWidth();
                    this.altbot = this.img_botones.getHeight();
                    this.altalfom = this.img_alfombra.getHeight();
                    this.anchok = this.img_ok.getWidth();
                    this.altok = this.img_ok.getHeight();
                    this.anchsal = this.img_salir.getWidth();
                    this.altsal = this.img_salir.getHeight();
                    this.conEnt = false;
                }
                graphics.setClip(0, 0, 240, 320);
                // the mat slides down and back up when the selected option changes
                if (this.desce && (this.deshora += 5) > 19) {
                    this.deshora = 19;
                    this.desce = false;
                    this.sube = true;
                }
                // Trace: deshora goes 5, 10, 15, then hits 20 and is clamped to 19 while sube
                // takes over in the same paint, giving 14, 9, 4, then -1 clamped to 0, seven
                // paints in all.
                if (this.sube && (this.deshora -= 5) < 0) {
                    this.deshora = 0;
                    this.sube = false;
                }
                // Layers, back to front: backdrop, props, exam image, title, mat.
                static_fondo(graphics, this.img_fondo2);
                this.drawProps(graphics);
                this.drawExam(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.img_titulo, 0, 0, 20);
                // The clip is deshora pixels shorter than the mat, so its bottom part is hidden,
                // and the black line below marks the cut edge.
                graphics.setClip(0, 320 - this.altbot - 4 - this.altalfom, 240, this.altalfom - this.deshora);
                graphics.drawImage(this.img_alfombra, 0, 320 - this.altbot - 4 - this.altalfom, 20);
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawLine(0, 320 - this.altbot - 4 - this.deshora, 240, 320 - this.altbot - 4 - this.deshora);
                // The option label shows only while the mat is still.
                if (!this.desce && !this.sube) {
                    fuenteMenuGrande.drawCentered(graphics, TextTables.sectionNames[this.opcTitulo][0], 266);
                }
                // 0 puts the exit icon on the right button.
                static_botones(graphics, 0);
                static_flechas(graphics);
                break;
            }
            case 2: {
                if (this.conEnt) {
                    System.gc();
                    try {
                        this.img_alfombra2 = Image.createImage("/esterilla2.png");
                        // One slot per sheet number; load_mysprites fills them.
                        this.img_sprites = new Image[this.nPNGmax];
                        fuenteCuerpo = new BitmapFont("/arial.png", arialWidths, (byte)1, (byte)14);
                        fuentePeque = new BitmapFont2("/arial_9_blanco_rc.png", BitmapFont2.alphabet, BitmapFont2.arial9Offsets);
                        this.img_flecha_der = Image.createImage("/flechaDer.png");
                        this.img_flecha_izq = Image.createImage("/flechaIzq.png");
                        this.img_volver = Image.createImage("/volver.png");
                        this.img_alfombra3 = Image.createImage("/esterilla3.png");
                    } catch (Exception exception) {
                    }
                    this.quefich = 0;
                    this.conEnt = false;
                    this.textoFin = this.readTextFile("/fichero_0.txt");
                    // getPoints must run before the loop below. It takes the first piece as the
                    // table header, so vecproce starts with the first step.
                    this.tkFile = new Tokenizer(this.textoFin, "<");
                    this.vecproce = new Vector();
                    this.idsSpr = new Vector();
                    this.idsSprCopy = new Vector();
                    // The four per-id tables get promax * nPNGmax entries, spriteIndexes three
                    // times that, and objextr three times that many rows.
                    this.spriteStates = new int[this.promax * this.nPNGmax];
                    this.spriteIndexes = new int[this.promax * this.nPNGmax * 3];
                    this.spriteOffsets = new int[this.promax * this.nPNGmax][2];
                    this.spriteSizes = new int[this.promax * this.nPNGmax][2];
                    this.objextr = new int[this.promax * this.nPNGmax * 3][2];
                    this.getPoints(this.spriteStates, this.spriteIndexes, this.spriteOffsets, this.spriteSizes);
                    this.elTok = this.tkFile.nextToken();
                    // The loop relies on nextToken returning null once the text is used up.
                    while (this.elTok != null) {
                        this.vecproce.addElement(this.elTok);
                        this.elTok = this.tkFile.nextToken();
                    }
                    // For the first step the id list runs from after the first '/' to the first
                    // '>'. Reloads take it from the token's start instead.
                    this.spriteIdsText = this.vecproce.elementAt(this.quefich).toString().substring(this.vecproce.elementAt(this.quefich).toString().indexOf("/") + 1, this.vecproce.elementAt(this.quefich).toString().indexOf(">"));
                    this.iSprCop = 0;
                    this.getPunts();
                    this.getObj();
                    // Here both bounds are measured in the whole file text: from just past its
                    // first ']' to the '<' searched from two places after its first '>'.
                    this.desdeaqui = this.textoFin.indexOf("]") + 1;
                    this.hastaaqui = this.textoFin.indexOf("<", this.textoFin.indexOf(">") + 2);
                    this.aviso = TextTables.stepInstructions[this.numix];
                    // Wrapped to 135 pixels with the small font; boxTexto types these lines.
                    this.ltex = fuentePeque.wrapText(this.aviso, 135);
                    this.npCuadr = 0;
                    // Loads each sheet the sequence needs; repeated numbers load once.
                    for (int i = 0; i < this.idsSprCopy.size(); ++i) {
                        this.load_mysprites(Integer.parseInt((String)this.idsSprCopy.elementAt(i)));
                    }
                    this.img_activ = false;
                    this.img_activ2 = false;
                    this.img_activ3 = false;
                    this.lineaA = "";
                    this.lineaB = "";
                    this.lineaC = "";
                    this.cotxan = 0;
                    this.nvecCar = 0;
                    this.conAval = 0;
                    this.char_bool = true;
                    this.repFich = false;
                    this.pero = true;
                    this.velant = this.velSpr;
                    this.sprGridos = false;
                    this.espope = false;
                    this.ptiA = 0;
                    // The step opens behind its description panel; on entry that is always
                    // toolDescriptions[0][0], and doAction picks later ones by quefich.
                    this.showingPanel = true;
                    this.litext = fuentePeque.wrapText(TextTables.toolDescriptions[0][0], 170);
                    this.stPan = (short)this.litext.length;
                    this.linPag = 0;
                }
                // Set by doAction on a step change or replay, or by boxTexto when a step finishes.
                // getPunts also restarts the sequence at position 0.
                if (this.repFich) {
                    this.spriteIdsText = this.vecproce.elementAt(this.quefich).toString().substring(0, this.vecproce.elementAt(this.quefich).toString().indexOf(">"));
                    this.getPunts();
                    this.getObj();
                    // A finished step only replays its sprites with the sheets it has. Otherwise
                    // all sheets are dropped and reloaded, and the typing starts over as on entry.
                    if (!this.sprGridos) {
                        this.char_bool = true;
                        this.ptiA = 0;
                        for (int i = 0; i < this.img_sprites.length; ++i) {
                            if (this.img_sprites[i] == null) continue;
                            this.img_sprites[i] = null;
                        }
                        this.desdeaqui = this.vecproce.elementAt(this.quefich).toString().indexOf("]", 0) + 1;
                        this.hastaaqui = this.vecproce.elementAt(this.quefich).toString().length();
                        // Within the step's token, hastaaqui loses its last character when a '&'
                        // appears two or more places past desdeaqui.
                        if (this.vecproce.elementAt(this.quefich).toString().indexOf("&", this.desdeaqui + 2) != -1) {
                            --this.hastaaqui;
                        }
                        this.aviso = TextTables.stepInstructions[this.numix];
                        this.ltex = fuentePeque.wrapText(this.aviso, 135);
                        this.npCuadr = 0;
                        for (int i = 0; i < this.idsSprCopy.size(); ++i) {
                            this.load_mysprites(Integer.parseInt((String)this.idsSprCopy.elementAt(i)));
                        }
                        this.espope = false;
                        this.img_activ = false;
                        this.img_activ2 = false;
                        this.img_activ3 = false;
                        this.cotxan = 0;
                        this.nvecCar = 0;
                        this.lineaA = "";
                        this.lineaB = "";
                        this.lineaC = "";
                        this.char_bool = true;
                    }
                    this.repFich = false;
                }
                // While the panel is up the viewer is not drawn, and neither the sprites nor the
                // typing advance.
                if (this.showingPanel) {
                    graphics.setClip(0, 0, 240, 320);
                    static_fondo(graphics, this.img_fondo2);
                    // Only the growing mat shows until doWipe reports that it covers the screen.
                    if (doWipe(graphics, 112, 148)) {
                        graphics.setClip(0, 0, 240, 320);
                        // Label plus the 1-based step number.
                        fuenteMenuGrande.drawCentered(graphics, TextTables.hintLabels[5][0] + " " + (this.quefich + 1), 104);
                        int line = -1;
                        for (int i = 0; line < this.stPan - 1 && i < 6; ++i) {
                            line = this.linPag * 6 + i;
                            fuentePeque.drawText(graphics, this.litext[line], 35, 125 + fuentePeque.lineHeight * i);
                        }
                    }
                    // Holds the sprite timer at the start of its cycle while the panel shows.
                    this.concic = 0;
                    break;
                }
                // Once per velant paints the sequence moves to its next id. On the last id it
                // stays there and sets pero on each later tick.
                if (this.concic == this.velant - 1) {
                    if (this.iSprCop < this.idsSprCopy.size() - 1) {
                        this.idsprot = Integer.parseInt((String)this.idsSprCopy.elementAt(++this.iSprCop));
                    } else if (this.iSprCop == this.idsSprCopy.size() - 1) {
                        this.pero = true;
                    }
                }
                // nvecCar only grows here; boxTexto zeroes it when a row or page ends.
                if (this.cotxan == this.velTel - 1) {
                    ++this.nvecCar;
                }
                graphics.setClip(0, 0, 240, 320);
                static_fondo(graphics, this.img_fondo2);
                // Sheet from spriteIndexes[iSprCop], frame size, offset and state from idsprot,
                // and position from row iSprCop of objextr.
                this.drawSprite(graphics, this.img_sprites[this.spriteIndexes[this.iSprCop]], this.idsprot, this.iSprCop, this.spriteOffsets, this.spriteSizes, this.objextr);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.img_titulo, 0, 0, 20);
                // Anchor 36 is BOTTOM|LEFT, so the mat rests on the screen's bottom edge.
                graphics.drawImage(this.img_alfombra2, 0, 320, 36);
                this.boxTexto(graphics);
                graphics.drawImage(this.img_flecha_izq, 5, 320 - this.altvol - 28, 36);
                // Anchor 40 is BOTTOM|RIGHT, so the right arrow and the back icon sit against the
                // right edge.
                graphics.drawImage(this.img_flecha_der, 233, 320 - this.altvol - 28, 40);
                graphics.drawImage(this.img_volver, 239, 318, 40);
                break;
            }
            case 3: {
                if (this.conEnt) {
                    System.gc();
                    this.conEnt = false;
                    try {
                        this.img_alfombra3 = Image.createImage("/esterilla3.png");
                        this.img_volver = Image.createImage("/volver.png");
                        fuenteCuerpo = new BitmapFont("/arial.png", arialWidths, (byte)1, (byte)14);
                        fuentePeque = new BitmapFont2("/arial_9_blanco_rc.png", BitmapFont2.alphabet, BitmapFont2.arial9Offsets);
                    } catch (Exception exception) {
                    }
                    this.ptiA = 0;
                    this.ptiB = 0;
                    // Cached for the back icon's place in static_botones.
                    this.anchvol = this.img_volver.getWidth();
                    this.altvol = this.img_volver.getHeight();
                }
                graphics.setClip(0, 0, 240, 320);
                static_fondo(graphics, this.img_fondo2);
                static_botones(graphics, 1);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.img_titulo, 0, 0, 20);
                // After a key sets grandab, the closing wipe runs. When it ends, the page's assets
                // are dropped and the menu loads on the next paint.
                if (this.grandab) {
                    if (doWipe2(graphics, 17, 40, this.img_alfombra3)) {
                        this.grandab = false;
                        this.conEnt = true;
                        this.nPanel = 1;
                        this.img_alfombra3 = null;
                        this.img_volver = null;
                        fuentePeque = null;
                        fuenteCuerpo = null;
                    }
                    break;
                }
                // The text appears only once the opening wipe covers 240x310.
                if (doWipe(graphics, 112, 148)) {
                    fuenteMenuGrande.drawCentered(graphics, TextTables.sectionNames[2][0], 104);
                    fuenteCuerpo.drawCentered(graphics, TextTables.creditsTable[0][0], 125);
                    fuentePeque.drawCentered(graphics, TextTables.creditsTable[0][1], 135);
                    fuenteCuerpo.drawCentered(graphics, TextTables.creditsTable[0][2], 147);
                    fuenteCuerpo.drawCentered(graphics, TextTables.creditsTable[0][3], 159);
                    fuentePeque.drawCentered(graphics, TextTables.creditsTable[0][4], 171);
                    fuentePeque.drawCentered(graphics, TextTables.creditsTable[0][5], 183);
                    fuenteCuerpo.drawCentered(graphics, TextTables.creditsTable[0][6], 200);
                    graphics.setClip(0, 0, 240, 320);
                }
                break;
            }
            case 4: {
                if (this.conEnt) {
                    System.gc();
                    try {
                        this.img_alfombra3 = Image.createImage("/esterilla3.png");
                        this.img_volver = Image.createImage("/volver.png");
                        fuenteCuerpo = new BitmapFont("/arial.png", arialWidths, (byte)1, (byte)10);
                        fuentePeque = new BitmapFont2("/arial_9_blanco_rc.png", BitmapFont2.alphabet, BitmapFont2.arial9Offsets);
                        this.img_flecha_sube = Image.createImage("/flechaArriba.png");
                        this.img_flecha_baja = Image.createImage("/flechaAbajo.png");
                    } catch (Exception exception) {
                    }
                    this.elTxt = fuentePeque.wrapText(TextTables.introText[0], 170);
                    this.tamTexto = (short)this.elTxt.length;
                    this.chop = (byte)((this.elTxt.length - 1) / 6);
                    this.opcPag = 0;
                    this.ptiA = 0;
                    this.ptiB = 0;
                    this.anchvol = this.img_volver.getWidth();
                    this.altvol = this.img_volver.getHeight();
                    this.conEnt = false;
                }
                graphics.setClip(0, 0, 240, 320);
                static_fondo(graphics, this.img_fondo2);
                static_botones(graphics, 1);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(this.img_titulo, 0, 0, 20);
                if (this.grandab) {
                    if (doWipe2(graphics, 17, 40, this.img_alfombra3)) {
                        this.grandab = false;
                        this.img_alfombra3 = null;
                        this.nPanel = 1;
                        this.conEnt = true;
                        this.elTxt = null;
                        this.img_volver = null;
                        fuenteCuerpo = null;
                        fuentePeque = null;
                    }
                    break;
                }
                if (!doWipe(graphics, 112, 148)) break;
                graphics.setClip(0, 0, 240, 320);
                fuenteMenuGrande.drawCentered(graphics, TextTables.sectionNames[1][0], 104);
                int off = -1;
                // Same paging rule as the viewer's panel, with opcPag as the page.
                for (int i = 0; off < this.tamTexto - 1 && i < 6; ++i) {
                    off = this.opcPag * 6 + i;
                    fuentePeque.drawText(graphics, this.elTxt[off], 35, 127 + fuentePeque.lineHeight * i);
                }
                graphics.setClip(0, 0, 240, 320);
                // No arrows when everything fits on one page; the first page shows only the down
                // arrow, the last only the up arrow, and middle pages both.
                if (this.chop != 0) {
                    if (this.opcPag == 0) {
                        // Arrows sit at x 203; the down arrow's top is at 160 plus half the mat's
                        // height minus 9, and the up arrow 8 pixels higher.
                        putImg(graphics, this.img_flecha_baja, 203, 160 + (this.img_alfombra3.getHeight() >> 1) - 9);
                        break;
                    }
                    if (this.opcPag == this.chop) {
                        putImg(graphics, this.img_flecha_sube, 203, 160 + (this.img_alfombra3.getHeight() >> 1) - 17);
                        break;
                    }
                    putImg(graphics, this.img_flecha_baja, 203, 160 + (this.img_alfombra3.getHeight() >> 1) - 9);
                    putImg(graphics, this.img_flecha_sube, 203, 160 + (this.img_alfombra3.getHeight() >> 1) - 17);
                }
                break;
            }
            case 6: {
                if (this.conEnt) {
                    System.gc();
                    try {
                        this.img_tituloj = Image.createImage("/logoZed.png");
                    } catch (Exception exception) {
                    }
                    this.concicAnim = 0;
                    this.conEnt = false;
                    this.ciclosLogo = 0;
                }
                // x = 120 - width / 8 centres one quarter-width frame on the screen.
                drawLogo(graphics, 120 - this.img_tituloj.getWidth() / 8, 160 - this.img_tituloj.getHeight() / 2, this.concicAnim);
                // Each new frame shows from the next paint, so frame 0 covers ciclosLogo 0 to 10,
                // frames 1 and 2 ten paints each, and frame 3 holds from 31 to 79.
                if (this.ciclosLogo == 10) {
                    this.concicAnim = 1;
                } else if (this.ciclosLogo == 20) {
                    this.concicAnim = 2;
                } else if (this.ciclosLogo == 30) {
                    this.concicAnim = 3;
                }
                // The logo image is dropped, and the start screen loads on the next paint.
                if (this.ciclosLogo == 79) {
                    this.conEnt = true;
                    this.img_tituloj = null;
                    this.nPanel = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Every paint advances all five counters, whatever the panel, and wraps them: concic at
        // velant, conAval at 3, coubot at 20, cotxan at velTel, ciclosLogo at 80.
        ++this.concic;
        ++this.conAval;
        ++this.coubot;
        ++this.ciclosLogo;
        ++this.cotxan;
        if (this.concic >= this.velant) {
            this.concic = 0;
        }
        if (this.coubot >= 20) {
            this.coubot = 0;
        }
        if (this.conAval >= 3) {
            this.conAval = 0;
        }
        if (this.cotxan >= this.velTel) {
            this.cotxan = 0;
        }
        if (this.ciclosLogo == 80) {
            this.ciclosLogo = 0;
        }
    }

    /**
     * Draws the backdrop, then one frame cut from a sheet. It clips to the size of spriteId at
     * positions[positionRow], and shifts the sheet left and up by the id's offset. Example:
     * offset (40,0), size (30,50) and position (100,120) clip to 100,120 at 30x50 and draw at
     * 60,120, so sheet columns 40 to 69 show. A state of 2 or more draws all props instead of the
     * step's backdrop.
     */
    private void drawSprite(Graphics graphics, Image sheet, int spriteId, int positionRow, int[][] offsets, int[][] sizes, int[][] positions) {
        if (this.spriteStates[spriteId] >= 2) {
            this.drawProps(graphics);
        } else {
            // The backdrop gets the same sheet paint chose, looked up again from the fields.
            this.drawSpriteForLevel(graphics, this.img_sprites[this.spriteIndexes[this.iSprCop]]);
        }
        int x = positions[positionRow][0];
        int y = positions[positionRow][1];
        graphics.setClip(x, y, sizes[spriteId][0], sizes[spriteId][1]);
        graphics.drawImage(sheet, x - offsets[spriteId][0], y - offsets[spriteId][1], 20);
    }

    // Types the instruction text into three lines; a line ending in '#' holds the box for 80 frames.
    private void boxTexto(Graphics graphics) {
        // With npCuadr at 0 the heading is ltex[0], and typing starts at ltex[1].
        if (this.char_bool) {
            this.chaset_sombra = this.ltex[this.npCuadr == 0 ? this.npCuadr : this.npCuadr - 1];
            ++this.npCuadr;
            this.espota = true;
            this.img_activ = true;
            this.char_bool = false;
        }
        // Row A shows the prefix of texteado up to nvecCar. At the end, a trailing '#' starts the
        // page pause, and the '#' never shows because the prefix stopped one short of it;
        // otherwise the full row is kept and typing moves to row B.
        if (this.npCuadr < this.ltex.length && this.img_activ) {
            if (this.espota) {
                this.texteado = this.ltex[this.npCuadr];
                this.espota = false;
            }
            // Lines typed here must not be empty: with nvecCar at 0, an empty line falls to the
            // '#' check and charAt(-1) throws.
            if (this.texteado.length() != 0 && this.nvecCar < this.texteado.length()) {
                this.lineaA = this.texteado.substring(0, this.nvecCar);
            } else if (this.nvecCar == this.texteado.length()) {
                if (this.texteado.charAt(this.nvecCar - 1) == '#') {
                    this.espope = true;
                } else {
                    this.lineaA = this.texteado.substring(0, this.nvecCar);
                    this.img_activ = false;
                    this.img_activ2 = true;
                    this.espota = true;
                    this.nvecCar = 0;
                }
                ++this.npCuadr;
            }
        }
        // Row B keeps the same rules and hands over to row C.
        if (this.npCuadr < this.ltex.length && this.img_activ2) {
            if (this.espota) {
                this.texteado = this.ltex[this.npCuadr];
                this.espota = false;
            }
            if (this.texteado.length() != 0 && this.nvecCar < this.texteado.length()) {
                this.lineaB = this.texteado.substring(0, this.nvecCar);
            } else if (this.nvecCar == this.texteado.length()) {
                if (this.texteado.charAt(this.nvecCar - 1) == '#') {
                    this.espope = true;
                } else {
                    this.lineaB = this.texteado.substring(0, this.nvecCar);
                    this.img_activ2 = false;
                    this.img_activ3 = true;
                    this.espota = true;
                    this.nvecCar = 0;
                }
                ++this.npCuadr;
            }
        }
        // Row C always ends the page: its text is kept unless it ends in '#', and the pause starts
        // either way.
        if (this.npCuadr < this.ltex.length && this.img_activ3) {
            if (this.espota) {
                this.texteado = this.ltex[this.npCuadr];
                this.espota = false;
            }
            if (this.texteado.length() != 0 && this.nvecCar < this.texteado.length()) {
                this.lineaC = this.texteado.substring(0, this.nvecCar);
            } else if (this.nvecCar == this.texteado.length()) {
                if (this.texteado.charAt(this.nvecCar - 1) != '#') {
                    this.lineaC = this.texteado.substring(0, this.nvecCar);
                }
                this.espope = true;
                ++this.npCuadr;
            }
        }
        // After 80 paused frames the box clears and typing resumes on row A with ltex[npCuadr].
        if (this.espope && ++this.pausFin == 80) {
            this.espope = false;
            this.pausFin = 0;
            this.img_activ3 = false;
            this.img_activ2 = false;
            this.img_activ = true;
            this.espota = true;
            this.lineaA = "";
            this.lineaB = "";
            this.lineaC = "";
            this.nvecCar = 0;
            // All lines are used and the sequence has reached its last id, so the step is marked
            // played and repFich makes paint re-parse the ids. The animation then replays while
            // the text stays done. Clearing pero means this needs the sequence to finish again.
            if (this.npCuadr >= this.ltex.length && this.pero) {
                this.lineaA = "";
                this.lineaB = "";
                this.velant = this.velSpr;
                this.repFich = true;
                this.sprGridos = true;
                this.idsSprCopy.removeAllElements();
                this.pero = false;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Heading in the large font, lower-cased, above the rows at y 263, 275 and 287.
        fuenteMenuGrande.drawCentered(graphics, this.chaset_sombra.toLowerCase(), 242);
        fuentePeque.drawText(graphics, this.lineaA, 57, 263);
        fuentePeque.drawText(graphics, this.lineaB, 57, 275);
        fuentePeque.drawText(graphics, this.lineaC, 57, 287);
        // The played-step hint is drawn on row B's line.
        if (this.sprGridos) {
            fuentePeque.drawCentered(graphics, TextTables.hintLabels[1][0], 275);
        }
    }

    /**
     * Maps spriteId to a sheet number through spriteIndexes and loads /sprite_<number>.png at
     * most once per step. idsSpr records the loaded numbers as strings, and the number must be
     * below nPNGmax. A failed load is still recorded, so that slot stays null with no retry.
     */
    private void load_mysprites(int spriteId) {
        this.idSpr = this.spriteIndexes[spriteId];
        boolean notLoaded = true;
        for (int i = 0; i < this.idsSpr.size(); ++i) {
            if (this.idSpr != Integer.parseInt(this.idsSpr.elementAt(i).toString())) continue;
            notLoaded = false;
        }
        if (notLoaded) {
            try {
                this.img_sprites[this.idSpr] = Image.createImage("/sprite_" + this.idSpr + ".png");
            } catch (Exception exception) {
            }
            this.idsSpr.addElement(String.valueOf(this.idSpr));
        }
    }

    /**
     * The logo image is a strip of four equal frames side by side. The clip shows one quarter, and
     * the image moves left by frame quarters. Example: width 400 and frame 2 draw at x - 200 with
     * a 100-wide clip. Callers pass x = 120 - width / 8 so one frame is centred on the 240-wide
     * screen.
     */
    private void drawLogo(Graphics graphics, int x, int y, int frame) {
        // Clears the whole screen to one fill colour before clipping to the frame.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(10079232);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(x, y, this.img_tituloj.getWidth() / 4, this.img_tituloj.getHeight());
        graphics.drawImage(this.img_tituloj, x - this.img_tituloj.getWidth() * frame / 4, y, 20);
    }

    /**
     * Opening wipe: a 17x17 clip at (x, y) grows 8 pixels on every side per frame, with the mat
     * image drawn into it. It reports true once the clip is at least 240 wide and 310 high. From
     * (112, 148) that takes 19 growth steps (17 + 19 * 16 = 321). ptiA keeps its last value and is
     * zeroed when a panel's assets load or a step reloads.
     */
    private boolean doWipe(Graphics graphics, int x, int y) {
        // Both sides grow by the same 8 pixels, so the clip's centre stays at x + 8.5, y + 8.5;
        // from (112, 148) that is 120.5, 156.5.
        graphics.setClip(x - this.ptiA * 8, y - this.ptiA * 8, 17 + this.ptiA * 8 * 2, 17 + this.ptiA * 8 * 2);
        // The mat is centred on the screen; only its clipped part shows.
        static_fondo(graphics, this.img_alfombra3);
        if (graphics.getClipWidth() >= 240 && graphics.getClipHeight() >= 310) {
            return true;
        }
        ++this.ptiA;
        return false;
    }

    /**
     * Closing wipe: the clip starts at the image's size, placed at (x, y), and loses 8 pixels on
     * every side per frame. It reports true only when both width and height read back as 0 or
     * less, so the larger side decides. A 280-high image needs 18 steps (280 - 18 * 16 < 0).
     */
    private boolean doWipe2(Graphics graphics, int x, int y, Image image) {
        // Shrinks toward the centre of an image-sized box placed at (x, y); once the clip is empty
        // nothing of the mat draws.
        graphics.setClip(x + this.ptiB * 8, y + this.ptiB * 8, image.getWidth() - this.ptiB * 8 * 2, image.getHeight() - this.ptiB * 8 * 2);
        static_fondo(graphics, image);
        if (graphics.getClipWidth() <= 0 && graphics.getClipHeight() <= 0) {
            return true;
        }
        ++this.ptiB;
        return false;
    }

    /**
     * The up arrow at y 253 and the down arrow at y 293 bracket the option label drawn at 266.
     */
    private void static_flechas(Graphics graphics) {
        static_coords(graphics, this.img_flecha_sube, 253);
        static_coords(graphics, this.img_flecha_baja, 293);
    }

    /**
     * Button images sit in both bottom corners, 3 pixels past the screen edges. icon 0 shows the
     * exit icon on the right one; any other value shows the back icon.
     */
    private void static_botones(Graphics graphics, int icon) {
        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the two buttons meet the bottom
        // corners.
        graphics.drawImage(this.img_botones, -3, 320, 36);
        graphics.drawImage(this.img_botones, 243, 320, 40);
        // The ok icon's right edge lands at x anchbot / 2, vertically centred on the button and 2
        // pixels lower.
        graphics.drawImage(this.img_ok, this.anchbot / 2 - this.anchok, 320 - this.altbot / 2 - this.altok / 2 + 2, 20);
        if (icon == 0) {
            // Exit icon centred on x 240 - anchbot / 2, the right button's middle.
            graphics.drawImage(this.img_salir, 240 - this.anchbot / 2 - this.anchsal / 2, 320 - this.altbot / 2 - this.altsal / 2 + 2, 20);
        } else {
            graphics.drawImage(this.img_volver, 241 - this.anchbot / 2 - this.anchvol / 2, 320 - this.altbot / 2 + 2 - this.altvol / 2, 20);
        }
    }

    /**
     * Centres the image horizontally on x 120, with its top at y.
     */
    private static void static_coords(Graphics graphics, Image image, int y) {
        graphics.drawImage(image, 120 - image.getWidth() / 2, y, 20);
    }

    private static void putImg(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, x, y, 20);
    }

    /**
     * Reads one byte at a time and widens each byte to one char, so there is no charset decoding:
     * byte values 0 to 255 become chars of the same code. Returns null when a read fails, and also
     * for an absent resource, since getResourceAsStream then gives null and the read throws inside
     * the try.
     */
    private String readTextFile(String arquivo) {
        InputStream inputStream = this.getClass().getResourceAsStream(arquivo);
        StringBuffer stringBuffer = new StringBuffer();
        try {
            int value;
            while ((value = inputStream.read()) != -1) {
                stringBuffer.append((char)value);
            }
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception exception) {
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Centres the image on 120,160, the middle of the screen; larger images spill past the edges.
     */
    private static void static_fondo(Graphics graphics, Image image) {
        graphics.drawImage(image, 120 - image.getWidth() / 2, 160 - image.getHeight() / 2, 20);
    }

    /**
     * repaint only asks for a paint, so the 20 ms sleep bounds how often paint runs, not exactly
     * when. Exceptions are ignored and the loop goes on until midini.finished is set.
     */
    public final void run() {
        while (!this.midini.finished) {
            try {
                this.repaint();
                Thread.sleep(20L);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * The start screen takes any key as action 0. Elsewhere, codes 6 and 7 of either sign give
     * actions 0 and 1, and other keys go through getGameAction: UP 4, LEFT 2, RIGHT 3, DOWN 5,
     * FIRE 0.
     */
    public final void keyPressed(int keyCode) {
        if (this.nPanel == 0) {
            this.doAction((byte)0);
            return;
        }
        switch (Math.abs(keyCode)) {
            case 6: {
                this.doAction((byte)0);
                break;
            }
            case 7: {
                this.doAction((byte)1);
                break;
            }
            default: {
                // KEY_NUM0 to KEY_NUM9 equal the ASCII digits, so number keys are dropped before
                // getGameAction can map them to directions.
                if (Character.isDigit((char)keyCode)) break;
                switch (this.getGameAction(keyCode)) {
                    case UP: {
                        this.doAction((byte)4);
                        break;
                    }
                    case LEFT: {
                        this.doAction((byte)2);
                        break;
                    }
                    case RIGHT: {
                        this.doAction((byte)3);
                        break;
                    }
                    case DOWN: {
                        this.doAction((byte)5);
                        break;
                    }
                    case FIRE: {
                        this.doAction((byte)0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Panel switches drop the outgoing images and set conEnt so paint loads the next panel's
     * assets; panel 0 treats every code alike.
     */
    private void doAction(byte action) {
        switch (this.nPanel) {
            case 0: {
                this.img_fondo = null;
                this.nPanel = 1;
                this.conEnt = true;
                break;
            }
            case 1: {
                // Selecting is ignored while the mat moves, but up and down still change the
                // option.
                if (action == 0 && !this.sube && !this.desce) {
                    switch (this.opcTitulo) {
                        case 0: {
                            this.img_flecha_baja = null;
                            this.img_flecha_sube = null;
                            this.img_alfombra = null;
                            this.img_botones = null;
                            this.img_ok = null;
                            this.img_salir = null;
                            // The viewer starts at instruction 0; quefich is reset when it loads.
                            this.numix = 0;
                            this.nPanel = 2;
                            break;
                        }
                        // Panels 3 and 4 draw the buttons through static_botones, so img_botones
                        // and img_ok are kept here; the viewer does not draw them, so option 0
                        // drops them.
                        case 1: {
                            this.img_flecha_baja = null;
                            this.img_flecha_sube = null;
                            this.img_alfombra = null;
                            this.nPanel = 4;
                            break;
                        }
                        case 2: {
                            this.img_flecha_baja = null;
                            this.img_flecha_sube = null;
                            this.img_alfombra = null;
                            this.nPanel = 3;
                            break;
                        }
                        case 3: {
                            this.quitMidlet();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Set for every selection, option 3 included.
                    this.conEnt = true;
                } else if (action == 1) {
                    this.quitMidlet();
                } else if (action == 4) {
                    // A move starts the mat drop unless it is already rising; a drop in progress
                    // just continues.
                    --this.opcTitulo;
                    if (!this.sube) {
                        this.desce = true;
                    }
                } else if (action == 5) {
                    ++this.opcTitulo;
                    if (!this.sube) {
                        this.desce = true;
                    }
                }
                // Java's % keeps the sign, so 0 - 1 gives -1, which becomes 3, and 3 + 1 gives 4 %
                // 4 = 0.
                this.opcTitulo = (byte)(this.opcTitulo % 4);
                if (this.opcTitulo < 0) {
                    this.opcTitulo = 3;
                }
                break;
            }
            case 2: {
                // Left closes the panel if it is open. Otherwise it replays the current step
                // behind a fresh panel, and the timer below decides whether to go back instead.
                if (action == 2) {
                    if (this.showingPanel) {
                        this.showingPanel = false;
                        break;
                    }
                    this.repFich = true;
                    this.showingPanel = true;
                    this.sprGridos = false;
                    this.velant = this.velSpr;
                    // a second press within 5 seconds goes back one step
                    if (this.sav_tiemp == 0L) {
                        this.saveTimestamp();
                    } else if (System.currentTimeMillis() - this.sav_tiemp < 5000L) {
                        // Step 0 has no step before it, so the viewer's assets are dropped and the
                        // menu loads.
                        if (this.quefich - 1 < 0) {
                            this.conEnt = true;
                            this.nPanel = 1;
                            fuenteCuerpo = null;
                            fuentePeque = null;
                            for (int i = 0; i < this.img_sprites.length; ++i) {
                                this.img_sprites[i] = null;
                            }
                            this.img_flecha_der = null;
                            this.img_flecha_izq = null;
                            this.img_volver = null;
                        } else {
                            --this.quefich;
                            --this.numix;
                            this.litext = fuentePeque.wrapText(TextTables.toolDescriptions[0][this.quefich], 170);
                            this.stPan = (short)this.litext.length;
                            this.linPag = 0;
                        }
                        this.sav_tiemp = 0L;
                    } else {
                        // Too late to pair with the earlier press, so this one becomes the new
                        // first press.
                        this.sav_tiemp = 0L;
                        this.saveTimestamp();
                    }
                    // Both lists are cleared so the reload re-parses the ids and reloads the
                    // sheets.
                    this.idsSprCopy.removeAllElements();
                    this.idsSpr.removeAllElements();
                    break;
                }
                // Right closes the panel if it is open; otherwise it moves to the next step, or to
                // the menu after the last one.
                if (action == 3) {
                    if (this.showingPanel) {
                        this.showingPanel = false;
                        break;
                    }
                    this.repFich = true;
                    this.showingPanel = true;
                    this.sprGridos = false;
                    this.velant = this.velSpr;
                    ++this.quefich;
                    ++this.numix;
                    this.idsSprCopy.removeAllElements();
                    this.idsSpr.removeAllElements();
                    // Equal only one past the last step, since quefich grows by one per press.
                    if (this.quefich == this.vecproce.size()) {
                        this.conEnt = true;
                        this.nPanel = 1;
                        fuenteCuerpo = null;
                        fuentePeque = null;
                        for (int i = 0; i < this.img_sprites.length; ++i) {
                            this.img_sprites[i] = null;
                        }
                        this.img_flecha_der = null;
                        this.img_flecha_izq = null;
                        this.img_volver = null;
                        break;
                    }
                    // The next step's panel text comes from toolDescriptions[0][quefich].
                    this.litext = fuentePeque.wrapText(TextTables.toolDescriptions[0][this.quefich], 170);
                    this.stPan = (short)this.litext.length;
                    this.linPag = 0;
                    break;
                }
                // Back returns to the menu and drops the fonts, the sheets and the viewer's
                // images.
                if (action == 1) {
                    this.conEnt = true;
                    this.nPanel = 1;
                    fuentePeque = null;
                    fuenteCuerpo = null;
                    for (int i = 0; i < this.img_sprites.length; ++i) {
                        this.img_sprites[i] = null;
                    }
                    this.img_flecha_der = null;
                    this.img_flecha_izq = null;
                    this.img_volver = null;
                    this.img_alfombra3 = null;
                    break;
                }
                // Any other code only closes the panel.
                if (!this.showingPanel) break;
                this.showingPanel = false;
                break;
            }
            case 3: {
                // Both ok and back start the closing wipe.
                if (action == 0) {
                    this.grandab = true;
                    break;
                }
                if (action != 1) break;
                this.grandab = true;
                break;
            }
            case 4: {
                if (action == 0) {
                    this.grandab = true;
                    break;
                }
                if (action == 1) {
                    this.img_flecha_sube = null;
                    this.img_flecha_baja = null;
                    this.grandab = true;
                    break;
                }
                // Up and down page within 0..chop and stop at both ends; with one page nothing
                // moves.
                if (this.chop > 0) {
                    switch (action) {
                        case 4: {
                            if (this.opcPag == 0) break;
                            --this.opcPag;
                            break;
                        }
                        case 5: {
                            if (this.opcPag == this.chop) break;
                            ++this.opcPag;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void saveTimestamp() {
        this.sav_tiemp = System.currentTimeMillis();
    }

    private void quitMidlet() {
        // The player exists only when cambios is set and it could be created, so only then is it
        // stopped and closed.
        if (this.plr != null) {
            try {
                this.plr.stop();
            } catch (Exception exception) {
            }
            this.plr.close();
            this.plr = null;
        }
        // notifyDestroyed ends the MIDlet without the platform calling its destroyApp.
        this.midini.notifyDestroyed();
    }

    /**
     * Parses the header, the first piece of tkFile, which splits at ')' into six comma lists in
     * order: states, sheet numbers, x offsets, y offsets, widths, heights. Each list's first
     * character is skipped. Every value, the last included, must be followed by a comma, or
     * indexOf gives -1 and substring throws. Value k of a list goes to index k of its table.
     */
    private void getPoints(int[] states, int[] sheetIndexes, int[][] offsets, int[][] sizes) {
        Tokenizer lists = new Tokenizer(this.tkFile.nextToken(), ")");
        int entry = 0;
        String list = lists.nextToken();
        // Trace for _5,7, with its first character skipped: entry 0 reads from 1 to the comma at
        // 2, giving 5; i jumps to 2 and ++i gives 3, so entry 1 reads 3 to 4, giving 7; i becomes
        // 4, ++i gives 5, the length, and the loop ends.
        for (int i = 0; i < list.length(); ++i) {
            if (entry == 0) {
                states[entry] = Integer.parseInt(list.substring(i + 1, list.indexOf(",", i + 2)));
            } else {
                states[entry] = Integer.parseInt(list.substring(i, list.indexOf(",", i + 1)));
            }
            // Jumps to the comma that ends this value. The loop's ++i then lands on the next
            // value, and a final comma leaves i at the length, which ends the loop.
            i = list.indexOf(",", i + 1);
            ++entry;
        }
        list = lists.nextToken();
        entry = 0;
        for (int i = 0; i < list.length(); ++i) {
            if (entry == 0) {
                sheetIndexes[entry] = Integer.parseInt(list.substring(i + 1, list.indexOf(",", i + 2)));
            } else {
                sheetIndexes[entry] = Integer.parseInt(list.substring(i, list.indexOf(",", i + 1)));
            }
            i = list.indexOf(",", i + 1);
            ++entry;
        }
        list = lists.nextToken();
        // The x and y lists are taken together, then fill columns 0 and 1 of the same rows.
        String secondList = lists.nextToken();
        entry = 0;
        for (int i = 0; i < list.length(); ++i) {
            if (entry == 0) {
                offsets[entry][0] = Integer.parseInt(list.substring(i + 1, list.indexOf(",", i + 2)));
            } else {
                offsets[entry][0] = Integer.parseInt(list.substring(i, list.indexOf(",", i + 1)));
            }
            i = list.indexOf(",", i + 1);
            ++entry;
        }
        entry = 0;
        for (int i = 0; i < secondList.length(); ++i) {
            if (entry == 0) {
                offsets[entry][1] = Integer.parseInt(secondList.substring(i + 1, secondList.indexOf(",", i + 2)));
            } else {
                offsets[entry][1] = Integer.parseInt(secondList.substring(i, secondList.indexOf(",", i + 1)));
            }
            i = secondList.indexOf(",", i + 1);
            ++entry;
        }
        list = lists.nextToken();
        secondList = lists.nextToken();
        entry = 0;
        for (int i = 0; i < list.length(); ++i) {
            if (entry == 0) {
                sizes[entry][0] = Integer.parseInt(list.substring(i + 1, list.indexOf(",", i + 2)));
            } else {
                sizes[entry][0] = Integer.parseInt(list.substring(i, list.indexOf(",", i + 1)));
            }
            i = list.indexOf(",", i + 1);
            ++entry;
        }
        entry = 0;
        for (int i = 0; i < secondList.length(); ++i) {
            if (entry == 0) {
                sizes[entry][1] = Integer.parseInt(secondList.substring(i + 1, secondList.indexOf(",", i + 2)));
            } else {
                sizes[entry][1] = Integer.parseInt(secondList.substring(i, secondList.indexOf(",", i + 1)));
            }
            i = secondList.indexOf(",", i + 1);
            ++entry;
        }
    }

    /**
     * Reads the step's positions from its '[' up to its ']' as pairs x,y;. Row 0 skips the '[',
     * and every pair must end with ';'. Example [10,20;30,40; gives rows (10,20) and (30,40): row
     * 0 reads 1 to the comma at 3 and 4 to the ';' at 6, then i moves to 6 and ++i to 7 for row 1.
     */
    private void getObj() {
        this.objText = this.vecproce.elementAt(this.quefich).toString().substring(this.vecproce.elementAt(this.quefich).toString().indexOf("["), this.vecproce.elementAt(this.quefich).toString().indexOf("]"));
        int row = 0;
        for (int i = 0; i < this.objText.length(); ++i) {
            if (row == 0) {
                this.cuhilla = this.objText.indexOf(",", i + 1);
                this.objextr[row][0] = Integer.parseInt(this.objText.substring(i + 1, this.cuhilla));
                this.objextr[row][1] = Integer.parseInt(this.objText.substring(this.cuhilla + 1, this.objText.indexOf(";", i + 3)));
            } else {
                this.cuhilla = this.objText.indexOf(",", i + 1);
                this.objextr[row][0] = Integer.parseInt(this.objText.substring(i, this.cuhilla));
                this.objextr[row][1] = Integer.parseInt(this.objText.substring(this.cuhilla + 1, this.objText.indexOf(";", i + 3)));
            }
            i = this.objText.indexOf(";", i + 1);
            ++row;
        }
    }

    /**
     * Appends the step's ids to idsSprCopy, sets idsprot to the first and iSprCop back to 0. Each
     * id must be followed by a comma. Example 3,4,5,: i goes 0, 2 and 4, adding 3, 4 and 5, then
     * 6, the length, ends the loop.
     */
    private void getPunts() {
        this.iSprCop = 0;
        for (int i = 0; i < this.spriteIdsText.length(); i = this.spriteIdsText.indexOf(",", i + 1) + 1) {
            if (i == 0) {
                this.idsprot = Integer.parseInt(this.spriteIdsText.substring(i, this.spriteIdsText.indexOf(",", i + 1)));
            }
            this.idsSprCopy.addElement(this.spriteIdsText.substring(i, this.spriteIdsText.indexOf(",", i + 1)));
        }
    }

    /**
     * Five props at fixed top-left spots; the single draw helpers below use the same spots, so the
     * subsets in drawSpriteForLevel line up with this set.
     */
    private void drawProps(Graphics graphics) {
        graphics.drawImage(this.rulerImage, 3, 14, 20);
        graphics.drawImage(this.pencilImage, 79, 49, 20);
        graphics.drawImage(this.eraserImage, 199, 70, 20);
        graphics.drawImage(this.cheatSheetImage, 91, 66, 20);
        graphics.drawImage(this.ringImage, 138, 79, 20);
    }

    private void drawRuler(Graphics graphics) {
        graphics.drawImage(this.rulerImage, 3, 14, 20);
    }

    private void drawPencil(Graphics graphics) {
        graphics.drawImage(this.pencilImage, 79, 49, 20);
    }

    private void drawEraser(Graphics graphics) {
        graphics.drawImage(this.eraserImage, 199, 70, 20);
    }

    private void drawCheatSheet(Graphics graphics) {
        graphics.drawImage(this.cheatSheetImage, 91, 66, 20);
    }

    private void drawRing(Graphics graphics) {
        graphics.drawImage(this.ringImage, 138, 79, 20);
    }

    /**
     * Called only from the menu panel.
     */
    private void drawExam(Graphics graphics) {
        graphics.drawImage(this.examImage, 50, 110, 20);
    }

    /**
     * For steps 0 to 7, draws a fixed subset of props, then shows a fixed window of the sheet;
     * other step numbers draw nothing. Example for step 0: clip 65,116 at 77x66 with the sheet at
     * -83,-144 shows sheet columns 148 to 224 and rows 260 to 325.
     */
    private void drawSpriteForLevel(Graphics graphics, Image image) {
        switch (this.quefich) {
            case 0: {
                this.drawProps(graphics);
                graphics.setClip(65, 116, 77, 66);
                graphics.drawImage(image, -83, -144, 20);
                break;
            }
            case 1: {
                this.drawRuler(graphics);
                this.drawPencil(graphics);
                this.drawEraser(graphics);
                this.drawCheatSheet(graphics);
                graphics.setClip(88, 120, 39, 71);
                graphics.drawImage(image, 88, 60, 20);
                break;
            }
            case 2: {
                this.drawRing(graphics);
                this.drawPencil(graphics);
                this.drawEraser(graphics);
                this.drawCheatSheet(graphics);
                graphics.setClip(70, 127, 134, 76);
                graphics.drawImage(image, 31, 67, 20);
                break;
            }
            case 3: {
                this.drawRing(graphics);
                this.drawPencil(graphics);
                this.drawRuler(graphics);
                this.drawEraser(graphics);
                this.drawCheatSheet(graphics);
                graphics.setClip(83, 120, 97, 68);
                graphics.drawImage(image, 83, -16, 20);
                break;
            }
            case 4: {
                this.drawProps(graphics);
                graphics.setClip(76, 118, 93, 68);
                graphics.drawImage(image, -143, 67, 20);
                break;
            }
            case 5: {
                this.drawRing(graphics);
                this.drawPencil(graphics);
                this.drawRuler(graphics);
                this.drawCheatSheet(graphics);
                graphics.setClip(97, 116, 45, 83);
                graphics.drawImage(image, -76, 65, 20);
                break;
            }
            case 6: {
                this.drawProps(graphics);
                graphics.setClip(60, 112, 123, 54);
                graphics.drawImage(image, -92, -94, 20);
                break;
            }
            case 7: {
                this.drawProps(graphics);
                graphics.setClip(76, 117, 77, 115);
                graphics.drawImage(image, -149, -143, 20);
                break;
            }
            default: {
                break;
            }
        }
    }
}
