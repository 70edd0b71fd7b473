/*
 * Shows a yes/no question on a Form at start and, once either command is chosen, replaces it with
 * a new MainCanvas whose cambios flag records whether yes was picked, then runs that canvas in its
 * own thread. destroyApp only raises finished; the loop must notice it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Start class. Asks whether to play music, then shows MainCanvas and runs its frame loop in a
 * thread until destroyApp sets finished.
 */
public final class MidletGenerico
extends MIDlet
implements CommandListener {
    /**
     * Volatile because destroyApp writes it on the lifecycle thread while the canvas thread reads
     * it.
     */
    public volatile boolean finished = false;
    /**
     * Both commands are public fields so that commandAction can tell them apart by identity, and
     * callers can pass the same instances back.
     */
    public final Command yesCommand = new Command(TextTables.hintLabels[3][0], Command.OK, 1);
    public final Command noCommand = new Command(TextTables.hintLabels[4][0], Command.CANCEL, 1);

    protected final void startApp() {
        // The question Form has an empty title; its only item is the hint text.
        Form question = new Form("");
        question.append(TextTables.hintLabels[2][0]);
        question.addCommand(this.yesCommand);
        question.addCommand(this.noCommand);
        question.setCommandListener(this);
        Display.getDisplay(this).setCurrent(question);
    }

    /**
     * Any command reaches here, so both answers lead to the canvas; each call builds a fresh
     * canvas and starts another thread.
     */
    public final void commandAction(Command command, Displayable displayable) {
        MainCanvas canvas = new MainCanvas(this);
        // Only the yes command sets cambios; no leaves it false.
        canvas.cambios = command == this.yesCommand;
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        this.finished = true;
    }
}
