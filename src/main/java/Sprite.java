import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// An image, or a cell of one, from the loaded pack; the statics play the pack's sounds.
public class Sprite
{

  // Ids: 0 title music, 1 hit, 2 extra life, 3 click, 4 clue, 5 level music.
  public static Player sounds[] = new Player[6];
  public Image image;
  public int cellX;
  public int cellY;
  public int cellWidth;
  public int cellHeight;
  // What actors use; it may be set apart from the cell's size.
  public int width;
  public int height;
  // 0x2000 draws the cell mirrored left-right.
  public int flags;

  public Sprite(String name)
    throws Exception
  {
    byte data[] = GameMidlet.readFile(name);
    image = Image.createImage(data, 0, data.length);
    cellWidth = width = image.getWidth();
    cellHeight = height = image.getHeight();
  }

  public Sprite(Sprite sheet, int x, int y, int w, int h)
  {
    image = sheet.image;
    cellX = sheet.cellX + x;
    cellY = sheet.cellY + y;
    cellWidth = width = w;
    cellHeight = height = h;
  }

  public Sprite(Sprite src, int flags)
  {
    image = src.image;
    cellX = src.cellX;
    cellY = src.cellY;
    cellWidth = width = src.cellWidth;
    cellHeight = height = src.cellHeight;
    this.flags = flags;
  }

  // Draws the cell with its top-left corner at (x, y).
  public void draw(Graphics graphics, int x, int y)
  {
    int transform = (flags & 0x2000) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    graphics.drawRegion(image, cellX, cellY, cellWidth, cellHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Loads the pack's sounds; a device without sound keeps none and plays nothing.
  public static void init()
  {
    for (int i = 0; i < sounds.length; i++)
    {
      try
      {
        byte data[] = GameMidlet.readFile("sound" + i + ".mid");
        sounds[i] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        sounds[i].realize();
      }
      catch (Throwable throwable)
      {
        sounds[i] = null;
      }
    }
  }

  public static void playSound(int id, boolean loop)
  {
    try
    {
      Player player = sounds[id];
      if (player == null)
        return;
      player.stop();
      player.setMediaTime(0);
      player.setLoopCount(loop ? -1 : 1);
      player.start();
    }
    catch (Throwable throwable)
    {
    }
  }

  public static void stopSound(int id)
  {
    try
    {
      if (sounds[id] != null)
        sounds[id].stop();
    }
    catch (Throwable throwable)
    {
    }
  }

  // MIDP 2 has no alpha for fillRect, so only the RGB part is used.
  public static void setColor(Graphics graphics, int argb)
  {
    graphics.setColor(argb & 0xffffff);
  }

}
