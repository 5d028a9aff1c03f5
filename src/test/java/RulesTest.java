/*
 * Checks the edge cases behind the map 1 jobs: pushes, switch ownership, trigger ids, lamp order,
 * losing lives and score ranking. Tiles are changed with setTile and cell owners with registerCell
 * before the player is moved. Some steps call handleEvent directly to fire a push or a death
 * without walking.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The rules the jobs rest on, on the level (map 1).
public class RulesTest extends GameDriver
{

  @Test
  public void pushesAreRefusedByTiles38And39WallsAndSolidActors() throws Exception
  {
    GameScreen screen = level(1);
    // Tile 38 at (4, 3) stays when pushed from the right. Pushed from the left, it ends at (5, 3)
    // as 12 and leaves 22 behind.
    screen.setTile(38, 4, 3);
    put(screen.player, 5, 3);
    hold(LEFT, 4);
    assertEquals(38, screen.tileAt(4, 3));
    put(screen.player, 3, 3);
    hold(RIGHT, 4);
    frames(8);
    assertEquals(22, screen.tileAt(4, 3));
    assertEquals(12, screen.tileAt(5, 3));
    // Tile 39 refuses a direct push event even with the player moving right at velX 2048.
    screen.setTile(39, 4, 5);
    screen.player.turn = 2;
    screen.player.velX = 2048;
    screen.handleEvent(screen.player, 3, 4, 5);
    assertEquals(39, screen.tileAt(4, 5));
    screen.setTile(0, 4, 5);
    // A 12 at (1, 4) stays when pushed left. Another 12 stays when its far cell (4, 6) holds the
    // second player, and no kind 2 actor is made.
    screen.setTile(12, 1, 4);
    put(screen.player, 2, 4);
    hold(LEFT, 4);
    assertEquals(12, screen.tileAt(1, 4));
    put(screen.players[1], 4, 6);
    put(screen.player, 2, 6);
    hold(RIGHT, 4);
    assertEquals(12, screen.tileAt(3, 6));
    assertEquals(0, count(2));
  }

  @Test
  public void switchesOwnedByAnotherActorStayAndTriggersMatchTheSwitchOrdinal() throws Exception
  {
    GameScreen screen = level(1);
    // While actor 27 owns cell (6, 6), stepping on it leaves tile 15. With no owner, the tile
    // turns to 16 and sets (10, 4) to 3, and a second tile 15 at (2, 3) then clears (10, 4).
    screen.registerCell(6, 6, screen.findActorById(27));
    put(screen.player, 6, 6);
    assertEquals(15, screen.tileAt(6, 6));
    screen.registerCell(6, 6, null);
    screen.setTile(15, 2, 3);
    screen.registerCell(2, 3, null);
    put(screen.player, 5, 6);
    put(screen.player, 6, 6);
    assertEquals(16, screen.tileAt(6, 6));
    assertEquals(3, screen.tileAt(10, 4));
    put(screen.player, 2, 3);
    assertEquals(0, screen.tileAt(10, 4));
  }

  @Test
  public void eventsForAnActorOnlyFireTheTriggersOfItsId() throws Exception
  {
    GameScreen screen = level(1);
    // Event 2 with argument 3 from actor 22 leaves the focus on the player. The same event from
    // actor 11 moves the focus to a kind 18 actor.
    screen.handleEvent(screen.findActorById(22), 2, 3, 0);
    assertSame(screen.player, screen.focus);
    screen.handleEvent(screen.findActorById(11), 2, 3, 0);
    assertEquals(18, screen.focus.kind);
  }

  @Test
  public void aLampLitOutOfOrderPutsOutTheSequence() throws Exception
  {
    GameScreen screen = level(1);
    // Lighting column 15 first spawns nothing and shows Text 55 without its last character.
    // Lighting 13 and then 17 puts out the one lit lamp, sets actor 22's targetX to 0 and leaves
    // tile 13 at (20, 4).
    put(screen.player, 3, 9);
    hold(LEFT, 8);
    use(screen, 15, 7, 3);
    assertEquals(0, Pickup.spawnCount);
    assertEquals(Text.get(55).substring(0, Text.get(55).length() - 1), screen.messages.elementAt(0));
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    use(screen, 13, 7, 3);
    assertEquals(1, count(6));
    use(screen, 17, 7, 3);
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    frames(1);
    assertEquals(0, count(6));
    assertEquals(0, ((Pickup) screen.findActorById(22)).targetX);
    assertEquals(13, screen.tileAt(20, 4));
  }

  @Test
  public void theGameEndsOnlyWhenLivesGoBelowZero() throws Exception
  {
    GameScreen screen = level(1);
    // With one life, the first event 45 only starts respawning. After 35 frames, the second event
    // takes lives to -1 and sets gameOver.
    Player.lives = 1;
    screen.handleEvent(screen.player, 45, 0, 0);
    assertTrue(screen.respawning);
    assertFalse(screen.gameOver);
    frames(35);
    screen.handleEvent(screen.player, 45, 0, 0);
    assertEquals(-1, Player.lives);
    assertTrue(screen.gameOver);
  }

  @Test
  public void aScoreRanksAboveTheFirstLowerScoreOfTheTableOfFive() throws Exception
  {
    start();
    // With a table of 500, 400, 300, 200 and 100, a score of 100 ranks -1, 600 ranks 0 and 350
    // ranks 2. Passing true stores 350 at index 2, which moves 300 and 200 down one slot and drops
    // 100.
    for (int i = 0; i < 5; i++)
      GameMidlet.scores[i] = 500 - i * 100;
    assertEquals(-1, game.askNumber("A", 100, false));
    assertEquals(0, game.askNumber("A", 600, false));
    assertEquals(2, game.askNumber("B", 350, true));
    assertEquals(350, GameMidlet.scores[2]);
    assertEquals(300, GameMidlet.scores[3]);
    assertEquals(200, GameMidlet.scores[4]);
    assertEquals("B", GameMidlet.scoreNames[2]);
  }

}
