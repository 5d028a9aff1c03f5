import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

// Starts the Game MIDlet once in MicroEmulator's headless mode and drives its frames by hand: the
// loop thread is stopped, and each frame sets the clock and runs the screen, as the loop does.
public class GameDriver
{

  public static final int UP = Canvas.KEY_NUM2;
  public static final int DOWN = Canvas.KEY_NUM8;
  public static final int LEFT = Canvas.KEY_NUM4;
  public static final int RIGHT = Canvas.KEY_NUM6;
  public static final int USE = Canvas.KEY_NUM5;
  public static GameMidlet game;
  public static long time;

  public static GameMidlet start() throws Exception
  {
    if (game != null)
      return game;
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
    for (int i = 0; i < 200 && (GameScreen.game == null || GameMidlet.screen == null); i++)
      Thread.sleep(50);
    for (Thread thread : Thread.getAllStackTraces().keySet())
      for (StackTraceElement element : thread.getStackTrace())
        if (element.getClassName().equals("GameMidlet") && element.getMethodName().equals("run"))
        {
          thread.interrupt();
          thread.join(5000);
        }
    game = GameScreen.game;
    return game;
  }

  // Runs n frames of 50 ms; a load sets the clock to the time of day, and frames go on from there.
  public static void frames(int n)
  {
    for (int i = 0; i < n; i++)
    {
      time = Math.max(time, GameMidlet.clock) + 50;
      GameMidlet.clock = time;
      GameMidlet.screen.updateMenu();
    }
  }

  // Holds a key for n frames.
  public static void hold(int keyCode, int n)
  {
    game.keyPressed(keyCode);
    frames(n);
    game.keyReleased(keyCode);
  }

  public static void select(String item) throws Exception
  {
    for (int i = 0; i < game.mainMenu.size(); i++)
      if (game.mainMenu.getString(i).equals(item))
        game.mainMenu.setSelectedIndex(i, true);
    game.commandAction(List.SELECT_COMMAND, game.mainMenu);
  }

  // What the display shows, waiting up to 5 s for it to become the expected screen or kind of screen.
  public static Displayable shown(Object expected) throws Exception
  {
    for (int i = 0; i < 100; i++)
    {
      Displayable current = game.display.getCurrent();
      if (current == expected || expected instanceof Class && ((Class) expected).isInstance(current))
        return current;
      Thread.sleep(50);
    }
    return game.display.getCurrent();
  }

  // From the title through the menu's New game to map 0.
  public static GameScreen newGame() throws Exception
  {
    start();
    if (GameScreen.current == null)
    {
      frames(61);
      hold(USE, 1);
    }
    select(Text.get(50));
    frames(3);
    return GameScreen.current;
  }

  // A new game moved on to a map, its intro closed.
  public static GameScreen level(int map) throws Exception
  {
    GameScreen screen = newGame();
    screen.handleEvent(screen.player, 48, map, 0);
    frames(2);
    hold(USE, 1);
    frames(1);
    return screen;
  }

  // Stands an actor's feet in a cell.
  public static void put(Actor actor, int col, int row)
  {
    actor.x = col * 16 + 8;
    actor.posY = row * 16 + 14;
    actor.fixedX = actor.x << 10;
    actor.fixedY = actor.posY << 10;
    frames(1);
  }

  // Uses what stands in the cell the player faces from its cell.
  public static void use(GameScreen screen, int col, int row, int turn)
  {
    put(screen.player, col, row);
    screen.player.turn = turn;
    hold(USE, 1);
    frames(1);
  }

  public static int count(int kind)
  {
    int n = 0;
    for (int i = 0; i < GameScreen.actors.size; i++)
      if (GameScreen.actors.items[i].kind == kind)
        n++;
    return n;
  }

}
