/*
 * Checks the midlet's start-up, its LCDUI menus and forms, its key handling and its resource and
 * record access through the Handset base, which starts the midlet and feeds it key presses and
 * commands. Each menu step waits for the Displayable it expects to become current before acting on
 * it. The helpers items and text read back what a List or a Form shows, so menus and texts can be
 * compared with fixed strings or with midlet.getText by number.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndMenusTest extends Handset {

    /**
     * Copies a List's entries in order, so whole menus can be compared with assertArrayEquals.
     */
    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /**
     * Reads the first item of a Form, which these tests expect to be a StringItem; any other item
     * type throws ClassCastException.
     */
    static String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void splashAndLoadingBarThenAKeyOpensTheMainMenu() {
        // A start with true shows the splash in state 7, and loading ends at progress 100 with
        // both images in place.
        start(true);
        assertEquals(7, screen.state);
        waitFor("splash", () -> current() == screen);
        waitFor("loaded", () -> screen.loaded);
        assertEquals(100, screen.progress);
        assertTrue(screen.splashImage != null && screen.progressImage != null);
        // The player that the start sound leaves behind when it ends must not stop the keys.
        waitFor("start sound over", () -> !screen.soundPlaying);
        // Once loading is done, SELECT moves to the main menu and state 1.
        press(SELECT);
        waitFor("main menu", () -> current() == screen.mainMenu);
        assertEquals(1, screen.state);
    }

    @Test
    public void mainMenuOffersHelpOnceAGameHasStarted() {
        toMainMenu();
        // Before any race the menu has five entries. After a race has started, going back adds
        // Continue at the top and Help after it.
        assertArrayEquals(new String[] {"Play", "About", "Options", "Credits", "Quit"}, items(screen.mainMenu));
        toRace();
        press(LEFT_SOFT);
        waitFor("main menu", () -> current() == screen.mainMenu);
        assertArrayEquals(new String[] {"Continue", "Help", "About", "Options", "Credits", "Quit"}, items(screen.mainMenu));
    }

    @Test
    public void aboutAndCreditsShowTheirTextAndBackReturns() {
        toMainMenu();
        choose(screen.mainMenu, screen.aboutItemText);
        waitFor("about", () -> current() == screen.aboutForm);
        // The about text joins texts 200, 199 and 198 in that order, and the credits text joins
        // 201, 42 and 46.
        assertEquals(midlet.getText(200) + midlet.getText(199) + midlet.getText(198), text(screen.aboutForm));
        command(screen.backCommand, screen.aboutForm);
        waitFor("main menu", () -> current() == screen.mainMenu);
        choose(screen.mainMenu, screen.creditsItemText);
        waitFor("credits", () -> current() == screen.creditsForm);
        assertEquals(midlet.getText(201) + midlet.getText(42) + midlet.getText(46), text(screen.creditsForm));
        command(screen.backCommand, screen.creditsForm);
        waitFor("main menu", () -> current() == screen.mainMenu);
    }

    @Test
    public void musicOptionTogglesWithItsIconAndLastsAfterQuitAndANewStart() {
        toMainMenu();
        // Option 0 is tied to midlet.musicEnabled. Selecting the Music entry turns both off and
        // switches the icon from menuIcons[6] to menuIcons[5].
        assertTrue("every option starts on", screen.getOption(0) && midlet.musicEnabled);
        choose(screen.mainMenu, screen.optionsItemText);
        waitFor("options", () -> current() == screen.optionsList);
        assertArrayEquals(new String[] {"Music"}, items(screen.optionsList));
        assertSame(screen.menuIcons[6], screen.optionsList.getImage(0));
        command(List.SELECT_COMMAND, screen.optionsList);
        assertFalse(screen.getOption(0) || midlet.musicEnabled);
        assertSame(screen.menuIcons[5], screen.optionsList.getImage(0));
        command(screen.backCommand, screen.optionsList);
        waitFor("main menu", () -> current() == screen.mainMenu);
        // Quitting through the help form's OK stores cfg as "0", and start(false) then brings the
        // game back with music still off.
        choose(screen.mainMenu, screen.quitItemText);
        command(screen.okCommand, screen.helpForm);
        assertEquals("0", midlet.getSetting("cfg"));
        start(false);
        assertFalse(screen.getOption(0) || midlet.musicEnabled);
    }

    @Test
    public void helpOkStartsTheGameAndBackReturns() {
        toMainMenu();
        toRace();
        press(LEFT_SOFT);
        waitFor("main menu", () -> current() == screen.mainMenu);
        // Help shows text 41. returnCommand goes back to the menu, while okCommand starts play at
        // the race menu, in state 2 and mode 8.
        choose(screen.mainMenu, screen.helpItemText);
        waitFor("help", () -> current() == screen.helpForm);
        assertEquals(midlet.getText(41), text(screen.helpForm));
        command(screen.returnCommand, screen.helpForm);
        waitFor("main menu", () -> current() == screen.mainMenu);
        choose(screen.mainMenu, screen.helpItemText);
        waitFor("help", () -> current() == screen.helpForm);
        command(screen.okCommand, screen.helpForm);
        waitFor("race menu", () -> current() == screen && screen.state == 2 && screen.gameMode == 8);
    }

    @Test
    public void quitAsksFirstThenOkEndsTheMidletAndBackReturns() {
        toMainMenu();
        // The quit question reuses helpForm with the title Quit, and after returnCommand the title
        // reads Help again. OK ends the midlet, seen when MIDletBridge no longer reports it as
        // current.
        choose(screen.mainMenu, screen.quitItemText);
        waitFor("quit question", () -> current() == screen.helpForm);
        assertEquals("Quit", screen.helpForm.getTitle());
        command(screen.returnCommand, screen.helpForm);
        waitFor("main menu", () -> current() == screen.mainMenu);
        assertEquals("Help", screen.helpForm.getTitle());
        choose(screen.mainMenu, screen.quitItemText);
        command(screen.okCommand, screen.helpForm);
        waitFor("midlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void raceMenuMovesWithKeysShowsLocksAndExits() {
        toMainMenu();
        toRaceMenu();
        // The menu holds five text numbers. Keys '2' and '8' move like UP and DOWN, so the index
        // goes 0, 1, 0, 1, 2.
        assertArrayEquals(new short[] {203, 206, 204, 205, 207}, screen.menuItems);
        press(DOWN);
        assertEquals(1, screen.menuIndex);
        press('2');
        assertEquals(0, screen.menuIndex);
        press('8');
        press(DOWN);
        assertEquals(2, screen.menuIndex);
        // '5' sets SELECT's bit 20, so on entry 2 it brings popup 228, and SELECT on entry 3
        // brings popup 229.
        press('5');
        closePopup(228);
        waitFor("race menu", () -> screen.gameMode == 8);
        press(DOWN);
        press(SELECT);
        closePopup(229);
        // Three UPs from entry 3 reach entry 0, the single race, which sets raceType 0.
        press(UP);
        press(UP);
        press(UP);
        press(SELECT);
        waitFor("single race", () -> screen.gameMode == 9 || screen.gameMode == 4);
        assertEquals(0, screen.raceType);
        press(SELECT);
        waitFor("track select", () -> screen.gameMode == 4);
        press(LEFT_SOFT);
        waitFor("race menu", () -> screen.gameMode == 8);
        // UP from entry 0 leads to the entry that returns to the main menu.
        press(UP);
        press(SELECT);
        waitFor("main menu", () -> current() == screen.mainMenu);
    }

    @Test
    public void handsetKeysReachTheScreenNegatedAndSetTheirBits() {
        toMainMenu();
        toRaceMenu();
        // Each pair is a key and the bits it must set. Digits add their own bit to direction or
        // SELECT bits: '5' also sets bit 20, '1' sets the LEFT and UP bits, and '*' sets bits 10
        // and 22.
        int[][] keys = {{UP, 1 << 18}, {DOWN, 1 << 19}, {LEFT, 1 << 16}, {RIGHT, 1 << 17}, {SELECT, 1 << 20}, {LEFT_SOFT, 1 << 15},
                {RIGHT_SOFT, 1 << 14}, {'5', 1 << 5 | 1 << 20}, {'1', 1 << 1 | 1 << 16 | 1 << 18}, {'*', 1 << 10 | 1 << 22}};
        screen.stopThreads();
        pause(100);
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i][0]);
            // Each hold must set the key's bits in keysHeld and each release must set them in
            // keysReleased. keysHeld is cleared so that the next key starts from an empty mask.
            assertEquals("key " + keys[i][0], keys[i][1], screen.keysHeld & keys[i][1]);
            release(keys[i][0]);
            assertEquals(keys[i][1], screen.keysReleased & keys[i][1]);
            screen.keysHeld = 0;
        }
        // The key code -20 maps to no bits.
        assertEquals(0, screen.keyMask(-20));
    }

    @Test
    public void resourcesTextsAndRecordsAreReadByNumber() throws Exception {
        toMainMenu();
        // A resource name is a slash, the number and the extension, so 80 and bin give /80.bin.
        // Missing resources give null rather than an exception.
        assertEquals("/80.bin", GameMidlet.resourceName(80, "bin"));
        assertNull(GameMidlet.readResource(1));
        assertNull(GameMidlet.readBytes("/none.trk"));
        // Resource 80 reads as 108 shorts, 87 as ints, and 5 as bytes with 0 at index 0 and 127 at
        // index 64.
        short[] shapes = GameMidlet.readShorts(80);
        assertEquals(108, shapes.length);
        assertEquals(48, shapes[2]);
        assertEquals(0xff3030, GameMidlet.readInts(87)[1]);
        assertEquals(0, GameMidlet.readResource(5)[0]);
        assertEquals(127, GameMidlet.readResource(5)[64]);
        // Text 7 comes back null, and cfg stays unset until a quit stores it.
        assertNull(midlet.getText(7));
        assertEquals("Main menu", midlet.getText(271));
        assertNull(midlet.getSetting("cfg"));
        // A written record reads back unchanged, while reading record 5 here throws
        // RecordStoreException; the empty catch is the passing path.
        midlet.writeRecord(4, new byte[] {1, 2}, true);
        assertArrayEquals(new byte[] {1, 2}, midlet.readRecord(4));
        try {
            midlet.readRecord(5);
            assertTrue("a missing record throws", false);
        } catch (javax.microedition.rms.RecordStoreException e) {
        }
        // random(3) is checked over 100 draws to stay within 0 to 2.
        for (int i = 0; i < 100; i++) {
            int n = GameMidlet.random(3);
            assertTrue(n >= 0 && n < 3);
        }
    }
}
