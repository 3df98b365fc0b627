/*
 * Drives the race screen through the Handset base in two ways: by simulated key presses on a
 * running midlet, or by placing cars with race(...) and put and then calling move,
 * updateCollisions, tick or updateWeather. Key-driven tests start from toMainMenu and wait on
 * screen.gameMode before each next step. Tests built on race(...) set fields such as lap, segment,
 * progress and speed directly and check the result right after one call. The shared screen object
 * carries the cars, the finish order and the weather between these calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest extends Handset {

    @Test
    public void trackSelectCyclesTheTracksAndKeepsLockedOnesShut() {
        toMainMenu();
        toRaceMenu();
        press(SELECT);
        // Mode 4 is the track selection, and the wait only checks it once confirmPopup() reports
        // true.
        waitFor("track select", () -> confirmPopup() && screen.gameMode == 4);
        waitFor("preview", () -> screen.trackPreview != null);
        // LEFT from the first track wraps to index 8, the last of the nine tracks the load test
        // walks through, and its best time reads 0:20:00.
        press(LEFT);
        assertEquals(8, screen.selectedTrack);
        assertEquals("0:20:00", screen.bestTimeText);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        // Three RIGHTs take index 8 through 0 and 1 to 2, and DOWN steps on once more to 3.
        press(DOWN);
        assertEquals(3, screen.selectedTrack);
        press(SELECT);
        closePopup(230);
        // Here '8' steps forward and '2' steps back, as in the race menu test. "8885" moves 3 to 6
        // and selects it, which brings popup 231, and "22222" walks 6 back to 1.
        type("8885");
        closePopup(231);
        type("22222");
        press(SELECT);
        waitFor("race on track 2", () -> screen.gameMode == 0 || screen.gameMode == 9);
        assertEquals(1, screen.selectedTrack);
        // A freshly started race leaves the player's lap at -1.
        assertEquals(-1, screen.cars[0].lap);
    }

    @Test
    public void singleRaceCountsDownRacesAndShowsTheResults() {
        toMainMenu();
        toRace();
        // toRace leaves all eight low bits of achieved set.
        assertEquals(0xff, screen.achieved & 0xff);
        waitFor("lamps", () -> screen.lampsLit > 0);
        finishWithCheat();
        assertEquals(0, screen.finishOrder[0]);
        // Each finish place sets one bit, and 63 is bits 0 to 5, so the six places hold each car
        // index exactly once.
        int places = 0;
        for (int i = 0; i < 6; i++) {
            places |= 1 << screen.finishOrder[i];
            assertTrue("computer cars drive", i == 0 || screen.cars[i].speed > 0);
        }
        assertEquals(63, places);
        press(SELECT);
        waitFor("track select", () -> screen.gameMode == 4);
        press(LEFT_SOFT);
        waitFor("race menu", () -> screen.gameMode == 8);
    }

    @Test
    public void pitStopChangesWheelsAndRefillsWhileTheOthersDrive() {
        toMainMenu();
        toRace();
        waitFor("race", () -> screen.gameMode == 1);
        // Heat is set high so the pit stop can be seen clearing it back to 0.
        screen.cars[0].heat = 9000;
        hold(RIGHT);
        // Steering until heading 4 and then holding DOWN takes the player into the pit lane, which
        // shows text 257.
        waitFor("heading right", () -> screen.cars[0].heading == 4);
        release(RIGHT);
        hold(DOWN);
        waitFor("pit lane", () -> screen.gameMode == 9);
        release(DOWN);
        assertEquals(midlet.getText(257), popupText());
        press(SELECT);
        waitFor("wheels", () -> confirmPopup() && screen.gameMode == 2);
        // The second car's position is saved to prove that it keeps driving while the player
        // stands in the pits.
        long others = screen.cars[1].posY;
        screen.cars[0].energy = 4000;
        // Each round presses the digit the screen asks for, until the wheel change leaves mode 2
        // with usedSlots at 15.
        while (screen.gameMode == 2) {
            press('0' + screen.digit);
        }
        assertEquals(15, screen.usedSlots);
        waitFor("refill intro", () -> screen.gameMode == 9);
        assertEquals(midlet.getText(258), popupText());
        press(SELECT);
        // Ten presses of '5' lift power above 10 and refill energy above the 4000 set earlier.
        type("5555555555");
        assertTrue(screen.power > 10);
        assertTrue(screen.cars[0].energy > 4000);
        press(RIGHT_SOFT);
        waitFor("race", () -> screen.gameMode == 1);
        assertEquals(0, screen.cars[0].heat);
        assertFalse(screen.passedHalfway);
        assertTrue(screen.cars[1].posY != others);
    }

    @Test
    public void lapsCountAtSegmentSevenAlsoFromThePitLane() {
        Car car = race(0, 0)[1];
        // Placed at 0, -108 and moved for 200 ms, car 1 enters segment 7, which adds a lap: 0
        // becomes 1.
        put(car, 0, -108, 0, 40).lap = 0;
        car.move(200);
        assertEquals(7, car.segment);
        assertEquals(1, car.lap);
        // With 8 instead of 0 as the third put argument, the car falls back into segment 6 and the
        // lap is taken away again, from 1 to 0.
        put(car, 0, -114, 8, 40).move(200);
        assertEquals(6, car.segment);
        assertEquals(0, car.lap);
        // Starting on progress -3, the code findTrackIndex gives at 40, -100, the car rejoins at
        // segment 9 and still counts the lap.
        put(car, 40, -150, 12, 40).segment = 3;
        car.progress = -3;
        car.move(400);
        assertEquals(9, car.segment);
        assertEquals(1, car.lap);
        // Driving on from there leaves the lap at 1.
        put(car, 0, -200, 0, 40).move(200);
        assertEquals(1, car.lap);
    }

    @Test
    public void theRaceEndsWhenThePlayerReachesTheLapTotal() {
        Car[] cars = race(0, 0);
        // Car 2 reaching segment 7 on lap 5 finishes and takes first place.
        put(cars[2], 15, -108, 0, 40).lap = 5;
        cars[2].move(200);
        assertTrue(cars[2].finished);
        assertEquals(2, screen.finishOrder[0]);
        // Cars 3 and 4 share lap 3, so segment decides their order, and 9 beats 7.
        cars[3].lap = cars[4].lap = 3;
        cars[3].segment = 7;
        cars[4].segment = 9;
        put(cars[0], 0, -108, 0, 40).lap = 5;
        // The player finishing ends the race in mode 5. The unfinished cars are then ranked
        // behind, car 4 before car 3, and the later place gets the later time.
        cars[0].move(200);
        assertEquals(0, screen.finishOrder[1]);
        assertEquals(5, screen.gameMode);
        assertEquals(4, screen.finishOrder[2]);
        assertEquals(3, screen.finishOrder[3]);
        assertTrue(time(3) > time(2));
    }

    static int time(int place) {
        // Joins a place's minutes, seconds and milliseconds into one count of milliseconds; for
        // example 1, 2 and 345 give 60000 + 2000 + 345 = 62345.
        return screen.finishMinutes[place] * 60000 + screen.finishSeconds[place] * 1000 + screen.finishMillis[place];
    }

    @Test
    public void grassSlowsCarsAndThePitLaneStopsThePlayerAfterHalfALap() {
        Car[] cars = race(0, 0);
        // Off the track findTrackIndex returns a negative code: -1 at -100, -100, and -2 to -4
        // along x = 40.
        assertEquals(-1, screen.findTrackIndex(-100, -100, 0, screen.trackLength));
        assertEquals(-2, screen.findTrackIndex(40, -20, 0, screen.trackLength));
        assertEquals(-3, screen.findTrackIndex(40, -100, 0, screen.trackLength));
        assertEquals(-4, screen.findTrackIndex(40, -180, 0, screen.trackLength));
        // Car 1 on ground coded -1 stays there and, although it is accelerating, ends below 80 <<
        // 10.
        put(cars[1], -60, -100, 0, 80).progress = -1;
        cars[1].accelerate = true;
        cars[1].move(100);
        assertEquals(-1, cars[1].progress);
        assertTrue(cars[1].speed < 80 << 10);
        // Entering the area coded -3 leaves the mode at 1 while passedHalfway is false. Once it is
        // true, the player stops dead and the pit stop begins in mode 2 or 9.
        screen.passedHalfway = false;
        put(cars[0], 40, -100, 0, 40).move(20);
        assertEquals(-3, cars[0].progress);
        assertEquals(1, screen.gameMode);
        screen.passedHalfway = true;
        cars[0].move(20);
        assertEquals(0, cars[0].speed);
        assertTrue(screen.gameMode == 2 || screen.gameMode == 9);
    }

    @Test
    public void collisionsCrashAboveNinetyThousandAndPushBelow() {
        Car[] cars = race(0, 0);
        // Cars 1 and 2 meet in segment 9 at 89 and 60, both crash, and both leave with the same
        // speed.
        put(cars[1], 0, -150, 0, 89).segment = 9;
        put(cars[2], 0, -160, 8, 60).segment = 9;
        screen.updateCollisions();
        assertTrue(cars[1].crashed && cars[2].crashed);
        assertEquals(cars[1].speed, cars[2].speed);
        cars[1].move(20);
        assertTrue(cars[1].stunTimer > 0);
        // Moves in 20 ms steps through Car.STUN_MS end the crash.
        for (int ms = 20; ms <= Car.STUN_MS; ms += 20) {
            cars[1].move(20);
        }
        assertFalse(cars[1].crashed);
        // In segment 11 car 3 at 30 runs into car 4 at 0 without a crash. Car 4 gets pushTime 100
        // and pushSpeed 50000 and moves to a lower posY, while car 3 drops from 30 to 24 << 10.
        put(cars[3], -100, -180, 0, 30).segment = 11;
        put(cars[4], -100, -190, 0, 0).segment = 11;
        screen.updateCollisions();
        assertEquals(100, cars[4].pushTime);
        assertEquals(50000, cars[4].pushSpeed);
        assertEquals(24 << 10, cars[3].speed);
        cars[4].move(100);
        assertTrue(cars[4].posY < -190 << 10);
        short[] object = null;
        // Takes the first object whose fourth value is not negative, so that car 5 can be driven
        // into it.
        for (int o = 0; object == null; o++) {
            object = screen.objects[o][3] >= 0 ? screen.objects[o] : null;
        }
        Car car = put(cars[5], object[1] + 2, object[2] + 2, 4, 50);
        car.progress = -1;
        // With prevX and prevY at 0, the hit puts the car back to posX 0 and cuts its speed from
        // 50 to 30 << 10.
        car.prevX = car.prevY = 0;
        screen.updateCollisions();
        assertTrue(car.crashed);
        assertEquals(0, car.posX);
        assertEquals(30 << 10, car.speed);
    }

    @Test
    public void energyDrainsAndWornOrWrongTyresSlowThePlayer() {
        Car player = race(0, 0)[0];
        put(player, 0, -60, 0, 80);
        // A 1000 ms move drains energy below 10000 and builds heat, without lowering maxSpeed.
        player.move(1000);
        int heat = player.heat;
        assertTrue(player.energy < 10000 && heat > 0);
        assertEquals(Car.TOP_SPEED, player.maxSpeed);
        // Drizzle costs 15 << 10 of top speed, and the same run builds about four times the heat,
        // within 2.
        screen.drizzle = true;
        put(player, 0, -60, 0, 80).move(1000);
        assertEquals(Car.TOP_SPEED - (15 << 10), player.maxSpeed);
        assertEquals(4 * heat, player.heat, 2);
        // Gear 1 with heat 10000 and no energy costs 40 << 10 in all.
        player.gear = 1;
        player.heat = 10000;
        player.energy = 0;
        put(player, 0, -60, 0, 80).move(20);
        assertEquals(Car.TOP_SPEED - (40 << 10), player.maxSpeed);
        player.energy = 2000;
        player.heat = 0;
        // Each boost takes 750 of energy: 2000 - 750 - 750 leaves 500.
        player.useBoost();
        player.useBoost();
        assertEquals(500, player.energy);
        // After the boosts, an accelerating car starting at maxSpeed ends above it.
        player.speed = player.maxSpeed;
        player.accelerate = true;
        put(player, 0, -60, 0, 88).move(500);
        assertTrue(player.speed > player.maxSpeed);
    }

    @Test
    public void tyreChoiceComesWithTheRainChance() {
        race(8, 0);
        // Mode 0 with the HUD drawn, every achievement set and hint 8 lets one 20 ms run open the
        // tyre choice in mode 9, with rainChance at least 50 and Wet as the last line.
        screen.gameMode = 0;
        screen.hudDrawn = true;
        screen.achieved |= 0xff;
        screen.hintIndex = 8;
        run(20);
        assertEquals(9, screen.gameMode);
        assertTrue(screen.rainChance >= 50);
        assertEquals("Wet", screen.lines.lastElement());
        // Bit 19 is DOWN and bit 20 is SELECT, as the key test shows. Holding DOWN, then SELECT,
        // then no key leaves the player on gear 1.
        screen.keysHeld = 1 << 19;
        run(20);
        screen.keysHeld = 1 << 20;
        run(20);
        screen.keysHeld = 0;
        run(40);
        assertEquals(1, screen.cars[0].gear);
    }

    @Test
    public void everyTrackLoadsClosesAtTheOriginAndIsDrivenByTheComputerCars() {
        for (int t = 0; t < 9; t++) {
            Car[] cars = race(t, 0);
            assertNull(screen.loadError);
            // Points just below and just above the origin fall on the first and the last track
            // pieces, so each track closes at 0, 0.
            assertEquals(0, screen.findTrackAt(0, -4));
            assertEquals(screen.trackLength - 1, screen.findTrackAt(0, 4));
            for (int w = 0; w < screen.waypoints.length; w++) {
                assertTrue(screen.waypoints[w][6] >= 0);
            }
            // With playerControlled off, 1500 ticks of 20 ms make 30 seconds in which no car may
            // reach progress -1, and every car must complete a lap.
            screen.playerControlled = false;
            for (int ms = 0; ms < 30000; ms += 20) {
                screen.tick(20);
                for (int i = 0; i < 6; i++) {
                    assertTrue("track " + t + " car " + i + " on the grass", cars[i].progress != -1);
                }
            }
            for (int i = 0; i < 6; i++) {
                assertTrue(cars[i].lap >= 1);
            }
        }
    }

    @Test
    public void rainComesAndGoesAtTheScheduledPoint() {
        Car player = race(0, 0)[0];
        // A rain chance of 100 puts the weather checkpoint in the second half of the track.
        // Reaching it starts drizzle, and heavy rain follows 5000 ms later.
        screen.rainChance = 100;
        screen.scheduleWeather();
        assertTrue(screen.weatherCheckpoint >= screen.trackLength / 2);
        player.progress = screen.weatherCheckpoint;
        screen.updateWeather(20);
        assertTrue(screen.drizzle && !screen.heavyRain);
        screen.updateWeather(5000);
        assertTrue(screen.heavyRain);
        // With a chance of 0, the same checkpoint brings no rain.
        screen.rainChance = 0;
        screen.scheduleWeather();
        player.progress = screen.weatherCheckpoint;
        screen.updateWeather(20);
        assertFalse(screen.drizzle || screen.heavyRain);
    }
}
