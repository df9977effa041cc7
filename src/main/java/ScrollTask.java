import java.util.TimerTask;

/**
 * Repeats the cursor movement while a key is held down
 */
final class ScrollTask extends TimerTask
{
	HexEditorCanvas editor;
	private final HexEditorCanvas he;
        ScrollTask(HexEditorCanvas h) {he=h;}

	public final void run()
	{
		if(he.scrollDownHeld | he.scrollUpHeld | he.fastDownHeld | he.fastUpHeld | he.pageDownHeld | he.pageUpHeld)
		{
			if(he.scrollDownHeld) he.cursor++;
			else if(he.scrollUpHeld) he.cursor--;
			else if(he.fastDownHeld) he.cursor+=he.bytesPerRow;
			else if(he.fastUpHeld)he.cursor-=he.bytesPerRow;
			else he.scrollPage(he.pageUpHeld);

                        if(he.cursor < 0)
                        {
                            he.cursor=0;
                        }
                        else if(he.cursor > he.data.length - 1) he.cursor=he.data.length - 1;

                        if(he.topRow < 0) he.topRow = 0;

                        he.drawEditor();

		}
		else
		{
			he.stopRepeat();
		}
                
		if(!editor.equals(he.midlet.display.getCurrent()))
		{
			he.stopRepeat();
		}
	}
}
