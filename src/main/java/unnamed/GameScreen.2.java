package unnamed;

import com.ixtatec.ff43d.FF43D;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Canvas that builds the menu tree, unpacks /data.bin and starts request threads on the midlet.
 * Replies come back through the public callback methods, which report through dataReady and
 * errorShown.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public int[] packedData;
    public Image[] frameImages = new Image[29];
    public byte[][] dataBlocks = new byte[11][];
    public Image[] iconImages = new Image[29];
    public long startTime;
    public int screenWidth;
    public int screenHeight;
    public boolean ready;
    public boolean busy;
    public int level2;
    public boolean boosting;
    public boolean hasCatalogUrl;
    public String catalogUrl;
    public boolean connected;
    public int colorPhase;
    public Thread gameThread;
    public static boolean debugMode;
    public int cursorX, cursorY;
    public int[] highScores = new int[5];
    public int cooldown;
    public int count;
    public TextPainter painter;
    public int lineCount;
    public int scrollOffset;
    public int visibleLines;
    public int barStyle;
    public GameData gameData;
    public float fadeAlpha;
    public int sceneTimer;
    public String[] strings = new String[277];
    public MenuItem[] mainItems;
    public MenuState mainMenu;
    public MenuItem[] bannerItems;
    public MenuState bannerMenu;
    public MenuItem[] tabItems;
    public MenuState mainMenu2;
    public MenuItem[] colorItems;
    public MenuState colorMenu;
    public MenuItem[] levelItems;
    public MenuState levelMenu;
    public MenuItem[] rankItems;
    public MenuState rankMenu;
    public MenuItem[] scoreItems;
    public MenuState scoreMenu;
    public MenuItem[] subItems;
    public MenuState pauseMenu;
    public MenuItem[] topItems;
    public MenuState topMenu;
    public MenuItem[] optionItems;
    public MenuState optionMenu;
    public MenuItem[] helpItems;
    public MenuState helpMenu;
    public MenuItem[] actionItems;
    public MenuState actionMenu;
    public MenuItem[] languageItems;
    public MenuState languageMenu;
    public MenuItem[] extraItems;
    public MenuState extraMenu;
    public MenuItem[] warnItems;
    public MenuState warnMenu;
    public MenuItem[] hiddenItems;
    public MenuItem[] infoItems;
    public MenuState helpMenu2;
    public MenuItem[] dialogItems;
    public MenuState dialogMenu;
    public MenuItem[] barItems;
    public MenuState barMenu;
    public MenuState currentMenu;
    public boolean confirmed;
    public boolean pendingReset;
    /**
     * These are volatile because they are shared with threads started on the midlet.
     */
    public volatile int requestState;
    public volatile boolean dataReady;
    public volatile int requestCode;
    public boolean online;
    public boolean registered;
    public int pendingMode;
    public boolean initialized2;
    public boolean confirmed2;
    public boolean hasSavedName;
    public int savedIndex;
    public boolean inRequest;
    public boolean hardMode;
    public boolean saveFailed;
    public boolean errorShown;
    public String[] names = new String[10];
    public String typedName = new String();
    public String playerName;
    public String serverAddress;
    public static int variant;
    public static String variantNameIpc = "IPC";
    public static String variantNameSpr = "SPR";
    public static String variantNameCng = "CNG";
    public String labelTertiary;
    public String errorText;
    public AssetStore assetStore;
    private static FF43D midlet;

    private void buildMenus() {
        bannerItems = new MenuItem[4];
        bannerItems[0] = new MenuItem(270, 264, 0, null);
        bannerItems[1] = new MenuItem(270, 264, 1, null);
        bannerItems[2] = new MenuItem(270, 264, 2, null);
        bannerItems[3] = new MenuItem(270, 264, 3, null);
        bannerMenu = new MenuState(79, bannerItems, bannerItems.length, 3);
        tabItems = new MenuItem[4];
        tabItems[0] = new MenuItem(70, 16, 0, null);
        tabItems[1] = new MenuItem(71, 16, 1, null);
        tabItems[2] = new MenuItem(73, 16, 2, null);
        tabItems[3] = new MenuItem(74, 16, 3, null);
        mainMenu2 = new MenuState(105, tabItems, tabItems.length, 1);
        rankItems = new MenuItem[3];
        rankItems[0] = new MenuItem(226, 8388608, 0, null);
        rankItems[1] = new MenuItem(227, 8388608, 1, null);
        rankItems[2] = new MenuItem(228, 8388608, 2, null);
        rankMenu = new MenuState(229, rankItems, rankItems.length, 2);
        scoreItems = new MenuItem[3];
        scoreItems[0] = new MenuItem(226, 4194304, 0, null);
        scoreItems[1] = new MenuItem(227, 4194304, 1, null);
        scoreItems[2] = new MenuItem(228, 4194304, 2, null);
        scoreMenu = new MenuState(230, scoreItems, scoreItems.length, 2);
        levelItems = new MenuItem[3];
        levelItems[0] = new MenuItem(226, 2097152, 0, null);
        levelItems[1] = new MenuItem(227, 2097152, 1, null);
        levelItems[2] = new MenuItem(228, 2097152, 2, null);
        levelMenu = new MenuState(231, levelItems, levelItems.length, 2);
        colorItems = new MenuItem[13];
        colorItems[0] = new MenuItem(255, 1048576, 1546498, null);
        colorItems[1] = new MenuItem(255, 1048576, 740097, null);
        colorItems[2] = new MenuItem(255, 1048576, 132761, null);
        colorItems[3] = new MenuItem(255, 1048576, 2134711, null);
        colorItems[4] = new MenuItem(255, 1048576, 8324610, null);
        colorItems[5] = new MenuItem(255, 1048576, 13769216, null);
        colorItems[6] = new MenuItem(255, 1048576, 13284864, null);
        colorItems[7] = new MenuItem(255, 1048576, 10184192, null);
        colorItems[8] = new MenuItem(255, 1048576, 10045442, null);
        colorItems[9] = new MenuItem(255, 1048576, 7275138, null);
        colorItems[10] = new MenuItem(255, 1048576, 10027638, null);
        colorItems[11] = new MenuItem(255, 1048576, 10921638, null);
        colorItems[12] = new MenuItem(255, 1048576, 328965, null);
        colorMenu = new MenuState(232, colorItems, colorItems.length, 1);
        subItems = new MenuItem[2];
        subItems[0] = new MenuItem(232, 4, 0, colorMenu);
        subItems[1] = new MenuItem(231, 4, 0, levelMenu);
        pauseMenu = new MenuState(106, subItems, subItems.length, 1);
        topItems = new MenuItem[2];
        topItems[0] = new MenuItem(106, 4, 0, pauseMenu);
        topItems[1] = new MenuItem(105, 4, 0, mainMenu2);
        topMenu = new MenuState(82, topItems, topItems.length, 1);
        mainItems = new MenuItem[5];
        mainItems[0] = new MenuItem(15, 16384, 0, null);
        mainItems[1] = new MenuItem(18, 16384, 1, null);
        mainItems[2] = new MenuItem(19, 16384, 2, null);
        mainItems[3] = new MenuItem(16, 16384, 3, null);
        mainItems[4] = new MenuItem(17, 16384, 4, null);
        mainMenu = new MenuState(14, mainItems, mainItems.length, 0);
        optionItems = new MenuItem[3];
        optionItems[0] = new MenuItem(203, 8192, 0, null);
        optionItems[1] = new MenuItem(260, 32768, 0, null);
        optionItems[2] = new MenuItem(14, 4, 0, mainMenu);
        if (!isSprVariant() && !isCngVariant())
            optionMenu = new MenuState(7, optionItems, optionItems.length, 0);
        else {
            // SPR and CNG drop the third option. The slot is nulled and the count reduced, so the
            // menu shows only the first two.
            optionItems[2] = null;
            optionMenu = new MenuState(7, optionItems, optionItems.length - 1, 0);
        }
        helpItems = new MenuItem[4];
        helpItems[0] = new MenuItem(27, 2048, 0, null);
        helpItems[1] = new MenuItem(28, 2048, 1, null);
        helpItems[2] = new MenuItem(29, 2048, 2, null);
        helpItems[3] = new MenuItem(30, 2048, 3, null);
        helpMenu = new MenuState(8, helpItems, helpItems.length, 0);
        dialogItems = new MenuItem[1];
        dialogItems[0] = new MenuItem(119, 33554432, 0, null);
        dialogMenu = new MenuState(183, dialogItems, 1, 22);
        hiddenItems = new MenuItem[1];
        hiddenItems[0] = new MenuItem(119, 0, 0, null);
        new MenuState(273, hiddenItems, 1, 21);
        warnItems = new MenuItem[1];
        warnItems[0] = new MenuItem(119, 268435456, 1, null);
        warnMenu = new MenuState(274, warnItems, 1, 20);
        infoItems = new MenuItem[1];
        infoItems[0] = new MenuItem(119, 134217728, 1, null);
        helpMenu2 = new MenuState(274, infoItems, 1, 25);
        languageItems = new MenuItem[10];
        if (variant == 1) {
            // Items run in reverse with ids 5 down to 1. unloadImage maps the same ids 1 to 5 back
            // to strings 128 to 132, so ids and string indexes must change together.
            languageItems[0] = new MenuItem(132, 67108868, 5, dialogMenu);
            languageItems[1] = new MenuItem(131, 67108868, 4, dialogMenu);
            languageItems[2] = new MenuItem(130, 67108868, 3, dialogMenu);
            languageItems[3] = new MenuItem(129, 67108868, 2, dialogMenu);
            languageItems[4] = new MenuItem(128, 67108868, 1, dialogMenu);
            languageMenu = new MenuState(183, languageItems, 5, 0);
        } else if (variant == 2 || variant == 3) {
            // The ten-entry list works the same way: ids 10 down to 1 pair with strings 175 down
            // to 166, which unloadImage reads for every variant other than 1.
            languageItems[0] = new MenuItem(175, 67108868, 10, dialogMenu);
            languageItems[1] = new MenuItem(174, 67108868, 9, dialogMenu);
            languageItems[2] = new MenuItem(173, 67108868, 8, dialogMenu);
            languageItems[3] = new MenuItem(172, 67108868, 7, dialogMenu);
            languageItems[4] = new MenuItem(171, 67108868, 6, dialogMenu);
            languageItems[5] = new MenuItem(170, 67108868, 5, dialogMenu);
            languageItems[6] = new MenuItem(169, 67108868, 4, dialogMenu);
            languageItems[7] = new MenuItem(168, 67108868, 3, dialogMenu);
            languageItems[8] = new MenuItem(167, 67108868, 2, dialogMenu);
            languageItems[9] = new MenuItem(166, 67108868, 1, dialogMenu);
            languageMenu = new MenuState(183, languageItems, 10, 0);
        }
        actionItems = new MenuItem[4];
        if (variant == 1) {
            actionItems[0] = new MenuItem(161, 268435460, 0, warnMenu);
            actionItems[1] = new MenuItem(127, 4, 0, languageMenu);
            actionMenu = new MenuState(126, actionItems, 2, 0);
        } else if (variant == 2) {
            extraItems = new MenuItem[1];
            extraItems[0] = new MenuItem(119, 0, 154, null);
            extraMenu = new MenuState(163, extraItems, 1, 24);
            // These are filled from slot 3 downward, but display order follows the index, so slot
            // 0, the language entry, comes first.
            actionItems[3] = new MenuItem(165, Integer.MIN_VALUE, 0, null);
            actionItems[2] = new MenuItem(163, 536870916, 0, extraMenu);
            actionItems[1] = new MenuItem(161, 268435460, 0, warnMenu);
            actionItems[0] = new MenuItem(127, 4, 0, languageMenu);
            actionMenu = new MenuState(159, actionItems, 4, 0);
        } else if (variant == 3) {
            extraItems = new MenuItem[1];
            extraItems[0] = new MenuItem(119, 0, 154, null);
            extraMenu = new MenuState(163, extraItems, 1, 24);
            actionItems[0] = new MenuItem(161, 268435460, 0, warnMenu);
            actionItems[1] = new MenuItem(127, 4, 0, languageMenu);
            actionItems[2] = new MenuItem(164, 536870916, 0, extraMenu);
            actionMenu = new MenuState(160, actionItems, 3, 0);
        }
        // Six entries cover banner, top, options, help, the variant's action entry and the final
        // entry. A catalog URL adds one more.
        int nitem = 6;
        if (hasCatalogUrl) {
            nitem++;
        }
        barItems = new MenuItem[nitem];
        int postion = 0;
        barItems[postion++] = new MenuItem(79, 4, 0, bannerMenu);
        barItems[postion++] = new MenuItem(82, 4, 0, topMenu);
        barItems[postion++] = new MenuItem(7, 4, 0, optionMenu);
        barItems[postion++] = new MenuItem(8, 4, 0, helpMenu);
        // Once confirmed2 is set the action entry is skipped, and nitem drops by one so the menu
        // count matches the filled slots. The spare last array slot stays null.
        if (confirmed2) {
            nitem--;
        } else if (variant == 2) {
            barItems[postion++] = new MenuItem(159, 4, 0, actionMenu);
        } else if (variant == 1) {
            barItems[postion++] = new MenuItem(126, 4, 0, actionMenu);
        } else if (variant == 3) {
            barItems[postion++] = new MenuItem(160, 4, 0, actionMenu);
        }
        if (hasCatalogUrl) {
            barItems[postion++] = new MenuItem(9, 131072, 0, null);
        }
        barItems[postion] = new MenuItem(10, 1, 0, null);
        barMenu = new MenuState(37, barItems, nitem, 1);
        currentMenu = barMenu;
        confirmed = false;
        pendingReset = false;
    }

    /**
     * Any index outside 0 to 4 falls back to "en".
     */
    private static void setLanguage2(int i) {
        String id = new String("");
        switch (i) {
            case 0:
                id = "en";
                break;
            case 1:
                id = "fr";
                break;
            case 2:
                id = "it";
                break;
            case 3:
                id = "de";
                break;
            case 4:
                id = "es";
                break;
            default:
                id = "en";
        }
        midlet.setLanguage(id);
    }

    public final void resetState() {
        initMenus();
        initialized2 = false;
    }

    public static void setVariant(String model) {
        if (model != null) {
            // A null model leaves variant unchanged. An unknown one gives -99, which matches none
            // of the variant branches in buildMenus, so languageMenu, actionMenu and the bar's
            // action entry stay unset.
            variant = model.equals(variantNameSpr) ? 2
                    : model.equals(variantNameCng) ? 3
                    : model.equals(variantNameIpc) ? 1 : -99;
        }
    }

    /**
     * This returns true without starting a thread when a saved name is already known. Variants 2
     * and 3 also need a non-null address.
     */
    private boolean beginLoad(String name, String address) {
        // After initMenus sets confirmed2, every request and callback method returns at once
        // without touching state.
        if (confirmed2)
            return false;
        if (hasSavedName) {
            return true;
        }
        if (variant == 2 || variant == 3) {
            if (address == null) {
                return false;
            }
            serverAddress = new String(address);
        }
        if (name == null)
            return false;
        playerName = new String(name);
        try {
            // Each request writes its own requestState before starting a thread on the midlet: 0
            // load, 1 download, 2 submit, 3 connect, 4 sync, 5 reset.
            requestState = 0;
            Thread t = new Thread(midlet);
            t.start();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private void loadSavedName() {
        if (confirmed2)
            return;
        new String(gameData.nameChars);
        boolean saveNameIsBlank = false;
        hardMode = true;
        // The flag turns true as soon as any of the first 15 chars is non-zero. An all-zero field
        // falls through to asking the midlet for a name.
        for (int i = 0; i < 15; i++) {
            if (gameData.nameChars[i] != 0) {
                saveNameIsBlank = true;
                break;
            }
        }
        if (saveNameIsBlank == false) {
            // serviceRepaints blocks until the repaint finishes, so the frame for sceneTimer 1 is
            // drawn before readPlayerName runs.
            sceneTimer = 1;
            repaint();
            serviceRepaints();
            hasSavedName = false;
            dataReady = false;
            playerName = midlet.readPlayerName();
            hasSavedName = (playerName != null) && (playerName != "");
            return;
        }
        playerName = new String();
        // Zero chars are skipped rather than ending the name, so non-zero chars after a gap are
        // still appended.
        for (int j = 0; j < 15; j++) {
            if (gameData.nameChars[j] != 0
                    && gameData.nameChars[j] != '\0') {
                playerName = new StringBuffer().append(this.playerName).append(
                        gameData.nameChars[j]).toString();
            }
        }
        hasSavedName = true;
    }

    public final void setName(String name) {
        if (name == null) {
            hasSavedName = false;
            return;
        }
        hasSavedName = true;
        name = mapString(name);
        if (name != this.playerName) {
            playerName = name;
            // This copies exactly 15 chars, so the mapped name must be at least 15 long or charAt
            // throws. The check above compares references, so an equal but distinct string is
            // still written and saved.
            for (int k = 0; k < 15; k++) {
                gameData.nameChars[k] = playerName.charAt(k);
            }
            gameData.save();
        }
    }

    public final void initMenus() {
        hasSavedName = false;
        confirmed2 = true;
        buildMenus();
    }

    private boolean tryConnect(boolean flag) {
        if (confirmed2)
            return false;
        dataReady = false;
        errorShown = false;
        // Without registration no thread starts, and the error flag is set at once.
        if (!registered) {
            dataReady = false;
            errorShown = true;
            return false;
        }

        {
            requestState = 3;
            pendingMode = 5;
            startWorker();
            return true;
        }

    }

    private boolean requestSync() {
        if (confirmed2)
            return false;
        errorShown = false;
        dataReady = false;
        requestState = 4;
        startWorker();
        return true;
    }

    private boolean requestDownload(int x) {
        if (confirmed2)
            return false;
        dataReady = false;
        errorShown = false;
        if (!online) {
            return false;
        }
        requestCode = x;
        requestState = 1;
        startWorker();
        return true;
    }

    private boolean requestSubmit(int x) {
        if (confirmed2) {
            return false;
        }
        // Only one submit may be in flight at a time. inRequest is cleared in unloadImage whatever
        // id arrives.
        if (inRequest) {
            return false;
        } else {
            inRequest = true;
            errorShown = false;
            dataReady = false;
            requestCode = x;
            requestState = 2;
            startWorker();
            return true;
        }
    }

    public final void setSyncing(boolean b) {
        if (confirmed2)
            return;
        if (b) {
            for (int i = 0; i < 10; i++) {
                if (names[i] != null) {
                    names[i] = mapString(names[i]);
                }
            }
            dataReady = true;
            count = 0;
        } else {
            errorShown = true;
            savedIndex = 0;
            dataReady = false;
        }
    }

    public final void setStatus(boolean error, String result) {
        if (confirmed2)
            return;
        if (error) {
            dataReady = false;
            errorShown = true;
        } else if (result != null) {
            dataReady = true;
            typedName = mapString(result);
        } else {
            // A null result with no error sets both flags, so the reply reads as finished while
            // also carrying an error and no typed name.
            errorShown = true;
            dataReady = true;
            typedName = null;
        }
    }

    private void requestReset() {
        if (confirmed2)
            return;
        requestCode = 0;
        requestState = 5;
        dataReady = false;
        errorShown = false;
        startWorker();
    }

    public final void setSaveState(boolean isNormal, boolean isSaving) {
        if (confirmed2)
            return;
        // saveFailed ends true unless both flags are false. isSaving takes priority over isNormal.
        saveFailed = true;
        if (isSaving) {
            errorShown = true;
        } else if (isNormal) {
            dataReady = true;
            count = 0;
        } else {
            dataReady = true;
            saveFailed = false;
        }
    }

    public final void unloadImage(int mod) {
        if (confirmed2)
            return;
        // This is cleared before the id check, so a mismatched reply still allows the next submit.
        inRequest = false;
        if (mod == requestCode) {
            String info = new String("");
            if (variant == 1) {
                switch (mod) {
                    case 1:
                        info = new StringBuffer().append(info).append(strings[128]).toString();
                        break;
                    case 2:
                        info = new StringBuffer().append(info).append(strings[129]).toString();
                        break;
                    case 3:
                        info = new StringBuffer().append(info).append(strings[130]).toString();
                        break;
                    case 4:
                        info = new StringBuffer().append(info).append(strings[131]).toString();
                        break;
                    case 5:
                        info = new StringBuffer().append(info).append(strings[132]).toString();
                        break;
                    default:
                        break;
                }
            } else {
                switch (mod) {
                    case 1:
                        info = new StringBuffer().append(info).append(strings[166]).toString();
                        break;
                    case 2:
                        info = new StringBuffer().append(info).append(strings[167]).toString();
                        break;
                    case 3:
                        info = new StringBuffer().append(info).append(strings[168]).toString();
                        break;
                    case 4:
                        info = new StringBuffer().append(info).append(strings[169]).toString();
                        break;
                    case 5:
                        info = new StringBuffer().append(info).append(strings[170]).toString();
                        break;
                    case 6:
                        info = new StringBuffer().append(info).append(strings[171]).toString();
                        break;
                    case 7:
                        info = new StringBuffer().append(info).append(strings[172]).toString();
                        break;
                    case 8:
                        info = new StringBuffer().append(info).append(strings[173]).toString();
                        break;
                    case 9:
                        info = new StringBuffer().append(info).append(strings[174]).toString();
                        break;
                    case 10:
                        info = new StringBuffer().append(info).append(strings[175]).toString();
                        break;
                    default:
                        break;
                }
            }
            dataReady = true;
            labelTertiary = info;
        } else {
            errorShown = true;
        }
    }

    public final void showError(int state, String message) {
        if (confirmed2)
            return;
        message = mapString(message);
        errorText = message != null ? message : null;
        // A negative state sets errorFlag and saves it. The next non-negative call only clears the
        // flag and skips wrapping the message.
        if (state < 0) {
            errorShown = true;
            dataReady = false;
            gameData.errorFlag = 1;
            gameData.save();
            return;
        }
        dataReady = true;
        if (gameData.errorFlag == 1) {
            gameData.errorFlag = 0;
            gameData.save();
        } else {
            // message must be non-null on this path. The arguments are screenWidth - 5 and half
            // the height plus 15; a 240 by 320 screen gives 235 and 175.
            lineCount = painter.wrap(message, 0, message
                    .length(), screenWidth - 5, (screenHeight >> 1) + 15, 1,
                    0);
            scrollOffset = 0;
            visibleLines = 6;
        }
    }

    private void copyNameToField() {
        if (confirmed2)
            return;
        char charData[] = playerName.toCharArray();
        // This copies at most 15 chars. Slots past a shorter name keep their old contents.
        for (int i = 0; i < 15 && i < charData.length; i++) {
            gameData.nameChars[i] = charData[i];
        }
        gameData.save();
    }

    private void startWorker() {
        if (confirmed2)
            return;
        try {
            Thread t = new Thread(midlet);
            t.start();
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public static boolean isSprVariant() {
        if (variant == 2) {
            return true;
        }
        return false;
    }

    public static boolean isIpcVariant() {
        if (variant == 1) {
            return true;
        }
        return false;
    }

    public static boolean isCngVariant() {
        if (variant == 3) {
            return true;
        }
        return false;
    }

    /**
     * Every request clears both flags before starting, so this is true only while a reply is
     * outstanding or before any reply has arrived.
     */
    private boolean isIdle() {
        if (!dataReady && !errorShown) {
            return true;
        } else {
            return false;
        }
    }

    private String fitText(String text, int x1, int x2) {
        int len = text.length();
        int textWidth = painter.stringWidth(text, 0, len);
        int ellipsisWidth = painter.stringWidth("...", 0, 3);
        String resultText = new String(text);
        // Only text wider than x2 - x1 is trimmed. Characters come off the end one at a time until
        // the rest plus "..." fits, and text that already fits is returned as the same reference.
        if (textWidth > x2 - x1) {
            while ((textWidth + ellipsisWidth) > (x2 - x1)) {
                text = text.substring(0, len - 1);
                len = text.length();
                textWidth = painter.stringWidth(text, 0, len);
            }
            resultText = new StringBuffer().append(text).append("...").toString();
            return resultText;
        } else {
            return text;
        }
    }

    private void createController() throws Exception {
        assetStore = new AssetStore(this);
    }

    private void startController(int i) throws Exception {
        assetStore.load(i);
    }

    /**
     * Synchronized on this screen, so sending and handling keys never overlap each other.
     */
    private synchronized void sendKey(int index) {
        assetStore.send(index, true);
    }

    private synchronized void handleKey(int index) {
        assetStore.handle(index);
    }

    private void handleCommand(int index) {
        assetStore.command(index);
    }

    private void handleBack() {
        assetStore.back();
    }

    private void handleSelect() {
        assetStore.select();
    }

    private void handleSubmit(boolean flag) {
        assetStore.submit();
    }

    private void loadData() throws Exception {

        // Byte count followed by big-endian ints
        DataInputStream dis = new DataInputStream(this.getClass()
                .getResourceAsStream("/data.bin"));
        int intCount = dis.readInt();
        // The header is a byte count, so the array holds count / 4 ints. With a count of 10, all
        // 10 bytes are read but only 2 ints are built, and the last 2 bytes are dropped.
        packedData = new int[intCount >> 2];
        byte[] buf = new byte[intCount];
        dis.readFully(buf);
        int dataLen = intCount >> 2;
        for (int k = 0; k < dataLen; k++) {
            // The top byte needs no mask because shifting by 24 pushes its sign-extended bits out
            // of the int. The other three bytes are masked to stay unsigned. Bytes 0x12 0x34 0x56
            // 0x78 give 0x12345678.
            packedData[k] = (buf[k << 2] << 24)
                    | ((buf[(k << 2) + 1] & 0xFF) << 16)
                    | ((buf[(k << 2) + 2] & 0xFF) << 8)
                    | (buf[(k << 2) + 3] & 0xFF);
        }
        dis.close();
    }

    private void releaseData() {
        packedData = null;
    }

    // Each int holds two 16-bit values, high half first
    public final int getShort(int offset, int index) {
        // The index is shifted by one before halving, so odd shifted indexes read the low half and
        // even ones the high half. Index 0 reads the low 16 bits of packedData[offset], index 1
        // the high 16 bits of packedData[offset + 1], and index 2 the low 16 bits of
        // packedData[offset + 1]. Results are unsigned, 0 to 65535, and packedData must already be
        // loaded.
        index += 1;
        int slot = offset + (index >> 1);
        if ((index & 0x1) != 0) {
            return packedData[slot] & 0xFFFF;
        } else {
            return (packedData[slot] >> 16) & 0xFFFF;
        }
    }
}
