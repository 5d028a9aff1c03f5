import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The boss map and the ending.
public class BossTest extends GameDriver
{

  @Test
  public void theBossAppearsAndFallsToTheAlarmThenTheEndingMapFollows() throws Exception
  {
    GameScreen screen = level(13);
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    Pickup boss = screen.boss;
    assertEquals(13, boss.kind);
    assertTrue(screen.alarmOn);
    assertEquals(3, screen.hitsLeft);
    int x = boss.x;
    frames(10);
    assertNotEquals(x, boss.x);
    for (int hit = 0; hit < 3; hit++)
      hit(screen, boss, false);
    assertEquals(0, screen.hitsLeft);
    assertNull(screen.boss);
    frames(1);
    assertEquals(1, count(16));
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    frames(41);
    assertEquals(14, GameScreen.mapId);
  }

  @Test
  public void theBossBarShrinksWithEachHitAndEmptiesAtNone() throws Exception
  {
    GameScreen screen = level(13);
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    Pickup boss = screen.boss;
    int full = barWidth(screen);
    hit(screen, boss, false);
    assertTrue(barWidth(screen) < full);
    hit(screen, boss, false);
    // The player dies on the boss as the last hit lands, so the boss stays held with no hits left.
    hit(screen, boss, true);
    assertSame(boss, screen.boss);
    assertEquals(0, barWidth(screen));
  }

  // Stops the boss on the alarm cell until the alarm has gone off under it.
  static void hit(GameScreen screen, Pickup boss, boolean playerDies)
  {
    while (screen.tileAt(2, 2) != 25)
      frames(1);
    boss.targetX = -3;
    put(boss, 2, 2);
    boss.tileX = 2;
    boss.tileY = 2;
    if (playerDies)
    {
      // A second before the alarm fires, too late to respawn first.
      while (GameMidlet.clock - screen.lastWarnTime < 2000)
        frames(1);
      put(screen.player, 2, 2);
    }
    while (screen.tileAt(2, 2) == 25)
      frames(1);
  }

  // The red pixels across the boss bar's middle row.
  static int barWidth(GameScreen screen)
  {
    Image image = Image.createImage(screen.screenWidth, screen.screenHeight);
    screen.drawGame(image.getGraphics());
    int[] row = new int[screen.screenWidth];
    image.getRGB(row, 0, row.length, 0, screen.screenHeight - 12, row.length, 1);
    int width = 0;
    for (int pixel : row)
      if ((pixel & 0xffffff) == 0xff0000)
        width++;
    return width;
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
