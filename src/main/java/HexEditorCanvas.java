/*
 * Full-screen hex viewer that draws each frame into an off-screen image and only blits it in
 * paint. Each row shows bytesPerRow bytes as two-digit hex on the left and as characters right of
 * hexAreaWidth, starting at row topRow, with the byte at cursor highlighted. keyPressed moves the
 * cursor or pages through topRow, clamps both, and redraws; movement keys also start a Timer with
 * a ScrollTask that repeats the move through the shared held-key flags until keyReleased or the
 * task stops it. A second mode shows a grid of characters instead of the bytes, and several keys
 * pass control to the midlet's menu handling.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class HexEditorCanvas extends Canvas {

    start midlet;

    Graphics bufferGraphics;
    Image bufferImage;

    String version = "V1.00";
    int hexAreaWidth;
    String fileName = "";

    /**
     * One byte value per element, as produced by readFile; values above 255 are shown as "??".
     */
    char data[];
    int hexColumnWidth;
    int charColumnWidth;
    int bytesPerRow;
    int lineHeight;
    int linesPerPage;
    /**
     * keyPressed sets at most one of these at a time; ScrollTask reads them to decide which move
     * to repeat.
     */
    boolean scrollUpHeld = false;
    boolean scrollDownHeld = false;
    boolean fastDownHeld = false;
    boolean fastUpHeld = false;
    boolean pageDownHeld = false;
    boolean pageUpHeld = false;

    Image[] icons;
    /**
     * Each palette is {background, foreground}; colorScheme indexes it and wraps back to 0 past
     * the last of the eight.
     */
    int[][] colorPalettes=new int[][]
    {
        {0xffffff,0x000000},

        {0xffffff,0x191fff},
        {0x000000,0xffffff},

        {0x000000,0xff0000},
        {0x000000,0x00ff00},
        {0x000000,0x0000ff},
        
        {0x000000,0xbbbbbb},
        {0x000000,0xff9921}
    };
    int colorScheme;

    ScrollTask scrollTask;
    Timer repeatTimer;
    /**
     * Cancelling first keeps at most one repeat timer running.
     */
    private void startRepeat(int delay,int period)
    {
        stopRepeat();
        repeatTimer=new Timer();
        scrollTask=new ScrollTask(this);
        repeatTimer.schedule(scrollTask,delay,period);
        
    }
    
    /**
     * Exceptions from a null timer or task are ignored, so this can be called when nothing is
     * scheduled.
     */
    final void stopRepeat()
    {
        try{repeatTimer.cancel();}catch(Exception e){}
        try{scrollTask.cancel();}catch(Exception e){}
        repeatTimer=null;scrollTask=null;
    }
    int cr,cx;
    int drawFrom=Graphics.TOP|Graphics.LEFT;
    int cursor=0;

    public HexEditorCanvas(start mid) {
        super();

        midlet=mid;
        try{setFullScreenMode(true);}catch(Exception e){}
        bufferImage = Image.createImage(getWidth(),getHeight());
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setFont(
            Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Font f = bufferGraphics.getFont();
        String s;
        lineHeight = f.getHeight();
        String s2=null;
        // Measures the widest "xx " hex cell and the widest single character over all 256 byte
        // values so every column fits any byte.
        for (int i = 0; i <= 255; i++) {
            s = Integer.toHexString(i);
            if(s.length()==1) s="0"+s;
            s += " ";
            s2 = "" + (char)(i);
            
            // Get largest width for a Hex value
            if (hexColumnWidth < f.stringWidth(s))
                hexColumnWidth = f.stringWidth(s);

            // Get largest width for ascii value
            if (charColumnWidth < f.stringWidth(s2))
                charColumnWidth = f.stringWidth(s2);
        }
        // Finds the largest count whose hex and char cells fit the width: with hex 15, char 6 and
        // width 176, 8 bytes need 168 but 9 need 189, so the loop stops at 9 and the decrement
        // leaves 8.
        bytesPerRow = 0;

        do {
            bytesPerRow++;
        } while (hexColumnWidth *bytesPerRow+charColumnWidth *bytesPerRow
                <= getWidth());

        bytesPerRow--;

        hexAreaWidth = hexColumnWidth *bytesPerRow;
        
        // Number of whole text lines on screen, used as the page step in scrollPage.
        linesPerPage=getHeight()/ lineHeight;

        data=("HEX.EDITOR     Vyrobil Peter Vzorka " +version+"     2007   hexeditor.example").toCharArray();
    }

    // Hex digit character to its value
    static int hexDigitValue(char c) {
     // Returns 10..15 for A-F in either case and 0..9 for digits; any other character comes back
     // as its own char code, e.g. 'G' gives 71.
     char i;
     for(i = 'A';i<='F';i++) if(c == i) return i-'A'+10;
     for(i = 'a';i<='f';i++) if(c == i) return i-'a'+10;
     for(i = '0';i<='9';i++) if(c == i) return i-'0';
     return c;
    }
    
    /**
     * Two uppercase hex digits for one element, e.g. 10 gives "A", padded to "0A".
     */
    public final String formatByte(int posn)
    {
        String out;
        if (data[posn] > 255)
            return "??";
        out = Integer.toHexString(data[posn]).toUpperCase();
        if (out.length() == 1)
            out = "0" + out;
        return out;
    }

    int yy;
    
    /**
     * Starts at the first byte of topRow; cx counts 1..bytesPerRow within a row and cr counts
     * rows, so a byte sits at x = 1 + (cx-1)*hexColumnWidth and y = cr*lineHeight.
     */
    final void drawEditor() {

            fillBackground(colorPalettes[colorScheme][0]);
            cx = 0;
            cr = 0;
            yy=0;
            bufferGraphics.setColor(colorPalettes[colorScheme][1]);
            int first=bytesPerRow*topRow;
            for(int i=first;i<=data.length-1;i++) {
                cx++;
                if(cx>bytesPerRow)
                {
                    cx = 1;cr++;
                    yy+=10;
                }

                // The cursor cell is filled in the foreground colour and its text drawn in the
                // background colour; the foreground is restored once its text is drawn.
                if(i==cursor)
                {
                    bufferGraphics.setColor(colorPalettes[colorScheme][1]);
                    bufferGraphics.fillRect(1 + (cx-1) * hexColumnWidth, cr * lineHeight,15,lineHeight);

                    bufferGraphics.fillRect(hexAreaWidth + 2 + (cx-1) * charColumnWidth , cr * lineHeight,11,lineHeight);
                    bufferGraphics.setColor(colorPalettes[colorScheme][0]);
                }

                bufferGraphics.drawString(formatByte(i), 1 + ((cx)-1) * hexColumnWidth   ,   cr * lineHeight,  drawFrom);
                bufferGraphics.drawString("" + ((char)data[i]), hexAreaWidth+2 + ((cx)-1) * charColumnWidth,  cr * lineHeight, drawFrom);
                
                if(i==cursor) bufferGraphics.setColor(colorPalettes[colorScheme][1]);
                // Drawing stops once yy, which grows by 10 per row, reaches the screen height.
                if(yy >= getHeight()) break;
            }
            // The red line divides the hex and character areas; the blue line at the right edge
            // carries the position marker.
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawLine(hexAreaWidth,0,hexAreaWidth,getHeight());
            bufferGraphics.setColor(0x0000ff);
            bufferGraphics.drawLine(getWidth()-1,0,getWidth()-1,getHeight());

            int scroll;
            // The marker's height on screen is proportional to the cursor: cursor 50 of 101 bytes
            // on a 200-pixel screen gives 100. With one byte the division by zero is caught and
            // the marker goes to the top.
            try{scroll=(cursor*getHeight())/(data.length-1);}catch(Exception e){scroll=0;}
            bufferGraphics.fillRect(getWidth()-2,scroll-2,2,4);
        
        repaint();
    }
    int lastDrawnChar;
    /**
     * Draws 13 characters per 10-pixel row starting at code first, marking any character whose
     * drawing throws with a red "*". lastDrawnChar is set only when the rows run past the screen,
     * and keyPressed uses it to page on.
     */
    private void drawCharTable(int first)
    {
            cx = 0;
            cr = 0;
            yy=0;
            fillBackground(0xffffff);
            
            bufferGraphics.setColor(0x000000);

            for(int i=first;i<=first+500;i++) {
                cx++;
                if(cx>13)
                {
                    cx = 1;cr++;
                    yy+=10;
                }
                try{bufferGraphics.drawString("" + (char)(i), (cx-1) * 10   , cr * 10,  drawFrom);}
                catch(Exception e){bufferGraphics.setColor(0xff0000);bufferGraphics.drawString( "*", (cx-1) * 10, cr * 10,  drawFrom);bufferGraphics.setColor(0x000000);}
                if (yy > getHeight()) {lastDrawnChar=i;break;}
            }
        repaint();
    }

    private void fillBackground(final int colorValue) {
        bufferGraphics.setColor(colorValue);
        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
    }
    
    /**
     * Only copies the buffer; all drawing happens in drawEditor and drawCharTable.
     */
    protected final void paint(final Graphics g) {
        g.drawImage(bufferImage, 0, 0, drawFrom);
    }
    
    public final void exitApp()
    {
        // Settings are saved before the midlet is destroyed.
        midlet.saveSettings();
        midlet.notifyDestroyed();
    }

    final void wrapColorScheme()
    {
        if(colorScheme > colorPalettes.length-1)  colorScheme=0;
    }

    /**
     * Moves topRow by one page and keeps the cursor at the same offset within the visible page.
     * Paging up can leave topRow or cursor negative; the callers clamp both afterwards.
     */
    final void scrollPage(boolean scrollUp)
    {
        if(scrollUp)
        {
           int offset=cursor-(topRow*bytesPerRow);
           topRow-=linesPerPage;
           cursor=(topRow*bytesPerRow) + offset;
        }else
        {
            int offset=cursor-(topRow*bytesPerRow);
            topRow+=linesPerPage;
            // Example: 100 bytes at 8 per row give lastRow 12; topRow 10 plus a 20-line page
            // exceeds it, so the view stops at row 12 with the cursor on the last byte.
            int lastRow=data.length/ bytesPerRow;
            if(topRow > lastRow) {topRow=lastRow;cursor=data.length-1;}
            else cursor=(topRow*bytesPerRow) + offset;
        }
    }

    protected final void keyReleased(int key)
    {
         int gameAction=-999;
         try{gameAction = getGameAction(key);}catch(Exception e){}

         // first row: key codes, second row: game actions
         int[][] keys=new int[][] {{KEY_NUM6,KEY_NUM4,KEY_NUM2,KEY_NUM8},{Canvas.DOWN,Canvas.LEFT,Canvas.RIGHT,Canvas.UP}};

         // The first pass compares the raw key with the key-code row; key is then replaced by its
         // game action for the second pass, so releasing any movement key stops the repeat.
         for (int kk=0;kk<=keys.length-1;kk++)
         {
            for (int kk2=0;kk2<=keys[kk].length-1;kk2++)
            {
                if(key==keys[kk][kk2])
                {
                    // Release repeat
                    stopRepeat();
                    break;
                }
            }
            key=gameAction;
         }
    }
    
     private void clearKeyFlags()
     {
         scrollUpHeld   = false;
         scrollDownHeld = false;
         fastDownHeld   = false;
         fastUpHeld     = false;
         pageDownHeld   = false;
         pageUpHeld     = false;
     }

    int lastKeyCode=-999;
    int mode=0;//0=editor,1=list znakov
    /**
     * In editor mode each movement key clears the other held flags, sets its own, schedules
     * repeats after 300 ms and then every 100 ms, and moves once straight away; the cursor is then
     * clamped to the data and topRow to zero before redrawing.
     */
    protected final void keyPressed(int key) {
        String keyname = "";
        int gameAction=-999;
        try{gameAction = getGameAction(key);}catch(Exception e){}
        try{keyname = getKeyName(key);}catch(Exception e){}

        if(mode==0)
        {
            // -6, -7, -12 and 3 all open the info item.
            if(key==-6|key==-7|key==KEY_NUM3|key==-12)
            {
                midlet.handleMenuItem("info");
            }
            if(key==KEY_NUM4 | gameAction==LEFT)
            {
                clearKeyFlags();
                scrollUpHeld=true;
                startRepeat(300,100);
                cursor--;
            }
            else if(key==KEY_NUM6 | gameAction == RIGHT)
            {
                clearKeyFlags();
                scrollDownHeld = true;
                startRepeat(300,100);
                cursor ++;
            } else if(key==KEY_NUM8)
            {
                clearKeyFlags();
                fastDownHeld=true;
                startRepeat(300,100);
                // move cursor to next row
                cursor += bytesPerRow;
                }else if(key==KEY_NUM2)
            {
                clearKeyFlags();
                fastUpHeld=true;
                startRepeat(300,100);
                cursor-= bytesPerRow;
            } else if(key==KEY_NUM0)
            {
                 cursor=topRow*bytesPerRow;
            } else if(key==KEY_NUM1)
            {
                midlet.handleMenuItem(midlet.strings[4]);
            }else if(key==KEY_NUM7)
            {
                midlet.handleMenuItem(midlet.strings[8]);
            } else if(key==KEY_NUM9)
            {
                // Cycles the palette, e.g. 7 steps to 8, which wraps to 0, and saves the choice.
                colorScheme++; wrapColorScheme(); midlet.saveSettings();
            }
            else if(gameAction == DOWN)
            {
                clearKeyFlags();
                pageDownHeld = true;
                startRepeat(300,100);
                scrollPage(false);
            }
            else if(keyname.equals("CLEAR") | keyname.equals("C"))
            {
                // Simulates choosing menu entry 5: a numeric TextBox preset to "1" is sent with
                // OK, then the previous menu selection is restored.
                int o=midlet.mainMenu.getSelectedIndex();
                midlet.editBox=null;
                midlet.editBox=new TextBox("","1",1,TextField.NUMERIC);
                midlet.mainMenu.setSelectedIndex(5,true);
                try{midlet.commandAction(midlet.okCommand,midlet.editBox);}catch(Exception e){}
                midlet.mainMenu.setSelectedIndex(o,true);
                
            } else if(gameAction == UP)
            {
                clearKeyFlags();
                pageUpHeld = true;
                startRepeat(300,100);
                scrollPage(true);
                
            }

            // Empty data also forces the cursor to 0.
            if(cursor < 0 | data.length == 0) cursor=0;
            else if(cursor > data.length - 1) cursor=data.length - 1;

            if(topRow < 0) topRow = 0;


            if(key==KEY_POUND) {midlet.selectItem("Oznac","0");}
            else if(key==KEY_STAR) {midlet.selectItem("Oznac","1");}
            
            // Falls through to the redraw unless the key is FIRE or equals lastKeyCode; FIRE hands
            // off to the midlet and the char table replaces the editor, both returning without
            // redrawing the editor.
            if(gameAction!=FIRE & key!=lastKeyCode) {
                // nothing special, redraw below
            }else if(key==lastKeyCode)
            {
                drawCharTable(0);
                mode=1;
                charTableOffset=0;
                return;
            } else if(gameAction==FIRE)
            {
                midlet.selectItem(midlet.strings[11],"");
                return;
            }
            
        } else
        {
           //char picker mode
            if(key==lastKeyCode)
            {
                mode=0;
            }else
            {
                // Any other key pages the character table forward by lastDrawnChar less one
                // 13-character row.
                charTableOffset+=lastDrawnChar-13;
                drawCharTable(charTableOffset);
                return;
            }
        }
        drawEditor();
        

    }

    /**
     * First character code shown in the character table.
     */
    int charTableOffset=0;
    /**
     * Row shown at the top of the editor; its first byte is topRow*bytesPerRow.
     */
    int topRow=0;
}
