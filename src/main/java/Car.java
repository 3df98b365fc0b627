import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One car of the race. Positions are pixels in 10-bit fixed point, and so are speeds: a speed of
 * 1024 moves 2 pixels a second. heading runs 0..15 clockwise from up, and (dirX, dirY) is its unit
 * vector times 1024. Car 0 is the player's when the screen is player controlled; the others drive
 * themselves along the waypoints.
 */
public class Car {
    /**
     * Top speed, just above the 90000 at which a collision crashes.
     */
    static final int TOP_SPEED = 88 << 10;
    static final int BOOST_SPEED = 9 << 10;
    static final int GRASS_SPEED = 40 << 10;
    static final int REVERSE_SPEED = 25 << 10;
    /**
     * Changes of speed per millisecond.
     */
    static final int ACCELERATION = 30;
    static final int BRAKING = 90;
    static final int DRAG = 10;
    static final int TURN_MS = 80;
    static final int STUN_MS = 800;
    static final int BOOST_MS = 1000;
    static final int BOOST_ENERGY = 1500;
    Image image;
    GameScreen screen;
    int index;
    public int lap;
    public int segment;
    public int progress;
    public int rank;
    public int points;
    public int gear;
    public int energy;
    public int heat;
    public int speed;
    public int maxSpeed;
    public int stunTimer;
    public int airTimer;
    public int pushX;
    public int pushY;
    public int pushTime;
    public int pushSpeed;
    public int dirX;
    public int dirY;
    public int heading;
    public int turnDir = 1;
    public long posX;
    public long posY;
    public long prevX;
    public long prevY;
    public boolean finished;
    public boolean crashed;
    public boolean collided;
    public boolean turnLeft;
    public boolean turnRight;
    public boolean accelerate;
    public boolean reversing;
    int turnTimer;
    int boostTimer;
    int energyWork;
    int heatWork;

    public Car(Image image, GameScreen screen, int index) {
        this.image = image;
        this.screen = screen;
        this.index = index;
    }

    /**
     * Slot 1 stands at the front pole (y -104, left), slot 6 at the back one (y -24, right): the
     * poles paintMode draws on pieces 6 down to 1.
     */
    public void placeOnGrid(int slot, int startSpeed) {
        this.posX = (slot % 2 == 0 ? 15 : -15) << 10;
        this.posY = -(7 - slot) * 16 - 8 << 10;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.segment = 7 - slot;
        this.progress = this.segment;
        this.lap = -1;
        this.speed = startSpeed;
        this.maxSpeed = TOP_SPEED;
        this.energy = 10000;
        this.heat = 0;
        this.gear = 0;
        this.finished = false;
        this.crashed = false;
        this.stunTimer = 0;
        this.pushTime = 0;
        this.boostTimer = 0;
        this.reversing = false;
        setHeading(0);
    }

    void setHeading(int heading) {
        this.heading = heading;
        this.dirX = this.screen.sinTable[heading * 16] << 3;
        this.dirY = -this.screen.sinTable[heading * 16 + 64 & 0xff] << 3;
    }

    /**
     * The signed shortest turn from one heading to another, -7..8.
     */
    public int headingDelta(int from, byte to) {
        int delta = to - from & 15;
        return delta > 8 ? delta - 16 : delta;
    }

    /**
     * The heading whose direction lies closest to (dx, dy).
     */
    int headingTowards(long dx, long dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int h = 0; h < 16; h++) {
            long dot = dx * this.screen.sinTable[h * 16] - dy * this.screen.sinTable[h * 16 + 64 & 0xff];
            if (dot > bestDot) {
                bestDot = dot;
                best = h;
            }
        }
        return best;
    }

    /**
     * A computer car aims at the waypoint of its piece, or at the one after once it is within 24
     * pixels, and keeps to that waypoint's speed.
     */
    public void drive(long delta) {
        short[][] waypoints = this.screen.waypoints;
        int w = this.screen.trackPieces[this.segment][2];
        long dx = waypoints[w][0] - (this.posX >> 10);
        long dy = waypoints[w][1] - (this.posY >> 10);
        if (dx * dx + dy * dy < 576) {
            w = (w + 1) % waypoints.length;
            dx = waypoints[w][0] - (this.posX >> 10);
            dy = waypoints[w][1] - (this.posY >> 10);
        }
        int turn = headingDelta(this.heading, (byte) headingTowards(dx, dy));
        this.turnLeft = turn < 0;
        this.turnRight = turn > 0;
        int target = Math.min(waypoints[w][2] << 10, this.maxSpeed - (this.index << 10));
        this.accelerate = this.speed < target;
        this.reversing = this.speed > target + (10 << 10);
    }

    /**
     * Takes the car out of an elimination race in place eliminationPlace, the last one still open.
     * Its lap drops below every racing car's, so it ranks behind them and no longer counts as the
     * lowest lap.
     */
    public void eliminate(boolean takePlace) {
        this.finished = true;
        this.lap = -2;
        if (takePlace) {
            this.screen.finishOrder[this.screen.eliminationPlace--] = this.index;
        }
    }

    /**
     * A burst above maxSpeed for BOOST_MS, paid with energy.
     */
    public void useBoost() {
        if (this.boostTimer <= 0 && this.energy >= BOOST_ENERGY) {
            this.energy -= BOOST_ENERGY;
            this.boostTimer = BOOST_MS;
        }
    }

    public void move(long delta) {
        int ms = (int) delta;
        boolean player = this.index == 0 && this.screen.playerControlled;
        this.collided = false;
        if (player) {
            boolean rain = this.screen.drizzle || this.screen.heavyRain;
            this.maxSpeed = TOP_SPEED;
            if (this.heat >= 10000 || this.gear == 0 && rain) {
                this.maxSpeed -= 15 << 10;
            }
            if (this.energy <= 0) {
                this.maxSpeed -= 25 << 10;
            }
            int work = Math.max(0, this.speed >> 10) * ms;
            this.energyWork += work;
            this.energy = Math.max(0, this.energy - this.energyWork / 880);
            this.energyWork %= 880;
            this.heatWork += work * (this.gear == (rain ? 0 : 1) ? 3 : 1);
            this.heat = Math.min(20000, this.heat + this.heatWork / 700);
            this.heatWork %= 700;
        }
        int limit = this.progress == -1 ? Math.min(this.maxSpeed, GRASS_SPEED) : this.maxSpeed;
        if (this.crashed && this.stunTimer <= 0) {
            this.stunTimer = STUN_MS;
        }
        if (this.stunTimer > 0) {
            // A crashed car spins and slides where the collision sent it, then faces that way.
            this.stunTimer -= ms;
            this.speed = this.speed * 250 / (250 + ms);
            this.turnTimer += ms;
            while (this.turnTimer >= TURN_MS / 2) {
                this.turnTimer -= TURN_MS / 2;
                this.heading = this.heading + this.turnDir & 15;
            }
            if (this.stunTimer <= 0) {
                this.stunTimer = 0;
                this.crashed = false;
                setHeading(headingTowards(this.dirX, this.dirY));
            }
        } else {
            if (this.turnLeft || this.turnRight) {
                this.turnTimer += ms;
                if (this.turnTimer >= TURN_MS) {
                    this.turnTimer = 0;
                    setHeading(this.heading + (this.turnLeft ? 15 : 1) & 15);
                }
            } else {
                this.turnTimer = TURN_MS;
            }
            if (this.boostTimer > 0) {
                this.boostTimer -= ms;
                limit += BOOST_SPEED;
                this.accelerate = true;
            }
            if (this.accelerate && this.speed < limit) {
                this.speed = Math.min(limit, this.speed + ACCELERATION * ms);
            } else if (this.reversing) {
                this.speed = this.speed > 0 ? this.speed - BRAKING * ms : Math.max(-REVERSE_SPEED, this.speed - ACCELERATION * ms);
            } else if (this.speed > 0) {
                this.speed = Math.max(0, this.speed - DRAG * ms);
            } else {
                this.speed = Math.min(0, this.speed + DRAG * ms);
            }
            if (this.speed > limit) {
                this.speed = Math.max(limit, this.speed - BRAKING * ms);
            }
        }
        this.turnLeft = false;
        this.turnRight = false;
        this.accelerate = false;
        int push = 0;
        if (this.pushTime > 0) {
            this.pushTime -= ms;
            push = this.pushSpeed;
        }
        this.posX += ((long) this.dirX * this.speed + (long) this.pushX * push) * ms / 512000;
        this.posY += ((long) this.dirY * this.speed + (long) this.pushY * push) * ms / 512000;
        this.progress = this.screen.findTrackIndex(this.posX >> 10, this.posY >> 10, this.segment, this.screen.trackLength);
        if (this.progress >= 0) {
            int last = this.segment;
            this.segment = this.progress;
            // Segment 7 holds the start line; the pit lane runs beside segments 0 to 12.
            if (last < 7 && this.segment >= 7 && this.segment < 13) {
                crossLine();
            } else if (last >= 7 && last < 13 && this.segment < 7) {
                this.lap--;
            }
        } else if (player && this.progress < -1 && this.screen.passedHalfway && this.screen.gameMode == 1) {
            this.speed = 0;
            this.screen.startSlots();
        }
    }

    void crossLine() {
        this.lap++;
        if (this.index == 0) {
            this.screen.scheduleWeather();
        }
        if (this.screen.raceType == 2 && this.lap > 0) {
            this.screen.checkRaceEnd(this.index);
        }
        if (this.lap >= this.screen.lapTotal) {
            this.screen.finishCar(this.index);
        }
    }

    /**
     * The image holds a 16x16 frame per heading in a row per car.
     */
    public void paint(Graphics g) {
        if (!this.finished) {
            g.drawRegion(this.image, this.heading * 16, this.index * 16, 16, 16, 0, (int) (this.posX >> 10) - this.screen.cameraX + (this.screen.viewOffsetX >> 10),
                    (int) (this.posY >> 10) - this.screen.cameraY + (this.screen.viewOffsetY >> 10), Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
