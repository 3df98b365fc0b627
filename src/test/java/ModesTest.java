/*
 * Drives the game's modes through Handset in two ways: most tests press keys in the headless
 * emulator and poll gameMode, menuId and popups with waitFor, while the rest call race() to stop
 * the game thread and then step tick, rankCars or endCup by hand. Every test shares Handset's
 * static midlet and screen. toMainMenu() with no argument wipes the in-memory record stores, while
 * toMainMenu(false) restarts over the stores kept so far; the restart tests rely on this to check
 * saved state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ModesTest extends Handset {

    /**
     * Only the first playerCount slots of soundIds are scanned.
     */
    static boolean requested(int soundId) {
        for (int i = 0; i < screen.playerCount; i++) {
            if (screen.soundIds[i] == soundId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cupRunsItsThreeTracksIntoTheStandingsAndAWinUnlocksTheNext() {
        toMainMenu();
        toRaceMenu();
        menuTo(206);
        press(SELECT);
        // confirmPopup presses select whenever mode 9 is up, so this wait clicks through any
        // popups until menu 210 shows in mode 8.
        waitFor("cups", () -> confirmPopup() && screen.gameMode == 8 && screen.menuId == 210);
        press(DOWN);
        press(SELECT);
        // closePopup also checks the popup's text against the given id before closing it.
        closePopup(226);
        press(DOWN);
        press(SELECT);
        closePopup(227);
        // Two ups undo the two downs, back to the item the cursor started on.
        press(UP);
        press(UP);
        press(SELECT);
        for (int race = 0; race < 3; race++) {
            waitFor("preview", () -> screen.gameMode == 7);
            assertEquals(race, screen.selectedTrack);
            startRace();
            finishWithCheat();
            press(SELECT);
            waitFor("standings", () -> screen.gameMode == 6 || screen.gameMode == 9);
            // Car 0 wins each race by the last-lap code, so its points run 10, 20, 30.
            assertEquals(10 * (race + 1), screen.cars[0].points);
            // After the third race the standings sit under a popup instead, checked below.
            if (race < 2) {
                press(SELECT);
            }
        }
        assertEquals(midlet.getText(236), popupText());
        assertEquals(5, screen.unlocked);
        assertTrue(requested(252));
        press(SELECT);
        waitFor("standings", () -> screen.gameMode == 6);
        press(SELECT);
        waitFor("main menu", () -> current() == screen.mainMenu);
    }

    @Test
    public void timeTrialKeepsABetterLapAsTheRecordAlsoAfterARestart() {
        toMainMenu();
        toRaceMenu();
        // The typed digits leave unlocked at -1, as the next line asserts.
        type("22011978");
        assertEquals(-1, screen.unlocked);
        menuTo(204);
        press(SELECT);
        waitFor("track select", () -> confirmPopup() && screen.gameMode == 4);
        assertEquals(1, screen.raceType);
        // The stores are empty here, so this is the fallback time, not a saved one.
        assertEquals("0:15:00", screen.bestTimeText);
        startRace();
        assertEquals(1, screen.carCount);
        finishWithCheat();
        String best = screen.bestTimeText;
        // Beating the fallback makes the finish the record, in seconds and milliseconds alike.
        assertEquals(screen.finishSeconds[0], screen.bestSeconds);
        assertEquals(screen.finishMillis[0], screen.bestMillis);
        press(SELECT);
        waitFor("track select", () -> screen.gameMode == 4);
        // false keeps the stores, so the time shown after the restart must be the saved one.
        toMainMenu(false);
        toRaceMenu();
        menuTo(204);
        press(SELECT);
        waitFor("track select", () -> screen.gameMode == 4);
        assertEquals(best, screen.bestTimeText);
    }

    @Test
    public void eliminationTakesTheLastCarOutEachLapUntilCarZeroIsOut() {
        toMainMenu();
        toRaceMenu();
        type("22011978");
        menuTo(205);
        press(SELECT);
        waitFor("track select", () -> confirmPopup() && screen.gameMode == 4);
        startRace();
        waitFor("car 0 out", () -> screen.gameMode == 5);
        // eliminate fills finishOrder from eliminationPlace downward, so car 0, the first out,
        // lands in place 5.
        assertEquals(0, screen.finishOrder[5]);
        for (int place = 0; place < 5; place++) {
            assertEquals(place, screen.cars[screen.finishOrder[place]].rank);
        }
    }

    @Test
    public void unlocksAndHintsSeenSurviveARestart() {
        toMainMenu();
        toRaceMenu();
        type("22011978");
        menuTo(203);
        press(SELECT);
        waitFor("track select", () -> confirmPopup() && screen.gameMode == 4);
        startRace();
        toMainMenu(false);
        toRaceMenu();
        assertEquals(-1, screen.unlocked);
        // achieved must come back as 0x4ff, that is, bits 0 to 7 and bit 10.
        assertEquals(0x4ff, screen.achieved);
    }

    @Test
    public void aPauseDuringTheRaceOffersContinueWhichResumesIt() {
        toMainMenu();
        toRace();
        waitFor("race", () -> screen.gameMode == 1);
        hold(DOWN);
        release(DOWN);
        // Showing another Displayable hides the canvas; the game must pause and drop its thread.
        Display.getDisplay(midlet).setCurrent(new Form("Call"));
        waitFor("paused", () -> screen.paused && screen.gameThread == null);
        pause(100);
        int clock = screen.raceTicks;
        long y = screen.cars[0].posY;
        pause(300);
        // raceTicks must stand still while paused.
        assertEquals(clock, screen.raceTicks);
        Display.getDisplay(midlet).setCurrent(screen);
        waitFor("main menu", () -> current() == screen.mainMenu);
        assertEquals("Continue", screen.mainMenu.getString(0));
        choose(screen.mainMenu, screen.continueText);
        waitFor("race again", () -> current() == screen && screen.raceTicks > clock);
        assertEquals(1, screen.gameMode);
        // After the resume, the car must not be farther down than where it stopped.
        assertTrue(screen.cars[0].posY <= y);
    }

    @Test
    public void musicPlaysInMenusAndResultsOnlyWhenOn() {
        toMainMenu();
        toRace();
        assertTrue(requested(250));
        finishWithCheat();
        waitFor("results music", () -> requested(254));
        toMainMenu();
        choose(screen.mainMenu, screen.optionsItemText);
        waitFor("options", () -> current() == screen.optionsList);
        command(List.SELECT_COMMAND, screen.optionsList);
        command(screen.backCommand, screen.optionsList);
        waitFor("main menu", () -> current() == screen.mainMenu);
        toRaceMenu();
        pause(300);
        // With the switch flipped by the options list, sound 250 is no longer requested in the
        // race menu.
        assertTrue(!requested(250));
    }

    @Test
    public void cupPointsRankCarsWithTiesKeepingTheLowerIndexAhead() {
        Car[] cars = race(0, 0);
        screen.selectedCup = 0;
        screen.cupRace = 0;
        // Car 2 wins this race, but car 3's five earlier points keep it on top; last-placed car 5
        // gains 1, for 2 in all.
        int[] points = {0, 0, 0, 5, 0, 1};
        for (int i = 0; i < 6; i++) {
            cars[i].points = points[i];
        }
        screen.finishOrder = new int[] {2, 3, 0, 1, 4, 5};
        screen.rankCars();
        assertEquals(1, screen.cupRace);
        assertArrayEquals(new int[] {3, 2, 0, 1, 4, 5}, screen.finishOrder);
        assertEquals(2, cars[5].points);
        // The grid reverses the standings: car 3 goes to slot 6 at -(7 - 6) * 16 - 8 = -24, and
        // car 5 to slot 1 at -104.
        screen.startRace(1);
        assertEquals(-24 << 10, cars[3].posY);
        assertEquals(-104 << 10, cars[5].posY);
    }

    /**
     * Sets up the cup's last race with winner first, then in mode 5 runs one tick with bit 20
     * newly held against prevKeys 0 and one tick with no keys, and returns the popup text that
     * follows.
     */
    static String endCup(int cup, int winner) {
        screen.selectedCup = cup;
        screen.cupRace = 2;
        for (int i = 0; i < 6; i++) {
            screen.cars[i].points = 0;
            screen.finishOrder[i] = (winner + i) % 6;
        }
        screen.gameMode = 5;
        screen.prevKeys = 0;
        screen.keysHeld = 1 << 20;
        run(20);
        screen.keysHeld = 0;
        run(20);
        return popupText();
    }

    @Test
    public void eachCupWonUnlocksItsRewardOnceAndALostCupSaysSo() throws Exception {
        race(0, 0);
        screen.unlocked = 0;
        // Winning cup 1 from unlocked 0 gives 2; winning it again only shows text 235.
        assertEquals(midlet.getText(237), endCup(1, 0));
        assertEquals(2, screen.unlocked);
        assertEquals(midlet.getText(235), endCup(1, 0));
        assertEquals(midlet.getText(238), endCup(2, 0));
        assertEquals(midlet.getText(270), endCup(0, 3));
        assertEquals(10, screen.unlocked);
        // The unlocks are also stored as the first byte of store 65282.
        assertEquals(10, midlet.readRecord(65282)[0]);
    }

    @Test
    public void bestTimesFallBackToTheTableAndAreSavedPerTrack() throws Exception {
        toMainMenu();
        screen.loadRecord(5);
        assertEquals("0:20:00", screen.bestTimeText);
        // loadRecord writes the fallback it used, so store 5 now holds it: 0 minutes, 20 seconds,
        // 0.
        assertArrayEquals(new byte[] {0, 20, 0}, midlet.readRecord(5));
        screen.bestMinutes = 0;
        screen.bestSeconds = 9;
        screen.bestMillis = 450;
        // Milliseconds show as hundredths: 450 prints as 45.
        screen.saveRecord(5);
        // Loading another track in between shows the text comes from store 5, not from the fields
        // just set.
        screen.loadRecord(2);
        screen.loadRecord(5);
        assertEquals("0:09:45", screen.bestTimeText);
    }

    @Test
    public void eliminationOrderFollowsTheLapsOfTheComputerCars() {
        Car[] cars = race(2, 2);
        // With playerControlled off, car 0 drives itself like the rest.
        screen.playerControlled = false;
        int[] out = new int[6];
        int count = 0;
        for (int ms = 0; ms < 200000 && screen.gameMode == 1; ms += 20) {
            int[] laps = new int[6];
            for (int i = 0; i < 6; i++) {
                laps[i] = cars[i].lap;
            }
            screen.tick(20);
            for (int i = 0; i < 6; i++) {
                if (cars[i].lap == -2 && laps[i] != -2) {
                    out[count++] = i;
                    for (int j = 0; j < 6; j++) {
                        // Each other car must still be unstarted or eliminated (lap below 0) or be
                        // on a lap past the one the car just out had reached.
                        assertTrue(j == i || cars[j].lap < 0 || cars[j].lap > laps[i]);
                    }
                }
            }
        }
        assertEquals(5, screen.gameMode);
        assertEquals(5, count);
        for (int k = 0; k < 5; k++) {
            // The k-th car out sits at 5 - k, and five drops of eliminationPlace end at 0.
            assertEquals(out[k], screen.finishOrder[5 - k]);
        }
        assertEquals(0, screen.eliminationPlace);
    }
}
