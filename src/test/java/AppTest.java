/*
 * Starts the MIDlet headless once per test, answers the sound question through the emulator's
 * display access, then steers MainCanvas with key codes and reads its fields. Synchronisation has
 * two parts: waitFor polls a condition on the canvas, and settle queues a callSerially marker so
 * all earlier events and paints have run before the test looks. pixel paints one extra frame
 * offscreen on the event thread. stopLoop sets finished after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the emulator starts it, and drives the
 * canvas with the emulator's key codes while its own run() loop paints the 20 ms frames.
 */
public class AppTest {
    /**
     * Negative codes as the emulator delivers them for the game and soft keys; job2 sends the
     * positive character code of '7' instead.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_OK = -6, SOFT_BACK = -7;

    /**
     * Null until answer runs; every test has its own instance, so stopLoop must check for null.
     */
    private MidletGenerico midlet;
    private MainCanvas canvas;
    private DisplayAccess display;

    /** Starts the MIDlet as the emulator does and answers the sound question. */
    private void answer(boolean sound) throws Exception {
        // Loading with the system class loader lets the casts below, and the static fonts read in
        // later tests, refer to the same classes as the test's own.
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "shpargalki.jad", "MidletGenerico"});
        // The Form shows once startApp has run for this MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MidletGenerico
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Form);
        midlet = (MidletGenerico) MIDletBridge.getCurrentMIDlet();
        Form question = (Form) Display.getDisplay(midlet).getCurrent();
        assertEquals("Включить звук?", ((StringItem) question.get(0)).getText());
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Goes through the emulator's display access as a command choice would, so commandAction
        // runs as it does in the emulator.
        display.commandAction(sound ? midlet.yesCommand : midlet.noCommand, question);
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof MainCanvas);
        canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
        assertEquals(sound, canvas.cambios);
    }

    /** Starts the MIDlet and waits for the title screen. */
    private void start(boolean sound) throws Exception {
        answer(sound);
        // The title is reached when nPanel is 0 and conEnt has cleared.
        waitFor(() -> canvas.nPanel == 0 && !canvas.conEnt);
    }

    /** Title, then menu option n with the mat at rest. */
    private void menu(int option) throws Exception {
        // From the title FIRE leads to the menu, and the wait for conEnt to clear keeps the first
        // DOWN from landing during that change.
        press(FIRE);
        waitFor(() -> canvas.nPanel == 1 && !canvas.conEnt);
        for (int i = 0; i < option; i++) {
            // Each DOWN waits until desce and sube are both off, so the next press starts with the
            // mat at rest; menu(2) thus makes two full moves.
            press(DOWN);
            waitFor(() -> !canvas.desce && !canvas.sube);
        }
    }

    /** OK on шпаргалки in the menu, then waits for the first step to load. */
    private void openSheets() throws Exception {
        press(FIRE);
        waitFor(() -> canvas.nPanel == 2 && !canvas.conEnt);
    }

    /** Presses a key through the emulator's event queue and waits until it has been handled. */
    private void press(int key) throws InterruptedException {
        // keyPressed only queues the event; settle waits until it is handled.
        display.keyPressed(key);
        settle();
    }

    /** Waits until the event thread has finished what it was doing, a paint included. */
    private void settle() throws InterruptedException {
        // callSerially runs its task after events already queued, so the latch counts down only
        // once the key and any paint before it are done; a 5 s wait failing ends the test.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 30 s, then fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // Skipped while answer still waits for the canvas, and once the MIDlet is no longer
        // current.
        if (canvas != null && !destroyed()) {
            settle();
        }
    }

    private boolean destroyed() {
        // True once the emulator's current MIDlet has changed from the one this test started.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    @After
    public void stopLoop() {
        if (midlet != null) {
            // Ends the canvas thread's frame loop so it does not keep running into the next test.
            midlet.finished = true;
        }
    }

    @Test
    public void job1_startAsksForSoundThenShowsLogoAndTitle() throws Exception {
        answer(false);
        // First waits for panel 6 with concicAnim at 3, then for the title.
        waitFor(() -> canvas.nPanel == 6 && canvas.concicAnim == 3);
        waitFor(() -> canvas.nPanel == 0 && !canvas.conEnt);
        // The hint shows for the first 10 of every 20 frames.
        waitFor(() -> canvas.coubot < 4);
        // Sampled at coubot 0–3 and again at 10–13, so a few frames passing during the paint keep
        // each sample within its half.
        int hint = pixel(120, 295);
        waitFor(() -> canvas.coubot >= 10 && canvas.coubot < 14);
        assertNotEquals(hint, pixel(120, 295));
    }

    /** Paints one more frame into an offscreen image on the event thread and reads a pixel. */
    private int pixel(int x, int y) throws InterruptedException {
        // 240×320 offscreen image; painting inside callSerially keeps it from running at the same
        // time as the canvas's own paints.
        Image screen = Image.createImage(240, 320);
        int[] rgb = new int[1];
        CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            canvas.paint(screen.getGraphics());
            screen.getRGB(rgb, 0, 1, x, y, 1, 1);
            painted.countDown();
        });
        assertTrue(painted.await(5, TimeUnit.SECONDS));
        return rgb[0];
    }

    @Test
    public void job2_anyKeyOpensTheMenu() throws Exception {
        start(false);
        // A character key, not a game key, still leaves the title.
        press('7');
        assertEquals(1, canvas.nPanel);
    }

    @Test
    public void job3_menuMovesWithTheMat() throws Exception {
        start(false);
        menu(0);
        // DOWN changes opcTitulo at once and sets desce while the mat moves; UP is sent only after
        // deshora is back to 0.
        press(DOWN);
        assertEquals(1, canvas.opcTitulo);
        assertTrue(canvas.desce);
        waitFor(() -> !canvas.desce && !canvas.sube && canvas.deshora == 0);
        press(UP);
        assertEquals(0, canvas.opcTitulo);
    }

    @Test
    public void menuWrapsAtBothEndsAndIgnoresOkWhileTheMatMoves() throws Exception {
        start(false);
        menu(0);
        // Not waited on: UP from option 0 wraps to 3, and the FIRE that follows while the mat
        // moves is ignored, so option 3 does not exit.
        display.keyPressed(UP);
        press(FIRE);
        assertEquals(3, canvas.opcTitulo);
        assertEquals(1, canvas.nPanel);
        assertFalse(destroyed());
        waitFor(() -> !canvas.desce && !canvas.sube);
        // From option 3, DOWN wraps back to 0.
        press(DOWN);
        assertEquals(0, canvas.opcTitulo);
    }

    @Test
    public void job4_musicLoopsFromTheMenuAfterYes() throws Exception {
        start(true);
        // With yes, no Player exists on the title; it is created and started on entering the menu.
        assertNull(canvas.plr);
        menu(0);
        assertEquals(Player.STARTED, canvas.plr.getState());
    }

    @Test
    public void job5_cheatSheetStepsTypeTheirTextAndEndInTheMenu() throws Exception {
        start(false);
        menu(0);
        openSheets();
        assertTrue(canvas.showingPanel);
        // litext[0] must equal the first line of step 0's description wrapped to 170 pixels.
        assertEquals(canvas.litext[0], fontLines(TextTables.toolDescriptions[0][0], 170)[0]);
        // Waits for ptiA to reach 19 before UP closes the panel.
        waitFor(() -> canvas.ptiA == 19);
        press(UP);
        assertFalse(canvas.showingPanel);
        waitFor(() -> canvas.lineaA.equals("1. Напишите все что нужно"));
        waitFor(() -> canvas.iSprCop == 2);
        waitFor(() -> canvas.sprGridos);
        // Steps 1 to 7: the first RIGHT loads the next step and opens its panel with ptiA under
        // 19, and the second RIGHT closes it.
        for (int step = 1; step < 8; step++) {
            press(RIGHT);
            waitFor(() -> !canvas.repFich);
            assertEquals(step, canvas.quefich);
            assertTrue(canvas.showingPanel);
            assertTrue("opening wipe", canvas.ptiA < 19);
            assertEquals(canvas.litext[0], fontLines(TextTables.toolDescriptions[0][step], 170)[0]);
            press(RIGHT);
            assertFalse(canvas.showingPanel);
        }
        // RIGHT after the last of the 8 steps returns to the menu, and reopening starts again at
        // step 0.
        press(RIGHT);
        assertEquals(1, canvas.nPanel);
        waitFor(() -> !canvas.conEnt);
        openSheets();
        assertEquals(0, canvas.quefich);
    }

    private String[] fontLines(String text, int width) {
        // Uses the canvas's static small font, so expected lines break exactly as drawn.
        return MainCanvas.fuentePeque.wrapText(text, width);
    }

    @Test
    public void stepFileGivesEachStepItsSpritesAndPositions() throws Exception {
        // "a" ends at index 1, and position moves to 2; the delimiter found at 2 gives "" and
        // position 3; no more delimiters gives "b" and position 5, past length 4, so null.
        Tokenizer tokenizer = new Tokenizer("a<<b", "<");
        assertArrayEquals(new String[]{"a", "", "b", null}, new String[]{tokenizer.nextToken(),
                tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken()});
        start(false);
        menu(0);
        openSheets();
        // Values loaded for step 0 when the sheets open.
        assertEquals(8, canvas.vecproce.size());
        assertEquals("[0, 1, 2]", canvas.idsSprCopy.toString());
        assertArrayEquals(new int[]{60, 0}, canvas.spriteOffsets[1]);
        assertArrayEquals(new int[]{60, 48}, canvas.spriteSizes[23]);
        assertArrayEquals(new int[]{0, 336}, canvas.spriteOffsets[21]);
        assertArrayEquals(new int[][]{{65, 116}, {65, 116}, {65, 116}, {0, 0}}, Arrays.copyOf(canvas.objextr, 4));
        assertNotNull(canvas.img_sprites[0]);
        // The first Right closes the panel, the second opens step 2.
        press(RIGHT);
        press(RIGHT);
        waitFor(() -> !canvas.repFich);
        // Step 2 brings sprite ids 3, 4, 5 in place of 0, 1, 2, with new positions.
        assertEquals("[3, 4, 5]", canvas.idsSprCopy.toString());
        assertArrayEquals(new int[][]{{88, 120}, {88, 120}, {88, 120}}, Arrays.copyOf(canvas.objextr, 3));
        assertNotNull(canvas.img_sprites[0]);
    }

    @Test
    public void leftShowsThePanelAndASecondLeftWithinFiveSecondsGoesBack() throws Exception {
        start(false);
        menu(0);
        openSheets();
        // FIRE closes step 0's panel, RIGHT opens step 2 (quefich 1), FIRE closes it, and LEFT
        // only reopens the panel.
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(LEFT);
        assertTrue(canvas.showingPanel);
        assertEquals(1, canvas.quefich);
        // Any key closes the panel; the next Left, more than 5 s after the first, stays on step 2.
        press(FIRE);
        // Moves the first Left's time 6 s into the past instead of waiting.
        canvas.sav_tiemp -= 6000;
        press(LEFT);
        assertEquals(1, canvas.quefich);
        press(FIRE);
        // This Left is within 5 s of the previous one, so it goes back to step 0 with numix 0 and
        // the panel shown.
        press(LEFT);
        assertEquals(0, canvas.quefich);
        assertEquals(0, canvas.numix);
        assertTrue(canvas.showingPanel);
        // Back from the first step is the menu, and so is the back soft key.
        press(FIRE);
        // On step 0 the same double Left leads to the menu.
        press(LEFT);
        press(FIRE);
        press(LEFT);
        assertEquals(1, canvas.nPanel);
        waitFor(() -> !canvas.conEnt);
        openSheets();
        press(SOFT_BACK);
        assertEquals(1, canvas.nPanel);
    }

    @Test
    public void job6_instructionsPageWithinBoundsAndCloseToTheMenu() throws Exception {
        start(false);
        menu(1);
        // SOFT_OK confirms option 1 as FIRE does, opening panel 4 with 9 text entries.
        press(SOFT_OK);
        waitFor(() -> canvas.nPanel == 4 && !canvas.conEnt);
        assertEquals(9, canvas.elTxt.length);
        assertEquals(1, canvas.chop);
        // opcPag stays between 0 and 1: UP at 0 and a second DOWN at 1 leave it unchanged.
        press(UP);
        assertEquals(0, canvas.opcPag);
        press(DOWN);
        assertEquals(1, canvas.opcPag);
        press(DOWN);
        assertEquals(1, canvas.opcPag);
        press(UP);
        assertEquals(0, canvas.opcPag);
        // Closing returns to the menu and drops elTxt.
        press(FIRE);
        waitFor(() -> canvas.nPanel == 1);
        assertNull(canvas.elTxt);
    }

    @Test
    public void job7_infoShowsTheCreditsAndClosesToTheMenu() throws Exception {
        start(false);
        menu(2);
        press(FIRE);
        waitFor(() -> canvas.nPanel == 3 && !canvas.conEnt);
        waitFor(() -> canvas.ptiA == 19);
        // Once ptiA reaches 19, rows 230 and 130 must differ.
        assertNotEquals(pixel(120, 230), pixel(120, 130));
        press(SOFT_BACK);
        waitFor(() -> canvas.nPanel == 1);
    }

    @Test
    public void job8_backInTheMenuStopsTheMusicAndEndsTheMidlet() throws Exception {
        start(true);
        menu(0);
        Player player = canvas.plr;
        // Sent without settle, since the MIDlet ends while the event is handled; back in the menu
        // must then have closed the Player.
        display.keyPressed(SOFT_BACK);
        waitFor(this::destroyed);
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void exitOptionWithMusicOffEndsTheMidlet() throws Exception {
        start(false);
        menu(3);
        display.keyPressed(FIRE);
        waitFor(this::destroyed);
        // With music off no Player is ever made.
        assertNull(canvas.plr);
    }

    @Test
    public void exitEndsTheMidletWhenTheMusicCouldNotBeCreated() throws Exception {
        // Moving musica.midi out of the classes folder makes Player creation fail, so plr stays
        // null after yes, and back must still end the MIDlet; finally puts the file back.
        File music = new File("target/classes/musica.midi"), hidden = new File("target/musica.midi");
        assertTrue(music.renameTo(hidden));
        try {
            start(true);
            menu(0);
            assertNull(canvas.plr);
            display.keyPressed(SOFT_BACK);
            waitFor(this::destroyed);
        } finally {
            hidden.renameTo(music);
        }
    }

    @Test
    public void wrapTextBreaksAtNewlineAndCaretOrWrapsAtTheLastSpaceOrMidWord() throws Exception {
        start(false);
        BitmapFont2 font = MainCanvas.fuentePeque;
        // Newline and caret both break the line, the empty line between two newlines is dropped,
        // and the space before a newline goes; empty text gives no lines.
        assertArrayEquals(new String[]{"а#", "б", "в"}, font.wrapText("а# \n\nб^в", 135));
        assertEquals(0, font.wrapText("", 135).length);
        // а is 4 pixels wide plus 1 of spacing, so 20 pixels hold four letters.
        assertArrayEquals(new String[]{"аа", "ааа"}, font.wrapText("аа ааа", 20));
        // Without a space the word breaks after four letters.
        assertArrayEquals(new String[]{"аааа", "аа"}, font.wrapText("аааааа", 20));
        // In the menu font ф is 12 pixels wide and Ф 11, so "ф ф" needs 32 pixels.
        assertArrayEquals(new String[]{"ф", "ф"}, MainCanvas.fuenteMenuGrande.wrapText("ф ф", 31));
    }
}
