/*
 * TimerTask run repeatedly by HexEditorCanvas.startRepeat, sharing the canvas's held-key flags,
 * cursor and topRow fields. Each tick repeats the held move, clamps the position and redraws; the
 * task stops its timer once no flag is set or the canvas is no longer the current screen.
 */
import java.util.TimerTask;

/**
 * Repeats the cursor movement while a key is held down
 */
final class ScrollTask extends TimerTask
{
	private final HexEditorCanvas editor;
        ScrollTask(HexEditorCanvas editor) {this.editor=editor;}

	public final void run()
	{
		if(editor.scrollDownHeld | editor.scrollUpHeld | editor.fastDownHeld | editor.fastUpHeld | editor.pageDownHeld | editor.pageUpHeld)
		{
			// Flags are checked in a fixed order; reaching the last branch means a page flag is
			// set, and paging goes up only when pageUpHeld is set.
			if(editor.scrollDownHeld) editor.cursor++;
			else if(editor.scrollUpHeld) editor.cursor--;
			else if(editor.fastDownHeld) editor.cursor+=editor.bytesPerRow;
			else if(editor.fastUpHeld)editor.cursor-=editor.bytesPerRow;
			else editor.scrollPage(editor.pageUpHeld);

                        // Same clamping as keyPressed, so repeated moves cannot leave the data.
                        if(editor.cursor < 0 | editor.data.length == 0)
                        {
                            editor.cursor=0;
                        }
                        else if(editor.cursor > editor.data.length - 1) editor.cursor=editor.data.length - 1;

                        if(editor.topRow < 0) editor.topRow = 0;

                        editor.drawEditor();

		}
		else
		{
			editor.stopRepeat();
		}
                
		// Stops repeating once another screen, such as a menu, has taken over.
		if(!editor.equals(editor.midlet.display.getCurrent()))
		{
			editor.stopRepeat();
		}
	}
}
