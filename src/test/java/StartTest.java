import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashesPassByThemselvesToTheIntro() throws Exception
	{
		Emulator.start();
		assertTrue(Emulator.waitScene(0, 15000));
	}
}
