/*
 * Plays map 1 jobs through GameDriver's shared MIDlet, which is started once, while level(1)
 * starts a new game for each test and moves it on to map 1. Positions are set with put, which
 * places the feet at column*16+8 and row*16+14 and runs one frame. Movement comes from hold, which
 * keeps a key down over 50 ms frames. Results are read from tiles, from actor counts by kind and
 * from static fields of Player and GameScreen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The jobs played on the hub (map 0) and the level (map 1).
public class LevelTest extends GameDriver
{

  @Test
  public void walkingStopsAtWallsTheCameraFollowsAndKeyOneSwitchesCharacter() throws Exception
  {
    GameScreen screen = level(1);
    Player first = screen.player;
    int x = first.x;
    hold(LEFT, 5);
    // Five frames of LEFT move the player 10 px, so walking covers 2 px per frame.
    assertEquals(x - 10, first.x);
    // The player is put at (24, 46) and walks up, then left, and stops at x 22 and y 38, that is
    // 16+6 and 2*16+6.
    put(first, 1, 2);
    hold(UP, 5);
    hold(LEFT, 5);
    assertEquals(2 * 16 + 6, first.posY);
    assertEquals(16 + 6, first.x);
    // Thirty frames to the right from column 14 scroll the view until cameraX is below -100.
    put(first, 14, 5);
    hold(RIGHT, 30);
    assertTrue(screen.cameraX < -100);
    // KEY_NUM1 switches to another player, and one more frame runs before the check that the focus
    // is on the new player.
    hold(javax.microedition.lcdui.Canvas.KEY_NUM1, 1);
    frames(1);
    assertNotSame(first, screen.player);
    assertSame(screen.player, screen.focus);
  }

  @Test
  public void aPushedBlockSlidesOneTileAndLands() throws Exception
  {
    GameScreen screen = level(1);
    // Walking right from (2, 6) pushes what stands at (3, 6). One kind 2 actor exists while it
    // moves. Ten frames later that actor is gone, (3, 6) reads 0 and tile 12 lands at (4, 6).
    put(screen.player, 2, 6);
    hold(RIGHT, 4);
    assertEquals(1, count(2));
    frames(10);
    assertEquals(0, count(2));
    assertEquals(0, screen.tileAt(3, 6));
    assertEquals(12, screen.tileAt(4, 6));
  }

  @Test
  public void aFloorSwitchFiresTheTriggerThatOpensTheGate() throws Exception
  {
    GameScreen screen = level(1);
    // Walking onto (6, 6) turns its tile from 15 to 16 and clears (10, 4). Walking on past it
    // brings back 15.
    put(screen.player, 5, 6);
    hold(RIGHT, 8);
    assertEquals(16, screen.tileAt(6, 6));
    assertEquals(0, screen.tileAt(10, 4));
    hold(RIGHT, 8);
    assertEquals(15, screen.tileAt(6, 6));
  }

  @Test
  public void keysSnacksTheMatchAndTheChestAreCollected() throws Exception
  {
    GameScreen screen = level(1);
    // Each put followed by eight frames of walking collects one item. The first gives keys[0], the
    // second adds snackScore and one picked id, and the third fills inventory slot 0. Using from
    // (24, 9) while facing turn 2 then gives keys[1].
    put(screen.player, 7, 9);
    hold(RIGHT, 8);
    assertEquals(1, screen.player.keys[0]);
    put(screen.player, 7, 3);
    hold(RIGHT, 8);
    assertEquals(Player.snackScore, Player.score);
    assertEquals(1, Player.pickedIds.size());
    put(screen.player, 3, 9);
    hold(LEFT, 8);
    assertEquals(0, screen.player.selected);
    assertEquals(1, Player.inventory.size());
    use(screen, 24, 9, 2);
    assertEquals(1, screen.player.keys[1]);
  }

  @Test
  public void lampsLitInOrderOpenTheirGate() throws Exception
  {
    GameScreen screen = level(1);
    // The item left of (3, 9) is collected first. Using from row 7, facing turn 3, in columns 13,
    // 15 and 17 in that order leaves three kind 6 actors and clears (20, 4).
    put(screen.player, 3, 9);
    hold(LEFT, 8);
    for (int col = 13; col <= 17; col += 2)
      use(screen, col, 7, 3);
    assertEquals(3, count(6));
    assertEquals(0, screen.tileAt(20, 4));
  }

  @Test
  public void talkingShowsPagedMessagesAndPansTheCamera() throws Exception
  {
    GameScreen screen = level(1);
    // Using from (2, 5) while facing turn 1 queues one message, sets portrait 2 and points the
    // focus at a kind 18 actor. After 60 frames (3 s) the focus is back on the player. USE moves
    // messageLine on by linesPerPage, and KEY_NUM0 empties the queue.
    use(screen, 2, 5, 1);
    assertEquals(1, screen.messages.size());
    assertEquals(2, screen.portraitIndex);
    assertEquals(18, screen.focus.kind);
    frames(60);
    assertSame(screen.player, screen.focus);
    hold(USE, 1);
    frames(1);
    assertEquals(screen.linesPerPage, screen.messageLine);
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    assertEquals(0, screen.messages.size());
  }

  @Test
  public void aBrokenVaseScattersBitsAndReturnsItsCell() throws Exception
  {
    GameScreen screen = level(1);
    // Tile 45 stands at (6, 9). Two frames of USE while facing turn 2 clear it and leave three
    // kind 20 actors and no kind 14 actor.
    assertEquals(45, screen.tileAt(6, 9));
    put(screen.player, 5, 9);
    screen.player.turn = 2;
    hold(USE, 2);
    assertEquals(0, screen.tileAt(6, 9));
    assertEquals(3, count(20));
    assertEquals(0, count(14));
  }

  @Test
  public void batsFlyArmorNoticesChasesAndIgnoresAHiddenPlayer() throws Exception
  {
    GameScreen screen = level(1);
    // Over 80 frames (4 s), actor 20 changes its turn and actor 21 changes its x.
    Pickup bouncing = (Pickup) screen.findActorById(20);
    Pickup onPath = (Pickup) screen.findActorById(21);
    Pickup armor = (Pickup) screen.findActorById(27);
    int pathX = onPath.x;
    int turn = bouncing.turn;
    frames(80);
    assertNotEquals(turn, bouncing.turn);
    assertNotEquals(pathX, onPath.x);
    // The heading of actor 27 follows the player: 1 at (23, 7), 2 at (23, 8), and 0 at (24, 4),
    // where the player is hidden. Thirty frames at (24, 8) end with respawning set.
    put(screen.player, 23, 7);
    assertEquals(1, armor.heading);
    put(screen.player, 23, 8);
    assertEquals(2, armor.heading);
    put(screen.player, 24, 4);
    assertTrue(screen.player.hidden);
    assertEquals(0, armor.heading);
    put(screen.player, 24, 8);
    frames(30);
    assertTrue(screen.respawning);
  }

  @Test
  public void deathCostsALifeAndReloadsTheMapWithTakenSnacksGone() throws Exception
  {
    GameScreen screen = level(1);
    // After the item at (7, 3) is collected, standing in actor 20's cell drops lives to 2 within
    // the one frame put runs and starts the respawn. The respawn is still going after 29 frames
    // and has ended after 32. Map 1 is reloaded without actor 18 and with actor 26.
    put(screen.player, 7, 3);
    hold(RIGHT, 8);
    Actor bat = screen.findActorById(20);
    put(screen.player, bat.tileX, bat.tileY);
    assertEquals(2, Player.lives);
    assertTrue(screen.respawning);
    frames(29);
    assertTrue(screen.respawning);
    frames(3);
    assertFalse(screen.respawning);
    assertEquals(1, GameScreen.mapId);
    assertNull(screen.findActorById(18));
    assertNotNull(screen.findActorById(26));
  }

  @Test
  public void thePlatformCarriesThePlayerOverTheTrack() throws Exception
  {
    GameScreen screen = level(1);
    // Walking right from (26, 4) into actor 29 sets its frame to 2. Frames then run, up to 200 of
    // them, until the first platform reaches x 480 (30*16), which has carried the player into
    // column 30. Sixteen more frames to the right set clueTaken.
    put(screen.player, 26, 4);
    hold(RIGHT, 8);
    Actor lever = screen.findActorById(29);
    assertEquals(2, lever.frame);
    for (int i = 0; i < 200 && GameScreen.platforms.items[0].x != 30 * 16; i++)
      frames(1);
    assertEquals(30, screen.player.tileX);
    hold(RIGHT, 16);
    assertTrue(screen.clueTaken);
  }

  @Test
  public void doorsOpenWithTheirKeyAndLeaveTheLevelOnlyWithTheClue() throws Exception
  {
    GameScreen screen = level(1);
    // Actor 3 starts pressed. With keys[1] set to 1, walking up from (7, 4) clears pressed and
    // uses up the key. Without the clue, walking up from (3, 4) only queues one message. With
    // clueTaken forced true, stepping down and back up sets levelEnded.
    Pickup closed = (Pickup) screen.findActorById(3);
    assertTrue(closed.pressed);
    screen.player.keys[1] = 1;
    put(screen.player, 7, 4);
    hold(UP, 10);
    assertFalse(closed.pressed);
    assertEquals(0, screen.player.keys[1]);
    put(screen.player, 3, 4);
    hold(UP, 10);
    assertEquals(1, screen.messages.size());
    hold(javax.microedition.lcdui.Canvas.KEY_NUM0, 1);
    screen.clueTaken = true;
    hold(DOWN, 10);
    hold(UP, 10);
    assertTrue(screen.levelEnded);
    // USE leaves for map 0 with keyCount 1 and a score above 9000. The player stands at actor 2's
    // x, the second player stands 1 px to its left, and actor 3 is found again.
    int score = Player.score;
    hold(USE, 1);
    frames(2);
    assertEquals(0, GameScreen.mapId);
    assertEquals(1, GameScreen.keyCount);
    assertTrue(score > 9000);
    assertEquals(screen.findActorById(2).x, screen.player.x);
    assertEquals(screen.findActorById(2).x - 1, screen.players[1].x);
    assertNotNull(screen.findActorById(3));
  }

  @Test
  public void aLevelShowsItsIntroThenItsTimerCountsDown() throws Exception
  {
    GameScreen screen = newGame();
    // Event 48 moves the new game on to map 1, as in level. The intro shows after three frames.
    // Once USE closes it, ten frames take 10 off timeLeft, one per frame.
    screen.handleEvent(screen.player, 48, 1, 0);
    frames(3);
    assertTrue(screen.introShowing);
    hold(USE, 1);
    int time = screen.timeLeft;
    frames(10);
    assertFalse(screen.introShowing);
    assertEquals(time - 10, screen.timeLeft);
  }

  @Test
  public void everyScoreGoalGivesAnExtraLifeWithARisingIcon() throws Exception
  {
    GameScreen screen = newGame();
    // A score of 28000 reaches the goal, so within two frames lives go up to 4 and the goal moves
    // to 56000. The last actor added is of kind 21, and its z falls over the next two frames.
    Player.score = 28000;
    frames(2);
    assertEquals(4, Player.lives);
    assertEquals(56000, GameScreen.scoreGoal);
    Actor icon = GameScreen.actors.items[GameScreen.actors.size - 1];
    assertEquals(21, icon.kind);
    int z = icon.z;
    frames(2);
    assertTrue(icon.z < z);
  }

}
