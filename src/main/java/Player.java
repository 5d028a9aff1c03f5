import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A playable character. The current one walks with the keys, pushes blocks, presses switches,
// touches and uses what it meets; the other waits where it stands.
public class Player extends Actor
{

  public static int score;
  public static int lives;
  // Ids of the snacks taken on this map.
  public static Vector pickedIds = new Vector();
  public static Vector inventory = new Vector();
  // Walk cycles by type and direction (left, right, up, down).
  public static final int walkFrames[][][] = {
    {{9, 10, 11}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8}},
    {{7, 8, 9}, {0, 1, 2}, {4, 3}, {6, 5}}
  };
  public static final int snackScore = 7000;
  public int type;
  public int keys[] = new int[3];
  // -1, or 0 with the match selected.
  public int selected = -1;
  // Set while its cell's tile is drawn over the actors.
  public boolean hidden;
  // Set by event 1 while a move is tried.
  public boolean stopped;
  public int walkStep;
  public int lastTileX;
  public int lastTileY;
  // What it overlapped last frame, so that a touch counts once per stepping onto it.
  public ActorList touching;
  // The platform its feet stood on at its last update, and where that platform was then.
  public Actor riding;
  public int ridingX;
  public int ridingY;

  public Player(Sprite sprites[], int depth, int x, int y, int type)
  {
    super(sprites, depth);
    kind = 1;
    this.type = type;
    this.x = x;
    posY = y;
    fixedX = x << 10;
    fixedY = y << 10;
    // Anchored at its bottom centre.
    offsetX = -(width >> 1);
    offsetY = -height;
    turn = 4;
    frame = walkFrames[type][3][0];
    if (inventory.size() > 0)
      selected = 0;
    GameScreen.solids.add(this);
  }

  public void update(int tick)
  {
    if (!isPlaying)
      return;
    GameScreen screen = GameScreen.current;
    boolean current = this == screen.player;
    velX = 0;
    velY = 0;
    if (current && screen.actionsEnabled)
    {
      if ((GameMidlet.keyPressed & 0x80) != 0)
      {
        GameMidlet.keyPressed &= ~0x80;
        screen.handleEvent(this, 19, 0, 0);
        return;
      }
      int held = GameMidlet.keyState;
      // 2 pixels a frame.
      if ((held & 0x1) != 0)
      {
        turn = 3;
        velY = -2048;
      }
      else if ((held & 0x2) != 0)
      {
        turn = 4;
        velY = 2048;
      }
      else if ((held & 0x4) != 0)
      {
        turn = 1;
        velX = -2048;
      }
      else if ((held & 0x8) != 0)
      {
        turn = 2;
        velX = 2048;
      }
      if ((GameMidlet.keyPressed & 0x20) != 0)
      {
        GameMidlet.keyPressed &= ~0x20;
        use();
      }
    }
    if (riding != null)
    {
      fixedX += riding.fixedX - ridingX;
      fixedY += riding.fixedY - ridingY;
    }
    if (velX != 0 || velY != 0)
    {
      move();
      walkStep++;
    }
    else
    {
      walkStep = 0;
    }
    x = fixedX >> 10;
    posY = fixedY >> 10;
    riding = platformUnder();
    if (riding != null)
    {
      ridingX = riding.fixedX;
      ridingY = riding.fixedY;
    }
    int cycle[] = walkFrames[type][turn - 1];
    frame = cycle[walkStep / 3 % cycle.length];
    tileX = x >> GameScreen.tileShift;
    tileY = posY - 1 >> GameScreen.tileShift;
    hidden = screen.tileInfo[screen.tileAt(tileX, tileY)][2] == 1;
    screen.applyTileEffect(this, tileX, tileY, 10);
    if (touching != null && (tileX != lastTileX || tileY != lastTileY))
      screen.applyTileEffect(this, lastTileX, lastTileY, 9);
    lastTileX = tileX;
    lastTileY = tileY;
    touch(current);
  }

  // Feet box: 11 pixels wide and 6 high above the anchor. Each cell it would newly enter is asked
  // through enterTile; a blocked pushable tile is pushed instead.
  public void move()
  {
    GameScreen screen = GameScreen.current;
    int shift = GameScreen.tileShift;
    int nx = fixedX + velX >> 10;
    int ny = fixedY + velY >> 10;
    boolean blocked = false;
    int pushX = 0;
    int pushY = 0;
    boolean push = false;
    for (int cx = nx - 5 >> shift; cx <= nx + 5 >> shift; cx++)
    {
      for (int cy = ny - 6 >> shift; cy <= ny - 1 >> shift; cy++)
      {
        // A cell under a platform does not block; one the box already stood in off a platform is
        // not asked again.
        if (onPlatform(cx, cy, nx, ny))
          continue;
        if (cx >= (x - 5 >> shift) && cx <= (x + 5 >> shift) && cy >= (posY - 6 >> shift) && cy <= (posY - 1 >> shift) && !onPlatform(cx, cy, x, posY))
          continue;
        stopped = false;
        screen.enterTile(this, cx, cy);
        if (stopped && !push && screen.tileInfo[screen.tileAt(cx, cy)][4] != 0)
        {
          push = true;
          pushX = cx;
          pushY = cy;
        }
        blocked |= stopped;
      }
    }
    if (!blocked)
    {
      fixedX += velX;
      fixedY += velY;
    }
    else if (push)
    {
      screen.applyTileEffect(this, pushX, pushY, 4);
    }
  }

  // Whether the part of the cell under the feet box lies on a platform.
  public boolean onPlatform(int cx, int cy, int nx, int ny)
  {
    int size = GameScreen.tileWidth;
    return platformAt(Math.max(cx * size, nx - 5), Math.max(cy * size, ny - 6), Math.min(cx * size + size, nx + 6), Math.min(cy * size + size, ny)) != null;
  }

  public Actor platformUnder()
  {
    return platformAt(x, posY - 1, x + 1, posY);
  }

  // The platform that holds the whole box, or null.
  public Actor platformAt(int left, int top, int right, int bottom)
  {
    for (int i = 0; i < GameScreen.platforms.size; i++)
    {
      Actor platform = GameScreen.platforms.items[i];
      int platformLeft = platform.x + platform.offsetX;
      int platformTop = platform.posY + platform.offsetY;
      if (left >= platformLeft && right <= platformLeft + platform.width && top >= platformTop && bottom <= platformTop + platform.height)
        return platform;
    }
    return null;
  }

  // Touches count for the current player only, each when it begins.
  public void touch(boolean current)
  {
    GameScreen screen = GameScreen.current;
    ActorList now = new ActorList();
    for (int i = 0; i < GameScreen.solids.size; i++)
    {
      Actor actor = GameScreen.solids.items[i];
      if ((actor.kind == 4 || actor.kind == 13) && overlaps(actor))
        now.add(actor);
    }
    for (int i = 0; i < GameScreen.entities.size; i++)
    {
      Actor actor = GameScreen.entities.items[i];
      if ((actor.kind == 8 || actor.kind == 17 || actor.kind == 18 || actor.kind == 24) && overlaps(actor))
        now.add(actor);
    }
    ActorList before = touching;
    touching = now;
    if (!current || before == null)
      return;
    for (int i = 0; i < now.size; i++)
    {
      Pickup pickup = (Pickup) now.items[i];
      if (pickup.kind == 17)
      {
        if (pickup.heading != id)
        {
          pickup.heading = id;
          screen.handleEvent(pickup, 13, turn, 0);
          pickup.handleEvent(this, 13, turn, 0);
        }
        continue;
      }
      boolean touchedBefore = false;
      for (int j = 0; j < before.size; j++)
        if (before.items[j] == pickup)
          touchedBefore = true;
      if (touchedBefore)
        continue;
      switch (pickup.kind)
      {
      case 4:
      case 13:
        screen.handleEvent(this, 45, x, posY);
        return;

      case 24:
        score += snackScore;
        pickedIds.addElement(new Integer(pickup.id));
        pickup.destroy();
        break;

      case 18:
        screen.handleEvent(pickup, 13, x, posY);
        pickup.handleEvent(this, 13, 0, 0);
        break;

      case 8:
        if (!pickup.pressed)
        {
          screen.handleEvent(pickup, 24, pickup.targetY, 0);
          return;
        }
        if (keys[pickup.targetX % 4] > 0)
        {
          keys[pickup.targetX % 4]--;
          pickup.handleEvent(this, 9, 0, 0);
        }
        break;
      }
    }
  }

  // Uses what stands in the cell it faces.
  public void use()
  {
    int fx = tileX;
    int fy = tileY;
    switch (turn)
    {
    case 1:
      fx--;
      break;

    case 2:
      fx++;
      break;

    case 3:
      fy--;
      break;

    case 4:
      fy++;
      break;
    }
    for (int i = 0; i < GameScreen.entities.size; i++)
    {
      Actor actor = GameScreen.entities.items[i];
      if (actor.x >> GameScreen.tileShift != fx || actor.posY - 1 >> GameScreen.tileShift != fy)
        continue;
      switch (actor.kind)
      {
      case 12:
        actor.handleEvent(this, 18, 0, 0);
        return;

      case 14:
        actor.handleEvent(this, 20, 0, 0);
        // The bits fly from halfway up the vase and fall back to the ground.
        for (int j = 0; j < 3; j++)
        {
          Pickup bit = new Pickup(GameScreen.vaseBitImages, actor.depth + 1, actor.x, actor.posY, 20);
          bit.z = -(actor.height >> 1);
          bit.fixedZ = bit.z << 10;
        }
        return;

      case 16:
        actor.handleEvent(this, 25, 0, 0);
        return;

      case 5:
        if (selected == 0)
          actor.handleEvent(this, 8, 0, 0);
        return;
      }
    }
  }

  public void handleEvent(Actor sender, int event, int value, int extra)
  {
    switch (event)
    {
    case 1:
      stopped = true;
      break;

    case 6:
      if (value == 3)
        keys[extra]++;
      if (value == 7)
      {
        inventory.addElement(sender);
        selected = 0;
      }
      break;
    }
  }

  public void draw(Graphics graphics, int viewX, int viewY)
  {
    if (!isPlaying)
      return;
    Sprite shadow = GameScreen.shadowImages[0];
    shadow.draw(graphics, x + viewX - (shadow.width >> 1), posY + viewY - (shadow.height >> 1) - 1);
    sprites[frame].draw(graphics, x + offsetX + viewX, posY + viewY + z + offsetY);
    GameScreen.current.drawLedges(graphics, this, viewX, viewY);
  }

}
