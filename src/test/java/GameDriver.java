import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the Game MIDlet once in MicroEmulator's headless mode and drives its frames by hand: the
// loop thread is stopped, and each frame sets the clock and runs the screen, as the loop does.
public class GameDriver
{

  public static GameMidlet game;
  public static long time = 1000000L;

  public static synchronized GameMidlet start() throws Exception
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

  // Runs n frames of 50 ms.
  public static void frames(int n)
  {
    for (int i = 0; i < n; i++)
    {
      time += 50;
      GameMidlet.clock = time;
      GameMidlet.screen.updateMenu();
    }
  }

  public static void press(int keyCode)
  {
    game.keyPressed(keyCode);
  }

  public static void release(int keyCode)
  {
    game.keyReleased(keyCode);
  }

  // Holds a key for n frames.
  public static void hold(int keyCode, int n)
  {
    press(keyCode);
    frames(n);
    release(keyCode);
  }

  // From the title to a new game on map 0, past its loading frames.
  public static GameScreen newGame() throws Exception
  {
    start();
    GameMidlet.screen = new GameScreen(1);
    frames(62);
    hold(Canvas.KEY_NUM5, 1);
    game.mainMenu.setSelectedIndex(indexOf(Text.get(50)), true);
    game.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, game.mainMenu);
    frames(4);
    return GameScreen.current;
  }

  public static int indexOf(String item)
  {
    for (int i = 0; i < game.mainMenu.size(); i++)
      if (game.mainMenu.getString(i).equals(item))
        return i;
    return -1;
  }

}
