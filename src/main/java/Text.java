// The game's strings, by id. Ids 53 to 86 are messages: pieces of "portrait digit, one character,
// text", each ending with the separator of id 47. Ids nothing reads stay empty.
public class Text
{

  /**
   * The index is the id. get does no bounds check, so an id outside the array throws
   * ArrayIndexOutOfBoundsException. GameMidlet tests menu choices by comparing text with ids 50,
   * 51 and 88 to 89, so changing one of these labels here changes what the menu recognises. Id 86
   * is a message of two pieces, each with its own portrait digit.
   */
  public static final String strings[] = {
    "", "", "", "Loading...", "Paused", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "Find the clue and get out", "", "%0: next", "%0: skip", "", "", "Level complete",
    "Time bonus %0", "Score %0", "", "", "", "Game over", "Press a key", "|", "", "",
    "New game", "Resume", "Lives left: %0",
    "0:I have a bad feeling about this place.|",
    "0:Something is watching us. Let's be quick.|",
    "0:Hmm. The lamps went out. They have to be lit in the right order.|",
    "2:Welcome, travellers! Find the clue in the old house and come back.|",
    "3:Mind the bats. And keep away from the armor in the hall.|",
    "0:This must be the way down.|",
    "0:I don't like going down there.|",
    "",
    "0:We can't leave without the clue!|",
    "0:I won't leave without the clue!|",
    "0:Over there, look!|",
    "0:A locked door. We need a key of its colour.|",
    "0:A chest. Maybe something is inside.|",
    "0:This vase looks fragile.|",
    "0:The platform moves when someone steps on it.|",
    "0:A switch in the floor.|",
    "0:Something heavy could hold this switch down.|",
    "0:The floor here is dangerous.|",
    "0:It's dark. We need something to light the lamps with.|",
    "0:These tall plants would hide us.|",
    "0:Good, the lamps are lit.|",
    "0:Let's switch places.|",
    "0:The chest was empty.|",
    "0:That looks like the clue!|",
    "0:The way is open now.|",
    "0:Careful with those blocks.|",
    "0:Listen! The alarm!|",
    "0:The vase broke.|",
    "0:Careful, the floor is slippery here.|",
    "0:It's the boss of the hall!|",
    "0:Let's look around.|",
    "4:So you found me. You won't leave this hall!|",
    "3:Thank you for setting me free!|",
    "2:Well done! The mystery is solved.|0:Time for a snack!|",
    "Main menu", "High scores", "Exit", "Quit", "Back", "OK", "Your name"
  };

  public static String get(int id)
  {
    return strings[id];
  }

  // Replaces %0, %1... with the arguments.
  public static String format(int id, String args[])
  {
    // Placeholders are replaced in order of the argument index, and every occurrence of each:
    // format(40, {"500"}) gives "Time bonus 500". Arguments beyond the placeholders change
    // nothing.
    String text = get(id);
    for (int i = 0; i < args.length; i++)
    {
      String key = "%" + i;
      int at;
      // indexOf searches from the start again after each replacement, which is what catches
      // repeated occurrences.
      while ((at = text.indexOf(key)) != -1)
        text = text.substring(0, at) + args[i] + text.substring(at + key.length());
    }
    return text;
  }

}
