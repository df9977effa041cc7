/*
 * Runs a hex editor as a MIDlet. startApp loads icons and saved settings, builds the
 * language-dependent commands and main menu, then shows the HexEditorCanvas or, on first run, the
 * settings form. Every screen is shown through showScreen, which registers this object as its
 * listener, so commandAction receives all commands and dispatches on the command and the screen it
 * came from. Menu entries are identified by comparing the chosen String with entries of the
 * strings array by reference. Edits change editor.data and editor.cursor directly, and file
 * browsing keeps the current folder in the file list's title, reloading the list through a short
 * RefreshTask timer.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class start extends MIDlet implements CommandListener {

    protected final void pauseApp() {
    }

    /**
     * Guards startApp so its setup body runs once per start; the language-change path clears it to
     * rebuild strings, commands and menus.
     */
    boolean started = false;
    TextBox customCharsBox; // custom char group tool
    TextField sizeField;
    TextBox pathBox;
    /**
     * Path of the file being edited; empty means none is known, and Save then shows nothing.
     */
    String currentPath = "";
    /**
     * Returns the playSound result; any type other than -1 or 1 plays nothing and returns false.
     */
    public final boolean playAlert(int type) { // -1 plays the error sound, 1 the info sound
        if (type == -1) {
            return AlertType.ERROR.playSound(display);
        }
        if (type == 1) {
            return AlertType.INFO.playSound(display);
        }
        return false;
    }

    /**
     * Stores three values in the fixed order language index, colour scheme, block size, which
     * loadSettings reads back by position; any failure is ignored.
     */
    final void saveSettings() {
        try {
            Vector list = new Vector();
            list.addElement(languageIndex + "");
            list.addElement(editor.colorScheme + "");
            list.addElement(blockSize + "");
            RecordStorage.saveList("set", list);
        } catch (Exception e) {
        }
    }

    final void loadSettings() {
        Vector list = RecordStorage.loadList("set");
        // -1 remains the marker for no saved settings when the list is missing or its first entry
        // fails to parse; startApp treats it as a first run.
        languageIndex = -1;
        // A failure at any entry leaves the entries parsed before it in place and the later ones
        // at their previous values.
        try {
            languageIndex = Integer.parseInt((String) list.elementAt(0));
            editor.colorScheme = Integer.parseInt((String) list.elementAt(1));
            blockSize = Integer.parseInt((String) list.elementAt(2));

        } catch (Exception nfe) {
        }
        editor.wrapColorScheme();

    }

    /**
     * Language-dependent texts; besides being displayed, entries serve as identities for menu
     * items, so the same array instance must be used to build and to compare them.
     */
    String[] strings;
    int languageIndex;

    Form settingsForm;
    ChoiceGroup languageChoice;
    ChoiceGroup themeChoice;
    /**
     * Passed to FileUtil.writeFile when saving; the settings form keeps it between 5 and 99999 and
     * uses 1024 when its field does not parse.
     */
    int blockSize = 1024;

    /**
     * The one-time part (display, icons, canvas, settings) is guarded further by initialized, so a
     * later call from the language change only rebuilds strings, commands and the main menu.
     */
    protected final void startApp() throws MIDletStateChangeException {
        if (started == false) {
            if (initialized == false) {
                display = Display.getDisplay(this);
                started = true;

                // Loads icons from resources named by their index, "/0" to "/2"; a missing one
                // stays null and list entries using it show no image.
                for (int i = 0 ; i <= icons.length - 1 ; i++) {
                    try {
                        icons[i] = Image.createImage("/" + i);
                    } catch (Exception e) {
                        icons[i] = null;
                    }
                }
                editor = new HexEditorCanvas(this);
                loadSettings();
            }

            boolean firstRun = false;
            // -1 from loadSettings means nothing was saved, so language 0 is used and firstRun
            // opens settings instead of the editor.
            if (languageIndex == -1) {
                languageIndex = 0;
                firstRun = true;
            } else {
                // A stored index past the end of Strings.languages falls back to language 0.
                if (languageIndex > Strings.languages.length - 1) {
                    languageIndex = 0;
                }
            }
            strings = Strings.getLanguageStrings(languageIndex); // jazykove zavisle retezce

            // Commands are recreated here so their labels follow the current language;
            // commandAction compares incoming commands against these fields.
            okCommand = new Command(strings[9], Command.OK, 1);
            backCommand = new Command(strings[10], Command.BACK, 1);
            closeCommand = new Command(strings[11], Command.OK, 1);
            new Command(strings[12], Command.BACK, 1);
            menuCommand = new Command(strings[13], Command.ITEM, 1);

            mainMenu = null;
            // The seven entries strings[2] to strings[8] take indices 0 to 6, which handleMenuItem
            // and the edit-box handler rely on.
            mainMenu = new List(strings[1], List.IMPLICIT);
            mainMenu.append(strings[2], null);
            mainMenu.append(strings[3], null);
            mainMenu.append(strings[4], null);
            mainMenu.append(strings[5], null);
            mainMenu.append(strings[6], null);
            mainMenu.append(strings[7], null);
            mainMenu.append(strings[8], null);
            mainMenu.addCommand(okCommand);
            mainMenu.addCommand(backCommand);
            if (initialized == false) {
                // make color icons
                editor.icons = new Image[editor.colorPalettes.length];
                for (int i = 0 ; i <= editor.colorPalettes.length - 1 ; i++) {
                    try {
                        editor.icons[i] = createColorIcon(editor.colorPalettes[i][0],
                                editor.colorPalettes[i][1]);
                    } catch (Exception e) {
                    }
                }

                editor.drawEditor();
                if (firstRun == false) {
                    showScreen(editor);
                } else {
                    // On first run the language chooser's label gets a fixed English suffix and
                    // the settings form opens, so a language can be picked before anything else.
                    strings[41] += "/Language";
                    handleMenuItem(strings[40]);
                } // show settings so the language can be chosen

            }
            initialized = true;
        }
    }
    /**
     * Set once the one-time setup has run, so re-entering startApp does not recreate the display,
     * icons or canvas.
     */
    boolean initialized = false;

    /**
     * Paints columns 0 to 6 with fg, then columns 6 to 13 with bg, so column 6 ends up bg; the
     * 20-pixel height is clipped to the 14-pixel image. Returns null if creation fails.
     */
    static Image createColorIcon(int fg, int bg) {
        Image img = null;
        Graphics g;
        try {
            img = Image.createImage(14, 14);
            g = img.getGraphics();
            g.setColor(fg);
            g.fillRect(0, 0, 7, 20);
            g.setColor(bg);
            g.fillRect(6, 0, 8, 20);

        } catch (Exception e) {
            img = null;
        }
        return img;
    }

    /**
     * Builds the default Save As name by inserting strings[50] in parentheses before the last
     * extension: with X for strings[50], "dir/a.tar.gz" becomes "dir/a.tar(X).gz" and "dir/data"
     * becomes "dir/data(X)".
     */
    final String copyPath(String path) {
        // Extract the part after the last slash
        String fileName = "";
        String prefix = "";
        // Scans back for the last slash; everything up to and including it is the folder prefix.
        for (int i = path.length() - 1 ; i >= 0 ; i--) {
            if (path.charAt(i) == '/') {
                fileName = path.substring(i + 1);
                prefix = path.substring(0, i + 1);
                break;
            }
        }

        // With no slash both variables keep their initial literal and the path is returned
        // unchanged, so an empty path or a bare name gets no suffix.
        if (fileName == "" | prefix == "") {
            return path;
        }

        // Find the last dot in the filename
        int dotIndex = fileName.indexOf(".");
        // The first dot only shows that some dot exists; the loop then moves dotIndex to the last
        // dot, stopping before it reaches the first one.
        if (dotIndex > -1) {
            for (int i = fileName.length() - 1 ; i > dotIndex ; i--) {
                if (fileName.charAt(i) == '.') {
                    dotIndex = i;
                    break;
                }
            }
            String[] nameparts = {fileName.substring(0, dotIndex), fileName.substring(dotIndex)};
            fileName = nameparts[0] + "(" + strings[50] + ")" + nameparts[1];

        } else {
            fileName = fileName + "(" + strings[50] + ")";
        }
        // Rebuild the path
        return prefix + fileName;
    }

    List fileList;

    protected final void destroyApp(boolean conditional) throws MIDletStateChangeException {
    }

    HexEditorCanvas editor; // editor

    TextBox editBox;

    List mainMenu, toolsMenu;
    List charMenu;

    Display display;

    /**
     * The strings[11] label returns to the main menu; the literal "Oznac" selects the main menu
     * entry whose index is given as text and runs it, ignoring an unparsable or out-of-range
     * index.
     */
    public final void selectItem(String command, String index) {
        if (command == strings[11]) {
            mainMenu.setCommandListener(this);
            display.setCurrent(mainMenu);
            return;
        }
        if (command == "Oznac") {
            try {
                int ind = Integer.parseInt(index);
                mainMenu.setSelectedIndex(ind, true);
                String command1 = mainMenu.getString(mainMenu.getSelectedIndex());
                handleMenuItem(command1);
            } catch (Exception e) {
            }
            return;
        }

    }
    Command okCommand, backCommand, menuCommand, closeCommand;
    /**
     * Index 0 marks folders, 1 files and 2 tools menu entries.
     */
    Image[] icons = new Image[3];

    /**
     * Runs a menu action named by its label; each comparison is by reference, so command must be
     * an element of the current strings array or the literal "info". Any Exception is swallowed,
     * while an Error shows the error form and is then rethrown.
     */
    public final void handleMenuItem(String command) {
        try {

            // The first seven branches mark their main menu index before opening the edit box,
            // because the edit-box handler in commandAction reads that selection to decide how to
            // apply the typed value.
            if (command == strings[2]) {
                mainMenu.setSelectedIndex(0, true);
                // Hex input is limited to two characters, prefilled with the current byte.
                editBox = new TextBox(strings[33], editor.formatByte(editor.cursor), 2, TextField.ANY);
                editBox.addCommand(okCommand);
                editBox.addCommand(backCommand);
                showScreen(editBox);
                return;
            }
            if (command == strings[3]) {
                mainMenu.setSelectedIndex(1, true);
                // One character replaces the byte; the box starts with the byte shown as a
                // character.
                editBox = new TextBox(strings[34], "" + editor.data[editor.cursor], 1, TextField.ANY);
                editBox.addCommand(okCommand);
                editBox.addCommand(backCommand);
                showScreen(editBox);
                return;
            }

            if (command == strings[4]) {
                mainMenu.setSelectedIndex(2, true);
                // Up to five digits; the box starts with the byte's numeric value.
                editBox = new TextBox(strings[35], "" + (int) editor.data[editor.cursor], 5, TextField.NUMERIC);
                editBox.addCommand(okCommand);
                editBox.addCommand(backCommand);
                showScreen(editBox);
                return;
            }

            if (command == strings[5]) {
                mainMenu.setSelectedIndex(3, true);
                // Text to insert at the cursor, up to 55 characters.
                editBox = new TextBox(strings[36], "", 55, TextField.ANY);
                editBox.addCommand(okCommand);
                editBox.addCommand(backCommand);
                showScreen(editBox);
                return;
            }

            if (command == strings[6]) {
                mainMenu.setSelectedIndex(4, true);
                // Insert and remove share a three-digit count field starting at 1.
                editBox = new TextBox(strings[37], "1", 3, TextField.NUMERIC);
                editBox.addCommand(okCommand);
                editBox.addCommand(backCommand);
                showScreen(editBox);
                return;
            }

            if (command == strings[7]) {
                mainMenu.setSelectedIndex(5, true);
                editBox = new TextBox(strings[38], "1", 3, TextField.NUMERIC);
                editBox.addCommand(okCommand);
                editBox.addCommand(backCommand);
                showScreen(editBox);
                return;
            }

            if (command == strings[8]) {
                mainMenu.setSelectedIndex(6, true);
                // Positions are shown 1-based, so cursor 0 appears as 1; the handler subtracts one
                // again.
                editBox = new TextBox(strings[39], (editor.cursor + 1) + "", 8, TextField.NUMERIC);
                editBox.addCommand(okCommand);
                editBox.addCommand(backCommand);
                showScreen(editBox);
                return;
            }

            // ------------------------------- file handling --------------------
            if (command == strings[27]) {
                // Starts at the root list with an empty title; the title is later extended with
                // each opened folder and serves as the path prefix.
                fileList = new List("", List.IMPLICIT);
                Vector files = FileUtil.listFiles("");
                for (int i = 0 ; i <= files.size() - 1 ; i++) {
                    // Every root entry gets the folder icon.
                    fileList.append((String) files.elementAt(i), icons[0]);
                }
                fileList.addCommand(okCommand);
                fileList.addCommand(backCommand);
                fileList.addCommand(menuCommand);
                showScreen(fileList);
                return;
            }

            // Saving does nothing when no path is known; after writing, the form shows strings[32]
            // on success or strings[14] and the path on failure.
            if (command == strings[28]) {
                String msg = strings[32];
                if (!currentPath.equals("")) {
                    if (FileUtil.writeFile(currentPath, editor.data, this, blockSize) == false) {
                        msg = strings[14] + "\n" + currentPath;
                    }
                    messageForm = new Form("");
                    messageForm.append(msg);
                    messageForm.addCommand(backCommand);
                    showScreen(messageForm);
                }
                return;
            }

            if (command == strings[40]) {
                settingsForm = null;
                settingsForm = new Form(strings[40]);
                languageChoice = null;
                themeChoice = null;

                // The form holds a language chooser, the palette swatch chooser, the block size
                // field and a yes/no line telling whether the file API is present.
                themeChoice = new ChoiceGroup(strings[46], Choice.POPUP);
                languageChoice = new ChoiceGroup(strings[41], Choice.POPUP);
                sizeField = new TextField(strings[53], "" + blockSize, 5, TextField.NUMERIC);
                boolean fsavail = false;
                for (int i = 0 ; i <= Strings.languages.length - 1 ; i++) {
                    languageChoice.append(Strings.languages[i][0], null);
                }
                for (int i = 0 ; i <= editor.icons.length - 1 ; i++) {
                    themeChoice.append("", editor.icons[i]);
                }
                try {

                    // setSelectedIndex throws for an index out of range, and the catch then keeps
                    // the default selections.
                    languageChoice.setSelectedIndex(languageIndex, true);
                    themeChoice.setSelectedIndex(editor.colorScheme, true);
                } catch (Exception e) {
                }
                try {
                    // Presence of the JSR-75 FileSystemRegistry class decides the yes/no shown;
                    // the class is only looked up.
                    Class.forName("javax.microedition.io.file.FileSystemRegistry");
                    fsavail = true;
                } catch (Exception e) {
                    fsavail = false;
                }

                settingsForm.append(languageChoice);
                settingsForm.append(themeChoice);
                settingsForm.append(sizeField);
                settingsForm.append(new StringItem(strings[42], ""));
                settingsForm.append(new StringItem(strings[43] + " ", yesNoText(fsavail)));
                settingsForm.addCommand(backCommand);
                showScreen(settingsForm);
                return;
            }

            if (command == strings[29]) {
                // Proposes the current path with the copy suffix from copyPath; with no current
                // path the box starts empty.
                pathBox = new TextBox(strings[15], copyPath(currentPath), 99, TextField.ANY);
                pathBox.addCommand(okCommand);
                pathBox.addCommand(backCommand);
                showScreen(pathBox);
                return;
            }

            if (command == strings[30]) {
                playAlert(1);
                aboutForm = null;
                aboutForm = new Form(strings[30]);

                try {
                    // The "/a" image resource is optional; a failure just leaves it out.
                    aboutForm.append(Image.createImage("/a"));
                } catch (Exception e) {
                }
                aboutForm.append(new StringItem("MaR Hex Editor", ""));
                aboutForm.append(new StringItem(editor.version, "")); // version
                aboutForm.append(new StringItem(strings[16], "Example Author")); // name
                aboutForm.append(new StringItem(strings[17], "hexeditor.example"));
                aboutForm.append(new StringItem(strings[18], "000-000-000"));

                // An empty strings[47] omits the extra line.
                if (strings[47].equals("") == false) {
                    aboutForm.append(new StringItem(strings[47], strings[48]));
                }

                aboutForm.addCommand(backCommand);
                showScreen(aboutForm);
                return;
            }

            if (command == strings[31]) {
                editor.exitApp();
                return;
            }

            // The "info" literal opens a file summary on aboutForm; its close command reaches the
            // aboutForm branch of commandAction, which opens the tools menu.
            if (command == "info") {
                aboutForm = new Form(strings[19]);
                aboutForm.append(strings[20] + editor.fileName + "\n");
                aboutForm.append(strings[21] + editor.data.length + " B\n");
                aboutForm.append(strings[22] + (editor.cursor + 1) + "\n");
                // Garbage is collected first so the used-memory figure, total minus free, counts
                // less unreachable data.
                Runtime.getRuntime().gc();
                aboutForm.append(strings[23] + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "\n");

                aboutForm.append(strings[24] + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory() + "\n");

                aboutForm.addCommand(closeCommand);
                aboutForm.addCommand(backCommand);
                showScreen(aboutForm);
                return;
            }
        } catch (Exception e) {
        } catch (Error e) {
            showError();
            throw e;
        }

    }

    Form aboutForm;

    /**
     * Collects garbage before building the form, since it is also called after an Error was
     * caught, such as running out of memory.
     */
    final void showError() {
        System.gc();
        Form f = new Form(strings[52]);
        f.append(strings[51]);
        f.addCommand(backCommand);

        showScreen(f);
    }

    /**
     * strings[44] for true, strings[45] for false.
     */
    final String yesNoText(boolean yes) {

        if (yes) {
            return strings[44];
        } else {
            return strings[45];
        }
    }

    /**
     * Every screen passes through here so this object receives its commands; screens set with
     * display.setCurrent directly rely on an earlier registration.
     */
    final void showScreen(Displayable disp) {
        display.setCurrent(disp);
        disp.setCommandListener(this);
    }
    Form messageForm;

    /**
     * A name counts as a folder when it ends with "/" or when the screen shown is the " "
     * placeholder form shown after going back, which makes openSelected reload the list for its
     * title path.
     */
    final boolean isDirectory(String filename) {
        if (filename.endsWith("/")
                | display.getCurrent().getTitle().equals(" ")) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Called from RefreshTask on the timer's thread. For a folder, or after going back with the
     * list cleared and the name empty, the list is refilled from title plus name and the title
     * extended; otherwise title plus name is read into the editor.
     */
    final void openSelected() {
        String filename = "";
        try {
            // After going back the list is empty, so getSelectedIndex gives -1, getString throws
            // and filename stays "".
            filename = fileList.getString(fileList.getSelectedIndex());
        } catch (Exception e) {
        }

        if (isDirectory(filename)) { // is directory
            fileList.deleteAll();
            // With title "e:/" and folder "docs/", the entries of "e:/docs/" are listed and that
            // becomes the new title.
            Vector files = FileUtil.listFiles(fileList.getTitle() + filename);
            fileList.setTitle(fileList.getTitle() + filename);
            String currentFile = null; // holds value of file
            for (int i = 0 ; i <= files.size() - 1 ; i++) {
                currentFile = (String) files.elementAt(i);
                if (currentFile.endsWith("/")) {
                    fileList.append(currentFile, icons[0]);
                } else {
                    fileList.append(currentFile, icons[1]);
                }
            }
            showScreen(fileList);
            return;
        }

        // it's file
        try {
            currentPath = fileList.getTitle() + filename; // currentPath now has path to selected file
            // refresh editor data
            editor.data = null;
            editor.cursor = 0;
            editor.topRow = 0;

            editor.data = FileUtil.readFile(currentPath, this);
            // A null result means the read failed; the path is cleared, so Save does nothing, and
            // the editor shows the characters of the error text as data.
            if (editor.data != null) {
                editor.fileName = filename;
                showScreen(editor);
                editor.drawEditor();
            } else {
                currentPath = "";
                editor.fileName = "";
                editor.data = strings[51].toCharArray();
                showError();
                editor.drawEditor();
            }
        } catch (Exception e) {
            // Any exception while opening ends the application.
            System.out.println("" + e);
            editor.exitApp();
        }
    }

    Timer timer;
    RefreshTask refreshTask;

    /**
     * Cancels any pending refresh first, so at most one RefreshTask is waiting; it fires once
     * after sleepTime milliseconds.
     */
    final void scheduleRefresh(int sleepTime) {
        cancelRefresh();
        timer = new Timer();
        refreshTask = new RefreshTask(this);
        timer.schedule(refreshTask, sleepTime);
    }

    /**
     * Before the first scheduling both fields are null and the catches absorb the resulting
     * exceptions; cancelling the Timer also ends its thread.
     */
    final void cancelRefresh() {
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        try {
            refreshTask.cancel();
        } catch (Exception e) {
        }
        timer = null;
        refreshTask = null;
    }

    /**
     * Back is handled first (folder up, settings save, otherwise the editor), then the tools
     * command, then any other command by the screen it came from.
     */
    public final void commandAction(Command command, Displayable d) {
        if (command.equals(backCommand)) {

            // Going up one folder: "e:/docs/sub/" drops its trailing slash to "e:/docs/sub" and is
            // cut after the previous slash to "e:/docs/"; a title with no other slash, such as
            // "e:/", becomes "" and returns to the roots.
            if (d.equals(fileList)) {
                // remove one dir
                String newpath = fileList.getTitle();
                if (newpath.endsWith("/")) {
                    newpath = newpath.substring(0, newpath.length() - 1);
                }

                if (newpath.indexOf("/") != -1) {
                    for (int i = newpath.length() - 1 ; i >= 0 ; i--) {
                        if (newpath.charAt(i) == '/') {
                            newpath = newpath.substring(0, i + 1);
                            break;
                        }

                    }
                } else {
                    newpath = "";
                }

                fileList.deleteAll();
                fileList.setTitle(newpath);
                // The placeholder titled " " makes isDirectory true, so the refresh 33 ms later
                // lists the new title path.
                showScreen(new Form(" "));
                scheduleRefresh(33);
                return;
            }
            if (d.equals(settingsForm)) {
                boolean changed = false;
                boolean languageChanged = false;
                // save here

                if (editor.colorScheme != themeChoice.getSelectedIndex()) {
                    editor.colorScheme = themeChoice.getSelectedIndex();
                    editor.wrapColorScheme();
                    editor.drawEditor();
                    changed = true;
                    languageChanged = false;
                }

                int tempSize = blockSize;
                try {
                    // Non-numeric input falls back to 1024; the value is then kept within 5 and
                    // 99999, so "3" becomes 5.
                    blockSize = Integer.parseInt(sizeField.getString());
                } catch (Exception e) {
                    blockSize = 1024;
                }
                if (blockSize < 5) {
                    blockSize = 5;
                } else {
                    if (blockSize > 99999) {
                        blockSize = 99999;
                    }
                }

                if (tempSize != blockSize) {
                    changed = true; // block size changed, settings need saving
                    languageChanged = false;
                }

                // change lang check
                if (languageIndex != languageChoice.getSelectedIndex()) {
                    languageIndex = languageChoice.getSelectedIndex();
                    languageChanged = true;
                    changed = true;
                }
                languageChoice = null;
                themeChoice = null;

                if (changed) {

                    saveSettings();
                    if (languageChanged) {
                        try {
                            // Running the setup again with started cleared reloads the strings and
                            // rebuilds commands and the main menu in the new language, while
                            // initialized keeps the one-time part skipped.
                            started = false;
                            startApp();
                        } catch (Exception e) {
                        }
                        started = true;
                    }
                }
            }
            // Every other Back, and the settings one after saving, returns to the editor.
            charMenu = null;
            display.setCurrent(editor);
            return;
        }
        if (command.equals(menuCommand)) {
            // The file list is dropped when leaving for the tools menu.
            fileList = null;
            showScreen(toolsMenu);
            return;
        }

        // Selecting an entry shows a blank form, with the strings[49] text for a file, and opens
        // the entry 33 ms later through the refresh timer.
        if (d.equals(fileList)) {
            try {
                // On an empty list this call throws and the rest is skipped.
                fileList.getString(fileList.getSelectedIndex());

                Form f = new Form("");

                String current = "";

                try {
                    current = fileList.getString(fileList.getSelectedIndex()); // get selected file
                } catch (Exception e) {
                }

                if (!isDirectory(current)) {
                    f.append(strings[49]);
                }
                showScreen(f);
                scheduleRefresh(33);
            } catch (Exception e) {
            }
            return;
        }

        if (d.equals(charMenu)) {
            String toolName = charMenu.getString(charMenu.getSelectedIndex());

            // Compared by reference with the literal; only then does a 300-character box for
            // custom characters open.
            if (toolName == "Vlastn\u00e9 znaky") { // add custom chars to editor
                customCharsBox = null;
                customCharsBox = new TextBox(strings[25], "", 300, TextField.ANY);
                customCharsBox.addCommand(okCommand);

                customCharsBox.addCommand(backCommand);
                showScreen(customCharsBox);
            }
            return;
        }
        if (d.equals(toolsMenu)) {
            handleMenuItem(toolsMenu.getString(toolsMenu.getSelectedIndex()));
            return;
        }
        // Any non-Back command from the about or info form builds the tools menu; this is the only
        // place toolsMenu is created.
        if (d.equals(aboutForm)) {
            toolsMenu = new List("", List.IMPLICIT);
            toolsMenu.append(strings[27], icons[2]); // open file
            toolsMenu.append(strings[28], icons[2]); // Save file
            toolsMenu.append(strings[29], icons[2]); // save as
            toolsMenu.append(strings[40], icons[2]); // settings
            toolsMenu.append(strings[30], icons[2]); // about
            toolsMenu.append(strings[31], icons[2]); // quit app

            toolsMenu.addCommand(okCommand);
            toolsMenu.addCommand(backCommand);
            toolsMenu.setCommandListener(this);
            display.setCurrent(toolsMenu);
            return;
        }

        // An empty name shows nothing; an existing file is refused with strings[52] and
        // strings[54]; otherwise a successful write makes the new name both the current path and
        // the editor's file name.
        if (d.equals(pathBox)) {
            String msg = strings[26];
            if (pathBox.getString().equals("") == false) {
                if (FileUtil.fileExists(pathBox.getString())) {
                    msg = strings[52] + "\n" + strings[54];
                } else {
                    if (FileUtil.writeFile(pathBox.getString(), editor.data, this, blockSize) == false) {
                        msg = strings[14] + pathBox.getString();
                    } else {
                        currentPath = pathBox.getString();
                        editor.fileName = currentPath;
                    }
                }

                messageForm = new Form("");
                messageForm.append(msg);
                messageForm.addCommand(backCommand);
                showScreen(messageForm);
            }
            return;
        }

        // The main menu selection set by handleMenuItem decides how the typed value is applied.
        if (d.equals(editBox)) {
            editBox.removeCommand(backCommand);

            if (mainMenu.getString(mainMenu.getSelectedIndex()) == strings[2]) {// hex value

                // One digit gets a leading zero and an empty box becomes "00", so "A" gives 0 * 16
                // + 10 = 10.
                String value = editBox.getString().toUpperCase();
                if (value.length() == 1) {
                    value = "0" + value;
                } else if (value.length() == 0) {
                    value = "00";
                }

                editor.data[editor.cursor] = (char) (HexEditorCanvas.hexDigitValue(value.charAt(0)) * 16
                        + HexEditorCanvas.hexDigitValue(value.charAt(1)));

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == strings[8]) {// position
                // Input is 1-based: with 10 bytes, 0 gives index 0 and 50 gives index 9; empty
                // data keeps index 0.
                int index = Integer.parseInt(editBox.getString()) - 1;

                if (index < 0 || editor.data.length == 0) {
                    index = 0;
                } else {
                    if (index > editor.data.length - 1) {
                        index = editor.data.length - 1;
                    }
                }

                editor.cursor = index;
                // The view scrolls so the cursor's row is on top: index 19 with 8 bytes per row
                // gives row 2.
                editor.topRow = index / editor.bytesPerRow;

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == strings[3]) {// character
                // Only the first typed character is used.
                editor.data[editor.cursor] = editBox.getString().charAt(0);

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == strings[5]) {// insert text

                // Insertion reuses the insert-bytes path: the text length goes into the box, index
                // 4 is selected and this method runs again, opening that many zero bytes at the
                // cursor; the loop then copies the text over them and the selection returns to
                // index 3.
                String text = editBox.getString();

                editBox.setString(text.length() + "");
                mainMenu.setSelectedIndex(4, true);
                commandAction(new Command("~", Command.ITEM, 1), editBox);
                try {
                    for (int i = 0 ; i <= text.length() ; i++) {

                        editor.data[editor.cursor + i] = text.charAt(i);
                    }
                } catch (Exception e) {
                }
                mainMenu.setSelectedIndex(3, true);

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == strings[4]) {// decimal value
                try {
                    // A parse failure keeps the byte unchanged.
                    editor.data[editor.cursor] = (char) Integer.parseInt(
                            editBox.getString());
                } catch (Exception e) {
                }
            } else {

                String s = mainMenu.getString(mainMenu.getSelectedIndex());
                int amount = Integer.parseInt(editBox.getString());
                // The remaining entries are insert bytes (strings[6]) and remove bytes.
                if (s == strings[6]) { // insert bytes

                    // Data A B C D, cursor 1, amount 2 gives A 0 0 B C D: bytes before the cursor
                    // are copied, zeros fill the gap, later bytes shift by amount and the cursor
                    // byte lands just after the gap.
                    if (amount > 0) {
                        // create a temporary array
                        char[] temp = new char[editor.data.length + amount];

                        // copy everything before the cursor into the array, but not including it
                        for (int i = 0 ; i <= editor.cursor - 1 ; i++) {
                            temp[i] = editor.data[i];
                        }
                        // create space for the amount number of characters to be inserted
                        for (int i = editor.cursor ; i < amount + editor.cursor ; i++) {
                            temp[i] = (char) 0;
                        }

                        // copy the remaining characters into the array starting at cursor + amount
                        for (int i = editor.cursor + 1 ; i <= editor.data.length - 1 ; i++) {
                            temp[i + amount] = editor.data[i];
                        }
                        // insert the cursor value after them, if the data isn't empty
                        if (editor.cursor < editor.data.length) {
                            temp[editor.cursor + amount] = editor.data[editor.cursor];
                        }

                        editor.data = null;
                        editor.data = temp;
                    }
                } else { // Remove bytes
                    // remove no more bytes than there are from the cursor to the end
                    if (amount > editor.data.length - editor.cursor) {
                        amount = editor.data.length - editor.cursor;
                    }
                    // create a temporary array amount smaller than editor.data
                    char[] temp = new char[editor.data.length - amount];

                    // copy everything before the cursor into the array, but not including it
                    for (int i = 0 ; i <= editor.cursor - 1 ; i++) {
                        temp[i] = editor.data[i];
                    }

                    // copy the remaining characters, skipping amount characters
                    for (int i = editor.cursor + 1 ; i <= editor.data.length - 1 - amount ; i++) {
                        temp[i] = editor.data[i + amount];
                    }
                    // insert the value that ends up at the cursor index, or step back to the new last byte
                    if (editor.cursor < temp.length) {
                        temp[editor.cursor] = editor.data[editor.cursor + amount];
                    } else if (editor.cursor > 0) {
                        editor.cursor--;
                    }

                    editor.data = null;
                    editor.data = temp;
                }
            }


            display.setCurrent(editor);
            editor.drawEditor();
        } else if (d.equals(mainMenu)) {

            // A main menu selection runs the action named by its label.
            handleMenuItem(mainMenu.getString(mainMenu.getSelectedIndex()));
        }
    }
}
