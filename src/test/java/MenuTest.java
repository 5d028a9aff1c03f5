/*
 * Drives the title, the main menu, pausing and the high-score table through GameDriver's shared
 * MIDlet. Input comes from key presses, menu selections and direct commandAction calls, and shown
 * waits until the display reaches the expected screen. The MIDlet is started only once, so a test
 * that swaps GameMidlet.screen puts it back in a finally block for the tests that follow.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The title, the main menu, pausing and the high scores.
public class MenuTest extends GameDriver
{

  @Test
  public void theTitleShowsTwoBrandsThenTheSplashAndAKeyAfterFrame60OpensTheMenu() throws Exception
  {
    start();
    GameScreen running = GameMidlet.screen;
    // A fresh GameScreen(1) replaces the running screen so the title can be stepped from its first
    // frame.
    GameScreen title = new GameScreen(1);
    GameMidlet.screen = title;
    game.display.setCurrent(game);
    try
    {
      Sprite brand = title.brandImage;
      // By frame 31 the brand image has changed. Three frames of USE flip blink and keep the
      // canvas shown. A key after 27 more frames, past frame 60, opens the main menu.
      frames(31);
      assertNotSame(brand, title.brandImage);
      boolean blink = title.blink;
      hold(USE, 3);
      assertNotEquals(blink, title.blink);
      assertSame(game, shown(game));
      frames(27);
      hold(USE, 1);
      assertSame(game.mainMenu, shown(game.mainMenu));
    }
    finally
    {
      GameMidlet.screen = running;
    }
  }

  @Test
  public void newGameShowsTheLoadingScreenThenMapZeroWithItsHud() throws Exception
  {
    GameScreen screen = newGame();
    select(Text.get(50));
    frames(1);
    // One frame after New game the state is 2. Two more frames reach state 3 on map 0, with three
    // lives and a second player.
    assertEquals(2, GameMidlet.screen.state);
    frames(2);
    screen = GameScreen.current;
    assertEquals(3, GameMidlet.screen.state);
    assertEquals(0, GameScreen.mapId);
    assertEquals(3, Player.lives);
    assertNotNull(screen.players[1]);
    screen.paint(Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics());
  }

  @Test
  public void theMenuResumesThePausedGameAndQuitEndsIt() throws Exception
  {
    GameScreen screen = newGame();
    assertEquals(Text.get(51), game.mainMenu.getString(0));
    assertEquals(4, game.mainMenu.size());
    // Key code -6 opens the main menu while playing. Resume shows the canvas again, paused, then
    // KEY_POUND unpauses and KEY_STAR turns off the HUD.
    hold(-6, 1);
    assertSame(game.mainMenu, shown(game.mainMenu));
    select(Text.get(51));
    assertSame(game, shown(game));
    frames(1);
    assertTrue(GameMidlet.paused);
    hold(Canvas.KEY_POUND, 1);
    assertFalse(GameMidlet.paused);
    hold(Canvas.KEY_STAR, 1);
    assertFalse(screen.showHud);
    // Quit ends the game, and the first menu item goes back to the New game text.
    game.commandAction(game.quitCommand, game.mainMenu);
    assertTrue(screen.gameOver);
    assertEquals(Text.get(50), game.mainMenu.getString(0));
  }

  @Test
  public void aRankingScoreAsksANameAndTheTableKeepsIt() throws Exception
  {
    GameScreen screen = newGame();
    Player.score = 90000;
    Player.lives = 0;
    // With lives at 0, event 45 ends the game, and 31 frames later the name box shows. OK stores
    // ANN with 90000 in slot 0, and loadGame reads that back.
    screen.handleEvent(screen.player, 45, 0, 0);
    frames(31);
    assertSame(game.nameBox, shown(game.nameBox));
    game.nameBox.setString("ANN");
    game.commandAction(game.okCommand, game.nameBox);
    assertTrue(shown(Form.class) instanceof Form);
    GameMidlet.loadGame();
    assertEquals("ANN", GameMidlet.scoreNames[0]);
    assertEquals(90000, GameMidlet.scores[0]);
  }

}
