import static org.junit.Assert.*;

import org.junit.Test;

// The boss map and the ending.
public class BossTest extends GameDriver
{

  @Test
  public void theBossAppearsAndFallsToTheAlarmThenTheEndingMapFollows() throws Exception
  {
    GameScreen screen = level(13);
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    Pickup boss = (Pickup) screen.heldItem;
    assertEquals(13, boss.kind);
    assertTrue(screen.alarmOn);
    assertEquals(3, screen.hitsLeft);
    int x = boss.x;
    frames(10);
    assertNotEquals(x, boss.x);
    for (int hit = 0; hit < 3; hit++)
    {
      while (screen.tileAt(2, 2) != 25)
        frames(1);
      boss.targetX = -3;
      put(boss, 2, 2);
      boss.tileX = 2;
      boss.tileY = 2;
      while (screen.tileAt(2, 2) == 25)
        frames(1);
    }
    assertEquals(0, screen.hitsLeft);
    assertNull(screen.heldItem);
    frames(1);
    assertEquals(1, count(16));
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    frames(41);
    assertEquals(14, GameScreen.mapId);
  }

  @Test
  public void theEndingShowsItsMessagesThenEndsTheGame() throws Exception
  {
    GameScreen screen = newGame();
    screen.handleEvent(screen.player, 48, 14, 0);
    frames(2);
    assertFalse(screen.introShowing);
    assertEquals(2, screen.messages.size());
    hold(USE, 1);
    frames(1);
    assertFalse(screen.gameOver);
    hold(USE, 1);
    frames(50);
    assertTrue(screen.gameOver);
  }

}
