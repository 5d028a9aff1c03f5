/*
 * Runs one screen of a tile-based MIDP game as a small state machine. State 1 shows a brand image
 * and then a splash with a blinking prompt; state 2 paints a loading message and on its next
 * update replaces itself with a state-3 instance; state 3 plays the game. In play, tick updates
 * every actor, moves the camera, applies queued actor additions and removals in flushActors and
 * reorders the render list by depth, and drawGame paints tiles under the actors, the actors, tiles
 * over them, then the HUD or message band. A level loads through loadLevel, which clears the
 * shared static lists, fills the static sprite arrays in loadAssets and then reads the binary map
 * in loadMap, which needs tileImages already sized. handleEvent dispatches the numbered events
 * that tiles, actors and map triggers raise; after its own case it rescans the trigger records and
 * may raise further events, so events can chain.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen
{

  /**
   * The running midlet, used for repainting, the display, the main menu and its commands.
   */
  public static GameMidlet game;
  /**
   * tick updates the actors in this list each frame. The other three lists only queue changes,
   * which flushActors applies: pendingActors are added, lazyActors are removed from actors and
   * from GameMidlet.renderList, and deadActors are removed from actors only.
   */
  public static ActorList actors = new ActorList();
  public static ActorList pendingActors = new ActorList();
  public static ActorList lazyActors = new ActorList();
  public static ActorList deadActors = new ActorList();
  /**
   * 1 for the splash, 2 for the loading placeholder, 3 for play; updateMenu and paint both branch
   * on it.
   */
  public int state;
  public Sprite splashImage;
  public Sprite brandImage;
  public int frame;
  /**
   * With 60, paint shows the brand image while frame is below 60, the second brand image replaces
   * the first at frame 30, and a key press is acted on only once frame exceeds 60.
   */
  public int splashFrames = 60;
  public boolean blink = true;
  public static GameScreen current;
  /**
   * Selects the map file "<mapId>.map". Maps 0, 13 and 14 get special handling in loadAssets,
   * handleEvent, tick and the HUD.
   */
  public static int mapId = -1;
  /**
   * loadMap places the players at the door whose target map equals this value, so a return trip
   * starts at the door just used.
   */
  public static int previousMapId;
  /**
   * A map record whose last value is nonzero loads only when that value equals keyCount, so
   * raising it changes which objects appear on later loads.
   */
  public static int keyCount;
  public static int savedPlayerType;
  /**
   * When Player.score reaches this value, event 49 grants a life and raises the goal by 28000, so
   * each threshold pays out once.
   */
  public static int scoreGoal;
  public static boolean restartFlag;
  /**
   * Set on respawn. loadMap then keeps Player.pickedIds and loadLevel skips GameMidlet.loadGame,
   * so snacks already eaten stay gone after the reload.
   */
  public static boolean reloadFlag;
  /**
   * Indexed [column][row]. Each byte is a tile number that indexes tileImages and tileInfo;
   * drawTiles skips negative values and 42.
   */
  public byte tiles[][];
  /**
   * One row of 11 shorts per tile, rebuilt in loadMap. Column 0 holds flag bits: 1, 4 and 8 are
   * read by tileBlocks, and 0x10 marks a cell a pushed block may enter. Column 1 holds a tile
   * number plus one, drawn beneath. Column 2 is the draw layer and column 3 is read by isOpenTo.
   * Columns 4, 9 and 10 hold events for applyTileEffect. Column 5 is the tile left when a block is
   * pushed out, column 6 the tile a landing block makes, column 7 a vertical draw offset, and
   * column 8 marks tiles drawLedges redraws.
   */
  public short tileInfo[][];
  /**
   * The actor the camera follows; events 19, 42, 43 and 45 change it.
   */
  public Actor focus;
  public static ActorList visibleSprites = new ActorList();
  public static ActorList entities = new ActorList();
  public static ActorList lights = new ActorList();
  public static ActorList triggers = new ActorList();
  public static ActorList platforms = new ActorList();
  public static ActorList solids = new ActorList();
  /**
   * Scratch references written by sortVisible; loadAssets and resetWorld set them back to null.
   */
  public Actor actor;
  public Actor compSprite;
  /**
   * Set by event 46 and cleared by event 47 or a new load. While it is non-null, drawGame shows a
   * health bar based on hitsLeft.
   */
  public Pickup boss;
  /**
   * The image arrays are static, and loadAssets fills only those still null, so they last across
   * map loads and new GameScreen instances. resetWorld does not touch them.
   */
  public static Sprite digitImages[];
  public static Sprite characterImages[];
  public static Sprite keyImages[];
  public static Sprite portraitImages[];
  public static Sprite bigTileImages[];
  public static Sprite tileImages[];
  public static Sprite playerImages[][];
  public static Sprite batImages[];
  public static Sprite shadowImages[];
  public static Sprite fireImages[];
  public static Sprite lightImages[];
  public static Sprite matchImages[];
  public static Sprite itemImages[];
  public static Sprite doorImages[];
  public static Sprite platformImages[];
  public static Sprite leverImages[];
  public static Sprite chestImages[];
  public static Sprite armorImages[];
  public static Sprite speechImages[];
  public static Sprite vaseImages[];
  public static Sprite vaseFeetImages[];
  public static Sprite clueImages[];
  public static Sprite smokeImages[];
  public static Sprite vaseBitImages[];
  public static Sprite lifeImages[];
  public static Sprite snackImages[];
  /**
   * Filled by type-12 map records. The record value picks the slot and the sprite set and is
   * passed on to the Player constructor.
   */
  public Player players[] = new Player[2];
  public Player player;
  /**
   * Each key packs column << 8 | row. Each value is the id of the actor holding that switch cell,
   * or -1 when the cell is free. loadMap adds a -1 entry for every tile-15 cell.
   */
  public Hashtable cellOwners = new Hashtable();
  /**
   * Queue of message strings. As nextMessageLine reads them, the first character is a portrait
   * digit and the text starts at index 2.
   */
  public Vector messages = new Vector();
  /**
   * Holds one Vector per path id, and each Vector holds short[4] points {x, y, path id, mode}.
   * Points with mode 0 are in cells, and loadMap extends mode-1 paths so they run back and forth.
   */
  public Vector paths = new Vector();
  /**
   * These hold GameMidlet.clock readings, which tick compares against 1500 and 2000. introTime
   * stays -1 until the intro for the current load has started.
   */
  public long introTime;
  public long respawnTime;
  public long gameOverTime;
  public long timedActionTime;
  public int portraitIndex;
  public int messageLine;
  public int messageLineCount;
  public int linesPerPage;
  public String messageLines[];
  /**
   * tileShift must stay log2 of the tile size, because cell coordinates are taken both as x >>
   * tileShift and as x / tileWidth; 16 and 4 agree.
   */
  public static int tileHeight = 16;
  public static int tileWidth = 16;
  public static int tileShift = 4;
  /**
   * Static start of the current alarm period. Alarm tiles fire once 3000 clock units have passed,
   * and drawGame starts a new period in that same frame.
   */
  public static long lastWarnTime;
  /**
   * The number of points each path had before loadMap appended its return leg.
   */
  public int pathCounts[];
  /**
   * Offsets added to world coordinates when drawing. updateCamera keeps them at or below 0, except
   * when the map is smaller than the screen.
   */
  public int cameraX;
  public int cameraY;
  public int screenWidth = GameMidlet.screenWidth;
  public int screenHeight = GameMidlet.screenHeight;
  public int offsetX;
  public int offsetY;
  public int mapCols;
  public int mapRows;
  public int mapPixelWidth;
  public int mapPixelHeight;
  public int targetCameraX;
  public int targetCameraY;
  public int firstCol;
  public int firstRow;
  public int lastCol;
  public int lastRow;
  public int drawY;
  public int drawX;
  public int drawStartX;
  public int letterboxY;
  public int extraRows;
  public int extraCols;
  /**
   * Hits the armor boss can still take: event 46 sets it to 3, and event 36 lowers it.
   */
  public int hitsLeft;
  /**
   * Starts at 10000 on each load and drops by one on each frame that updates actors. It is added
   * to the score when a level is finished.
   */
  public int timeLeft;
  /**
   * The destination map that event 24 stores; tick passes it to event 48 when a key is pressed on
   * the level-end panel.
   */
  public int lastEventId;
  public boolean levelEnded;
  public boolean introShowing;
  public boolean needsInit;
  public boolean respawning;
  public boolean gameOver;
  public boolean gameOverSent;
  public boolean showHud = true;
  public boolean needsLoad = true;
  public boolean actionsEnabled = true;
  public boolean talking;
  public boolean timedActionPending;
  public boolean clueTaken;
  public boolean alarmOn;
  public boolean extraCounted;
  /**
   * Counts every tick, including loading ticks. animateTile flips animated tiles when the count is
   * a multiple of 4.
   */
  public int frameCounter;
  /**
   * The actor picked by event 50. tick raises its heading once per message-free tick and destroys
   * it when heading reaches 15.
   */
  public Pickup captive;
  public int visibleCols;
  public int visibleRows;

  public GameScreen()
  {
  }

  /**
   * State 1 loads the splash and brand images and starts looping sound 0. State 2 stops that sound
   * and paints at once, so the loading text is on screen before the next update swaps in the play
   * screen. State 3 publishes this instance as current.
   */
  public GameScreen(int i)
  {
    state = i;
    switch (i)
    {
    case 1: // '\001'
      try
      {
        GameMidlet.loadResource("/resource0.pak");
        splashImage = new Sprite("splash.png");
        System.gc();
        brandImage = new Sprite("brand0.png");
        System.gc();
        Sprite.init();
        Sprite.playSound(0, true);
        GameMidlet.beginLoad();
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
      break;

    case 2: // '\002'
      Sprite.stopSound(0);
      game.repaint();
      game.serviceRepaints();
      break;

    case 3: // '\003'
      current = this;
      break;
    }
  }

  /**
   * One update step per call from the midlet. In state 1, a key press after splashFrames opens the
   * main menu; state 2 builds the play screen; state 3 runs tick.
   */
  public void updateMenu()
  {
    switch (state)
    {
    default:
      break;

    case 1: // '\001'
      if (GameMidlet.keyState != 0 && frame > splashFrames)
      {
        GameMidlet.keyState = 0;
        game.display.setCurrent(game.mainMenu);
        return;
      }
      // Halfway through the brand phase (frame 30 with the default 60), the first brand image is
      // replaced by the second.
      if (frame == splashFrames >> 1)
      {
        try
        {
          brandImage = null;
          brandImage = new Sprite("brand1.png");
          GameMidlet.beginLoad();
        }
        catch (Exception exception)
        {
          exception.printStackTrace();
        }
      }
      frame++;
      // blink flips on frames 3, 6, 9 and so on, so the prompt shows and hides in turns of three
      // updates.
      if (frame % 3 == 0)
        blink = !blink;
      game.repaint();
      game.serviceRepaints();
      break;

    case 2: // '\002'
      GameMidlet.screen = new GameScreen(3);
      break;

    case 3: // '\003'
      tick();
      break;
    }
  }

  public void paint(Graphics graphics)
  {
    switch (state)
    {
    case 1: // '\001'
      if (frame < splashFrames)
      {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        // Minus binds before the shift, so this is (screen - image) / 2: a 100-pixel image on a
        // 176-pixel screen lands at 38.
        brandImage.draw(graphics, GameMidlet.screenWidth - brandImage.width >> 1, GameMidlet.screenHeight - brandImage.height >> 1);
        break;
      }
      splashImage.draw(graphics, GameMidlet.screenWidth - splashImage.width >> 1, GameMidlet.screenHeight - splashImage.height >> 1);
      if (blink)
      {
        int i = GameMidlet.screenHeight - GameMidlet.font.getHeight() - 2;
        int k = GameMidlet.screenWidth >> 1;
        graphics.setFont(GameMidlet.font);
        // Pass 0 draws in black (0xffffff * 0) one pixel right and down, and pass 1 draws in white
        // in place, giving the prompt a shadow. Anchor 17 is HCENTER | TOP.
        for (int i1 = 0; i1 < 2; i1++)
        {
          graphics.setColor(0xffffff * i1);
          graphics.drawString(Text.get(46), k + (1 - i1), i + (1 - i1), 17);
        }

      }
      break;

    case 2: // '\002'
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      graphics.setColor(0xffffff);
      graphics.setFont(GameMidlet.font);
      // Centers one line of text vertically, the same layout drawLoading uses.
      int j = (GameMidlet.screenHeight >> 1) - (GameMidlet.font.getHeight() >> 1);
      graphics.drawString(Text.get(3), GameMidlet.screenWidth >> 1, j, 17);
      break;

    case 3: // '\003'
      drawGame(graphics);
      break;
    }
  }

  /**
   * Called at the end of tick and of loadMap. Removals run before additions, so an actor queued
   * both to leave and to join in one frame ends up in actors. Because every change waits until
   * here, the update loop in tick never sees actors change size while it runs.
   */
  public void flushActors()
  {
    for (int i = 0; i < deadActors.size; i++)
    {
      Actor dead = deadActors.get(i);
      actors.remove(dead);
    }

    deadActors.clear();
    for (int j = 0; j < lazyActors.size; j++)
    {
      Actor leaving = lazyActors.get(j);
      actors.remove(leaving);
      GameMidlet.renderList.remove(leaving);
    }

    lazyActors.clear();
    for (int k = 0; k < pendingActors.size; k++)
    {
      Actor joining = pendingActors.get(k);
      actors.add(joining);
      game.add(joining);
    }

    pendingActors.clear();
  }

  /**
   * The actor joins actors, and is passed to game.add, only at the next flushActors.
   */
  public void addActor(Actor actor)
  {
    pendingActors.add(actor);
  }

  /**
   * Queues the actor to leave: the next flushActors removes it from actors and from
   * GameMidlet.renderList.
   */
  public void spawnActor(Actor actor)
  {
    lazyActors.add(actor);
  }

  /**
   * Each block runs only while its array is still null, so a second call loads nothing new. Order
   * matters: characterImages reuses armorImages[0] and itemImages reuses matchImages[0], so those
   * arrays must be filled first.
   */
  public void loadAssets()
    throws Exception
  {
    GameMidlet.loadResource("/resource0.pak");
    Sprite sprite = null;
    boss = null;
    actor = null;
    compSprite = null;
    if (bigTileImages == null)
    {
      bigTileImages = new Sprite[2];
      bigTileImages[0] = new Sprite("0big.png");
      bigTileImages[1] = new Sprite("1big.png");
    }
    if (tileImages == null)
    {
      // The sheet is cut into a grid of 16-pixel cells, read row by row. A 160 by 64 sheet gives
      // 10 tiles per row and 40 in all, and the array gets 18 more slots for the aliases below.
      // The aliases reach index 49, so the sheet must hold at least 32 tiles.
      int i = 0;
      sprite = new Sprite("1tiles.png");
      int j = sprite.width / tileWidth;
      int i1 = j * (sprite.height / tileHeight);
      tileImages = new Sprite[i1 + 18];
      int j1 = 0;
      int k2 = 0;
      for (int k1 = 0; k1 < i1; k1++)
      {
        int i2 = (k1 % j) * tileWidth;
        // Moves down one row each time the column wraps; with 10 tiles per row, tile 10 is cut at
        // x 0, y 16.
        if (k1 % j == 0 && k1 != 0)
          k2 += tileHeight;
        tileImages[k1] = new Sprite(sprite, i2, k2, tileWidth, tileHeight);
        if (k1 != 20 && k1 != 21)
          tileImages[k1].flags = 0x1bc;
      }

      tileImages[19] = null;
      tileImages[23] = null;
      tileImages[29] = null;
      tileImages[i1 - 1] = null;
      sprite = null;
      // Slots 32 to 49 share earlier images, so tile numbers that differ only in tileInfo draw the
      // same picture. Slot 12 comes from its own image, whose height sets the offsets in tileInfo
      // column 7.
      tileImages[12] = new Sprite("stone.png");
      tileImages[32] = tileImages[4];
      tileImages[33] = tileImages[7];
      tileImages[34] = tileImages[10];
      tileImages[35] = tileImages[12];
      tileImages[36] = tileImages[17];
      tileImages[37] = tileImages[17];
      tileImages[38] = tileImages[22];
      tileImages[39] = tileImages[23];
      tileImages[40] = tileImages[18];
      tileImages[41] = tileImages[19];
      tileImages[42] = tileImages[24];
      tileImages[43] = tileImages[12];
      tileImages[44] = tileImages[12];
      tileImages[48] = tileImages[12];
      tileImages[49] = tileImages[12];
      tileImages[45] = tileImages[0];
      tileImages[46] = tileImages[1];
      tileImages[47] = tileImages[1];
    }
    if (armorImages == null)
    {
      sprite = new Sprite("armor.png");
      armorImages = new Sprite[12];
      for (int k = 0; k < armorImages.length; k++)
        armorImages[k] = new Sprite(sprite, k * 14, 0, 14, 27);

      // Frames 9 to 11 are new sprites made from frames 3 to 5 with flag 0x2000.
      armorImages[9] = new Sprite(armorImages[3], 0x2000);
      armorImages[10] = new Sprite(armorImages[4], 0x2000);
      armorImages[11] = new Sprite(armorImages[5], 0x2000);
      sprite = null;
    }
    if (batImages == null)
    {
      batImages = new Sprite[8];
      sprite = new Sprite("bat.png");
      for (int l = 0; l < batImages.length; l++)
        batImages[l] = new Sprite(sprite, l * 17, 0, 17, 16);

      sprite = null;
      batImages[6] = new Sprite(batImages[5], 0x2000);
      batImages[7] = new Sprite(batImages[4], 0x2000);
    }
    if (characterImages == null)
    {
      sprite = new Sprite("characters.png");
      characterImages = new Sprite[6];
      for (int i1 = 0; i1 < characterImages.length - 1; i1++)
        characterImages[i1] = new Sprite(sprite, i1 * 11, 0, 11, 25);

      // Character slot 5 reuses the first armor frame, so this block needs armorImages loaded
      // first.
      characterImages[5] = armorImages[0];
      sprite = null;
    }
    if (digitImages == null)
    {
      sprite = new Sprite("chars.png");
      int j1 = 6;
      // The strip is cut into 6-pixel cells. drawNumberText uses cells 0–9 for digits, 10 for '/',
      // 11 for ':' and 12 for '-', and drawGame draws cell 12 directly, so the strip needs at
      // least 13 cells.
      digitImages = new Sprite[sprite.width / j1];
      for (int j2 = 0; j2 < digitImages.length; j2++)
        digitImages[j2] = new Sprite(sprite, j2 * j1, 0, j1, sprite.height);

      sprite = null;
    }
    if (chestImages == null)
    {
      sprite = new Sprite("chest.png");
      chestImages = new Sprite[2];
      chestImages[0] = new Sprite(sprite, 0, 0, 16, 19);
      chestImages[1] = new Sprite(sprite, 16, 0, 16, 19);
    }
    if (clueImages == null)
    {
      sprite = new Sprite("clue.png");
      clueImages = new Sprite[3];
      for (int k2 = 0; k2 < clueImages.length; k2++)
        clueImages[k2] = new Sprite(sprite, k2 * 7, 0, 7, 7);

      sprite = null;
    }
    if (doorImages == null)
    {
      sprite = new Sprite("door.png");
      doorImages = new Sprite[4];
      for (int l2 = 0; l2 < doorImages.length; l2++)
      {
        doorImages[l2] = new Sprite(sprite, l2 * 12, 0, 12, 22);
        doorImages[l2].flags = 0x1bc;
      }

      sprite = null;
    }
    if (speechImages == null)
    {
      sprite = new Sprite("speech.png");
      speechImages = new Sprite[2];
      speechImages[0] = new Sprite(sprite, 0, 0, 12, 12);
      speechImages[1] = new Sprite(sprite, 12, 0, 12, 12);
      sprite = null;
    }
    if (fireImages == null)
    {
      fireImages = new Sprite[2];
      sprite = new Sprite("fire.png");
      fireImages[0] = new Sprite(sprite, 0, 0, 6, 10);
      fireImages[1] = new Sprite(sprite, 6, 0, 6, 10);
      sprite = null;
    }
    if (keyImages == null)
    {
      sprite = new Sprite("key.png");
      keyImages = new Sprite[3];
      keyImages[0] = new Sprite(sprite, 0, 0, 11, 12);
      keyImages[1] = new Sprite(sprite, 11, 0, 11, 12);
      keyImages[2] = new Sprite(sprite, 22, 0, 11, 12);
    }
    // Map 13 skips the lever sheet; the array stays null until a load on another map fills it.
    if (leverImages == null && mapId != 13)
    {
      sprite = new Sprite("lever.png");
      leverImages = new Sprite[5];
      int i3 = 12;
      for (int i2 = 0; i2 < leverImages.length; i2++)
        leverImages[i2] = new Sprite(sprite, i2 * i3, 0, i3, sprite.height);

      sprite = null;
      // Slot 1 is built from slot 2 with flag 0x2000, and slot 3 reuses slot 4.
      leverImages[1] = new Sprite(leverImages[2], 0x2000);
      leverImages[3] = leverImages[4];
    }
    if (lightImages == null)
    {
      lightImages = new Sprite[1];
      lightImages[0] = new Sprite("lightthing.png");
    }
    if (lifeImages == null)
    {
      lifeImages = new Sprite[1];
      lifeImages[0] = new Sprite("lives.png");
    }
    if (matchImages == null)
    {
      matchImages = new Sprite[1];
      matchImages[0] = new Sprite("matches.png");
    }
    if (itemImages == null)
    {
      itemImages = new Sprite[1];
      // drawPlayerHud indexes this array by player.selected, and only slot 0 exists, holding the
      // match image.
      itemImages[0] = matchImages[0];
    }
    if (platformImages == null)
    {
      platformImages = new Sprite[1];
      platformImages[0] = new Sprite("platform.png");
      platformImages[0].flags = 0x1bc;
    }
    if (portraitImages == null)
    {
      sprite = new Sprite("portraits.png");
      portraitImages = new Sprite[8];
      for (int j3 = 0; j3 < portraitImages.length; j3++)
      {
        // Each portrait is a square cell as wide as the sheet is tall.
        portraitImages[j3] = new Sprite(sprite, j3 * sprite.height, 0, sprite.height, sprite.height);
        portraitImages[j3].flags = 0x1bc;
      }

    }
    if (playerImages == null)
    {
      playerImages = new Sprite[2][];
      sprite = new Sprite("shaggy.png");
      playerImages[0] = new Sprite[12];
      // Frames 9 to 11 are built from frames 0 to 2 with flag 0x2000. The cut frames are 12 pixels
      // wide, but afterwards every frame reports width 16.
      for (int k3 = 0; k3 < playerImages[0].length; k3++)
        if (k3 >= 9)
          playerImages[0][k3] = new Sprite(playerImages[0][k3 - 9], 0x2000);
        else
          playerImages[0][k3] = new Sprite(sprite, k3 * 12, 0, 12, sprite.height);

      sprite = null;
      for (int l3 = 0; l3 < playerImages[0].length; l3++)
        playerImages[0][l3].width = 16;

      sprite = new Sprite("scooby.png");
      playerImages[1] = new Sprite[10];
      // The second set has 10 frames, each 25 pixels wide, with frames 7 to 9 built from 0 to 2.
      // Afterwards slot 3 is rebuilt from slot 4, and slot 5 from slot 6.
      for (int j4 = 0; j4 < playerImages[1].length; j4++)
        if (j4 >= 7)
          playerImages[1][j4] = new Sprite(playerImages[1][j4 - 7], 0x2000);
        else
          playerImages[1][j4] = new Sprite(sprite, j4 * 25, 0, 25, sprite.height);

      playerImages[1][3] = null;
      playerImages[1][3] = new Sprite(playerImages[1][4], 0x2000);
      playerImages[1][5] = null;
      playerImages[1][5] = new Sprite(playerImages[1][6], 0x2000);
      sprite = null;
    }
    if (snackImages == null)
    {
      snackImages = new Sprite[1];
      snackImages[0] = new Sprite("snack.png");
    }
    if (smokeImages == null)
    {
      smokeImages = new Sprite[3];
      sprite = new Sprite("smoke.png");
      for (int i4 = 0; i4 < smokeImages.length; i4++)
        smokeImages[i4] = new Sprite(sprite, i4 * 16, 0, 16, 16);

      sprite = null;
    }
    if (shadowImages == null)
    {
      shadowImages = new Sprite[2];
      shadowImages[0] = new Sprite("shadow.png");
      shadowImages[1] = new Sprite("smallshadow.png");
    }
    if (vaseImages == null)
    {
      sprite = new Sprite("vase.png");
      vaseImages = new Sprite[2];
      vaseImages[0] = new Sprite(sprite, 0, 0, 15, 20);
      vaseImages[1] = new Sprite(sprite, 15, 0, 15, 20);
      sprite = null;
    }
    if (vaseBitImages == null)
    {
      vaseBitImages = new Sprite[2];
      vaseBitImages[0] = new Sprite("vasebits.png");
      vaseBitImages[1] = vaseBitImages[0];
    }
    if (vaseFeetImages == null)
    {
      sprite = new Sprite("vasefeet.png");
      vaseFeetImages = new Sprite[2];
      vaseFeetImages[0] = new Sprite(sprite, 0, 0, 6, 4);
      vaseFeetImages[1] = new Sprite(sprite, 6, 0, 6, 4);
      sprite = null;
    }
  }

  /**
   * Maps a message id to a Text entry. Ids 0, 4 and 42 pick their text by player.type, and ids
   * with no case return the empty string.
   */
  public String eventMessage(int i)
  {
    switch (i)
    {
    case 0: // '\0'
      if (player.type == 0)
        return Text.get(53);
      return Text.get(54);

    case 1: // '\001'
      return Text.get(55);

    case 2: // '\002'
      return Text.get(56);

    case 3: // '\003'
      return Text.get(57);

    case 4: // '\004'
      if (player.type == 0)
        return Text.get(59);
      return Text.get(58);

    case 5: // '\005'
      return Text.get(64);

    case 6: // '\006'
      return Text.get(65);

    case 7: // '\007'
      return Text.get(66);

    case 8: // '\b'
      return Text.get(67);

    case 9: // '\t'
      return Text.get(68);

    case 10: // '\n'
      return Text.get(69);

    case 11: // '\013'
      return Text.get(70);

    case 12: // '\f'
      return Text.get(72);

    case 13: // '\r'
      return Text.get(78);

    case 14: // '\016'
      return Text.get(73);

    case 15: // '\017'
      return Text.get(71);

    case 16: // '\020'
      return Text.get(74);

    case 17: // '\021'
      return Text.get(76);

    case 18: // '\022'
      return Text.get(77);

    case 19: // '\023'
      return Text.get(75);

    case 20: // '\024'
      return Text.get(79);

    case 21: // '\025'
      return Text.get(80);

    case 22: // '\026'
      return Text.get(81);

    case 23: // '\027'
      return Text.get(82);

    case 25: // '\031'
      return Text.get(83);

    case 26: // '\032'
      return Text.get(85);

    case 27: // '\033'
      return Text.get(86);

    case 28: // '\034'
      return Text.get(84);

    case 42: // '*'
      if (player.type == 0)
        return Text.get(62);
      return Text.get(61);

    case 43: // '+'
      return Text.get(63);

    default:
      return "";
    }
  }

  /**
   * j and k are usually a cell column and row, but some events take pixel coordinates (40), an
   * actor id (42, 50), a tile number (31) or a map id (24, 48). After the case runs, every trigger
   * record listening for this event is checked and may raise another event. Some paths in cases 3,
   * 10, 11 and 26 return early and skip that scan.
   */
  public void handleEvent(Actor sender, int event, int j, int k)
  {
    switch (event)
    {
    case 2: // '\002'
      // The text goes to queueMessage, which splits it into messages and starts showing the first.
      queueMessage(eventMessage(j));
      break;

    case 3: // '\003'
      // Only actors of kind 1 push blocks; j and k are the block's cell.
      if (sender.kind != 1)
        return;
      int cellX = j;
      int cellY = k;
      int tile = tileAt(cellX, cellY);
      int stepX = 0;
      int stepY = 0;
      // The moving block is drawn one depth above the pusher, or one below when pushing upward
      // (turn 3).
      int depth = sender.depth + 1;
      // turn 1 is left, 2 right, 3 up and 4 down; any other value leaves both steps at 0.
      switch (sender.turn)
      {
      case 1: // '\001'
        stepX = -1;
        break;

      case 2: // '\002'
        stepX = 1;
        break;

      case 3: // '\003'
        stepY = -1;
        depth -= 2;
        break;

      case 4: // '\004'
        stepY = 1;
        break;
      }
      // Tile 38 cannot be pushed left and tile 39 cannot be pushed right; event 1 tells the pusher
      // the push failed.
      if (tile == 38 && stepX == -1 || tile == 39 && stepX == 1)
      {
        sender.handleEvent(sender, 1, cellX, cellY);
        return;
      }
      // The target cell must carry flag 0x10 and have no solid actor other than the player on it;
      // otherwise the push fails in the same way.
      if ((tileInfo[tileAt(cellX + stepX, cellY + stepY)][0] & 0x10) == 0 || isBlocked(cellX + stepX, cellY + stepY))
      {
        sender.handleEvent(sender, 1, cellX, cellY);
        break;
      }
      // The moving block is a pickup drawn with tile 12, at the cell's horizontal center and
      // bottom edge plus tile 12's vertical offset. Its speed of 3072 is 3.0 in the 10-bit fixed
      // point used by fixedX and fixedY, and only the axis the pusher moves along gets it.
      Pickup block = new Pickup(tileImages, depth, (cellX << tileShift) + (tileWidth >> 1), (cellY << tileShift) + tileHeight + tileInfo[12][7], 2);
      block.frame = 12;
      block.velX = sender.velX == 0 ? 0 : sender.velX >= 0 ? 3072 : -3072;
      block.velY = sender.velY == 0 ? 0 : sender.velY >= 0 ? 3072 : -3072;
      block.step = tileWidth;
      // A block on a switch (tile 43) raises event 11 first, releasing the switch before the cell
      // is rewritten.
      if (tile == 43)
        handleEvent(block, 11, cellX, cellY);
      // Column 5 gives what stays behind: pushing off tile 32 leaves tile 4, and pushing off tile
      // 43 leaves switch tile 15.
      setTile(tileInfo[tile][5], cellX, cellY);
      // Event 3 back to the pusher hands it the new moving block.
      sender.handleEvent(block, 3, cellX, cellY);
      break;

    case 4: // '\004'
      // A block landing at cell (j, k) turns that tile into its column-6 result: for example, tile
      // 0 becomes 12 and switch tile 15 becomes 43.
      int landedTile = tileAt(j, k);
      short newTile = tileInfo[landedTile][6];
      // A block landing on tile 22 raises smoke at the cell's center, in pixels.
      if (landedTile == 22)
        current.handleEvent(player, 40, (j << tileShift) + 8, (k << tileShift) + 8);
      // A block landing on a switch presses it through event 10 before the tile becomes 43.
      if (newTile == 43)
        handleEvent(sender, 10, j, k);
      setTile(newTile, j, k);
      player.handleEvent(sender, 4, j, k);
      break;

    case 10: // '\n'
    case 11: // '\013'
      sender.handleEvent(sender, 10, j, k);
      // Needs the cellOwners entry loadMap made for this cell. A switch held by another actor
      // ignores the event and skips the trigger scan; a free or self-owned switch goes on.
      int owner = lookupCell(j, k);
      if (owner != -1 && owner != sender.id)
        return;
      Sprite.playSound(3, false);
      int switchTile = 15;
      // Event 10 presses: the sender becomes the owner and the tile shows 16. Event 11 releases:
      // ownership is cleared and the tile shows 15.
      if (event == 10)
      {
        switchTile = 16;
        registerCell(j, k, sender);
      }
      else
      {
        registerCell(j, k, null);
      }
      setTile(switchTile, j, k);
      break;

    case 13: // '\r'
      // Only a clue actor (kind 18) counts here; clueTaken is what lets event 24 finish the level.
      if (sender.kind == 18)
      {
        Sprite.playSound(4, false);
        clueTaken = true;
      }
      break;

    case 15: // '\017'
      Sprite.playSound(3, false);
      // Toggles between tiles 25 and 26; any other tile is left alone.
      switch (tileAt(j, k))
      {
      case 25: // '\031'
        setTile(26, j, k);
        break;

      case 26: // '\032'
        setTile(25, j, k);
        break;
      }
      break;

    case 19: // '\023'
      // Hands control to the first other non-null player in the array; with only one player,
      // nothing changes.
      for (int index = 0; index < players.length; index++)
      {
        if (players[index] != player && players[index] != null)
        {
          player = players[index];
          break;
        }
      }

      focus = player;
      break;

    case 23: // '\027'
      // Turns the marker tiles that loadMap placed under objects (45 and 46) back into plain tiles
      // 0 and 1.
      switch (tileAt(j, k))
      {
      case 45: // '-'
        setTile(0, j, k);
        break;

      case 46: // '.'
        setTile(1, j, k);
        break;
      }
      break;

    case 24: // '\030'
      GameMidlet.keyState = 0;
      // Maps 0, 13 and 14 leave at once for map j. Elsewhere leaving needs clueTaken: the
      // remaining time is added to the score, and keyCount grows only once per load because
      // loadMap clears extraCounted. Without it, message 42 is shown.
      if (mapId == 0 || mapId == 13 || mapId == 14)
      {
        handleEvent(player, 48, j, 0);
        break;
      }
      if (clueTaken)
      {
        if (!extraCounted)
        {
          extraCounted = true;
          keyCount++;
        }
        Player.score += timeLeft;
        lastEventId = j;
        levelEnded = true;
        actionsEnabled = false;
      }
      else
        handleEvent(player, 2, 42, 0);
      break;

    case 26: // '\032'
      // A j of -1 spawns a bat at the sender's position and returns before the trigger scan.
      if (j == -1)
      {
        Pickup bat = new Pickup(batImages, 10, sender.x, sender.posY, 4);
        bat.targetX = -2;
        return;
      }
      break;

    case 27: // '\033'
      actionsEnabled = false;
      break;

    case 28: // '\034'
      actionsEnabled = true;
      break;

    case 31: // '\037'
      Sprite.playSound(3, false);
      // Replaces every tile j with tile k across the whole map.
      for (int col = 0; col < mapCols; col++)
      {
        for (int row = 0; row < mapRows; row++)
          if (tileAt(col, row) == j)
            setTile(k, col, row);

      }

      break;

    case 35: // '#'
      Sprite.playSound(3, false);
      setTile(25, j, k);
      break;

    case 36: // '$'
      // The first sound plays only while the alarm is off. Each actor on cell (j, k) is then
      // checked. A kind-1 actor dies through event 45. The armor boss (kind 13 with targetY 5)
      // loses one of hitsLeft with three smoke puffs and is destroyed at 0. Other kind-13 actors
      // and all kind-4 actors are destroyed. The cell becomes tile 26.
      if (!alarmOn)
        Sprite.playSound(3, false);
      for (int index = 0; index < actors.size; index++)
      {
        Actor target = actors.items[index];
        if (target.tileX != j || target.tileY != k)
          continue;
        if (target.kind == 1)
        {
          handleEvent(target, 45, j, k);
          continue;
        }
        if (target.kind != 13 && target.kind != 4)
          continue;
        if (target.kind == 13 && ((Pickup) target).targetY == 5)
        {
          hitsLeft--;
          Sprite.playSound(3, false);
          current.handleEvent(target, 40, target.x + 8, target.posY);
          current.handleEvent(target, 40, target.x, target.posY);
          current.handleEvent(target, 40, target.x - 8, target.posY);
          if (hitsLeft == 0)
            target.destroy();
          continue;
        }
        target.destroy();
      }

      setTile(26, j, k);
      break;

    case 40: // '('
      // The smoke is created one depth above the sender, one pixel below point (j, k).
      new Pickup(smokeImages, sender.depth + 1, j, k + 1, 19);
      break;

    case 42: // '*'
      // Focuses on actor j and starts a talk; updateCamera raises event 44, which ends the talk,
      // once the camera arrives.
      Actor target = findActorById(j);
      if (target != null)
      {
        talking = true;
        focus = target;
      }
      break;

    case 43: // '+'
      focus = player;
      talking = true;
      break;

    case 44: // ','
      talking = false;
      break;

    case 45: // '-'
      // A second death while respawning is ignored. Otherwise a life is taken: dying with 0 lives
      // reaches -1 and ends the game, while 1 or more starts the 1500-unit respawn wait that tick
      // turns into a reload.
      if (respawning)
        break;
      Sprite.playSound(1, false);
      Player.lives--;
      focus = sender;
      actionsEnabled = false;
      sender.isPlaying = false;
      current.handleEvent(sender, 40, sender.x, sender.posY + 1);
      if (Player.lives < 0)
        endGame();
      else
        beginRespawn();
      break;

    case 46: // '.'
      // The armor boss starts with three hits; targetY 5 is the value event 36 checks before
      // damaging it.
      Pickup armor = new Pickup(armorImages, 10, 8, 8, 13);
      armor.targetX = -2;
      armor.targetY = 5;
      entities.add(armor);
      boss = armor;
      hitsLeft = 3;
      break;

    case 47: // '/'
      // Needs boss to be non-null. Starts a 2000-unit timer that tick turns into event 24 with map
      // 14 once no messages remain, and leaves a freed character where the boss stood.
      if (respawning || gameOver)
        break;
      Sprite.playSound(1, false);
      timedActionTime = GameMidlet.clock;
      timedActionPending = true;
      actionsEnabled = false;
      Pickup freed = new Pickup(characterImages, 10, boss.x, boss.posY, 16);
      boss = null;
      freed.frame = 3;
      freed.targetX = -1;
      freed.targetY = 0;
      freed.step = 0;
      freed.animating = false;
      handleEvent(player, 2, 26, 0);
      break;

    case 48: // '0'
      // This only flags the change; the next tick sees needsLoad and reloads through loadLevel.
      // previousMapId lets loadMap place the players at the door linked to the map they came from.
      Sprite.stopSound(5);
      levelEnded = false;
      previousMapId = mapId;
      mapId = j;
      // loadMap picks the player whose type matches, so the active character carries over to the
      // next map.
      savedPlayerType = player.type;
      needsLoad = true;
      if (keyCount == 3);
      break;

    case 49: // '1'
      Sprite.playSound(2, false);
      // z starts at minus the sender's height, and fixedZ holds the same value in 10-bit fixed
      // point (z << 10).
      Pickup life = new Pickup(lifeImages, sender.depth + 1, sender.x, sender.posY + 1, 21);
      life.z = -sender.height;
      life.fixedZ = life.z << 10;
      life.frame = 0;
      life.animating = false;
      // Raising the goal by 28000 means this fires again only when the score reaches the next
      // threshold.
      scoreGoal += 28000;
      Player.lives++;
      break;

    case 50: // '2'
      // Needs an actor with id j. Its heading restarts at 0, so tick destroys it 15 message-free
      // ticks later; first, two smoke puffs appear at its sides.
      captive = (Pickup) findActorById(j);
      captive.heading = 0;
      handleEvent(captive, 40, captive.x - 8, captive.posY + 4);
      handleEvent(captive, 40, captive.x + 8, captive.posY + 4);
      break;

    case 51: // '3'
      alarmOn = true;
      break;

    default:
      break;
    }
    // Each trigger record holds: targetX, the event it listens for; heading, a sender id or switch
    // ordinal to match; step, the event to raise; x and posY, that event's arguments; and targetY,
    // the id of an actor to send it to, or -1 for this screen.
    for (int index = 0; index < triggers.size; index++)
    {
      Pickup trigger = (Pickup) triggers.items[index];
      Actor target = findActorById(trigger.targetY);
      if (trigger.targetY == -1)
        target = null;
      if (trigger.targetX == event)
      {
        boolean matches = true;
        switch (event)
        {
        // For these events the trigger fires only when the sender's id equals heading.
        case 2: // '\002'
        case 8: // '\b'
        case 18: // '\022'
        case 23: // '\027'
        case 29: // '\035'
        case 33: // '!'
        case 44: // ','
          if (sender.id != trigger.heading)
            matches = false;
          break;

        case 10: // '\n'
        case 11: // '\013'
          // counts switch tiles up to and including the one at (j, k)
          int ordinal = -1;
          for (int row = 0; row < mapRows; row++)
          {
            for (int col = 0; col < mapCols; col++)
            {
              int tile = tileAt(col, row);
              if (tile == 15 || tile == 16 || tile == 43)
                ordinal++;
              if (col == j && row == k)
              {
                // Setting both counters past their bounds ends both loops right after cell (j, k),
                // so ordinal stays that switch's index: the third switch in row order gives 2.
                col = mapCols;
                row = mapRows;
              }
            }

          }

          if (trigger.heading != ordinal)
            matches = false;
          break;

        case 13: // '\r'
          // Event 13 never reaches the common dispatch below. With a linked actor it goes straight
          // to that actor, and action 14 first copies the event's j into the trigger's x so the
          // target receives it.
          if (sender.id == trigger.heading)
          {
            if (target != null)
            {
              if (trigger.step == 14)
                trigger.x = j;
              target.handleEvent(sender, trigger.step, trigger.x, trigger.posY);
              matches = false;
            }
            break;
          }
          matches = false;
          break;
        }
        // Other events match on the event number alone. A trigger without a target re-enters
        // handleEvent here, which can set off further triggers. A trigger with a target sends the
        // event to that actor, with the actor as its own sender.
        if (matches)
          if (target == null)
            handleEvent(sender, trigger.step, trigger.x, trigger.posY);
          else
            target.handleEvent(target, trigger.step, trigger.x, trigger.posY);
      }
    }

  }

  /**
   * Used by a push (event 3) to refuse a target cell covered by any solid actor other than the
   * player.
   */
  public boolean isBlocked(int cellX, int cellY)
  {
    for (int k = 0; k < solids.size; k++)
    {
      Actor solid = solids.items[k];
      if (solid == player)
        continue;
      // Samples five points around each solid actor other than the player: (+6,+6), (-6,+6),
      // (-6,-6), (+6,-6), then the center. The shift binds after the addition, so x 40 tests 46
      // >> 4 = 2 and 34 >> 4 = 2.
      int dx = 6;
      int dy = 6;
      for (int point = 0; point < 5; point++)
      {
        int col = solid.x + dx >> tileShift;
        int row = solid.posY + dy >> tileShift;
        if (cellX == col && row == cellY)
          return true;
        switch (point)
        {
        case 0: // '\0'
          dx = -dx;
          break;

        case 1: // '\001'
          dy = -dy;
          break;

        case 2: // '\002'
          dx = -dx;
          break;

        case 3: // '\003'
          dy = dx = 0;
          break;
        }
      }

    }

    return false;
  }

  /**
   * Keys stay distinct only while rows are below 256, and an entry must already exist for the
   * cell.
   */
  public int lookupCell(int i, int j)
  {
    return ((Integer) cellOwners.get(new Integer(i << 8 | j))).intValue();
  }

  public void registerCell(int i, int j, Actor actor)
  {
    // A null actor stores -1, marking the cell free.
    int k = -1;
    if (actor != null)
      k = actor.id;
    cellOwners.put(new Integer(i << 8 | j), new Integer(k));
  }

  /**
   * A linear search of actors. Actors still waiting in pendingActors are not found until flushed,
   * and an id with no match gives null.
   */
  public Actor findActorById(int i)
  {
    for (int j = 0; j < actors.size; j++)
      if (actors.items[j].id == i)
        return actors.items[j];

    return null;
  }

  /**
   * Column k of the tile's row names an event, with 0 meaning none. Column 10 on tile 15 raises
   * event 10, column 9 on tile 16 raises event 11, and column 4 on a block tile raises event 3.
   */
  public void applyTileEffect(Actor actor, int i, int j, int k)
  {
    int l = tileAt(i, j);
    if (tileInfo[l][k] != 0)
      handleEvent(actor, tileInfo[l][k], i, j);
  }

  public void setTile(int i, int j, int k)
  {
    // Writes outside the map are dropped without notice.
    if (j < 0 || j >= mapCols || k < 0 || k >= mapRows)
    {
      return;
    }
    else
    {
      tiles[j][k] = (byte)i;
      return;
    }
  }

  public int tileAt(int i, int j)
  {
    // Any cell outside the map reads as tile 2, which has flag 1, so the flag tests treat the
    // map's edges like that tile.
    if (i < 0 || i >= mapCols || j < 0 || j >= mapRows)
      return 2;
    return tiles[i][j];
  }

  /**
   * Tiles 18, 19, 22 and 23 are returned unchanged. Any other tile with column 1 set maps to the
   * tile drawn beneath it, so 32 gives 12 and 20 gives 0.
   */
  public int baseTile(int i)
  {
    if (i != 22 && i != 23 && i != 19 && i != 18)
      return tileInfo[i][1] == 0 ? i : tileInfo[i][1] - 1;
    else
      return i;
  }

  public void enterTile(Actor actor, int i, int j)
  {
    // Leaving the map and a tile that blocks both raise event 1 on the actor itself.
    if (i < 0 || i >= mapCols || j < 0 || j >= mapRows)
    {
      actor.handleEvent(actor, 1, i, j);
      return;
    }
    // The test uses the base tile, so the block tiles 32 to 34 are all judged as tile 12.
    int k = baseTile(tileAt(i, j));
    if (tileBlocks(actor, i, j, k))
      actor.handleEvent(actor, 1, i, j);
  }

  public boolean tileBlocks(Actor actor, int i, int j, int k)
  {
    // Tiles 20 and 21 always block kind 13. Otherwise a tile blocks only with bit 1 in its own flags
    // or bit 4 on the tile above. It also needs bit 8, or an empty column 3 together with no bit 2
    // on the tile below.
    if (actor.kind == 13 && (k == 21 || k == 20))
      return true;
    // For example, tile 12 (flags 9) passes the first test with bit 1 and the second with bit 8,
    // so it blocks. Tile 2 (flags 1) blocks only while isOpenTo holds and the tile below lacks bit
    // 2.
    if ((tileInfo[k][0] & 1) == 0 && (tileInfo[tileAt(i, j - 1)][0] & 4) == 0)
      return false;
    if ((tileInfo[k][0] & 8) == 0 && (!isOpenTo(k, actor, i, j) || (tileInfo[tileAt(i, j + 1)][0] & 2) != 0))
      return false;
    else
      return true;
  }

  /**
   * The result depends only on column 3 of tile i; the actor and the cell are not consulted.
   */
  public boolean isOpenTo(int i, Actor actor, int j, int k)
  {
    if (tileInfo[i][3] == 0)
      return true;
    return false;
  }

  /**
   * Reads "<mapId>.map" using the field mapId; the argument is not consulted. The file holds two
   * ints (columns and rows), then the tile bytes column by column, then a count of record types
   * with one length per type. After that come a record count and the records, each one type byte
   * followed by that many shorts, with x and y in pixels first and a key requirement last.
   */
  public void loadMap(int i)
    throws Exception
  {
    extraCounted = false;
    // A reload after dying keeps Player.pickedIds, so snacks already eaten are not placed again.
    if (!reloadFlag)
      Player.pickedIds = new Vector();
    reloadFlag = false;
    GameMidlet.loadResource("/resource1.pak");
    levelEnded = false;
    lastEventId = -1;
    timeLeft = 10000;
    timedActionPending = false;
    clueTaken = false;
    boss = null;
    actionsEnabled = true;
    String fileName = mapId + ".map";
    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(GameMidlet.readFile(fileName)));
    GameMidlet.beginLoad();
    GameMidlet.endLoad();
    mapCols = datainputstream.readInt();
    mapRows = datainputstream.readInt();
    mapPixelWidth = mapCols * tileWidth;
    mapPixelHeight = mapRows * tileHeight;
    tiles = new byte[mapCols][mapRows];
    int j = 0;
    for (int k = 0; k < mapCols; k++)
    {
      // Each column is read whole before its cells are examined, so the tile above a cell is
      // always already present.
      datainputstream.readFully(tiles[k]);
      for (int i1 = 0; i1 < mapRows; i1++)
      {
        if (tileAt(k, i1) == 15)
          cellOwners.put(new Integer(k << 8 | i1), new Integer(-1));
        int l = tileAt(k, i1 - 1);
        // A tile 17 directly below one of the listed tiles becomes 36. In row 0 the cell above
        // reads as 2, which is not listed.
        if (tileAt(k, i1) == 17 && (l == 0 || l == 12 || l == 1 || l == 15 || l == 25 || l == 26 || l == 27 || l == 28))
          setTile(36, k, i1);
      }

    }

    // Sized by tileImages, so loadAssets must have run first. Every load rebuilds the whole table;
    // entries left at 0 mean no flag, no event and layer 0.
    tileInfo = new short[tileImages.length][11];
    tileInfo[47][0] = 1;
    tileInfo[2][0] = 1;
    tileInfo[3][0] = 1;
    tileInfo[13][0] = 1;
    tileInfo[14][0] = 1;
    tileInfo[17][0] = 1;
    tileInfo[4][0] = 1;
    tileInfo[5][0] = 1;
    tileInfo[6][0] = 1;
    tileInfo[7][0] = 1;
    tileInfo[8][0] = 1;
    tileInfo[9][0] = 1;
    tileInfo[12][0] = 9;
    tileInfo[23][0] = 1;
    tileInfo[22][0] = 1;
    tileInfo[18][0] = 1;
    tileInfo[19][0] = 1;
    tileInfo[24][0] = 1;
    tileInfo[27][0] = 1;
    tileInfo[29][0] = 1;
    tileInfo[30][0] = 1;
    tileInfo[26][0] = 1;
    tileInfo[32][0] = 9;
    tileInfo[33][0] = 9;
    tileInfo[34][0] = 9;
    tileInfo[35][0] = 9;
    tileInfo[37][0] = 9;
    tileInfo[41][0] = 1;
    tileInfo[40][0] = 1;
    tileInfo[39][0] = 1;
    tileInfo[38][0] = 1;
    tileInfo[43][0] = 1;
    tileInfo[44][0] = 1;
    tileInfo[48][0] = 1;
    tileInfo[15][0] |= 0x10;
    tileInfo[0][0] |= 0x10;
    tileInfo[28][0] |= 0x10;
    tileInfo[1][0] |= 0x10;
    tileInfo[4][0] |= 0x10;
    tileInfo[10][0] |= 0x10;
    tileInfo[22][0] |= 0x10;
    tileInfo[23][0] |= 0x10;
    tileInfo[36][0] |= 0x10;
    tileInfo[25][0] |= 0x10;
    tileInfo[4][0] |= 4;
    tileInfo[23][0] |= 4;
    tileInfo[20][1] = 1;
    tileInfo[21][1] = 1;
    tileInfo[32][1] = 13;
    tileInfo[34][1] = 13;
    tileInfo[33][1] = 13;
    tileInfo[37][1] = 13;
    tileInfo[38][1] = 13;
    tileInfo[39][1] = 13;
    tileInfo[22][1] = 1;
    tileInfo[23][1] = 1;
    tileInfo[41][1] = 13;
    tileInfo[40][1] = 13;
    tileInfo[4][2] = 1;
    tileInfo[10][2] = 1;
    tileInfo[17][2] = 1;
    tileInfo[19][2] = 1;
    tileInfo[36][2] = 1;
    tileInfo[23][2] = 1;
    // Tiles taller than 16 pixels get a negative offset and are drawn raised; a 20-pixel stone
    // image would give -4.
    tileInfo[12][7] = (short)(tileHeight - tileImages[12].height);
    tileInfo[35][7] = (short)(tileHeight - tileImages[35].height);
    tileInfo[43][7] = (short)(tileHeight - tileImages[12].height);
    tileInfo[44][7] = (short)(tileHeight - tileImages[12].height);
    tileInfo[48][7] = (short)(tileHeight - tileImages[12].height);
    tileInfo[12][8] = 1;
    tileInfo[35][8] = 1;
    tileInfo[37][8] = 1;
    tileInfo[32][8] = 1;
    tileInfo[33][8] = 1;
    tileInfo[34][8] = 1;
    tileInfo[38][8] = 1;
    tileInfo[39][8] = 1;
    tileInfo[41][8] = 1;
    tileInfo[40][8] = 1;
    tileInfo[43][8] = 1;
    tileInfo[44][8] = 1;
    tileInfo[0][6] = 12;
    tileInfo[1][6] = 35;
    tileInfo[36][6] = 37;
    tileInfo[4][6] = 32;
    tileInfo[10][6] = 34;
    tileInfo[23][6] = 39;
    tileInfo[19][6] = 41;
    tileInfo[15][6] = 43;
    tileInfo[16][6] = 43;
    tileInfo[25][6] = 44;
    tileInfo[28][6] = 48;
    tileInfo[22][6] = 28;
    tileInfo[35][5] = 1;
    tileInfo[37][5] = 36;
    tileInfo[32][5] = 4;
    tileInfo[33][5] = 7;
    tileInfo[34][5] = 10;
    tileInfo[38][5] = 22;
    tileInfo[39][5] = 23;
    tileInfo[43][5] = 15;
    tileInfo[44][5] = 25;
    tileInfo[48][5] = 28;
    tileInfo[15][10] = 10;
    tileInfo[16][9] = 11;
    tileInfo[35][4] = 3;
    tileInfo[37][4] = 3;
    tileInfo[12][4] = 3;
    tileInfo[32][4] = 3;
    tileInfo[33][4] = 3;
    tileInfo[34][4] = 3;
    tileInfo[38][4] = 3;
    tileInfo[39][4] = 3;
    tileInfo[43][4] = 3;
    tileInfo[44][4] = 3;
    tileInfo[48][4] = 3;
    int typeCount = datainputstream.readInt();
    int recordLengths[] = new int[typeCount];
    for (int type = 0; type < typeCount; type++)
      recordLengths[type] = datainputstream.readInt();

    // spawnLimit ends up as the number of lights placed.
    Pickup.spawnLimit = 0;
    Pickup.spawnCount = 0;
    int recordCount = datainputstream.readInt();
    for (int j2 = 0; j2 < recordCount; j2++)
    {
      byte type = datainputstream.readByte();
      short aword1[] = new short[recordLengths[type]];
      for (int k2 = 0; k2 < aword1.length; k2++)
        aword1[k2] = datainputstream.readShort();

      // A last value of 0 always loads; any other value loads only when it equals keyCount. With
      // keyCount 1, records ending in 0 or 1 load and those ending in 2 do not.
      if (aword1[aword1.length - 1] == 0 || aword1[aword1.length - 1] == keyCount)
      {
        int l2 = aword1[0];
        int i3 = aword1[1];
        // The cell holding the record's position, and that cell's center: x 37 is column 2, center
        // x 40.
        int j3 = l2 >> tileShift;
        int k3 = i3 >> tileShift;
        int l3 = (j3 << tileShift) + (tileWidth >> 1);
        int i4 = (k3 << tileShift) + (tileHeight >> 1);
        // Records that set j4 mark their cell afterwards. A value of 1 turns tile 0 or 1 into 45
        // or 46, and any other tile into 0; a value of 2 writes 47.
        int j4 = -1;
        switch (type)
        {
        case 0: // '\0'
          // Type 0 with value -1 is a snack, placed unless its record index is in
          // Player.pickedIds; any other value is a key, whose number picks its frame. Actor ids
          // are record indices, which triggers and findActorById rely on.
          if (aword1[2] == -1)
          {
            boolean flag = true;
            for (int k4 = 0; k4 < Player.pickedIds.size(); k4++)
              if (j2 == ((Integer)Player.pickedIds.elementAt(k4)).intValue())
                flag = false;

            if (flag)
            {
              Pickup pickup7 = new Pickup(snackImages, 10, l3, i4, 24);
              entities.add(pickup7);
              pickup7.frame = 0;
              pickup7.id = j2;
              pickup7.animating = false;
              j4 = 1;
            }
            break;
          }
          Pickup pickup21 = new Pickup(keyImages, 10, l3, i4, 3);
          pickup21.targetX = aword1[2];
          pickup21.frame = pickup21.targetX;
          pickup21.id = j2;
          pickup21.animating = false;
          j4 = 1;
          break;

        case 1: // '\001'
          Pickup pickup8 = new Pickup(batImages, 10, l2 / tileWidth * tileWidth + (tileWidth >> 1), i3 / tileHeight * tileHeight + (tileHeight >> 1), 4);
          pickup8.id = j2;
          pickup8.targetX = aword1[2];
          pickup8.pathStep = aword1[3];
          if (pickup8.targetX == -4)
            pickup8.turn = 4;
          else
            pickup8.turn = 2;
          entities.add(pickup8);
          break;

        case 2: // '\002'
          Pickup pickup9 = new Pickup(lightImages, 10, l3, i4, 5);
          pickup9.id = j2;
          pickup9.animating = false;
          pickup9.targetY = aword1[2];
          // A value of 1 sends the light event 8 as soon as it is created.
          if (aword1[3] == 1)
            pickup9.handleEvent(null, 8, 0, 0);
          Pickup.spawnLimit++;
          entities.add(pickup9);
          lights.add(pickup9);
          j4 = 1;
          break;

        case 3: // '\003'
          // A match is placed only while Player.inventory is empty.
          if (Player.inventory.size() == 0)
          {
            Pickup pickup10 = new Pickup(matchImages, 10, l3, i4, 7);
            pickup10.id = j2;
            pickup10.animating = false;
            j4 = 1;
          }
          break;

        case 4: // '\004'
          int l4 = i3 / tileHeight * tileHeight + 10;
          Pickup pickup11 = new Pickup(doorImages, 10, l2 + (doorImages[0].width >> 1) - 1, l4 + doorImages[0].height, 8);
          pickup11.id = j2;
          entities.add(pickup11);
          pickup11.animating = false;
          // targetX modulo 4 picks the door's frame. targetY is the map the door leads to, which
          // loadMap compares with previousMapId.
          pickup11.targetX = aword1[2];
          pickup11.frame = pickup11.targetX % 4;
          pickup11.targetY = aword1[3];
          break;

        case 5: // '\005'
          // Trigger records are kept only in triggers. Fields 2 to 7 become the event to match,
          // the target id, the event to raise, its two arguments, and the sender id or switch
          // ordinal that handleEvent compares.
          Pickup pickup12 = new Pickup(doorImages, 10, 0, 0, 9);
          pickup12.id = j2;
          short word0 = aword1[2];
          short word1 = aword1[3];
          short word3 = aword1[4];
          short word4 = aword1[5];
          short word5 = aword1[6];
          short word6 = aword1[7];
          pickup12.targetX = word0;
          pickup12.targetY = word1;
          pickup12.step = word3;
          pickup12.heading = word6;
          pickup12.x = word4;
          pickup12.posY = word5;
          triggers.add(pickup12);
          break;

        case 6: // '\006'
          Pickup pickup13 = new Pickup(platformImages, 10, ((l2 + (platformImages[0].width >> 1)) / tileWidth) * tileWidth, ((i3 + platformImages[0].height) / tileWidth) * tileWidth, 10);
          pickup13.id = j2;
          pickup13.animating = false;
          pickup13.targetX = aword1[2];
          platforms.add(pickup13);
          break;

        case 7: // '\007'
          // Points with mode 0 are converted from pixels to cells. insertElementAt needs an index
          // no larger than paths.size(), so path ids must first appear in order 0, 1, 2 and so on.
          // elementAt throws for an id not yet present, and the catch turns that into a new path.
          short aword2[] = new short[4];
          short word2 = aword1[2];
          short word7 = aword1[3];
          if (word7 == 0)
          {
            l2 /= tileWidth;
            i3 /= tileHeight;
          }
          aword2[0] = (short)l2;
          aword2[1] = (short)i3;
          aword2[2] = word2;
          aword2[3] = word7;
          Vector vector = null;
          try
          {
            vector = (Vector)paths.elementAt(word2);
          }
          catch (Exception exception)
          {
          }
          if (vector == null)
          {
            vector = new Vector();
            paths.insertElementAt(vector, word2);
          }
          vector.addElement(aword2);
          break;

        case 8: // '\b'
          Pickup pickup14 = new Pickup(leverImages, 10, l3, i4, 11);
          pickup14.id = j2;
          pickup14.animating = false;
          entities.add(pickup14);
          j4 = 1;
          break;

        case 9: // '\t'
          Pickup pickup15 = new Pickup(chestImages, 10, l3, i4 + 4, 12);
          pickup15.id = j2;
          pickup15.animating = false;
          pickup15.targetX = aword1[2];
          entities.add(pickup15);
          j4 = 2;
          break;

        case 10: // '\n'
          Pickup pickup16 = new Pickup(armorImages, 10, l2 + (armorImages[0].width >> 1), i3 + armorImages[0].height, 13);
          entities.add(pickup16);
          pickup16.targetX = aword1[2];
          pickup16.turn = aword1[3];
          pickup16.targetY = aword1[4];
          // Turns 1 to 4 map to states 3 to 6; other values keep the state the constructor set.
          switch (pickup16.turn)
          {
          case 1: // '\001'
            pickup16.setState(3);
            break;

          case 2: // '\002'
            pickup16.setState(4);
            break;

          case 3: // '\003'
            pickup16.setState(5);
            break;

          case 4: // '\004'
            pickup16.setState(6);
            break;
          }
          pickup16.id = j2;
          break;

        case 11: // '\013'
          Pickup pickup17 = new Pickup(vaseImages, 10, l3, i4, 14);
          pickup17.posY += 4;
          pickup17.fixedY = pickup17.posY << 10;
          pickup17.targetX = aword1[2];
          pickup17.animating = false;
          entities.add(pickup17);
          j4 = 1;
          break;

        case 12: // '\f'
          short k5 = aword1[2];
          // The value indexes both players and playerImages, so it must be 0 or 1.
          players[k5] = new Player(playerImages[k5], 10, l2, i3, k5);
          players[k5].id = j2;
          break;

        case 13: // '\r'
          Pickup pickup18 = new Pickup(characterImages, 10, l3, i4, 16);
          pickup18.frame = aword1[2];
          pickup18.id = j2;
          pickup18.targetX = aword1[3];
          pickup18.targetY = aword1[4];
          pickup18.step = aword1[5];
          pickup18.animating = false;
          j4 = 1;
          entities.add(pickup18);
          break;

        case 14: // '\016'
          Pickup pickup19 = new Pickup(characterImages, 10, l2, i3, 17);
          pickup19.id = j2;
          pickup19.width = aword1[2];
          pickup19.height = aword1[3];
          pickup19.targetX = aword1[4];
          pickup19.targetY = aword1[5];
          pickup19.offsetX = 0;
          pickup19.offsetY = 0;
          pickup19.isPlaying = false;
          entities.add(pickup19);
          break;

        case 15: // '\017'
          Actor actor20 = new Pickup(clueImages, 10, l2, i3, 18);
          actor20.id = j2;
          entities.add(actor20);
          j4 = 1;
          break;
        }
        if (j4 != -1)
        {
          int tile = tileAt(j3, k3);
          int markTile = 0;
          switch (tile)
          {
          case 0: // '\0'
            markTile = 45;
            break;

          case 1: // '\001'
            markTile = 46;
            break;
          }
          if (j4 == 2)
            markTile = 47;
          setTile(markTile, j3, k3);
        }
      }
    }

    pathCounts = new int[paths.size()];
    for (int i3 = 0; i3 < paths.size(); i3++)
    {
      Vector vector1 = (Vector)paths.elementAt(i3);
      pathCounts[i3] = vector1.size();
      // A mode-1 path gets its inner points appended in reverse: A, B, C, D becomes A, B, C, D, C,
      // B, which pathEntry then walks as a loop.
      if (((short[])vector1.elementAt(0))[3] == 1)
        for (int i5 = vector1.size() - 2; i5 > 0; i5--)
          vector1.addElement((short[])vector1.elementAt(i5));

    }

    // Reads the type of both slots, so the map must define both players.
    for (int j3 = 0; j3 < players.length; j3++)
      if (players[j3].type == savedPlayerType)
        player = players[j3];

    for (int k3 = 0; k3 < entities.size; k3++)
    {
      Pickup pickup = (Pickup)entities.items[k3];
      // Only a door whose target map is the one just left moves the players. players[0] stands 7
      // pixels below the door, and players[1] one pixel left and 2 below. fixedX and fixedY hold
      // the same spots in 10-bit fixed point.
      if (pickup.kind != 8 || previousMapId != pickup.targetY)
        continue;
      players[0].x = pickup.x;
      players[0].posY = pickup.posY + 7;
      players[0].fixedX = players[0].x << 10;
      players[0].fixedY = players[0].posY << 10;
      players[1].x = pickup.x - 1;
      players[1].posY = pickup.posY + 2;
      players[1].fixedX = players[1].x << 10;
      players[1].fixedY = players[1].posY << 10;
      break;
    }

    focus = player;
    // A value of -1 tells tick to start the intro, on maps other than 0 and 14.
    introTime = -1L;
    // Jumps the camera straight to the player rather than easing it in.
    updateCamera(focus, true);
    // Makes the pickups created during loading live before level-start event 30, which only
    // triggers handle.
    flushActors();
    handleEvent(player, 30, 0, 0);
    GameMidlet.beginLoad();
    Sprite.playSound(5, true);
    GameMidlet.paused = false;
  }

  /**
   * Returns point j of path i, wrapped with abs and modulo: for a path of 6 points, j = -7 gives
   * point 1.
   */
  public short[] pathEntry(int i, int j)
  {
    Vector vector = (Vector)paths.elementAt(i);
    return (short[])vector.elementAt(Math.abs(j) % vector.size());
  }

  /**
   * Replaces every shared list with a fresh one, including GameMidlet.renderList. Sprites,
   * players, tiles and cellOwners are left as they are.
   */
  public void resetWorld()
  {
    focus = null;
    actor = null;
    compSprite = null;
    boss = null;
    solids = new ActorList();
    visibleSprites = new ActorList();
    entities = new ActorList();
    lights = new ActorList();
    triggers = new ActorList();
    platforms = new ActorList();
    GameMidlet.renderList = new ActorList();
    actors = new ActorList();
    pendingActors = new ActorList();
    lazyActors = new ActorList();
    deadActors = new ActorList();
    messages = new Vector();
    paths = new Vector();
  }

  /**
   * Silences the music and starts the 1500-unit wait, after which tick reloads the map with
   * reloadFlag set.
   */
  public void beginRespawn()
  {
    Sprite.stopSound(5);
    GameMidlet.keyState = 0;
    respawning = true;
    respawnTime = GameMidlet.clock;
  }

  /**
   * Prepares the first queued message. A leading 0 picks the active player's portrait (0 for type
   * 0, otherwise 1), and a digit n picks n - 1, so "3" gives portrait 2. The text is wrapped to
   * screenWidth - 36, and a page holds 28 / font height lines, so 2 for a 13-pixel font.
   */
  public void nextMessageLine()
  {
    messageLine = 0;
    if (messages.size() <= 0)
      return;
    String text = (String)messages.elementAt(0);
    portraitIndex = Integer.parseInt(text.substring(0, 1));
    if (portraitIndex == 0)
      portraitIndex = player.type != 0 ? 1 : 0;
    else
      portraitIndex--;
    String body = text.substring(2, text.length());
    int i = 2;
    messageLines = GameMidlet.wrapText(body, GameMidlet.screenWidth - 32 - i * 2, GameMidlet.font);
    linesPerPage = (32 - i * 2) / GameMidlet.font.getHeight();
    messageLine = 0;
    messageLineCount = messageLines.length;
  }

  public void queueMessage(String s)
  {
    // Keys are cleared even when the message is dropped. Messages are kept only when
    // GameMidlet.flags[2] is set or on map 14.
    GameMidlet.keyState = 0;
    GameMidlet.keyPressed = 0;
    if (!GameMidlet.flags[2] && mapId != 14)
      return;
    String separator = Text.get(47);
    int i = 0;
    int j = 0;
    // Each piece ending at a separator is queued, and the search resumes one character past that
    // separator; text after the last separator is not queued.
    for (int k = s.indexOf(separator); k != -1; k = s.indexOf(separator, i))
    {
      messages.addElement(s.substring(i, k));
      i = k + 1;
    }

    nextMessageLine();
  }

  /**
   * Moves forward one page. Past the last line, the head message is dropped and the next one is
   * laid out.
   */
  public void advanceText()
  {
    messageLine += linesPerPage;
    if (messageLine >= messageLineCount)
    {
      messages.removeElementAt(0);
      nextMessageLine();
    }
  }

  /**
   * Draws a string from a strip of fixed-width glyphs, with anchor bits as in Graphics: 2 centers
   * and 0x20 bottom-aligns vertically, while 1 centers and 8 right-aligns horizontally. For
   * example, "12:5" at x 10 with 6-pixel glyphs draws at 10, 16, 22 and 28.
   */
  public static void drawNumberText(Graphics graphics, Sprite as[], String s, int i, int j, int k)
  {
    char ac[] = s.toCharArray();
    int length = ac.length;
    int l = as[0].width;
    if ((k & 2) != 0)
      j -= as[0].height >> 1;
    else
    if ((k & 0x20) != 0)
      j -= as[0].height;
    if ((k & 1) != 0)
      i -= length * l >> 1;
    else
    if ((k & 8) != 0)
      i -= ac.length * l;
    for (int i1 = 0; i1 < length; i1++)
    {
      int j1 = 0;
      char c = ac[i1];
      if (c > '/' && c < ':')
        j1 = c - 48;
      else
      if (c == ':')
        j1 = 11;
      else
      if (c == '/')
        j1 = 10;
      else
      if (c == '-')
        j1 = 12;
      else
      if (c != ' ')
      {
        // Any other character leaves an empty cell and draws nothing.
        i += l;
        continue;
      }
      else
      {
        // a space leaves a gap
        j1 = -1;
      }
      if (j1 >= 0)
        as[j1].draw(graphics, i, j);
      i += l;
    }

  }

  /**
   * Sets up a level in order: visible tile counts, menu entries, fresh lists, then a restart or a
   * saved game (a reload keeps the current state), and finally the sprites and the map. Exceptions
   * are printed.
   */
  public void loadLevel()
  {
    GameMidlet.keyState = 0;
    try
    {
      // A screen whose size is not a multiple of 16 gets one extra column or row. A 176 by 208
      // screen gives 11 columns and 13 + 1 = 14 rows.
      if (screenWidth % tileWidth != 0)
        extraCols = 1;
      if (screenHeight % tileHeight != 0)
        extraRows = 1;
      visibleCols = screenWidth / tileWidth + extraCols;
      visibleRows = screenHeight / tileWidth + extraRows + 1;
      game.mainMenu.addCommand(game.quitCommand);
      resetWorld();
      if (restartFlag)
      {
        restartFlag = false;
        GameMidlet.restart();
      }
      else
      if (!reloadFlag)
        GameMidlet.loadGame();
      GameMidlet.addItem(game.mainMenu, Text.get(51), 0);
      game.needsLoad = true;
      GameMidlet.addItem(game.mainMenu, Text.get(50), 1);
      GameMidlet.loadResource("/resource0.pak");
      System.gc();
      loadAssets();
      loadMap(mapId);
      GameMidlet.endLoad();
      System.gc();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * One play frame. The checks run in order, and several return early: a pending load, a return to
   * the loading screen, the respawn delay, the game-over score prompt, pause or intro, and the
   * level-end panel. Only after those do actors, the camera and the render order update.
   */
  public void tick()
  {
    // A captive actor counts down only while no message is shown.
    if (captive != null && messages.size() == 0)
    {
      captive.heading++;
      if (captive.heading == 15)
      {
        captive.destroy();
        captive = null;
      }
    }
    frameCounter++;
    if (needsLoad)
    {
      loadLevel();
      game.repaint();
      game.serviceRepaints();
      needsLoad = false;
      return;
    }
    if (needsInit)
    {
      game.repaint();
      game.serviceRepaints();
      needsInit = false;
      resetWorld();
      // A state-2 screen shows the loading text and, on its next update, builds a fresh play
      // screen.
      GameMidlet.screen = new GameScreen(2);
      return;
    }
    // 1500 clock units after a death, the same map reloads and collected snacks stay gone.
    if (respawning && GameMidlet.clock - respawnTime >= 1500L)
    {
      needsLoad = true;
      reloadFlag = true;
      respawning = false;
      return;
    }
    if (!gameOverSent && gameOver && GameMidlet.clock - gameOverTime >= 1500L)
    {
      gameOverSent = true;
      // Asks once for a number together with the score. A result of -1 returns to the main menu;
      // any other result is passed with the score to saveScore.
      int i = game.askNumber("", Player.score, false);
      if (i != -1)
      {
        game.saveScore(i, Player.score);
        return;
      }
      game.display.setCurrent(game.mainMenu);
      return;
    }
    if (GameMidlet.menuOpen && (GameMidlet.keyState & 0x10000) != 0)
      clueTaken = true;
    // Bit 0x1000 toggles pause only during normal play; the special states checked next force
    // pause off.
    if (!levelEnded && !gameOver && !respawning && !introShowing)
    {
      if ((GameMidlet.keyState & 0x1000) != 0)
      {
        GameMidlet.keyState = 0;
        GameMidlet.keyPressed = 0;
        GameMidlet.paused = !GameMidlet.paused;
      }
    }
    if (levelEnded || gameOver || respawning || introShowing)
      GameMidlet.paused = false;
    if (GameMidlet.paused || introShowing)
    {
      // Any key ends the intro. introTime then holds a clock value, so the intro does not start
      // again on this load.
      if (introShowing && GameMidlet.keyState != 0)
      {
        GameMidlet.keyState = 0;
        GameMidlet.keyPressed = 0;
        introShowing = false;
        introTime = GameMidlet.clock;
      }
      if (game.isShown())
      {
        game.repaint();
        game.serviceRepaints();
      }
      return;
    }
    // After a level ends, any key travels to the map stored by event 24.
    if (levelEnded)
    {
      if (GameMidlet.keyState != 0)
        handleEvent(player, 48, lastEventId, 0);
      return;
    }
    if (!gameOver && (GameMidlet.keyState & 0x40) != 0)
    {
      GameMidlet.keyState = 0;
      game.display.setCurrent(game.mainMenu);
      return;
    }
    if (!gameOver && (GameMidlet.keyState & 0x10000) != 0)
    {
      GameMidlet.keyState = 0;
      showHud = !showHud;
    }
    // The intro starts once per load on every map except 0 and 14.
    if (!introShowing && introTime == -1L && mapId != 0 && mapId != 14)
    {
      introTime = GameMidlet.clock;
      introShowing = true;
    }
    if (messages.size() > 0)
    {
      // keyPressed bit 0x20 pages through the current message, and bit 0x8000 discards the whole
      // queue.
      if ((GameMidlet.keyPressed & 0x20) != 0)
      {
        GameMidlet.keyState = 0;
        GameMidlet.keyPressed = 0;
        advanceText();
      }
      else
      if ((GameMidlet.keyPressed & 0x8000) != 0)
      {
        GameMidlet.keyState = 0;
        GameMidlet.keyPressed = 0;
        messages = new Vector();
      }
    }
    else
    if (!gameOver && mapId == 14 && frame > 50)
    {
      Player.lives = 0;
      handleEvent(player, 45, player.x, player.posY);
    }
    frame++;
    // The count is taken first, and any additions made during the updates wait in pendingActors.
    int j = actors.size;
    // While a message is shown, actors update only on the first frame, so messages freeze the
    // world, the score check and the timer.
    if (frame == 1 || current.messages.size() == 0)
    {
      if (Player.score >= scoreGoal)
        handleEvent(player, 49, 0, 0);
      if (timeLeft > 0)
        timeLeft--;
      for (int l = 0; l < j; l++)
      {
        Actor actor_1 = actors.items[l];
        actor_1.update(actor_1.frameDelay());
      }

    }
    // The timed action from event 47 fires 2000 units later, but only once no message is shown.
    if (timedActionPending && GameMidlet.clock - timedActionTime >= 2000L && messages.size() == 0)
    {
      timedActionPending = false;
      handleEvent(player, 24, 14, 0);
    }
    updateCamera(focus, false);
    flushActors();
    sortVisible();
    game.repaint();
    game.serviceRepaints();
  }

  /**
   * Rebuilds the render order. Each actor the camera can see is inserted before the first entry
   * with a larger posY, so actors with equal posY keep their order. Off-screen actors are appended
   * without comparison. The result is copied back into GameMidlet.renderList.
   */
  public void sortVisible()
  {
    visibleSprites.clear();
    for (int i = 0; i < GameMidlet.renderList.size; i++)
    {
      actor = GameMidlet.renderList.items[i];
      if (actor.isVisible(cameraX, cameraY))
      {
        int j;
        for (j = 0; j < visibleSprites.size; j++)
        {
          compSprite = visibleSprites.items[j];
          if (actor.posY >= compSprite.posY)
            continue;
          visibleSprites.insert(actor, j);
          break;
        }

        if (j == visibleSprites.size)
          visibleSprites.add(actor);
      }
      else
      {
        visibleSprites.add(actor);
      }
    }

    visibleSprites.copyTo(GameMidlet.renderList);
  }

  /**
   * Draws one layer: 0 for tiles under actors, 1 for tiles over them. With cameraX -40, firstCol
   * is 40 >> 4 = 2 and drawStartX is -40 % 16 = -8 plus offsetX, since Java's remainder keeps the
   * sign; drawing therefore starts 8 pixels left of the edge.
   */
  private void drawTiles(Graphics graphics, int i)
  {
    firstCol = Math.max(0, -cameraX >> tileShift);
    firstRow = Math.max(0, -cameraY >> tileShift);
    lastCol = Math.min(mapCols - 1, firstCol + visibleCols);
    lastRow = Math.min(mapRows - 1, firstRow + visibleRows);
    drawStartX = (cameraX % tileWidth) + offsetX;
    drawY = (cameraY % tileHeight) + offsetY;
    if (screenWidth > mapPixelWidth)
      drawStartX += screenWidth - mapPixelWidth >> 1;
    if (screenHeight > mapPixelHeight)
      letterboxY += screenHeight - mapPixelHeight >> 1;
    for (int j = firstRow; j <= lastRow; j++)
    {
      drawX = drawStartX;
      for (int k = firstCol; k <= lastCol; k++)
      {
        byte byte1 = tiles[k][j];
        if (byte1 >= 0 && byte1 != 42)
        {
          // In layer 0, the column-1 tile is drawn first as the cell's background.
          if (i == 0 && tileInfo[byte1][1] != 0)
            tileImages[tileInfo[byte1][1] - 1].draw(graphics, drawX, drawY + tileInfo[tileInfo[byte1][1] - 1][7]);
          if (i == tileInfo[byte1][2])
            if (byte1 < 2 && tileAt(k + 1, j) == byte1)
            {
              bigTileImages[byte1].draw(graphics, drawX, drawY);
              drawX += tileWidth;
              k++;
            }
            else
            {
              tileImages[byte1].draw(graphics, drawX, drawY + tileInfo[byte1][7]);
            }
        }
        // Animation runs only during the layer-0 pass.
        if (i == 0)
          animateTile(byte1, k, j);
        drawX += tileWidth;
      }

      drawY += tileHeight;
    }

  }

  /**
   * Tiles 5 and 11 swap every fourth frame, as do 6 and 7. With the alarm on, tile 25 raises event
   * 36 and tile 26 raises event 35 once the warn period has passed, and each event flips the tile,
   * so alarm cells alternate. drawGame resets lastWarnTime only after this pass, so every alarm
   * cell fires in the same frame.
   */
  public void animateTile(byte byte0, int i, int j)
  {
    if ((alarmOn && (byte0 == 25 || byte0 == 26)) || byte0 == 6 || byte0 == 7 || byte0 == 11 || byte0 == 5)
      if (byte0 == 25 || byte0 == 26)
      {
        if (GameMidlet.clock - lastWarnTime >= 3000L)
        {
          if (byte0 == 25)
            handleEvent(player, 36, i, j);
          else
            handleEvent(player, 35, i, j);
        }
      }
      else
      if (frameCounter % 4 == 0)
      {
        switch (byte0)
        {
        case 5: // '\005'
          byte0 = 11;
          break;

        case 6: // '\006'
          byte0 = 7;
          break;

        case 7: // '\007'
          byte0 = 6;
          break;

        case 11: // '\013'
          byte0 = 5;
          break;
        }
        tiles[i][j] = byte0;
      }
  }

  /**
   * Redraws the part of the stone image that rises above a block cell under the actor's left edge,
   * center and right edge, drawing it over the actor. The row is the one the actor's feet reach:
   * posY 48 gives (47 >> 4) + 1 = 3. The clip height is minus the column-7 offset, so nothing
   * shows when the stone is no taller than a tile.
   */
  public void drawLedges(Graphics graphics, Actor actor_1, int i, int j)
  {
    int k = actor_1.x - (actor_1.width >> 1) >> tileShift;
    int l = actor_1.x + (actor_1.width >> 1) >> tileShift;
    int i1 = actor_1.x >> tileShift;
    int j1 = (actor_1.posY - 1 >> tileShift) + 1;
    int k1 = tileAt(k, j1);
    int l1 = tileAt(i1, j1);
    int i2 = tileAt(l, j1);
    if (tileInfo[l1][8] != 0)
    {
      int j2 = (i1 << tileShift) + i;
      int l2 = (j1 << tileShift) + j + tileInfo[12][7];
      graphics.setClip(j2, l2, tileImages[12].width, -tileInfo[12][7]);
      tileImages[12].draw(graphics, j2, l2);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    if (k != i1 && tileInfo[k1][8] != 0)
    {
      int k2 = (k << tileShift) + i;
      int i3 = (j1 << tileShift) + j + tileInfo[12][7];
      graphics.setClip(k2, i3, tileImages[12].width, -tileInfo[12][7]);
      tileImages[12].draw(graphics, k2, i3);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    if (l != i1 && tileInfo[i2][8] != 0)
    {
      int l3 = (l << tileShift) + i;
      int j4 = (j1 << tileShift) + j + tileInfo[12][7];
      graphics.setClip(l3, j4, tileImages[12].width, -tileInfo[12][7]);
      tileImages[12].draw(graphics, l3, j4);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Aims the camera so the target's center sits mid-screen, clamped to the map's edges. On a
   * 176-pixel screen over a 320-pixel map, x 100 gives 88 - 100 = -12, which lies inside [-144,
   * 0]. A map narrower than the screen pins the camera at half the gap, centering the map.
   */
  public void updateCamera(Actor target, boolean immediate)
  {
    int minX = screenWidth - mapPixelWidth;
    int minY = screenHeight - mapPixelHeight;
    if (screenWidth > mapPixelWidth)
      minX -= screenWidth - mapPixelWidth >> 1;
    if (screenHeight > mapPixelHeight)
      minY -= screenHeight - mapPixelHeight >> 1;
    targetCameraX = Math.max(minX, Math.min(0, (screenWidth >> 1) - target.x));
    targetCameraY = Math.max(minY, Math.min(0, (screenHeight >> 1) - (target.posY - (target.height >> 1))));
    if (immediate)
    {
      cameraX = targetCameraX;
      cameraY = targetCameraY;
    }
    else
    {
      // 4096 * 2 >> 10 is 8, so the camera moves at most 8 pixels per axis per tick.
      int step = 4096 * 2 >> 10;
      if (cameraX < targetCameraX)
        cameraX = Math.min(targetCameraX, cameraX + step);
      else
      if (cameraX > targetCameraX)
        cameraX = Math.max(targetCameraX, cameraX - step);
      if (cameraY < targetCameraY)
        cameraY = Math.min(targetCameraY, cameraY + step);
      else
      if (cameraY > targetCameraY)
        cameraY = Math.max(targetCameraY, cameraY - step);
    }
    // A talk ends when the camera reaches the speaker.
    if (talking && cameraX == targetCameraX && cameraY == targetCameraY)
      handleEvent(focus, 44, cameraX, cameraY);
  }

  /**
   * Draws the selected item flush with the right edge and the owned keys leftward from it, 12
   * pixels apart. The lives are drawn from the left, the score at y 12, and, except on maps 0 and
   * 14, the time left 10 pixels below the score. Anchor 20 is LEFT | TOP.
   */
  public void drawPlayerHud(Graphics graphics)
  {
    int i = 2;
    int j = 2;
    int k = 2;
    int l = GameMidlet.screenWidth - itemImages[0].width - k;
    int i1 = j;
    if (player.selected != -1)
      itemImages[player.selected].draw(graphics, l + k, i1 + k);
    l -= keyImages[0].width + k;
    i1 = j;
    int j1 = 0;
    int k1 = -(keyImages[0].width + 1);
    if (player.keys[0] > 0)
      keyImages[0].draw(graphics, l, i1);
    if (player.keys[1] > 0)
      keyImages[1].draw(graphics, l + k1, i1 + j1);
    if (player.keys[2] > 0)
      keyImages[2].draw(graphics, l + k1 * 2, i1 + j1 * 2);
    int l1 = 2;
    int i2 = 2;
    int j2 = lifeImages[0].width + 1;
    for (int k2 = 0; k2 < Player.lives; k2++)
      lifeImages[0].draw(graphics, l1 + k2 * j2, i2);

    int l2 = l1;
    int i3 = 12;
    drawNumberText(graphics, digitImages, "" + Player.score, l2, i3, 20);
    if (mapId != 0 && mapId != 14)
      drawNumberText(graphics, digitImages, "" + timeLeft, l2, i3 + 10, 20);
  }

  /**
   * Stops the music and marks the game over; tick asks for the score 1500 units later. The quit
   * command is also removed from the main menu.
   */
  public void endGame()
  {
    Sprite.stopSound(5);
    // Drops the Text 51 entry that loadLevel puts at the top of the menu.
    if (game.mainMenu.getString(0).equals(Text.get(51)))
      game.mainMenu.delete(0);
    gameOver = true;
    gameOverTime = GameMidlet.clock;
    game.mainMenu.removeCommand(game.quitCommand);
  }

  /**
   * Draws a 32-pixel black band (0x99000000) with the portrait at the left and the text clipped to
   * the band. Two hints are drawn below it, each first in black offset by one pixel and then in
   * white.
   */
  public void drawMessage(Graphics graphics)
  {
    int i = 32;
    int j = 0;
    int k = 0;
    int l = GameMidlet.screenWidth;
    Sprite.setColor(graphics, 0x99000000);
    graphics.fillRect(0, k, l, i);
    portraitImages[portraitIndex].draw(graphics, j, k);
    int i1 = j + (portraitImages[0].width + 2);
    graphics.setClip(0, k, l, i);
    drawText(graphics, i1, k + 2);
    graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    graphics.setFont(GameMidlet.font);
    graphics.setColor(0);
    graphics.drawString(Text.format(35, new String[] {
      "5"
    }), GameMidlet.screenWidth - 1, k + i + 2, 24);
    graphics.drawString(Text.format(36, new String[] {
      "0"
    }), 2, k + i + 2, 20);
    graphics.setColor(0xffffff);
    graphics.drawString(Text.format(35, new String[] {
      "5"
    }), GameMidlet.screenWidth - 2, (k + i + 2) - 1, 24);
    graphics.drawString(Text.format(36, new String[] {
      "0"
    }), 1, (k + i + 2) - 1, 20);
  }

  /**
   * Draws the current page, from messageLine up to linesPerPage lines later, spaced one font
   * height plus a pixel apart.
   */
  public void drawText(Graphics graphics, int i, int j)
  {
    int k = 0;
    graphics.setColor(0xffffff);
    graphics.setFont(GameMidlet.font);
    int i1 = Math.min(messageLine + linesPerPage, messageLineCount);
    for (int j1 = messageLine; j1 < i1; j1++)
    {
      String line = messageLines[j1];
      graphics.drawString(line, i, j + k, 20);
      k += GameMidlet.font.getHeight() + 1;
    }

  }

  public static void drawLoading(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    graphics.setColor(0xffffff);
    graphics.setFont(GameMidlet.font);
    int i = (GameMidlet.screenHeight >> 1) - (GameMidlet.font.getHeight() >> 1);
    graphics.drawString(Text.get(3), GameMidlet.screenWidth >> 1, i, 17);
  }

  /**
   * Paint order: tile layer 0, platforms, the actors through game.draw, tile layer 1 over them,
   * then the message band or HUD. Last comes one centered overlay, chosen in the order game over,
   * paused, respawning, intro, level end.
   */
  public void drawGame(Graphics graphics)
  {
    graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    if (needsLoad || needsInit)
    {
      drawLoading(graphics);
      return;
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawTiles(graphics, 0);
    int i = platforms.size;
    for (int j = 0; j < i; j++)
    {
      Actor actor_1 = platforms.items[j];
      actor_1.draw(graphics, cameraX, cameraY);
    }

    game.draw(graphics, cameraX, cameraY);
    drawTiles(graphics, 1);
    // Starts a new alarm period once 3000 units have passed; drawTiles has already let alarm tiles
    // fire this frame.
    if (GameMidlet.clock - lastWarnTime >= 3000L)
      lastWarnTime = GameMidlet.clock;
    if (messages.size() > 0 && !introShowing)
    {
      drawMessage(graphics);
    }
    else
    {
      digitImages[12].draw(graphics, 0, screenHeight - digitImages[12].height);
      if (showHud && !respawning && !gameOver && !levelEnded)
        drawPlayerHud(graphics);
      if (boss != null && !introShowing)
      {
        int barHeight = 8;
        int margin = 2;
        int barX = margin;
        int barY = current.screenHeight - margin - barHeight - 6;
        int barWidth = current.screenWidth - (margin << 1);
        // 3072 is 3 << 10, matching the three hits event 46 gives, so the red fill scales with
        // hitsLeft out of 3.
        int fillWidth = GameMidlet.fixedDiv(barWidth * GameMidlet.clampFixed(hitsLeft << 10, 3072), 3072) >> 10;
        graphics.setColor(0xffffff);
        graphics.fillRect(barX - 1, barY, barWidth + 2, barHeight);
        graphics.setColor(0xff0000);
        graphics.fillRect(barX, barY + 1, fillWidth, barHeight - 2);
      }
    }
    // Overlay text is drawn twice, in black one pixel right and down and then in white in place,
    // for a shadow.
    int l = (screenWidth >> 1) + 1;
    int j1 = (screenHeight >> 1) - (GameMidlet.font.getHeight() >> 1) + 1;
    if (gameOver)
    {
      graphics.setFont(GameMidlet.font);
      graphics.setColor(0);
      graphics.drawString(Text.get(45), l, j1, 17);
      graphics.setColor(0xffffff);
      graphics.drawString(Text.get(45), screenWidth >> 1, j1 - 1, 17);
    }
    else
    if (GameMidlet.paused)
    {
      graphics.setFont(GameMidlet.font);
      graphics.setColor(0);
      graphics.drawString(Text.get(4), l, j1, 17);
      graphics.setColor(0xffffff);
      graphics.drawString(Text.get(4), screenWidth >> 1, j1 - 1, 17);
    }
    else
    if (respawning)
    {
      graphics.setFont(GameMidlet.font);
      graphics.setColor(0);
      String livesText = Text.format(52, new String[] {
        "" + Player.lives
      });
      graphics.drawString(livesText, l, j1, 17);
      graphics.setColor(0xffffff);
      graphics.drawString(livesText, screenWidth >> 1, j1 - 1, 17);
    }
    else
    if (introShowing)
    {
      graphics.setFont(GameMidlet.font);
      String introText = Text.get(33);
      j1 = (screenHeight >> 1) - (GameMidlet.font.getHeight() >> 1) - (GameMidlet.font.getHeight() >> 1) - 3;
      graphics.setColor(0);
      graphics.drawString(introText, l, j1 + 1, 17);
      graphics.setColor(0xffffff);
      graphics.drawString(introText, screenWidth >> 1, j1, 17);
      int i1 = screenWidth >> 1;
      int k1 = screenHeight - GameMidlet.font.getHeight();
      graphics.setColor(0);
      graphics.drawString(Text.get(46), i1 + 1, k1 + 1, 17);
      graphics.setColor(0xffffff);
      graphics.drawString(Text.get(46), i1, k1, 17);
    }
    else
    if (levelEnded)
    {
      graphics.setFont(GameMidlet.font);
      int j2 = 3;
      int l2 = j2 + GameMidlet.font.getHeight();
      String as[] = new String[3];
      as[0] = Text.get(39);
      as[1] = "" + Text.format(40, new String[] {
        "" + timeLeft
      });
      as[2] = "" + Text.format(41, new String[] {
        "" + Player.score
      });
      // The panel holds three lines, each the font height plus 3 tall, centered vertically with a
      // 3-pixel margin on top.
      int j3 = l2 * as.length;
      int l4 = (screenHeight >> 1) - (j3 >> 1);
      Sprite.setColor(graphics, 0xa7000000);
      System.out.println("boxHeight: " + j3);
      graphics.fillRect(0, l4 - j2, screenWidth, j3 + j2);
      graphics.setColor(0xffffff);
      for (int j5 = 0; j5 < as.length; j5++)
      {
        graphics.drawString(as[j5], screenWidth >> 1, l4, 17);
        l4 += l2;
      }

      int k5 = screenWidth >> 1;
      int l5 = screenHeight - GameMidlet.font.getHeight();
      graphics.setColor(0);
      graphics.drawString(Text.get(46), k5 + 1, l5 + 1, 17);
      graphics.setColor(0xffffff);
      graphics.drawString(Text.get(46), k5, l5, 17);
    }
  }

}
