import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Something in the game world: a player or a pickup. It joins the game at the next flush.
public abstract class Actor
{

  public static Random random = new Random();
  public int kind;
  public int id = -1;
  // Anchor in pixels and in fixed point with 10 fraction bits; z is the height, negative is up.
  public int x;
  public int posY;
  public int z;
  public int fixedX;
  public int fixedY;
  public int fixedZ;
  public int velX;
  public int velY;
  public int velZ;
  public int width;
  public int height;
  public int depth;
  // The drawn box starts at x + offsetX, posY + offsetY.
  public int offsetX;
  public int offsetY;
  public int offsetDepth;
  public int tileX;
  public int tileY;
  public Sprite sprites[];
  public int frame;
  // Direction: 1 left, 2 right, 3 up, 4 down.
  public int turn;
  public int delay;
  public int duration;
  public long lastFrame;
  public int lastFrameImage;
  public int lastState;
  public int mode;
  public int facing;
  public int lane;
  public int group;
  public boolean pressed;
  // False keeps the actor from being drawn.
  public boolean isPlaying = true;

  public Actor(Sprite sprites[], int depth)
  {
    this.sprites = sprites;
    this.depth = depth;
    width = sprites[0].width;
    height = sprites[0].height;
    GameScreen.current.addActor(this);
  }

  public abstract void update(int tick);

  public abstract void handleEvent(Actor sender, int event, int value, int extra);

  public abstract void draw(Graphics graphics, int viewX, int viewY);

  // Leaves actors and renderList at the next flush.
  public void destroy()
  {
    GameScreen.current.spawnActor(this);
  }

  public int frameDelay()
  {
    return delay;
  }

  // Camera values are offsets of 0 or less.
  public boolean isVisible(int cameraX, int cameraY)
  {
    int left = x + offsetX + cameraX;
    int top = posY + z + offsetY + cameraY;
    return isPlaying && left < GameMidlet.screenWidth && left + width > 0 && top < GameMidlet.screenHeight && top + height > 0;
  }

  public boolean overlaps(Actor other)
  {
    int left = x + offsetX;
    int top = posY + offsetY;
    int otherLeft = other.x + other.offsetX;
    int otherTop = other.posY + other.offsetY;
    return left < otherLeft + other.width && otherLeft < left + width && top < otherTop + other.height && otherTop < top + height;
  }

}
