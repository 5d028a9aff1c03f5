import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts: it creates the one game canvas and shows it.
public class Game extends MIDlet
{

  public GameMidlet game;

  protected void startApp()
  {
    if (game == null)
    {
      game = new GameMidlet(this);
      GameScreen.game = game;
      game.display.setCurrent(game);
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

}
