/*
 * Checks that choosing the menu item Text.get(89) swaps out the running MIDlet, as MicroEmulator's
 * MIDletBridge reports it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit from the menu ends the MIDlet.
public class ExitTest extends GameDriver
{

  @Test
  public void exitFromTheMenuEndsTheMidlet() throws Exception
  {
    start();
    assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    select(Text.get(89));
    assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
  }

}
