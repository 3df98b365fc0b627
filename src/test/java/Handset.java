import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GameMidlet in MicroEmulator's headless mode, as the host starts it, and works its keys and
 * commands. Record stores live in memory for the whole test run.
 */
class Handset {
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int SELECT = -20;
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static GameMidlet midlet;
    static GameScreen screen;

    /**
     * A new start of the MIDlet, the running one destroyed first as the host does; clean drops
     * every record store (options, progress, best times) between the two.
     */
    static GameScreen start(boolean clean) {
        if (screen != null) {
            screen.stopThreads();
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        } else {
            if (clean) {
                ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        return screen;
    }

    /**
     * Started, loaded and on the main menu.
     */
    static GameScreen toMainMenu() {
        return toMainMenu(true);
    }

    static GameScreen toMainMenu(boolean clean) {
        start(clean);
        waitFor("loaded", () -> screen.loaded);
        press(SELECT);
        waitFor("main menu", () -> current() == screen.mainMenu);
        return screen;
    }

    /**
     * From the main menu into the in-canvas race menu, with the level loaded.
     */
    static GameScreen toRaceMenu() {
        choose(screen.mainMenu, screen.continueText);
        waitFor("race menu", () -> screen.assetsLoaded && screen.gameMode == 8 && screen.subMode == 0);
        return screen;
    }

    /**
     * From the main menu into a single race on the first track, its popups confirmed, counting
     * down.
     */
    static GameScreen toRace() {
        toRaceMenu();
        press(SELECT);
        waitFor("track select", () -> confirmPopup() && screen.gameMode == 4);
        startRace();
        return screen;
    }

    /**
     * From track select or a cup's preview into the countdown, hints and tyre choice confirmed.
     */
    static void startRace() {
        press(SELECT);
        waitFor("countdown", () -> confirmPopup() && screen.gameMode == 0 && screen.hintIndex > 7 && screen.choiceIndex == -2);
    }

    /**
     * In the countdown: the last-lap code, then over the line to the results.
     */
    static void finishWithCheat() {
        type("16021942");
        waitFor("race", () -> screen.gameMode == 1);
        hold(DOWN);
        waitFor("finish", () -> screen.gameMode == 5);
        release(DOWN);
    }

    /**
     * Moves the in-canvas menu down to the item with that text id.
     */
    static void menuTo(int item) {
        while (screen.menuItems[screen.menuIndex] != item) {
            press(DOWN);
        }
    }

    /**
     * A race of the given type on the given track, set in mode 1 with the game thread stopped,
     * so that a test may run it frame by frame with tick or move.
     */
    static Car[] race(int track, int raceType) {
        if (screen == null || !screen.assetsLoaded) {
            toMainMenu();
            toRaceMenu();
        }
        screen.stopThreads();
        pause(100);
        screen.raceType = raceType;
        screen.selectedCup = -1;
        screen.selectedTrack = track;
        screen.startRace(track);
        screen.gameMode = 1;
        return screen.cars;
    }

    /**
     * Puts a car at a pixel position heading h, at a speed in whole units.
     */
    static Car put(Car car, int x, int y, int h, int speed) {
        car.posX = car.prevX = (long) x << 10;
        car.posY = car.prevY = (long) y << 10;
        car.setHeading(h);
        car.speed = speed << 10;
        return car;
    }

    static void run(int ms) {
        for (int t = 0; t < ms; t += 20) {
            screen.tick(20);
        }
    }

    static boolean confirmPopup() {
        if (screen.gameMode == 9) {
            press(SELECT);
        }
        return true;
    }

    /**
     * A popup shows the text with that id, and the select key closes it.
     */
    static void closePopup(int textId) {
        waitFor("popup " + textId, () -> screen.gameMode == 9);
        org.junit.Assert.assertEquals(midlet.getText(textId), popupText());
        press(SELECT);
    }

    /**
     * The popup's lines joined again.
     */
    static String popupText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < screen.lines.size(); i++) {
            text.append(i > 0 ? " " : "").append(screen.lines.elementAt(i));
        }
        return text.toString();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
    }

    static void hold(int keyCode) {
        display().keyPressed(keyCode);
        pause(100);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
        pause(100);
    }

    /**
     * Keys are held across at least one frame of the game loop.
     */
    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /**
     * Commands closer than 500 ms to the last one are dropped, so each waits that long.
     */
    static void command(Command command, Displayable displayable) {
        pause(600);
        screen.commandAction(command, displayable);
    }

    static void choose(javax.microedition.lcdui.List list, String item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i) == item) {
                list.setSelectedIndex(i, true);
            }
        }
        command(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.holds()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
