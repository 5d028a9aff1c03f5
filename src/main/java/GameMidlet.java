/*
 * Runs the game on its own thread, which calls the current screen's updateMenu once per frame and
 * aims at 50 ms per frame. Meanwhile the canvas paints through that same screen and turns key
 * codes into bits in keyState and keyPressed. The main menu, name box and score form all report to
 * commandAction, which starts or resumes play, shows the table or exits. A pack is read whole into
 * the pack table, read by name through readFile and dropped by endLoad. The five-place score table
 * is kept in two parallel static arrays and stored as a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game's canvas: it runs the frame loop, reads keys, loads packs and keeps the menus and the
// high-score table.
public class GameMidlet extends Canvas
  implements Runnable, CommandListener
{

  public static int screenWidth;
  public static int screenHeight;
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  // Bits of the keys held down, and bits latched on press; consumers clear them.
  public static int keyState;
  public static int keyPressed;
  public static GameScreen screen;
  /**
   * Order is drawing order: draw paints earlier entries first, so later ones appear on top.
   */
  public static ActorList renderList = new ActorList();
  // Milliseconds at the start of the frame.
  public static long clock;
  // flags[2] shows messages.
  public static boolean flags[] = {false, false, true};
  public static boolean paused;
  public static boolean menuOpen;
  public static Hashtable pack;
  /**
   * Parallel to scores: entry i names the holder of scores[i].
   */
  public static String scoreNames[] = new String[5];
  public static int scores[] = new int[5];
  public Display display;
  public List mainMenu;
  public Command quitCommand;
  // Set once a game screen runs.
  public boolean needsLoad;
  public MIDlet midlet;
  public Command okCommand;
  public Command backCommand;
  public TextBox nameBox;
  /**
   * The score waiting for a name while nameBox is shown; the OK command ranks it.
   */
  public int saveValue;

  public GameMidlet(MIDlet midlet)
  {
    this.midlet = midlet;
    // Set before getWidth and getHeight so the sizes read below are those of full-screen mode.
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    display = Display.getDisplay(midlet);
    // commandAction tells items apart by comparing their text with Text.get, so a label here and
    // its test there must use the same id; id 51 is tested there but not appended here.
    mainMenu = new List(Text.get(87), List.IMPLICIT);
    mainMenu.append(Text.get(50), null);
    mainMenu.append(Text.get(88), null);
    mainMenu.append(Text.get(89), null);
    mainMenu.setCommandListener(this);
    quitCommand = new Command(Text.get(90), Command.STOP, 1);
    okCommand = new Command(Text.get(92), Command.OK, 1);
    backCommand = new Command(Text.get(91), Command.BACK, 1);
    // Read before the thread starts, so the table is filled before any screen can show it.
    loadGame();
    new Thread(this).start();
  }

  public void run()
  {
    // Built on this thread, not the UI thread; paint draws nothing until it exists.
    screen = new GameScreen(1);
    while (true)
    {
      clock = System.currentTimeMillis();
      screen.updateMenu();
      long spent = System.currentTimeMillis() - clock;
      try
      {
        // Sleeps for the rest of a 50 ms frame but never less than 5 ms: 32 ms of work leaves an
        // 18 ms sleep, and 60 ms leaves 5.
        Thread.sleep(Math.max(5L, 50L - spent));
      }
      catch (InterruptedException exception)
      {
        // An interrupt ends the loop and with it the thread.
        return;
      }
    }
  }

  public void paint(Graphics graphics)
  {
    if (screen != null)
      screen.paint(graphics);
  }

  protected void hideNotify()
  {
    // Set whenever the canvas leaves the display; nothing here clears it.
    paused = true;
  }

  /**
   * Number keys are matched first, and only unmatched codes go through getGameAction, so 2, 4, 6,
   * 8 and 5 give the same bits as the matching game actions. An unknown code gives 0, which leaves
   * both key words unchanged.
   */
  public int keyBit(int keyCode)
  {
    switch (keyCode)
    {
    case KEY_NUM2:
      return 0x1;
    case KEY_NUM8:
      return 0x2;
    case KEY_NUM4:
      return 0x4;
    case KEY_NUM6:
      return 0x8;
    case KEY_NUM5:
      return 0x20;
    case KEY_NUM1:
      return 0x80;
    case KEY_POUND:
      return 0x1000;
    case KEY_NUM0:
      return 0x8000;
    case KEY_STAR:
      return 0x10000;
    // Both codes give the same bit.
    case -6:
    case -7:
      return 0x40;
    }
    // getGameAction throws IllegalArgumentException for a code that is not a valid key code; that
    // case falls through to 0.
    try
    {
      switch (getGameAction(keyCode))
      {
      case UP:
        return 0x1;
      case DOWN:
        return 0x2;
      case LEFT:
        return 0x4;
      case RIGHT:
        return 0x8;
      case FIRE:
        return 0x20;
      }
    }
    catch (IllegalArgumentException exception)
    {
    }
    return 0;
  }

  protected void keyPressed(int keyCode)
  {
    int bit = keyBit(keyCode);
    // keyState follows the key while it is held, but the keyPressed bit stays until a consumer
    // clears it, so a press shorter than a frame is still seen.
    keyState |= bit;
    keyPressed |= bit;
  }

  protected void keyReleased(int keyCode)
  {
    // Only the held bit drops here; a latched keyPressed bit outlives the release.
    keyState &= ~keyBit(keyCode);
  }

  /**
   * The three named commands are tested first, because a choice on the implicit mainMenu arrives
   * as the list's select command and reaches the code below.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == quitCommand)
    {
      GameScreen.current.endGame();
      return;
    }
    if (command == okCommand)
    {
      // Stores the typed name at the score's place, writes the table, then shows it.
      askNumber(nameBox.getString(), saveValue, true);
      saveScores();
      showScores();
      return;
    }
    if (command == backCommand)
    {
      display.setCurrent(mainMenu);
      return;
    }
    String item = mainMenu.getString(mainMenu.getSelectedIndex());
    if (item.equals(Text.get(51)))
    {
      display.setCurrent(this);
    }
    else if (item.equals(Text.get(50)))
    {
      GameScreen.restartFlag = true;
      // Once a game screen has run, the existing screen is asked to initialise again; before that,
      // the loop's screen is replaced by a new GameScreen(2).
      if (needsLoad)
        GameScreen.current.needsInit = true;
      else
        screen = new GameScreen(2);
      display.setCurrent(this);
    }
    else if (item.equals(Text.get(88)))
    {
      showScores();
    }
    else if (item.equals(Text.get(89)))
    {
      // Ends the MIDlet directly, without going through destroyApp.
      midlet.notifyDestroyed();
    }
  }

  // Reads a pack: an int count, then for each entry a UTF name, an int length and the bytes.
  public static void loadResource(String path)
    throws IOException
  {
    InputStream in = GameMidlet.class.getResourceAsStream(path);
    DataInputStream data = new DataInputStream(in);
    Hashtable entries = new Hashtable();
    int count = data.readInt();
    for (int i = 0; i < count; i++)
    {
      String name = data.readUTF();
      byte bytes[] = new byte[data.readInt()];
      data.readFully(bytes);
      // A repeated name keeps the bytes of its last entry.
      entries.put(name, bytes);
    }
    data.close();
    // pack is replaced only after every entry has been read, so a failing read throws and leaves
    // the previous table in place.
    pack = entries;
  }

  public static byte[] readFile(String name)
  {
    // Gives null for an unknown name. Call it only between loadResource and endLoad, because pack
    // is null after endLoad.
    return (byte[]) pack.get(name);
  }

  // Load time does not count against the game's timers.
  public static void beginLoad()
  {
    clock = System.currentTimeMillis();
  }

  public static void endLoad()
  {
    // Dropping the table lets its byte arrays be collected, and gc asks for that at once.
    pack = null;
    System.gc();
  }

  public static void restart()
  {
    // GameScreen and Player keep their game state in statics, so a new game starts only after they
    // are reset here.
    GameScreen.mapId = 0;
    GameScreen.previousMapId = -1;
    GameScreen.keyCount = 0;
    GameScreen.savedPlayerType = 0;
    GameScreen.scoreGoal = 28000;
    Player.score = 0;
    Player.lives = 3;
    Player.inventory = new Vector();
  }

  // Reads the high-score table from the record store.
  public static void loadGame()
  {
    // Defaults come first, so an empty store still leaves every slot filled. A read that fails
    // partway keeps the slots already read and leaves the rest at the default.
    for (int i = 0; i < scores.length; i++)
    {
      scoreNames[i] = "-";
      scores[i] = 0;
    }
    try
    {
      // true creates the store if it is absent. Record id 1 is the first record added, and it is
      // the only one saveScores writes.
      RecordStore store = RecordStore.openRecordStore("scores", true);
      if (store.getNumRecords() > 0)
      {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for (int i = 0; i < scores.length; i++)
        {
          scoreNames[i] = data.readUTF();
          scores[i] = data.readInt();
        }
      }
      store.closeRecordStore();
    }
    catch (Exception exception)
    {
      // Every failure, an empty or short record included, is only printed.
      exception.printStackTrace();
    }
  }

  public static void saveScores()
  {
    try
    {
      // Same layout that loadGame reads: five pairs of a UTF name and an int score.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      for (int i = 0; i < scores.length; i++)
      {
        data.writeUTF(scoreNames[i]);
        data.writeInt(scores[i]);
      }
      byte record[] = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("scores", true);
      // Overwrites record 1 once it exists and otherwise adds it, so this code keeps one record in
      // the store.
      if (store.getNumRecords() > 0)
        store.setRecord(1, record, 0, record.length);
      else
        store.addRecord(record, 0, record.length);
      store.closeRecordStore();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  // The place, from 0, that score takes in the table, or -1; with store it is put there.
  public int askNumber(String name, int score, boolean store)
  {
    // A score must be strictly greater to take a place, so a tie ranks below the older entry: with
    // scores {9000, 5000, 5000, 0, 0}, 5000 gets place 3.
    for (int i = 0; i < scores.length; i++)
    {
      if (score > scores[i])
      {
        if (store)
        {
          // Shifts from the bottom up so that no entry is overwritten before it has moved; the
          // last entry drops off.
          for (int j = scores.length - 1; j > i; j--)
          {
            scores[j] = scores[j - 1];
            scoreNames[j] = scoreNames[j - 1];
          }
          scores[i] = score;
          scoreNames[i] = name;
        }
        return i;
      }
    }
    // Also the result when the score equals or trails every entry, for example 0 against a table
    // of zeros.
    return -1;
  }

  // Asks the name for a ranking score.
  public void saveScore(int place, int score)
  {
    // The score waits here until OK hands it to askNumber with the typed name; Back goes to the
    // main menu without storing it.
    saveValue = score;
    nameBox = new TextBox(Text.get(93), "", 12, TextField.ANY);
    nameBox.addCommand(okCommand);
    nameBox.addCommand(backCommand);
    nameBox.setCommandListener(this);
    display.setCurrent(nameBox);
  }

  public void showScores()
  {
    Form form = new Form(Text.get(88));
    for (int i = 0; i < scores.length; i++)
      form.append((i + 1) + ". " + scoreNames[i] + " " + scores[i] + "\n");
    form.addCommand(backCommand);
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  // Inserts text at index unless the list already holds it.
  public static void addItem(List list, String text, int index)
  {
    for (int i = 0; i < list.size(); i++)
      if (list.getString(i).equals(text))
        return;
    // index must lie between 0 and list.size(), or List.insert throws IndexOutOfBoundsException.
    list.insert(index, text, null);
  }

  // Breaks text into lines no wider than width.
  public static String[] wrapText(String text, int width, Font font)
  {
    // Splits on single spaces and breaks a line only when it already holds a word, so a word wider
    // than width still takes a line of its own. For example, "ab cd ef" with room for five
    // characters gives "ab cd" and then "ef"; empty text gives an empty array.
    Vector lines = new Vector();
    String line = "";
    int start = 0;
    while (start < text.length())
    {
      int end = text.indexOf(' ', start);
      if (end == -1)
        end = text.length();
      String word = text.substring(start, end);
      String joined = line.length() == 0 ? word : line + " " + word;
      if (line.length() > 0 && font.stringWidth(joined) > width)
      {
        lines.addElement(line);
        line = word;
      }
      else
      {
        line = joined;
      }
      start = end + 1;
    }
    if (line.length() > 0)
      lines.addElement(line);
    String result[] = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public static int fixedDiv(int a, int b)
  {
    // The result has 10 fraction bits: fixedDiv(3, 4) is 3072 / 4 = 768, which is 0.75. A divisor
    // of 0 throws ArithmeticException, and an a beyond 21 bits overflows in the shift.
    return (a << 10) / b;
  }

  public static int clampFixed(int value, int max)
  {
    // Caps from above only; values under max, negative ones included, pass through unchanged.
    return Math.min(value, max);
  }

  public void add(Actor actor)
  {
    // Appends, so the actor is drawn after, and on top of, every actor already listed.
    renderList.add(actor);
  }

  // Draws the visible actors of renderList in its order.
  public void draw(Graphics graphics, int cameraX, int cameraY)
  {
    // The same camera offsets go to isVisible, which skips actors entirely off screen, and to each
    // actor's draw, which adds them to its position.
    for (int i = 0; i < renderList.size; i++)
    {
      Actor actor = renderList.items[i];
      if (actor.isVisible(cameraX, cameraY))
        actor.draw(graphics, cameraX, cameraY);
    }
  }

}
