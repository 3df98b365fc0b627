import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite of a bitmap font: one frame per character, frameWidth x frameHeight each.
 */
public class SaveStore extends Sprite {

    public SaveStore(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }
}
