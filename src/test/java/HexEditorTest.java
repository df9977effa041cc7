/*
 * Runs the hex editor MIDlet end to end in MicroEmulator's headless mode and checks its screens,
 * key handling, byte edits, file browsing, saving and stored settings. Each test gets a fresh
 * temporary home folder, set as user.home before the emulator starts, so the emulated file system
 * and record store begin empty. The helpers press keys on the editor canvas, fill in and OK the
 * shared edit box, and select list entries. They use await to poll until the display switches
 * screens, because some screens appear asynchronously. Most tests first leave the settings form
 * with back, then reach the tools menu through key 3's info screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the MIDlet as a user does, in MicroEmulator's headless mode. */
public class HexEditorTest {

    /**
     * JUnit recreates this folder for every test, so each emulator start sees an empty home
     * directory and no saved settings.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    start midlet;
    HexEditorCanvas editor;
    File root; // the phone's root c/

    @Before
    public void startMidlet() throws Exception {
        // This must be set before Headless.main, because root below assumes the emulator keeps its
        // file system under this home.
        System.setProperty("user.home", home.getRoot().getPath());
        // Loading the MIDlet with the system class loader lets the cast below and the direct field
        // access see the same start class. The --impl option supplies the file system used by the
        // file browser.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "start"});
        midlet = (start) MIDletBridge.getCurrentMIDlet();
        editor = midlet.editor;
        root = new File(home.getRoot(), ".microemulator/filesystem/c");
    }

    /**
     * Polls every 10 ms, up to 500 times (about five seconds), then checks once more, so a late
     * success still passes and a failure reports "timed out".
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    Displayable current() {
        return midlet.display.getCurrent();
    }

    /**
     * Sends the release as well, so any key repeat that keyPressed starts is stopped again.
     */
    void press(int key) {
        editor.keyPressed(key);
        editor.keyReleased(key);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Types a value into the open edit box and OKs it. */
    void enter(String value) {
        // Works for whichever prompt currently owns the shared edit box, because OK is always sent
        // with editBox as the screen.
        midlet.editBox.setString(value);
        midlet.commandAction(midlet.okCommand, midlet.editBox);
    }

    /**
     * Marks the entry and then fires SELECT_COMMAND, as an implicit list does when an entry is
     * chosen.
     */
    void select(List list, int index) {
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    void back(Displayable screen) throws InterruptedException {
        midlet.commandAction(midlet.backCommand, screen);
        // Back from these screens returns to the editor canvas, so the wait doubles as a check of
        // that.
        await(() -> current() == editor);
    }

    /** Key 3, the info screen's Menu, then an entry of the tools menu. */
    void tool(int index) {
        press(Canvas.KEY_NUM3);
        // Closing the info screen is what shows the tools menu. The tests use its entries as 0
        // open, 1 save, 2 save as, 3 settings, 4 about and 5 exit.
        midlet.commandAction(midlet.closeCommand, midlet.aboutForm);
        select(midlet.toolsMenu, index);
    }

    /** FIRE opens the Menu list; its entry's box gets the value and OK. */
    void edit(int menuIndex, String value) {
        // FIRE is a game action, so its key code comes from the canvas rather than a constant.
        press(editor.getKeyCode(Canvas.FIRE));
        select(midlet.mainMenu, menuIndex);
        enter(value);
    }

    /** Waits for the file browser to list a folder and chooses an entry of it. */
    void choose(String folder, String name) throws InterruptedException {
        List files = midlet.fileList;
        // The same List object is refilled for each folder, so the title is also checked.
        // Otherwise a stale listing that holds the same entry would match too early.
        await(() -> current() == files && folder.equals(files.getTitle()) && indexOf(files, name) >= 0);
        select(files, indexOf(files, name));
    }

    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                return i;
            }
        }
        // Returns -1 when the entry is absent; choose only calls this after await has seen the
        // entry.
        return -1;
    }

    static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    byte[] writeFile(String name, byte[] bytes) throws Exception {
        File file = new File(root, name);
        // Creates missing folders, so a name such as dir/data.bin works on an empty file system.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    byte[] disk(String name) throws Exception {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    void openFile(String folder, String name) throws InterruptedException {
        tool(0);
        choose("", "c/");
        choose("c/", folder);
        choose("c/" + folder, name);
        await(() -> current() == editor);
    }

    static char[] chars(byte[] bytes) {
        char[] c = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // editor.data is a char array, so each byte is widened without sign. For example,
            // (byte) 0xfe is -2, and -2 & 0xff gives 254.
            c[i] = (char) (bytes[i] & 0xff);
        }
        return c;
    }

    @Test
    public void firstStartAsksForLanguageAndSavesIt() throws Exception {
        // With an empty record store, the first screen is the settings form.
        await(() -> current() == midlet.settingsForm);
        assertEquals("Jazyk/Language", midlet.languageChoice.getLabel());

        midlet.languageChoice.setSelectedIndex(1, true);
        back(midlet.settingsForm);
        assertEquals("Open File", midlet.strings[27]);
        assertEquals("To HEX Value", midlet.mainMenu.getString(0));

        // Reloading from the record store proves that the choice made above was stored, not only
        // applied.
        midlet.loadSettings();
        assertEquals(1, midlet.languageIndex);
    }

    @Test
    public void settingsSaveColorsAndClampedBufferSize() throws Exception {
        back(midlet.settingsForm);
        tool(3);
        Form form = midlet.settingsForm;
        assertEquals(midlet.strings[44], text(form, 4)); // JSR-75 available
        // The size field accepts at most five characters.
        assertEquals(5, midlet.sizeField.getMaxSize());
        midlet.themeChoice.setSelectedIndex(3, true);
        // Here 3 is below the smallest block size, and the check below shows it raised to 5.
        midlet.sizeField.setString("3");
        back(form);
        assertEquals(3, editor.colorScheme);
        assertEquals(5, midlet.blockSize);
        // Element 1 of the stored list holds the theme index, and element 2 holds the block size.
        assertEquals("3", RecordStorage.loadList("set").elementAt(1));

        tool(3);
        // An empty size falls back to 1024.
        midlet.sizeField.setString("");
        back(midlet.settingsForm);
        assertEquals(1024, midlet.blockSize);
        assertEquals("1024", RecordStorage.loadList("set").elementAt(2));
    }

    @Test
    public void keysMoveTheCursorAndStepColors() throws Exception {
        back(midlet.settingsForm);
        edit(4, "500"); // 500 new bytes make more than a page
        int row = editor.bytesPerRow;
        int last = editor.data.length - 1;

        // Key 4 at the first byte leaves the cursor at 0.
        press(Canvas.KEY_NUM4);
        assertEquals(0, editor.cursor);
        press(Canvas.KEY_NUM6, 2);
        assertEquals(2, editor.cursor);
        press(Canvas.KEY_NUM4);
        assertEquals(1, editor.cursor);
        // Keys 8 and 2 move one row down and up; key 2 on row 0 stays put.
        press(Canvas.KEY_NUM8);
        assertEquals(1 + row, editor.cursor);
        press(Canvas.KEY_NUM0);
        assertEquals(0, editor.cursor);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM2);
        assertEquals(0, editor.cursor);

        press(Canvas.KEY_NUM6);
        // DOWN pages forward: topRow and the cursor both advance linesPerPage rows, and the column
        // (1) is kept.
        press(editor.getKeyCode(Canvas.DOWN));
        assertEquals(editor.linesPerPage, editor.topRow);
        assertEquals(editor.linesPerPage * row + 1, editor.cursor);
        // Twenty more pages go beyond 500 bytes, so the cursor stops on the last byte.
        press(editor.getKeyCode(Canvas.DOWN), 20);
        assertEquals(last, editor.cursor);
        press(Canvas.KEY_NUM6);
        assertEquals(last, editor.cursor);
        // Key 0 jumps to the first byte of the top visible row.
        press(Canvas.KEY_NUM0);
        assertEquals(editor.topRow * row, editor.cursor);
        press(editor.getKeyCode(Canvas.UP), 20);
        assertEquals(0, editor.topRow);
        assertEquals(0, editor.cursor);

        // Key 9 steps through every palette and wraps back to 0 after the last one.
        for (int i = 1; i < editor.colorPalettes.length; i++) {
            press(Canvas.KEY_NUM9);
            assertEquals(i, editor.colorScheme);
        }
        press(Canvas.KEY_NUM9);
        assertEquals(0, editor.colorScheme);

        // Holding the key repeats the move until release. After release, the cursor stays put for
        // 400 ms, which shows the repeat has stopped.
        editor.keyPressed(Canvas.KEY_NUM6);
        await(() -> editor.cursor > 3);
        editor.keyReleased(Canvas.KEY_NUM6);
        int held = editor.cursor;
        Thread.sleep(400);
        assertEquals(held, editor.cursor);
    }

    @Test
    public void menuAndShortcutsEditBytes() throws Exception {
        back(midlet.settingsForm);
        char[] before = editor.data.clone();
        int n = before.length;

        edit(0, "7f");
        assertEquals(0x7f, editor.data[0]);
        // The # shortcut opens the HEX box pre-filled with the current byte in upper case, and an
        // empty entry stores 0.
        press('#'); // HEX value
        assertEquals("7F", midlet.editBox.getString());
        enter("");
        assertEquals(0, editor.data[0]);
        press('*'); // character
        enter("Z");
        assertEquals('Z', editor.data[0]);
        press(Canvas.KEY_NUM1); // numeric value
        enter("200");
        assertEquals(200, editor.data[0]);

        press(Canvas.KEY_NUM6);
        // Inserts the text at the cursor (index 1), shifting the old bytes right, so the length
        // grows by 2.
        edit(3, "ab"); // insert text before the cursor's byte
        assertEquals(n + 2, editor.data.length);
        assertEquals("ab" + before[1] + before[2], new String(editor.data, 1, 4));
        // Three zero bytes go in before the 'a' at the cursor.
        edit(4, "3"); // insert bytes
        assertEquals(n + 5, editor.data.length);
        assertEquals("\0\0\0a", new String(editor.data, 1, 4));
        // Erasing 4 bytes from index 1 removes the three zeros and 'a': n + 5 - 4 leaves n + 1
        // bytes.
        edit(5, "4"); // erase bytes
        assertEquals(n + 1, editor.data.length);
        assertEquals("b" + before[1] + before[2], new String(editor.data, 1, 3));
        assertEquals(before[n - 1], editor.data[n]);

        press(Canvas.KEY_NUM7); // position
        // Positions are entered from 1, so 40 becomes index 39, and the view scrolls to the row
        // holding it.
        enter("40");
        assertEquals(39, editor.cursor);
        assertEquals(39 / editor.bytesPerRow, editor.topRow);
        press(Canvas.KEY_NUM7);
        // A position past the end clamps to the last index, n, since the length is n + 1.
        enter("9999");
        assertEquals(n, editor.cursor);

        // Erasing the last byte moves the cursor back onto the new last byte, n - 1.
        edit(5, "1"); // erase the last byte
        assertEquals(n, editor.data.length);
        assertEquals(n - 1, editor.cursor);
        assertEquals(before[n - 2], editor.data[n - 1]);
        press(Canvas.KEY_NUM7);
        enter("3");
        // Position 3 is index 2. Erasing 999 bytes only removes the bytes from there to the end,
        // leaving 200 and 'b', and the cursor clamps to 1.
        edit(5, "999"); // more than follow the cursor
        assertEquals("\u00c8b", new String(editor.data));
        assertEquals(1, editor.cursor);
        press(Canvas.KEY_NUM4);
        edit(5, "2");
        assertEquals(0, editor.data.length);
        press(Canvas.KEY_NUM7);
        // On empty data any position gives cursor 0, and a held key does not move it.
        enter("1");
        assertEquals(0, editor.cursor);
        editor.keyPressed(Canvas.KEY_NUM6); // held on no data
        Thread.sleep(500);
        editor.keyReleased(Canvas.KEY_NUM6);
        assertEquals(0, editor.cursor);
        edit(4, "2"); // insert into no data
        assertEquals("\0\0", new String(editor.data));
    }

    @Test
    public void openFileBrowsesFoldersAndReadsBytes() throws Exception {
        // Bytes from 0x80 to 0xff check that the editor reads values 128 to 255 rather than
        // negative ones.
        byte[] bytes = writeFile("dir/data.bin", new byte[] {0, 'A', (byte) 0x80, (byte) 0xfe, (byte) 0xff, 0x7f});
        back(midlet.settingsForm);
        tool(0);
        await(() -> current() == midlet.fileList);
        // On the file list, menuCommand acts as Cancel and returns to the tools menu.
        midlet.commandAction(midlet.menuCommand, midlet.fileList); // Cancel
        await(() -> current() == midlet.toolsMenu);

        select(midlet.toolsMenu, 0);
        choose("", "c/");
        choose("c/", "dir/");
        await(() -> current() == midlet.fileList && indexOf(midlet.fileList, "data.bin") >= 0);
        // Back on the file list goes up one folder, so the c/ listing shows again.
        midlet.commandAction(midlet.backCommand, midlet.fileList); // up one folder
        choose("c/", "dir/");
        choose("c/dir/", "data.bin");
        await(() -> current() == editor);
        // The open path joins the folder titles and the chosen name.
        assertEquals("c/dir/data.bin", midlet.currentPath);
        assertArrayEquals(chars(bytes), editor.data);
    }

    @Test
    public void saveWritesTheOpenFileInBlocks() throws Exception {
        back(midlet.settingsForm);
        tool(1); // Save with no file open
        // Save with no file open shows no message form.
        assertNull(midlet.messageForm);

        byte[] bytes = writeFile("dir/data.bin", "0123456789abc".getBytes());
        // A block size of 5 makes the 13-byte file be written in several blocks.
        tool(3);
        midlet.sizeField.setString("5");
        back(midlet.settingsForm);
        openFile("dir/", "data.bin");
        press(Canvas.KEY_NUM7);
        // Position 12 is index 11, the only byte expected to change on disk.
        enter("12");
        edit(0, "ff");
        tool(1);
        await(() -> current() == midlet.messageForm);
        assertEquals(midlet.strings[32], text(midlet.messageForm, 0));
        bytes[11] = (byte) 0xff;
        assertArrayEquals(bytes, disk("dir/data.bin"));
    }

    @Test
    public void saveAsWritesACopyButNoExistingFile() throws Exception {
        byte[] bytes = writeFile("dir/data.bin", new byte[] {1, 2, (byte) 0x90});
        byte[] other = writeFile("dir/other", new byte[] {9});
        back(midlet.settingsForm);
        openFile("dir/", "data.bin");

        tool(2);
        // Save As proposes the current name with a suffix inserted before the extension.
        assertEquals("c/dir/data(k\u00f3pia).bin", midlet.pathBox.getString());
        midlet.commandAction(midlet.okCommand, midlet.pathBox);
        assertArrayEquals(bytes, disk("dir/data(k\u00f3pia).bin"));
        assertEquals("c/dir/data(k\u00f3pia).bin", midlet.currentPath);

        tool(2);
        midlet.pathBox.setString("c/dir/other");
        midlet.commandAction(midlet.okCommand, midlet.pathBox);
        // Saving over an existing file shows a message ending in strings[54] and leaves that file
        // unchanged.
        assertTrue(text(midlet.messageForm, 0).endsWith(midlet.strings[54]));
        assertArrayEquals(other, disk("dir/other"));

        Form shown = midlet.messageForm;
        tool(2);
        // An empty path shows no new message and writes nothing, so the folder still holds
        // data.bin, other and the copy.
        midlet.pathBox.setString("");
        midlet.commandAction(midlet.okCommand, midlet.pathBox);
        assertSame(shown, midlet.messageForm);
        assertEquals(3, new File(root, "dir").list().length);
    }

    @Test
    public void infoMenuAndAbout() throws Exception {
        back(midlet.settingsForm);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM3);
        Form info = midlet.aboutForm;
        // With the cursor at index 1, the info screen shows the position as 2, counting from 1.
        assertEquals(midlet.strings[20] + "\n", text(info, 0));
        assertEquals(midlet.strings[21] + editor.data.length + " B\n", text(info, 1));
        assertEquals(midlet.strings[22] + "2\n", text(info, 2));
        midlet.commandAction(midlet.closeCommand, info);
        assertEquals(6, midlet.toolsMenu.size());
        assertEquals(midlet.strings[27], midlet.toolsMenu.getString(0));
        assertEquals(midlet.strings[31], midlet.toolsMenu.getString(5));

        // Only the about form of language 2 carries the item with this label.
        for (int language = 1; language <= 2; language++) {
            tool(3);
            midlet.languageChoice.setSelectedIndex(language, true);
            back(midlet.settingsForm);
            tool(4);
            Form about = midlet.aboutForm;
            boolean translator = false;
            for (int i = 0; i < about.size(); i++) {
                translator |= "P\u0159elo\u017eil ".equals(about.get(i).getLabel());
            }
            assertEquals(language == 2, translator);
            back(about);
        }
    }

    @Test
    public void exitSavesSettingsAndEnds() throws Exception {
        // Leaving settings unchanged stores nothing.
        back(midlet.settingsForm); // nothing changed, nothing saved
        assertEquals(0, RecordStorage.loadList("set").size());
        tool(5);
        // Exit stores three entries and then ends the MIDlet, so the bridge no longer holds a
        // start instance.
        assertEquals(3, RecordStorage.loadList("set").size());
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof start);
    }
}
