package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's canvas base: a GameCanvas that hands each key code on to KEYPRESSED and KEYRELEASED.
 * The handset's raw codes are negative; they arrive negated, as the subclass's key table holds
 * them.
 */
public abstract class GAMECANVAS extends GameCanvas {

    protected GAMECANVAS(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(Math.abs(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(Math.abs(keyCode));
    }

    /**
     * MIDP ignores a null command here; the emulator's canvas would throw and stop its key events.
     */
    public void removeCommand(Command command) {
        if (command != null) {
            super.removeCommand(command);
        }
    }
}
