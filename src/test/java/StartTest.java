import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	/** Both jobs in one run: the splashes must not be skipped before the first is checked */
	@Test
	public void splashesPassByThemselvesToTheIntroWithMenuMusicThenAKeySkipsIt() throws Exception
	{
		Emulator.start();
		assertTrue(Emulator.waitScene(-2, 3000));
		assertTrue(Emulator.waitScene(-1, 3000));
		assertTrue(Emulator.waitScene(12, 3000));
		assertTrue(Emulator.waitScene(0, 3000));
		Emulator.press('1', 10);
		assertEquals(0, Emulator.scene());
		assertTrue(Emulator.waitFor(() -> Emulator.track() == 0, 2000));
		Emulator.waitFor(() -> Emulator.num("MainCanvas.frameCounter") > 5, 3000);
		Emulator.press('1');
		assertEquals(2, Emulator.scene());
		assertEquals(0, Emulator.track());
	}
}
