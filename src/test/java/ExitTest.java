/*
 * Picks main menu item 5 and checks that the emulator drops the MIDlet and that GameMIDlet's frame
 * count no longer rises over three more frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Emulator.toMenu();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Emulator.pick(5);
		Emulator.waitFor(() -> midlet != MIDletBridge.getCurrentMIDlet(), 3000);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		int ticks = Emulator.num("GameMIDlet.tickCount");
		Emulator.frames(3);
		assertEquals(ticks, Emulator.num("GameMIDlet.tickCount"));
	}
}
