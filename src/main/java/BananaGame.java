import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen driven by two codes. screenState picks what update() advances, what render() paints
 * and which key handler runs; 17 shows one frame and then runs the action queued in menuState.
 * moveSpeed is the phase of the board screen (5). The 176 by 208 screen size is hard-coded
 * throughout.
 */
public final class BananaGame extends GameScreen {

    boolean code1476Entered = false;
    SpriteRenderer sprites;
    public static final String[] soundPaths = { "/snd/banana1", "/snd/fall", "/snd/pass", "/snd/banana2", "/snd/end", "/snd/del" };
    Font font;
    cylalio.mobile.AppStorage store;
    Image titleImage;
    boolean forceInput = false;
    int menuLayout[];
    int listLayout[];
    Vector menuItems2;
    int textLayout[];
    String[] menuLabels;

    int screenState = 0;

    int selectedIndex;
    int itemCount;
    int visibleRows;
    int firstVisibleRow;

    int loadProgress;

    int helpLayout[];
    int blinkDelay;
    int textOffset = 0;

    public BananaGame(MIDlet midlet) {
        super(midlet);
        blinkDelay = 1;
    }

    // Ends the level once enough tiles of each kind have been collected
    private void shutdown() {
        // Called once per finished turn. Setting moveSpeed to 98 starts the level-clear phase;
        // nothing here resets it, so repeated assignments in a loop do no harm.
        int satisfied = 0, row = 0;

        // Code 1476 ends every level at its first finished turn.
        if (code1476Entered)
            moveSpeed = 98;

        // The index into tileCounts is the tile kind. Each case needs a number of kinds at a
        // threshold. From level 2 on, kinds 12, 13 and 14 are left out of that count and have
        // their own strict (>) limits. With code 1478 (paused) every threshold drops to 5.
        // Example, level 3 without cheats: ten other kinds at 30 or more, kind 12 above 15, and
        // kinds 13 and 14 above 10.
        switch (GameScreen.MODE_START) {
        case 0:
            for (row = 0; row < gameData.tileCounts.length; ++row) {
                int tileLoadCount = paused ? 5 : 30;
                if (gameData.tileCounts[row] >= tileLoadCount) {
                    ++satisfied;
                    if (satisfied >= 2)
                        moveSpeed = 98;
                }
            }
            break;

        case 1:
            for (row = 0; row < gameData.tileCounts.length; ++row) {
                int tileLoadCount = paused ? 5 : 30;
                if (gameData.tileCounts[row] >= tileLoadCount) {
                    ++satisfied;
                    if (satisfied >= 4)
                        moveSpeed = 98;
                }
            }
            break;

        case 2:
            for (row = 0; row < gameData.tileCounts.length; ++row) {
                int tileLoadCount = paused ? 5 : 30;
                int goldLoadCount = paused ? 5 : 10;
                if (gameData.tileCounts[row] >= tileLoadCount) {
                    if (row != 12 && row != 13 && row != 14)
                        ++satisfied;
                    // This test runs only on a row that met the threshold, so the level ends as
                    // soon as enough kinds have been seen, not only after the loop.
                    if (satisfied >= 6)
                        if (gameData.tileCounts[12] > goldLoadCount)
                            moveSpeed = 98;
                }
            }
            break;

        case 3:
            int bananaLoadCount = paused ? 5 : 30;
            int apple2LoadCount = paused ? 5 : 15;
            int peer2LoadCount = paused ? 5 : 10;
            int peach2LoadCount = paused ? 5 : 10;
            for (row = 0; row < gameData.tileCounts.length; ++row) {
                if (gameData.tileCounts[row] >= bananaLoadCount) {
                    if (row != 12 && row != 13 && row != 14)
                        ++satisfied;
                    if (satisfied >= 10)
                        if (
                                gameData.tileCounts[12] > apple2LoadCount &&
                                gameData.tileCounts[13] > peer2LoadCount &&
                                gameData.tileCounts[14] > peach2LoadCount
                                )
                            moveSpeed = 98;
                }
            }
            break;

        case 4:
            int bananaLoadCount2 = paused ? 5 : 30;
            int apple2LoadCount2 = paused ? 5 : 30;
            int peer2LoadCount2 = paused ? 5 : 20;
            int peach2LoadCount2 = paused ? 5 : 20;

            for (row = 0; row < gameData.tileCounts.length; ++row) {
                if (gameData.tileCounts[row] >= bananaLoadCount2) {
                    if (row != 12 && row != 13 && row != 14)
                        ++satisfied;
                    if (satisfied >= 12)
                        if (
                                gameData.tileCounts[12] > apple2LoadCount2 &&
                                gameData.tileCounts[13] > peer2LoadCount2 &&
                                gameData.tileCounts[14] > peach2LoadCount2
                                )
                            moveSpeed = 98;
                }
            }
            break;

        case 5:
            int bananaLoadCount3 = paused ? 5 : 60;
            int apple2LoadCount3 = paused ? 5 : 40;
            int peer2LoadCount3 = paused ? 5 : 30;
            int peach2LoadCount3 = paused ? 5 : 30;

            for (row = 0; row < gameData.tileCounts.length; ++row) {
                if (gameData.tileCounts[row] >= bananaLoadCount3) {
                    if (row != 12 && row != 13 && row != 14)
                        ++satisfied;
                    if (satisfied >= 2)
                        if (
                                gameData.tileCounts[12] > apple2LoadCount3 &&
                                gameData.tileCounts[13] > peer2LoadCount3 &&
                                gameData.tileCounts[14] > peach2LoadCount3
                                )
                            moveSpeed = 98;
                }
            }
            break;

        case 6:
            int bananaAppleValue1 = paused ? 5 : 60;
            int peerPeachValue1 = paused ? 5 : 50;
            int bananaApplePeerPeach1 = paused ? 5 : 40;

            for (row = 0; row < gameData.tileCounts.length; row++) {
                if (gameData.tileCounts[row] >= bananaAppleValue1) {
                    if (row != 12 && row != 13 && row != 14)
                        satisfied++;

                    if (satisfied >= 4) {
                        if (gameData.tileCounts[12] > peerPeachValue1 &&
                            gameData.tileCounts[13] > bananaApplePeerPeach1 &&
                            gameData.tileCounts[14] > bananaApplePeerPeach1) {
                            moveSpeed = 98;
                        }
                    }
                }
            }
            break;

        case 7:
            int bananaAppleValue2 = paused ? 5 : 60;
            int peerPeachValue2 = paused ? 5 : 60;
            int bananaApplePeerPeach2 = paused ? 5 : 60;

            for (row = 0; row < gameData.tileCounts.length; row++) {
                if (gameData.tileCounts[row] >= bananaAppleValue2) {
                    if (row != 12 && row != 13 && row != 14)
                        satisfied++;

                    if (satisfied >= 6) {
                        if (gameData.tileCounts[12] > peerPeachValue2 &&
                            gameData.tileCounts[13] > bananaApplePeerPeach2 &&
                            gameData.tileCounts[14] > bananaApplePeerPeach2) {
                            moveSpeed = 98;
                        }
                    }
                }
            }
            break;

        case 8:
            int bananaAppleValue3 = paused ? 5 : 60;
            int peerPeachValue3 = paused ? 5 : 80;
            int bananaApplePeerPeach3 = paused ? 5 : 80;

            for (row = 0; row < gameData.tileCounts.length; row++) {
                if (gameData.tileCounts[row] >= bananaAppleValue3) {
                    if (row != 12 && row != 13 && row != 14)
                        satisfied++;

                    if (satisfied >= 12) {
                        if (gameData.tileCounts[12] > peerPeachValue3 &&
                            gameData.tileCounts[13] > bananaApplePeerPeach3 &&
                            gameData.tileCounts[14] > bananaApplePeerPeach3) {
                            moveSpeed = 98;
                        }
                    }
                }
            }
            break;

        // The last level counts every kind, 12 to 14 included, and needs fifteen of them at 99.
        // With fewer than fifteen entries in tileCounts it cannot be finished.
        case 9:
            int bananaAppleValue4 = paused ? 5 : 99;

            for (row = 0; row < gameData.tileCounts.length; row++) {
                if (gameData.tileCounts[row] >= bananaAppleValue4) {
                    satisfied++;

                    if (satisfied >= 15) {
                        moveSpeed = 98;
                    }
                }
            }
            break;
        }
    }

    private void drawBackground(Graphics graphics) {

        int k = 0;
        int j = 0;
        int sizeX = 20;
        int sizeY = 20;

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xDCDCC8);

        // Checkerboard pattern
        for (k = 0; k < 10; k++) {
            for (j = 0; j < 12; j++) {
                // Cells are 20 pixels, so 10 columns by 12 rows (200 by 240) cover the 176 by 208
                // screen. A cell is filled when column and row share parity, such as (0,0) and
                // (1,1) but not (1,0).
                if (((j % 2 == 0) && (k % 2 == 0)) || ((j % 2 == 1) && (k % 2 == 1))) {
                    graphics.fillRect(sizeX * k - 0, sizeY * j - 0, sizeX, sizeY);
                }
            }
        }
    }

    // Collects the digits typed on the main menu for the cheat codes
    public final void appendDigit(int number) {
        String code1476 = "1476";
        String code1478 = "1478";
        String code1479 = "1479";
        int chr = 0;
        // Canvas.KEY_NUM0 to KEY_NUM9 equal the character codes '0' to '9', so digits 1, 4, 6, 7,
        // 8 and 9 are kept as they are. Any other key leaves chr at 0 and appends a NUL character
        // to title.
        switch (number) {
            case 49:
                chr = 49;
                break;
            case 52:
                chr = 52;
                break;
            case 54:
                chr = 54;
                break;
            case 55:
                chr = 55;
                break;
            case 56:
                chr = 56;
                break;
            case 57:
                chr = 57;
                break;
        }

        // Digits are appended while at least one of the three codes is still missing from title.
        if ((title.indexOf(code1478) == -1) || (title.indexOf(code1479) == -1) || (title.indexOf(code1476) == -1)) {
            title = title + (char) (chr);

            if ((code1478.indexOf(title) == 1) && (code1479.indexOf(title) == 1) && (code1476.indexOf(title) == 1)) {
                title = "";
            }
        }
    }

    public final void recordScore(int score) {

        // Slot 5 is a spare entry for the new score. After sorting, only slots 0 to 4 are written
        // back as bbrank0 to bbrank4, so highScores needs at least six entries.
        highScores[5] = score;

        cylalio.mobile.Rng.sort(highScores);

        for (int i = 0; i < 5; i++) {
            store.setInt("bbrank" + i, highScores[i]);
        }
        try {
            store.commit(true);
            // Dropping the layout makes paintScores rebuild the labels with the new scores. It is
            // dropped only when the commit did not throw.
            textLayout = null;
        } catch (Exception e) {
        }
    }

    public final String formatToggle(String s, boolean flag) {
        // texts[0][6] is appended when flag is on and texts[0][7] when off; paintLevelSelect looks
        // for texts[0][7] to pick the off picture.
        return s + " " + (flag ? sprites.texts[0][6] : sprites.texts[0][7]);
    }

    public final void buildScoreLabels() {

        menuLabels = new String[5];

        // Scores come from storage only on the first build. After that saved is true and the
        // in-memory highScores, kept current by recordScore, are used. A score of 0 shows the
        // label alone.
        for (int i = 0; i < 5; i++) {
            if (!saved) {
                highScores[i] = store.getInt("bbrank" + i, 0);
                if (highScores[i] > 0) {
                    menuLabels[i] = sprites.texts[21][i] + " " + highScores[i];
                } else {
                    menuLabels[i] = sprites.texts[21][i];
                }
            } else {
                if (highScores[i] > 0)
                    menuLabels[i] = sprites.texts[21][i] + " " + highScores[i];
                else
                    menuLabels[i] = sprites.texts[21][i];
            }
        }

        textLayout = computePageLayout(font, menuLabels, 176, 208);

        saved = true;
    }

    public final int[] computePageLayout(Font font, String[] sArr, int maxWidth, int maxHeight) {
        int maxItemWidth = 0;
        for (int i = 0; i < sArr.length; i++) {
            int width = font.stringWidth(sArr[i]);
            if (width > maxItemWidth) maxItemWidth = width;
        }

        int totalItems = sArr.length;
        // Font height must not be zero. Example: 208 / 16 = 13 rows, menuHeight 208, info[7] 0.
        // With 20 items, info[2] = 7 is the largest scroll offset and info[9] = 19 / 13 + 1 = 2
        // pages. With fewer items than rows, info[2] is negative and scrollForward never moves.
        int visibleRows = maxHeight / font.getHeight();
        int menuHeight = visibleRows * font.getHeight();

        // [0] selected item, [1]/[2] scroll bounds, [5] row height, [6]/[7] position, [11] scroll offset
        int[] info = new int[12];
        info[0] = 0;
        info[11] = 0;
        info[1] = 0;
        info[2] = totalItems - visibleRows;
        // [3] widest item, [4] height of the visible block, [8] item count, [9] page count, [10]
        // rows per page.
        info[8] = totalItems;
        info[3] = maxItemWidth;
        info[4] = menuHeight;
        info[6] = (maxWidth - maxItemWidth) / 2;
        info[7] = (maxHeight - menuHeight) / 2;
        info[9] = ((totalItems - 1) / visibleRows) + 1;
        info[10] = visibleRows;
        info[5] = font.getHeight();

        return info;
    }

    public final void drawSelectableList(Graphics g, String[] items, int[] info, boolean isPage2) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);

        g.setColor(0x000000);
        int yPos = info[7];
        // Rows start at scroll offset info[11]. At most info[10] rows are drawn, and the loop
        // stops early at the end of items. The grey bar is drawn only when isPage2 is true and the
        // row is info[0].
        for (int i = 0; i < info[10] && (i + info[11]) < items.length; i++) {
            if (isPage2 && (i + info[11]) == info[0]) {
                g.setColor(0x808080); // Grey background for selected item
                g.fillRect(0, yPos, 176, font.getHeight());
                g.setColor(0x000000);
            }
            g.drawString(items[i + info[11]], info[6], yPos, Graphics.LEFT | Graphics.TOP);
            yPos += info[5];
        }
    }

    public final void drawHeaderText(Graphics g, String[] items, int[] info, boolean isHeader) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);

        // Position comes from levelData.palette, not from info[6] and info[7]. Nothing is cleared
        // first, so the caller paints the background.
        int yPos = levelData.palette[2];
        for (int i = 0; i < info[10] && (i + info[11]) < items.length; i++) {
            g.drawString(items[i + info[11]], levelData.palette[1], yPos, Graphics.LEFT | Graphics.TOP);
            yPos += info[5];
        }

        // Level name above the text box
        g.drawString(sprites.texts[17][GameScreen.MODE_START], cursorX, levelData.palette[2] - (font.getHeight() + lives), Graphics.LEFT | Graphics.TOP);
    }

    public final void drawClippedList(Graphics graphics, String[] stringList, int[] numArray, boolean drawFullList) {
        graphics.setClip(levelData.timing[1], levelData.timing[2], levelData.timing[3],
                         levelData.timing[4]);
        graphics.setColor(0xffffff);

        int currentY = levelData.timing[2];
        // Uses the rowCount and colCount fields rather than info[11] and info[10]. rowCount is
        // moved by handleScrollKey; colCount is the number of rows that fit in the timing box, set
        // in init.
        for (int idx = rowCount; idx < rowCount + colCount && idx < stringList.length; idx++) {
            graphics.drawString(stringList[idx], levelData.timing[1], currentY,
                                javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            currentY += numArray[5];
        }
    }

    public final void drawMenuListLeft(Graphics g, String[] items, int[] info, boolean isPage2) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x000000);

        int yPos = info[7];
        for (int i = 0; i < info[10] && (i + info[11]) < items.length; i++) {
            if (isPage2 && (i + info[11]) == info[0]) {
                g.setColor(0x808080); // Grey background for selected item
                g.fillRect(0, yPos, 176, font.getHeight());
                g.setColor(0x000000);
            }
            g.drawString(items[i + info[11]], 0, yPos, Graphics.LEFT | Graphics.TOP);
            yPos += info[5];
        }
    }

    public final void scrollForward(int[] info) {
        // Keeps info[11] within info[1]..info[2].
        if (info[11] < info[2]) {
            info[11]++;
        }
    }

    public final void scrollBack(int[] info) {
        if (info[11] > info[1]) {
            info[11]--;
        }
    }

    public final String[] wrapText(Font font, String[] sArr, int maxWidth) {

        Vector vecStrings = new Vector();

        for (int i = 0; i < sArr.length; i++) {

            String currentLine = sArr[i];
            String sWord = "";
            int k = 0;

            // Lines break by pixel width at any character, not at spaces, and an empty input
            // string adds no line. maxWidth must be at least as wide as every character, otherwise
            // no character is taken and this loop does not end. Example: 8-pixel characters and
            // maxWidth 176 give 22 characters per line.
            while (k < currentLine.length()) {

                int wordWidth = 0;

                sWord = "";

                for (; k < currentLine.length(); k++) {

                    char ch = currentLine.charAt(k);

                    int charWidth = font.charWidth(ch);

                    if ((wordWidth + charWidth) > maxWidth) break;

                    wordWidth += charWidth;

                    sWord += ch;
                }

                vecStrings.addElement(new String(sWord));
            }
        }

        String[] strArr = new String[vecStrings.size()];

        for (int i = 0; i < strArr.length; i++) {
            strArr[i] = new String((String) vecStrings.elementAt(i));
        }

        return strArr;
    }

    private void collapseColumn(int x) {
        byte colorArr[] = null;
        int i = 0, j = 0;

        // 99 marks a row the column pass leaves alone; paintBoard also treats kind 99 as an empty
        // cell.
        colorArr = new byte[8];
        for (i = 0; i < colorArr.length; i++) colorArr[i] = 99;

        // Work out where each falling tile of the column ends up
        for (j = 0; j < 8; j++) {
            // Tiles still at their grid cell (targetY 999) move down by dropCount, so row 2 with
            // dropCount 3 lands in row 5. The others land at columnCounts[x] - dropCount. Either
            // result must stay within 0..7.
            if (board[j][x].dropCount != 0) {
                if (board[j][x].targetY == 999) {
                    colorArr[j + board[j][x].dropCount] = board[j][x].kind;
                } else {
                    colorArr[gameData.columnCounts[x] - board[j][x].dropCount] = board[j][x].kind;
                }
            }
        }

        // After the kinds are placed, every cell of the column loses its fall state and
        // columnCounts[x] is cleared for the next collapse.
        for (j = 0; j < 8; j++) {
            if (colorArr[j] != 99) board[j][x].kind = colorArr[j];
            board[j][x].targetY = 999;
            board[j][x].dropCount = 0;
            board[j][x].fallOffset = 0;
            board[j][x].settled = false;
            gameData.columnCounts[x] = 0;
        }

        // The end of turn in updateState waits while any markedColumns entry is true, so this keeps
        // the turn open for the column.
        gameData.markedColumns[x] = true;
    }

    public final void refreshFrame() {
        flushGraphics();
    }

    public final void refreshOnPause() {
        flushGraphics();
    }

    public final void updateSound() {
        // Restarts sound 0 whenever it has stopped, so the menu music loops.
        if (!GameScreen.display.isPlaying()) {
            GameScreen.display.play(0);
        }
        flushGraphics();
    }

    public final void toggleBlink() {
        // pulsing flips on every update while entry 0 or 1 is being edited, and paintHud hides
        // that entry on alternate frames.
        if (animState < 2) {
            if (!pulsing) {
                pulsing = true;
            } else {
                pulsing = false;
            }
        }
    }

    public final void updateState() {

        boolean intersection = false;
        int k = 0;

        int cellIndex = 0;
        // Same phase codes as paintBoard. This side does the timing and turn logic; paintBoard
        // does the animation and ends several phases itself.
        switch (moveSpeed) {

        case 0:

            // While no tile is selected and neither overlay (key 9 or 7) is open, dragging flips
            // every update. paintBoard skips the cursor tile while it is set, so the tile blinks.
            if ((hoverState == 0) && !loaded && (lastMove == 0)) {
                if (!dragging) {
                    dragging = true;
                }
                else {
                    dragging = false;
                }

                // Once per second the remaining time (score) drops by frameIndex. Either cheat,
                // 1478 or 1479, stops the clock, and below zero the game is over. Returning here
                // defers any pending swap to the next update.
                if (!running2 && !paused && (System.currentTimeMillis() - elapsedMs >= 1000L)) {
                    score -= frameIndex;
                    if (score < 0) {
                        moveSpeed = 96;
                        GameScreen.display.play(4);
                    }
                    elapsedMs = System.currentTimeMillis();
                    return;
                }
            }
            // paintSwap sets inputBlocked when the swap animation ends. The first update
            // afterwards only clears it, so match handling starts one update later.
            if (!inputBlocked) {
                if (hoverState == 2) {
                    // The cursor and direction are copied to maxScore, scrollX and pulseTime for
                    // paintSwap before the board is swapped. If gameData.matched stays false, the
                    // selection is dropped and no animation runs. Otherwise phase 95 animates and
                    // turnState 1 takes over.
                    maxScore = minScore;
                    scrollX = scrollY;
                    pulseTime = hoverIndex;
                    gameData.comboMultiplier = 1;
                    gameData.swapTiles(scrollY, minScore, hoverIndex);
                    hoverState = 99;
                    if (!gameData.matched) {
                        sprites.layerState[2][0] = 0;
                        sprites.layerState[0][0] = 0;
                        hoverState = 0;
                        return;
                    }
                    else {
                        // playerRow tracks the bonus clock started by a kind-13 popup (1). The
                        // turn that earned it moves it to 2, the next swap to 3, and the end of
                        // that turn to 0, which goes back to the normal rate through
                        // resetTimer(0). So the bonus rate lasts for one move.
                        if (playerRow == 2) {
                            playerRow = 3;
                        }
                        inputBlocked = false;
                        moveSpeed = 95;
                        turnState = 1;
                        return;
                    }
                }

                else if ((turnState == 2) && !won) {

                    // Wait until the last score popup has finished
                    if (gameData.scoreCount > 0) {
                        // With no popups cellIndex is 0, and effects[0] is still read before
                        // scoreCount is tested, so that element must exist.
                        cellIndex = gameData.scoreCount - 1;
                    }
                    else {
                        cellIndex = gameData.scoreCount;
                    }
                    if (gameData.effects[cellIndex].ttl != 0 && gameData.scoreCount != 0) {
                        break;
                    }
                    // Only reached once no popup is running and no matched tile is blinking (won).
                    gameData.resolveMarked();
                    soundOn = false;
                    turnState = 1;
                    return;
                }
                else if ((turnState == 1) && !gameData.matched && !won) {

                    // Check whether any column is still collapsing
                    for (k = 0;
                    (k < gameData.markedColumns.length) && !gameData.markedColumns[k]; ++k) ;

                    // k reaches the length only when no column is dirty. The turn then ends: the
                    // clock restarts from a full timer, the cursor and overlays reset, and
                    // shutdown checks whether the level is done.
                    if (k >= gameData.markedColumns.length) {
                        elapsedMs = System.currentTimeMillis();
                        score = timer;
                        sprites.layerState[2][0] = 0;
                        sprites.layerState[0][0] = 0;
                        hoverState = 0;
                        dragging = false;
                        turnState = 0;
                        quitRequested = false;
                        if (playerRow == 1) {
                            playerRow = 2;
                        }
                        else if (playerRow == 3) {
                            playerRow = 0;
                            resetTimer(0);
                        }
                        shutdown();
                        return;
                    }
                    break;
                }
                else if ((turnState == 1) && gameData.matched) {
                    // While gameData.matched is set, resolveMarked runs once per update.
                    gameData.resolveMarked();
                    return;
                }
                break;
            }
            else {
                inputBlocked = false;
                return;
            }

        case 1:

            // Waits for the level-end sound unless a key set musicOn, then lets keyRepeat count to
            // keyHold updates before moving on.
            if (GameScreen.display.isPlaying() && !musicOn) {
                break;
            }

            if (keyRepeat >= keyHold) {
                musicOn = false;

                // MODE_START is still the level just finished. After levels 2, 3, 7 and 9 a
                // password screen comes first (phase 2 via menuState 3); otherwise the next level
                // starts directly.
                if ((GameScreen.MODE_START != 2) && (GameScreen.MODE_START != 3) && (GameScreen.MODE_START != 7) && (GameScreen.MODE_START != 9)) {
                    startLevel();
                }
                else {
                    menuState = 3;
                    screenState = 17;
                }
                keyRepeat = 0;
                return;
            }
            keyRepeat++;
            return;

        case 2:

            if (!GameScreen.display.isPlaying()) {
                GameScreen.display.play(3);
            }
            // Compares references. It matches because runPendingAction case 3 assigns the same
            // interned literal "". That first update picks the text for the finished level and
            // lays it out.
            if (password == "") {
                if (GameScreen.MODE_START == 2) {
                    password = sprites.texts[3][0];
                } else if (GameScreen.MODE_START == 3) {
                    password = sprites.texts[4][0];
                } else if (GameScreen.MODE_START == 7) {
                    password = sprites.texts[5][0];
                } else if (GameScreen.MODE_START == 9) {
                    password = sprites.texts[6][0];
                }
                prepareText();
                return;
            }
            else {
                if (deviceModel.indexOf("S670") == -1) {
                    // Continue once the scrolling password has left the screen or fire was pressed
                    if (fadeStep < fadeLevel || hovering) {
                        textOffset = 0;

                        menuState = 4;
                        screenState = 17;
                        return;
                    }
                }
                else {
                    // Continue once the password has been typed out or fire was pressed
                    if (textOffset >= password.length() || hovering) {
                        textOffset = 0;

                        menuState = 4;
                        screenState = 17;
                        return;
                    }
                }
            }
            break;

        case 94:
            return;

        case 96:

            if (GameScreen.display.isPlaying() && !musicOn)
                break;

            if (keyRepeat >= keyHold) {
                musicOn = false;

                menuState = 6;
                screenState = 17;
                return;
            }
            keyRepeat++;
            return;

        case 98:
            // Pick a random occupied cell
            intersection = true;
            // Picks a random cell whose present flag is set. paintGrid marks it and removes it on
            // the next frame, so the board empties one tile at a time. If no cell is present this
            // loop does not end.
            while (intersection) {
                stepCount = cylalio.mobile.Rng.nextInt(board.length);
                pieceCount = cylalio.mobile.Rng.nextInt(board[0].length);

                if (!board[stepCount][pieceCount].present) {
                    continue;
                }

                intersection = false;
            }
            return;

        case 99:
            // forceInput makes handleGameKey ignore the direction keys while tiles drop in.
            // paintBoard clears it again in phases 0, 1, 2 and 96.
            forceInput = true;
            break;
        }
    }

    public final void handleExit() {

        if (!GameScreen.display.isPlaying()) {
            GameScreen.display.play(0);
        }

        // animating is set by the fire key on screen 8. MODE_START -1 and a zero score make
        // startLevel begin again at level 0.
        if (animating) {
            GameScreen.MODE_START = -1;
            collectGarbage();
            screenState = 5;
            levelIndex = 0;
            GameScreen.display.stop();
            startLevel();
        }
    }

    private void runPendingAction() {
        // Sprite resources are freed before every queued action.
        collectGarbage();
        switch (menuState) {
            case 0:
                setFrameDelay(GameScreen.frameDelay2);
                GameScreen.display.play(0);
                showMainMenu();
                break;
            case 1:
                // Case 1 is a new game. cellFlags are cleared, and MODE_START goes one below level
                // 0 because startLevel increments it.
                for (int idx = 0; idx < cellFlags.length; idx++) {
                    cellFlags[idx] = 0;
                }
                GameScreen.MODE_START = -1;

                // seed is the highest frame rate seen on the main menu. Faster devices get a
                // longer frame delay: 35 gives 100, 25 gives 50, and 20 or less keeps the current
                // delay.
                if (deviceModel.indexOf("S670") == -1) {
                    if (seed > 30L)
                        setFrameDelay(100);
                    else if (seed > 20L)
                        setFrameDelay(50);
                }

                screenState = 5;
                levelIndex = 0;
                GameScreen.display.stop();
                moveSpeed = 94;

                startLevel();
                break;
            case 2:
                // Case 2 resumes a paused game: the clock restarts from now and the screen saved
                // in MODE_PLAY comes back.
                elapsedMs = System.currentTimeMillis();

                GameScreen.display.stop();

                if (deviceModel.indexOf("S670") == -1) {
                    if (seed > 30L)
                        setFrameDelay(100);
                    else if (seed > 20L)
                        setFrameDelay(50);
                }

                screenState = GameScreen.MODE_PLAY;
                break;
            case 3:
                // Case 3 enters the password phase; password is reset so updateState picks the new
                // one.
                GameScreen.display.play(3);
                moveSpeed = 2;
                password = "";
                screenState = 5;
                break;
            case 4:
                // Case 4 follows the password screen. After level 9 there is no next level, so the
                // score is recorded instead.
                if (GameScreen.MODE_START == 9) {
                    GameScreen.debugMode = false;
                    recordScore(levelIndex);
                    showMainMenu();
                }
                else {
                    startLevel();
                    screenState = 5;
                }
                break;
            case 6:
                // Case 6 follows game over (phase 96).
                keyRepeat = 0;
                GameScreen.debugMode = false;
                recordScore(levelIndex);
                setFrameDelay(GameScreen.frameDelay2);
                GameScreen.display.play(0);
                showMainMenu();
                break;
            case 7:
                screenState = 5;
                break;
        }
    }

    public final void updateSlide() {

        // Five stages. Each moves dragX and dragY by its own step until the point leaves the
        // screen, then resets them to the map size and moves on. Stage 4 moves x at twice the
        // step, and the last stage opens the main menu.
        switch (dragState) {
        case 1:
            dragX -= dragOffsets[0];
            dragY -= dragOffsets[0];

            if (!(dragX < 0 || dragY < 0)) {
                return;
            }

            dragX = levelData.mapWidth;
            dragY = levelData.mapHeight;

            dragState++;

            return;

        case 2:
            dragX += dragOffsets[1];
            dragY += dragOffsets[1];

            if (!(dragX > 176 || dragY > 208)) {
                return;
            }

            dragX = levelData.mapWidth;
            dragY = levelData.mapHeight;

            dragState++;

            return;

        case 3:
            dragX += dragOffsets[2];
            dragY -= dragOffsets[2];

            if (!(dragX > 176 || dragY < 0)) {
                return;
            }

            dragX = levelData.mapWidth;
            dragY = levelData.mapHeight;

            dragState++;

            return;

        case 4:
            dragX -= dragOffsets[3] * 2;
            dragY += dragOffsets[3];

            if (!(dragX < 0 || dragY > 208)) {
                return;
            }

            dragX = levelData.mapWidth;
            dragY = levelData.mapHeight;

            dragState++;

            return;

        case 5:
            dragX -= dragOffsets[4];
            dragY += dragOffsets[4];

            if (!(dragX < 0 || dragY > 208)) {
                return;
            }

            dragX = levelData.mapWidth;
            dragY = levelData.mapHeight;

            dragState++;

            showMainMenu();

            return;
        }
    }

    private void prepareText() {

        fadeLevel = 0;

        char passwordArr[] = password.toCharArray();

        // Text starts at the right edge (x 176) and is done once fadeStep passes minus its width;
        // a 120-pixel password ends below -120.
        fadeLevel = 0 - font.charsWidth(passwordArr, 0, passwordArr.length);
        fadeStep = 176;

        // If two thirds of the flags box is taller than the font, the text sits a third of the way
        // down; otherwise it sits 3 pixels below the top. Example: height 30 gives 20 > 14, so y
        // is flags[2] + 10.
        int fixedLevelHeight = (levelData.flags[4] - (levelData.flags[4] / 3));

        if (fixedLevelHeight > font.getHeight()) {
            fadeMax = levelData.flags[2] + levelData.flags[4] / 3;
        }
        else {
            fadeMax = levelData.flags[2] + 3;
        }
    }

    private void collectGarbage() {
        // Devices whose model contains SERIES60 keep their sprites; init preloads them all there
        // and they are never freed here.
        if (deviceModel.indexOf("SERIES60") == -1) {
            sprites.freeResources();
            System.gc();
        }
    }

    public final void update() {

        try {

            // Any exception below drops back to an idle turn with a full clock.
            if (screenState == 1) {
                updateSound();
                // Keeps the highest frame rate seen on the menu; runPendingAction uses it to
                // choose the frame delay.
                if (fps > seed) seed = fps;
            } else if (screenState == 5) {
                updateState();
                flushGraphics();
            } else if (screenState == 2) {
                refreshOnPause();
            } else if (screenState == 3) {
                refreshFrame();
            } else if (screenState == 6) {
                flushGraphics();
            } else if (screenState == 8) {
                handleExit();
                flushGraphics();
            } else if (screenState == 13) {
                flushGraphics();
            } else if (screenState == 9) {
                updateSlide();
                flushGraphics();
            } else if (screenState == 15) {
                toggleBlink();
                flushGraphics();
            } else if (screenState == 16) {
                flushGraphics();
            } else if (screenState == 17) {
                // The queued screen is pushed before the action runs, so it shows during the
                // slower work of freeing sprites or building a level.
                flushGraphics();
                runPendingAction();
            } else {
                flushGraphics();
            }

        } catch (Exception e) {

            elapsedMs = System.currentTimeMillis();
            score = timer;
            hoverState = 0;
            dragging = false;
            turnState = 0;
            quitRequested = false;
        }
    }

    public final void resume() {
        if (screenState == 5) {
            // Only the board can be paused. The screen is kept in MODE_PLAY for handleHelpKey and
            // runPendingAction case 2, and hasTarget makes paintPause clear the screen.
            GameScreen.MODE_PLAY = screenState;
            screenState = 13;
            hasTarget = true;
            GameScreen.display.stop();
        }
    }

    public final void showHelp() {
        screenState = 3;

        listLayout[0] = 0;
    }

    public final void init() {

        screenState = 0;

        titleImage = cylalio.mobile.Rng.loadImage("/png/title.png");

        // Show the title for at least three seconds
        long time = System.currentTimeMillis() + 3000L;

        // Each step updates the loading bar and pushes a frame before its part of the loading.
        // Steps 80 and 90 use sprites.texts, which exist only after step 40.
        for (int i = 0; i <= 100; i += 10) {

            setLoadProgress(i);

            if (i == 10) {
                GameScreen.display.loadSounds(soundPaths);
            }
            else if (i == 20) {

                // Read user settings
                store = getStorage();

                GameScreen.display.configure(GameScreen.maxLevel);

                GameScreen.display.setEnabled(store.getBoolean("snd", true));
                cylalio.mobile.nokia.n7610.CylaLioCanvas.enabled = store.getBoolean("vab", true);

            } else if (i == 40) {

                sprites = new SpriteRenderer(this);

                sprites.loadAnimation("/png/176x208.jAni");
                levelData = new LevelData(sprites, resetNeeded);
                levelData.load();
            } else if (i == 80) {

                // font is set by render from the Graphics on its first paint.
                sprites.texts[20] = wrapText(font, sprites.texts[20], 176);

                sprites.texts[1] = wrapText(font, sprites.texts[1], 176);

                sprites.texts[2] = wrapText(font, sprites.texts[2], 176);

            }
            else if (i == 90) {

                helpLayout = computePageLayout(font, sprites.texts[1], 176, 208);

                this.listLayout = computePageLayout(font, sprites.texts[1], 176, 208);

                menuLayout = computePageLayout(font, sprites.texts[2], 176, 208);

            }
        }

        // Busy wait: the thread spins until the three seconds are up, and falls straight through
        // if loading took longer.
        while (time > System.currentTimeMillis()) {
        }

        setFrameDelay(GameScreen.frameDelay2);

        dragX = levelData.mapWidth;
        dragY = levelData.mapHeight;

        // Build labels for high scores
        buildScoreLabels();

        // Rows of the level text that fit in the box used by drawClippedList.
        colCount = levelData.timing[4] / font.getHeight();

        sprites.layerState[0][3] = levelData.spriteHeight;
        sprites.layerState[0][4] = levelData.spriteWidth;

        sprites.layerState[1][1] = levelData.walls[1];
        sprites.layerState[1][2] = levelData.walls[2];
        sprites.layerState[1][3] = levelData.walls[3];
        sprites.layerState[1][4] = levelData.walls[4];

        sprites.layerState[3][1] = levelData.enemies[1];
        sprites.layerState[3][2] = levelData.enemies[2];
        sprites.layerState[3][3] = levelData.enemies[3];
        sprites.layerState[3][4] = levelData.enemies[4];

        if (deviceModel.indexOf("SERIES60") != -1) {
            sprites.preloadAll();
        }

        showMainMenu();

        titleImage = null;
    }

    public final void showAbout() {
        screenState = 2;

        listLayout[0] = 0;
    }

    public final void showMainMenu() {

        resetState(0);
        screenState = 1;

        menuItems2 = null;

        if (menuItems2 == null) {
            menuItems2 = new Vector();
        }

        // texts[0][15] is offered only after the player left a running game with the left soft
        // key, which sets debugMode.
        if (GameScreen.debugMode) {
            menuItems2.addElement(new String(sprites.texts[0][0]));
            menuItems2.addElement(new String(sprites.texts[0][15]));
        } else {
            menuItems2.addElement(new String(sprites.texts[0][0]));
        }

        // Item order is fixed. paintLevelSelect reads the first two characters of each item as a
        // two-digit number to pick its picture, so every label must begin with two ASCII digits.
        menuItems2.addElement(new String(formatToggle(sprites.texts[0][1], GameScreen.display.isEnabled())));

        menuItems2.addElement(new String(sprites.texts[0][13]));

        menuItems2.addElement(new String(sprites.texts[0][3]));
        menuItems2.addElement(new String(sprites.texts[0][4]));
        menuItems2.addElement(new String(sprites.texts[0][5]));

        visibleRows = 208 / font.getHeight();
        itemCount = menuItems2.size();
        selectedIndex = 0;
        firstVisibleRow = 0;

        short[] palette = sprites.getRecord(9, 0, 0, 0);

        String sParam = (String) menuItems2.elementAt(0);

        if (sParam.length() >= 4) {

            char charArr[] = sParam.toCharArray();

            // Arrow positions around the screen centre (88) come from the first item's first four
            // characters, 3 pixels clear of the text. A shorter first item leaves the previous
            // values.
            selected = (88 - (font.charWidth(charArr[0]) + font.charWidth(charArr[1]) + palette[6]));
            selected -= 3;

            hintCount = 88 + (font.charWidth(charArr[2]) + font.charWidth(charArr[3]));
            hintCount += 3;

        }

        // Starts on the entry added for an interrupted game.
        if (GameScreen.debugMode) selectedIndex = 1;
    }

    public final void showCredits() {
        screenState = 6;
    }

    public final void startLevel() {
        String sTmp = null;

        GameScreen.display.stop();
        // pauseRequested is set by key 0 in play. The same level is rebuilt with a fresh board and
        // phase 99 starts at once, with no intro text, no lives reset and no level step.
        if (!pauseRequested) {
            elapsedMs = System.currentTimeMillis();
            startLives = 5;
            playerRow = 0;
            GameScreen.MODE_START++;
            resetTimer(0);
            menuItems = null;
            menuValues = null;
            // texts[17] is read before the level check below, so it needs an entry for MODE_START
            // 10 too.
            sTmp = sprites.texts[17][GameScreen.MODE_START];
            char charArr2[] = sTmp.toCharArray();
            // Centre of the palette box, shifted left by the width of the level name's first
            // character.
            cursorX = (levelData.palette[1] + levelData.palette[3]) / 2 - font.charWidth(charArr2[0]);
            menuItems = wrapText(font, sprites.texts[GameScreen.MODE_START + 7], levelData.palette[3]);
            // Compute some relevant page information
            menuValues = computePageLayout(font, menuItems, levelData.palette[3], levelData.palette[4]);
            moveSpeed = 94;
            cells = null;
            cells = sprites.createSequence(0, 0, 6, 0, 1, 0, -1, 0);

        }
        else {
            moveSpeed = 99;
        }

        // Is this level playable?
        if (GameScreen.MODE_START <= 9) {
            hoverState = 0;
            minScore = 0;
            scrollY = 0;

            board = null;

            board = new GameState[8][8];

            for (int i2 = 0; i2 < board.length; i2++) {
                for (int secondary = 0; secondary < board[0].length; secondary++) {

                    board[i2][secondary] = new GameState();
                    // Tiles start raised by the board top plus seven cell pitches, and phase 99
                    // lowers them to zero. Example: header[2] 20, header[4] 18 and targetIndex 2
                    // give 20 + 20 * 7 = 160 pixels.
                    board[i2][secondary].fallOffset = levelData.header[2] + (levelData.header[4] + targetIndex) * 7;

                }
            }

            turnState = 0;

            gameData = null;

            gameData = new GameBoard(board, null, GameScreen.MODE_START, levelData, targetIndex, cellFlags);

            gameData.fillBoard(GameScreen.MODE_START);

            vibrateOn = false;
            soundOn = false;
            pauseRequested = false;
            keyRepeat = 0;
        }
        else {
            // No more levels, record the score
            GameScreen.debugMode = false;

            recordScore(levelIndex);

            showMainMenu();
        }
        hovering = false;
        loaded = false;
        lastMove = 0;
    }

    public final void handleMenuAction(int keyCode, int actionCode) {

        if (keyCode == leftSoftKey) {
            showMainMenu();
        }
        else if (keyCode == rightSoftKey) {
            showMainMenu();
        }
        else if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(menuLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(menuLayout);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {

            showMainMenu();

        }
    }

    public final void handleLevelKey(int keyCode, int actionCode) {
        if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(menuValues);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(menuValues);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {
            moveSpeed = 97;
        }
    }

    public final void handleOptionKey(int keyCode, int actionCode) {

        if (keyCode == leftSoftKey) {
            showMainMenu();
        }
        else if (keyCode == rightSoftKey) {
            showMainMenu();
        }
        else if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(this.listLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(this.listLayout);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {

            showMainMenu();

        }
    }

    public final void handleMainMenuKey(int keyCode, int actionCode) {

        String sParam = null;
        // Cheat digits are collected only while none of the three codes is active, and before the
        // key is handled as a menu key.
        if (!paused && !running2 && !code1476Entered) {
            appendDigit(keyCode);
            if (title.indexOf("1478") != -1) {
                paused = true;
            }
            else if (title.indexOf("1479") != -1) {
                running2 = true;
            }
            else if (title.indexOf("1476") != -1) {
                code1476Entered = true;
            }
        }
        try {

            // This menu moves with left and right (4 and 6) and scrolls so the selection stays
            // inside visibleRows.
            if ((keyCode == Canvas.KEY_NUM4) || (actionCode == Canvas.LEFT)) {

                // Move up.
                if (selectedIndex > 0) {
                    selectedIndex--;
                }

                // Scroll up.
                if ((selectedIndex <= firstVisibleRow - 1)
                    && (firstVisibleRow > 0)) {
                    firstVisibleRow--;
                }

            } else if ((keyCode == Canvas.KEY_NUM6) || (actionCode == Canvas.RIGHT)) {
                // Move down.
                if (selectedIndex < (itemCount - 1)) {
                    selectedIndex++;
                }

                // Scroll down.
                if ((selectedIndex >= ((firstVisibleRow + visibleRows) - 1))
                    && (firstVisibleRow < (itemCount - visibleRows))) {
                    firstVisibleRow++;
                }

            } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE) || (keyCode == leftSoftKey)) {

                sParam = (String) menuItems2.elementAt(selectedIndex);

                if (sParam.equals(sprites.texts[0][5])) {

                    exit();

                }
                else if (sParam.equals(sprites.texts[0][4])) {

                    showHelp();

                }
                else if (sParam.equals(sprites.texts[0][3])) {

                    showAbout();

                }
                else if (sParam.equals(sprites.texts[0][0])) {

                    menuState = 1;
                    screenState = 17;

                }
                else if (sParam.equals(sprites.texts[0][17])) {

                    menuState = 1;
                    screenState = 17;

                }
                else if (sParam.equals(sprites.texts[0][15])) {

                    menuState = 2;
                    screenState = 17;

                }

                else if (sParam.equals(sprites.texts[0][20])) {

                    screenState = 15;

                }

                else if (sParam.substring(0, sprites.texts[0][1].length()).equals(sprites.texts[0][1])) {

                    // Matched by prefix because the item ends with the on/off text from
                    // formatToggle. substring throws for an item shorter than the label, and the
                    // Throwable catch below absorbs it.
                    GameScreen.display.setEnabled(!GameScreen.display.isEnabled());
                    store.setBoolean("snd", GameScreen.display.isEnabled());

                    menuItems2.setElementAt(new String(
                            formatToggle(sprites.texts[0][1],
                            GameScreen.display.isEnabled())), selectedIndex);

                    if (GameScreen.display.isEnabled()) {
                        GameScreen.display.play(0);
                    }

                }
                else if (sParam.substring(0, sprites.texts[0][2].length()).equals(sprites.texts[0][2])) {

                    cylalio.mobile.nokia.n7610.CylaLioCanvas.enabled = !cylalio.mobile.nokia.n7610.CylaLioCanvas.enabled;
                    store.setBoolean("vab", cylalio.mobile.nokia.n7610.CylaLioCanvas.enabled);

                    menuItems2.setElementAt(new String(
                            formatToggle(sprites.texts[0][2],
                            cylalio.mobile.nokia.n7610.CylaLioCanvas.enabled)), selectedIndex);

                }
                else if (sParam.equals(sprites.texts[7][0])) {

                    screenState = 8;

                }

                else if (sParam.equals(sprites.texts[0][13])) {

                    showCredits();

                }
            }

        } // Do not allow any exceptions to leave this method.
        catch (Throwable t) {
        }
    }

    public final void keyPressed(int keyCode) {

        // getGameAction throws IllegalArgumentException for an invalid key code; actionCode then
        // stays 0 and only the key code counts.
        int actionCode = 0;

        try {
            // Retrieve the action associated with the key.
            actionCode = getGameAction(keyCode);

        } // Do not allow any exceptions to leave this method.
        catch (Exception e) {
        }

        try {
            if (screenState == 1) {
                handleMainMenuKey(keyCode, actionCode);
            } else if (screenState == 2) {
                handleOptionKey(keyCode, actionCode);
            } else if (screenState == 3) {
                handleMenuAction(keyCode, actionCode);
            } else if (screenState == 6) {
                handleScoreKey(keyCode, actionCode);
            } else if (screenState == 8) {
                if (!ended) handleFireKey(keyCode, actionCode);
            } else if (screenState == 5) {
                if (!ended) handleGameKey(keyCode, actionCode);
            } else if (screenState == 13) {
                handleHelpKey(keyCode, actionCode);
            } else if (screenState == 14) {
                handleSelectKey(keyCode, actionCode);
            } else if (screenState == 16) {
                handleAboutKey(keyCode, actionCode);
            }

        } catch (Exception e) {

            elapsedMs = System.currentTimeMillis();
            score = timer;
            hoverState = 0;
            dragging = false;
            turnState = 0;
            quitRequested = false;
        }
    }

    public final void handleScoreKey(int keyCode, int actionCode) {

        if (keyCode == leftSoftKey) {
            showMainMenu();
        }
        else if (keyCode == rightSoftKey) {
            showMainMenu();
        }
        else if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(textLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(textLayout);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {

            showMainMenu();

        }
    }

    public final void keyReleased(int keyCode) {

        try {
            // Retrieve the action associated with the key.
            getGameAction(keyCode);
        } // Do not allow any exceptions to leave this method.
        catch (Exception e) {
        }
    }

    public final void handleGameKey(int keyCode, int actionCode) {

        switch (moveSpeed) {

        case 0:

            if (keyCode == leftSoftKey) {
                GameScreen.MODE_PLAY = screenState;
                GameScreen.debugMode = true;
                GameScreen.display.stop();
                menuState = 0;
                screenState = 17;
            } else if (keyCode == rightSoftKey) {
                GameScreen.MODE_PLAY = screenState;
                screenState = 13;
                GameScreen.display.stop();
            }

            if (hoverState == 0) {

                if (!loaded && (lastMove == 0)) {

                    // Key 0 restarts the level at the cost of a life, needing at least one left;
                    // with either cheat active no life is taken. It goes through phase 98, whose
                    // end calls startLevel because pauseRequested is set.
                    if (keyCode == Canvas.KEY_NUM0 && (startLives >= 1)) {

                        resetState(0);

                        sprites.gridMode = false;

                        pauseRequested = true;

                        if (!paused && !running2) {
                            startLives--;
                        }

                        moveSpeed = 98;

                    } else if (((actionCode == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6)) && !forceInput) {

                        // The cursor stays inside the 8 by 8 board; scrollY is the column and
                        // minScore the row.
                        if (scrollY < 7) {
                            scrollY++;
                        }

                    } else if (((actionCode == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4)) && !forceInput) {

                        if (scrollY > 0) {
                            scrollY--;
                        }

                    } else if (((actionCode == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) && !forceInput) {

                        if (minScore > 0) {
                            minScore--;
                        }

                    } else if (((actionCode == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) && !forceInput) {

                        if (minScore < 7) {
                            minScore++;
                        }

                    } else if (actionCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 && !forceInput) {
                        // && binds tighter than ||, so the FIRE action is taken even while
                        // forceInput is set; only key 5 is blocked.
                        dragging = false;
                        hoverState = 1;
                        hoverIndex = -1;
                    }

                }

                // Key 9 toggles the tile-count overlay (loaded), during which the clock does not
                // tick. Closing it restarts the one-second tick from now. difficulty 2 paints the
                // overlay once; 0 returns to normal board painting.
                if (keyCode == Canvas.KEY_NUM9 && (lastMove == 0)) {

                    if (returnToGame) {
                        screenState = 17;
                        menuState = 7;
                    }

                    resetState(0);

                    if (loaded) {
                        elapsedMs = System.currentTimeMillis();
                        dragging = false;
                        loaded = false;
                        difficulty = 0;
                    }
                    else {
                        loaded = true;
                        difficulty = 2;
                    }

                } else if ((keyCode == Canvas.KEY_NUM7) && !loaded) {

                    if (returnToGame) {
                        screenState = 17;
                        menuState = 7;
                    }

                    resetState(0);

                    // Key 7 cycles the text overlay: 1 shows the scrollable level text from the
                    // top, 2 a fixed picture, then it closes.
                    if (lastMove == 0) {
                        rowCount = 0;
                        lastMove = 1;
                        difficulty = 2;
                    }
                    else if (lastMove == 1) {
                        lastMove = 2;
                        difficulty = 2;
                    }
                    else if (lastMove == 2) {
                        elapsedMs = System.currentTimeMillis();
                        lastMove = 0;
                        difficulty = 0;
                    }

                }

                // While the text overlay is open, up and down scroll it instead of moving the
                // cursor.
                if (lastMove == 1) {
                    handleScrollKey(keyCode, actionCode);
                    return;
                }

            }

            else if (hoverState == 1) {
                // Choose the swap direction for the selected tile
                hoverState = 2;
                // Any key moves on to the swap; a key that is not a direction leaves hoverIndex at
                // -1 for gameData.swapTiles.
                if ((actionCode == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6)) {
                    sprites.layerState[2][0] = 1;
                    hoverIndex = stateC;

                } else if ((actionCode == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4)) {
                    sprites.layerState[2][0] = 1;
                    hoverIndex = stateB;

                } else if ((actionCode == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
                    sprites.layerState[2][0] = 1;
                    hoverIndex = stateD;

                } else if ((actionCode == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
                    sprites.layerState[2][0] = 1;
                    hoverIndex = stateA;

                }
            }

            break;

        case 1:
            musicOn = true;
            break;

        case 2:
            if ((actionCode == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5)) {
                hovering = true;
            }
            break;

        case 94:
            handleLevelKey(keyCode, actionCode);
            break;

        case 96:
            musicOn = true;
            break;
        }
    }

    public final void handleFireKey(int keyCode, int actionCode) {

        if ((actionCode == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5)) {

            animating = true;

        }
    }

    public final void handleHelpKey(int keyCode, int actionCode) {
        // Leaving pause restarts the one-second tick from now, so paused time is not charged.
        if (keyCode == rightSoftKey) {
            resetState(0);
            hasTarget = false;
            elapsedMs = System.currentTimeMillis();
            screenState = GameScreen.MODE_PLAY;
        }
    }

    public final void handleSelectKey(int keyCode, int actionCode) {

        if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {
            // Move up.
            if (selectedIndex > 0) {
                selectedIndex--;
            }
            // Scroll up.
            if ((selectedIndex <= firstVisibleRow - 1)
                && (firstVisibleRow > 0)) {
                firstVisibleRow--;
            }

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {
            // Move down.
            if (selectedIndex < (itemCount - 1)) {
                selectedIndex++;
            }
            // Scroll down.
            if ((selectedIndex >= ((firstVisibleRow + visibleRows) - 1))
                && (firstVisibleRow < (itemCount - visibleRows))) {
                firstVisibleRow++;
            }

        } else if (keyCode == rightSoftKey) {

            showMainMenu();

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE) || (keyCode == leftSoftKey)) {

            String sParam = (String) menuItems2.elementAt(selectedIndex);

            if (sParam.equals(sprites.texts[7][2])) {

                // MODE_START is set one below the chosen level because startLevel increments it.
                GameScreen.MODE_START = -1;

            } else if (sParam.equals(sprites.texts[7][3])) {

                GameScreen.MODE_START = 0;

            }

            if (sParam.equals(sprites.texts[7][4])) {

                GameScreen.MODE_START = 1;

            } else if (sParam.equals(sprites.texts[7][5])) {

                GameScreen.MODE_START = 2;

            }

            startLevel();

            screenState = 5;

        }
    }

    private void handleScrollKey(int keyCode, int actionCode) {

        if ((actionCode == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
            difficulty = 2;
            if (rowCount > 0) {
                rowCount--;
            }
        } else if ((actionCode == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
            difficulty = 2;
            // rowCount stops where the last colCount rows are on screen.
            if ((rowCount + colCount) < menuItems.length) {
                rowCount++;
            }
        }
    }

    public final void handleAboutKey(int keyCode, int actionCode) {

        if (keyCode == leftSoftKey) {
            screenState = 15;
        }
        else if (keyCode == rightSoftKey) {
            screenState = 15;
        }
        else if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(this.listLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(this.listLayout);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {

            screenState = 15;

        }
    }

    public final void paintMainMenu(Graphics graphics) {
        drawSelectableList(graphics, sprites.texts[2], menuLayout, false);
    }

    public final void render(Graphics graphics) {

        try {
            if (font == null) {
                font = graphics.getFont();
            }
            if (screenState == 0) {
                paintSplash(graphics);

            } else if (screenState == 1) {
                if (!locked) {
                    paintLevelSelect(graphics);
                }
                else {
                    paintScoreText(graphics);
                }
            } else if (screenState == 5) {
                paintBoard(graphics);
            } else if (screenState == 2) {
                paintLevelMenu(graphics);
            } else if (screenState == 6) {

                paintScores(graphics);
            } else if (screenState == 3) {

                paintMainMenu(graphics);
            } else if (screenState == 13) {

                paintPause(graphics);
            } else if (screenState == 8) {

                paintOverlay(graphics);
            } else if (screenState == 14) {

                if (deviceModel.indexOf("SERIES40") == -1) {
                    paintLevelSelect(graphics);
                } else {
                    paintScoreText(graphics);
                }

            } else if (screenState == 9) {

                paintTransition(graphics);
            } else if (screenState == 15) {
                paintHud(graphics);
            } else if (screenState == 16) {
                paintCredits(graphics);
            } else if (screenState == 17) {
                paintCountdown(graphics);
            }
        } catch (Exception e) {
            // An exception while painting frees the sprite resources and skips the rest of the
            // frame.
            sprites.freeResources();
            System.gc();
        }
    }

    public final void paintLevelMenu(Graphics graphics) {
        drawSelectableList(graphics, sprites.texts[1], listLayout, false);
    }

    public final void paintLevelSelect(Graphics graphics) {
        String sParam = null;

        sprites.draw(graphics, null, 0, 0, 0, 0, 0);

        sprites.draw(graphics, null, 0, 0, 0, 1, 0);

        // The first two characters of the selected item pick its caption frame
        sParam = (String) menuItems2.elementAt(selectedIndex);

        // Subtracting '0' turns the first two characters into digits, so "02" gives case 2; the
        // item needs at least two characters.
        byte arr[] = sParam.getBytes();

        arr[0] -= 48;
        arr[1] -= 48;

        switch ((int) (arr[0] * 10 + arr[1])) {

            case 1:
                sprites.draw(graphics, null, 0, 0, 0, 1, 1);
                break;
            case 2:
                // The sound item shows picture 7 when it carries the off label, 6 otherwise.
                if (sParam.indexOf(sprites.texts[0][7]) != -1)
                    sprites.draw(graphics, null, 0, 0, 0, 1, 7);
                else
                    sprites.draw(graphics, null, 0, 0, 0, 1, 6);
                break;

            case 4:
                sprites.draw(graphics, null, 0, 0, 0, 1, 4);
                break;

            case 5:
                sprites.draw(graphics, null, 0, 0, 0, 1, 5);
                break;

            case 6:
                sprites.draw(graphics, null, 0, 0, 0, 1, 3);
                break;

            case 14:
                sprites.draw(graphics, null, 0, 0, 0, 1, 8);
                break;

            case 16:
                sprites.draw(graphics, null, 0, 0, 0, 1, 2);
                break;
        }
    }

    public final void paintScoreText(Graphics graphics) {
        int startX = 0;

        String sParam = null;

        sprites.draw(graphics, null, 0, 0, 0, 0, 0);

        if (deviceModel.indexOf("G7") == -1) {
            sprites.drawPart(graphics, null, selected, 104, 9, 0, 0, 0);
            sprites.drawPart(graphics, null, hintCount, 104, 9, 0, 0, 1);
        }
        else
        {
            sprites.drawPart(graphics, null, selected, 119, 9, 0, 0, 0);
            sprites.drawPart(graphics, null, hintCount, 119, 9, 0, 0, 1);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffff00);

        // Centre the selected item's text
        sParam = (String) menuItems2.elementAt(selectedIndex);

        char charArr[] = sParam.toCharArray();

        int len = sParam.length();

        if (len == 4) {
            if (sParam.indexOf(" ") != -1)
                startX = 88 - (font.charWidth(charArr[0]) + font.charWidth(charArr[1]) / 2 + 2);
            else
                startX = 88 - (font.charWidth(charArr[0]) + font.charWidth(charArr[1]) - 1);
        }
        else if (len == 3) {
            startX = 88 - (font.charWidth(charArr[0]) + font.charWidth(charArr[1]) / 2);
        }
        else if (len == 2) {
            startX = 88 - (font.charWidth(charArr[0]));
        }

        len = sParam.length();

        if (deviceModel.indexOf("G7") == -1)
            graphics.drawString(sParam, startX, 104, Graphics.LEFT
                    | Graphics.TOP);
        else
            graphics.drawString(sParam, startX, 119, Graphics.LEFT
                    | Graphics.TOP);
    }

    public final void paintScores(Graphics graphics) {

        // textLayout is null at first and after recordScore, so labels are rebuilt only when
        // scores may have changed.
        if (textLayout == null) {
            buildScoreLabels();
        }

        drawMenuListLeft(graphics, menuLabels, textLayout, false);
    }

    public final void paintHud(Graphics graphics) {

        drawBackground(graphics);

        graphics.setClip(0, 0, 176, 208);

        graphics.setColor(0x000000);

        graphics.drawString(message, 0, 0, Graphics.LEFT | Graphics.TOP);

        // The entry being edited blinks
        if (animState == 0 && !pulsing) {
            graphics.drawString("" + combo, cursorY, 0, Graphics.LEFT
                    | Graphics.TOP);
        }
        else if (animState != 0) {
            graphics.drawString("" + combo, cursorY, 0, Graphics.LEFT
                    | Graphics.TOP);
        }

        graphics.drawString(statusText, 0, moves, Graphics.LEFT
                | Graphics.TOP);

        if (animState == 1 && !pulsing) {
            graphics.drawString("" + bonusCount, undoCount, moves, Graphics.LEFT
                    | Graphics.TOP);
        }
        else if (animState != 1) {
            graphics.drawString("" + bonusCount, undoCount, moves, Graphics.LEFT
                    | Graphics.TOP);
        }

        // Entries 2 to 5 turn yellow when selected. Rows sit moves pixels apart, from 208 - 4 *
        // moves down to 208 - moves.
        if (animState == 2) {
            graphics.setColor(0xffff00);
        }

        graphics.drawString(sprites.texts[19][3], level, 208 - (moves * 4), Graphics.LEFT
                | Graphics.TOP);

        if (animState != 3) {
            graphics.setColor(0x000000);
        }
        else {
            graphics.setColor(0xffff00);
        }

        graphics.drawString(sprites.texts[19][4], level, 208 - (moves * 3), Graphics.LEFT
                | Graphics.TOP);

        if (animState != 4) {
            graphics.setColor(0x000000);
        }
        else {
            graphics.setColor(0xffff00);
        }

        graphics.drawString(sprites.texts[19][5], level, 208 - (moves * 2), Graphics.LEFT
                | Graphics.TOP);

        if (animState != 5) {
            graphics.setColor(0x000000);
        }
        else {
            graphics.setColor(0xffff00);
        }

        graphics.drawString(sprites.texts[19][6], level, 208 - (moves), Graphics.LEFT
                | Graphics.TOP);
    }

    public final void paintCredits(Graphics graphics) {

        drawSelectableList(graphics, sprites.texts[20], helpLayout, false);
    }

    public final void paintBoard(Graphics graphics)
    {

        int touchedGem = 0;
        int moving = 0;

        int row = 0, column = 0, x = 0, y = 0;

        int v1 = 0;
        int v2 = 0;

        // moveSpeed is the board phase shared with updateState and handleGameKey: 0 play, 1 wait
        // after the level-clear sound, 2 password text, 94 level intro text, 95 swap animation, 96
        // game over, 97 intro sequence, 98 level clear, 99 tiles dropping in. Painting moves
        // several phases on by itself, so the switches must stay in step.
        switch (moveSpeed) {

            case 0:

                // difficulty 0 repaints the board each frame. 2 paints the overlay once and
                // becomes 99. 1 and 99 paint nothing, which leaves the overlay on screen.
                if (difficulty == 0) {

                    // header[1] and header[2] are the board's top-left, header[3] and header[4]
                    // the tile size, and targetIndex the gap. Example: header[1] 4, header[3] 20
                    // and targetIndex 1 put column 3 at x = 4 + 21 * 3 = 67.
                    x = levelData.header[1] + ((levelData.header[3] + targetIndex) * scrollY);
                    y = levelData.header[2] + ((levelData.header[4] + targetIndex) * minScore);

                    // Cursor position of the previous frame
                    int x1 = levelData.header[1] + ((levelData.header[3] + targetIndex) * scrollSpeed);
                    int y1 = levelData.header[2] + ((levelData.header[4] + targetIndex) * bonus);

                    // scrollSpeed and bonus hold the cursor of the previous frame. When the cursor
                    // moved, the old cell is painted once more in its old place before they are
                    // updated.
                    if (sprites.layerState[2][0] == 0) {

                        if (sprites.layerState[0][0] == 1) {

                            sprites.layerState[0][1] = x1;
                            sprites.layerState[0][2] = y1;

                            if (scrollSpeed != scrollY || minScore != bonus) {
                                paintBackground(graphics);
                                sprites.draw(graphics, null, x1, y1, 2, board[bonus][scrollSpeed].kind, 0);
                            }

                            scrollSpeed = scrollY;
                            bonus = minScore;

                            sprites.layerState[0][1] = x;
                            sprites.layerState[0][2] = y;

                            paintBackground(graphics);

                            if (!dragging) {
                                sprites.draw(graphics, null, x, y, 2, board[minScore][scrollY].kind, 0);
                            }

                        }
                        else {
                            paintBackground(graphics);
                        }

                    }
                    if (sprites.layerState[0][0] != 1) {

                        sprites.gridMode = true;
                        won = false;

                        for (column = 0; column < board[0].length; column++) {
                            for (row = 0; row < board.length; row++) {

                                board[row][column].swapOffset = 0;
                                x = levelData.header[1] + (levelData.header[3] + targetIndex) * column;

                                // A tile falls by fallSpeed per frame until it has covered
                                // dropCount rows (tiles still in their cell) or columnCounts rows
                                // (tiles with a target).
                                if (board[row][column].present && (board[row][column].dropCount > 0) && vibrateOn && !board[row][column].settled) {

                                    hoverState = 99; // Prevent further swapping while board is animating
                                    turnState = 1;
                                    board[row][column].fallOffset += board[row][column].fallSpeed;
                                    moving = 1;

                                    if (board[row][column].targetY == 999) {
                                        if (board[row][column].fallOffset >= (levelData.header[4] * board[row][column].dropCount)) {
                                            board[row][column].settled = true;
                                            touchedGem = 1;
                                        }
                                    }
                                    else {
                                        y = levelData.header[2] + (levelData.header[4] * row) + board[row][column].fallOffset;
                                        if (board[row][column].fallOffset >= (levelData.header[4] * gameData.columnCounts[column])) {
                                            board[row][column].settled = true;
                                            touchedGem = 1;
                                        }
                                    }
                                }

                                // The column is collapsed once the tile whose dropCount equals the
                                // column's count has landed. soundOn then lets the turn advance
                                // below.
                                if (vibrateOn && touchedGem == 1 && board[row][column].dropCount != 0 && board[row][column].settled &&
                                        board[row][column].dropCount == gameData.columnCounts[column]) {

                                    collapseColumn(column);
                                    soundOn = true;
                                }

                                if (board[row][column].targetY != 999 && board[row][column].present) {
                                    if (board[row][column].targetY != 999) {
                                        y = board[row][column].targetY + board[row][column].fallOffset;
                                    }
                                }
                                else {
                                    y = levelData.header[2] + (levelData.header[4] + targetIndex) * row + board[row][column].fallOffset;
                                }

                                if (board[row][column].kind != 99) {

                                    if (board[row][column].targetY == 999) {

                                        if (hoverState == 0) {

                                            if (dragging) {
                                                // The selected tile blinks while dragging
                                                if ((column != scrollY) || (row != minScore)) {
                                                    sprites.draw(graphics, null, x, y, 2, board[row][column].kind, 0);
                                                }
                                            } else {
                                                sprites.draw(graphics, null, x, y, 2, board[row][column].kind, 0);
                                            }

                                        } else {
                                            sprites.draw(graphics, null, x, y, 2, board[row][column].kind, 0);
                                        }

                                    } else if (board[row][column].present) {
                                        sprites.draw(graphics, null, x, y, 2, board[row][column].kind, 0);
                                    }

                                    // A matched tile (present false) blinks for two frames. The
                                    // first draws picture 0 and marks it. The second draws picture
                                    // 1, calls gameData.randomizeCell for the cell and sets
                                    // vibrateOn so the refill can fall. won stays true during
                                    // both.
                                    if (!board[row][column].present) {

                                        sprites.gridMode = false;

                                        if (!board[row][column].marked) {

                                            sprites.draw(graphics, null, x, y, 2, 15, 0);

                                            board[row][column].marked = true;
                                            won = true;

                                        } else {
                                            won = true;
                                            sprites.draw(graphics, null, x, y, 2, 15, 1);
                                            board[row][column].marked = false;

                                            v1 = 1;
                                            v2 = 1;

                                            board[row][column].present = true;

                                            gameData.randomizeCell(column, row);
                                        }
                                    }
                                }
                            }
                        }

                        sprites.gridMode = false;

                    }

                    x = levelData.header[1] + (levelData.header[3] + targetIndex) * scrollY;
                    y = levelData.header[2] + (levelData.header[4] + targetIndex) * minScore;

                    sprites.draw(graphics, null, x, y, 7, 0, 0);

                    paintScorePopups(graphics);

                    paintStatus(graphics);

                    if (v1 == 1) {
                        vibrateOn = true;
                    }

                    // All tiles have settled
                    if (vibrateOn && (moving == 0) && (v2 == 0) && (turnState == 1) && soundOn) {
                        turnState = 2;

                        vibrateOn = false;
                    }

                    if (hoverState == 0 && sprites.layerState[0][0] != 1) {
                        sprites.layerState[0][0] = 1;
                    }

                    if (loaded || lastMove > 0) {
                        difficulty = 1;
                    }
                } else if (difficulty == 2) {
                    paintSelection(graphics);
                    difficulty = 99;
                }

                forceInput = false;

                break;

            case 1:

                paintBackground(graphics);
                sprites.draw(graphics, null, 0, 0, 1, 0, 0);
                sprites.draw(graphics, null, 0, 0, 10, 0, 0);
                paintStatus(graphics);

                forceInput = false;

                break;

            case 2:

                paintLevelHeader(graphics);

                forceInput = false;

                break;

            case 94:

                if (menuItems != null) {
                    sprites.gridMode = false;

                    paintBackground(graphics);
                    sprites.draw(graphics, null, 0, 0, 1, 0, 1);
                    drawHeaderText(graphics, menuItems, menuValues, false);
                    paintStatus(graphics);
                }
                break;

            case 95:

                paintSwap(graphics);

                break;

            case 96:

                sprites.layerState[5][0] = 0;
                paintGrid(graphics, true);
                paintStatus(graphics);

                sprites.draw(graphics, null, 0, 0, 8, 0, 0);

                forceInput = false;

                break;

            case 97:

                paintBackground(graphics);

                sprites.drawSequence(graphics, cells);

                paintStatus(graphics);

                // When the intro sequence ends, the level text is laid out again for the timing
                // box used by drawClippedList, and the tiles drop in.
                if (SpriteRenderer.isSequenceDone(cells)) {
                    moveSpeed = 99;

                    menuItems = wrapText(font, sprites.texts[GameScreen.MODE_START + 7], levelData.timing[3]);
                    menuValues = computePageLayout(font, menuItems, levelData.timing[3], levelData.timing[4]);

                }

                break;

            case 98:

                paintGrid(graphics, false);

                if (sprites.layerState[5][0] == 0) {
                    paintStatus(graphics);
                }
                else
                    paintLives(graphics);

                if (paintNeeded) sprites.layerState[5][0] = 1;

                // playerCol counts level-clear frames up to startDelay. A key-0 restart then
                // rebuilds the level; otherwise sound 2 plays and phase 1 waits for it.
                if (playerCol == startDelay) {
                    playerCol = 0;
                    if (pauseRequested)
                        startLevel();
                    else {

                        GameScreen.display.play(2);
                        moveSpeed = 1;
                    }
                    sprites.layerState[5][0] = 0;
                }
                else playerCol++;

                break;

            case 99:
                {
                    // Tiles drop into place at the start of a level
                    int done = 0;

                    paintBackground(graphics);

                    sprites.gridMode = true;

                    for (row = 0; row < board.length; row++) {
                        for (column = 0; column < board[0].length; column++) {
                            x = levelData.header[1] + (levelData.header[3] + targetIndex) * column;
                            y = levelData.header[2] + (levelData.header[4] + targetIndex) * row - board[row][column].fallOffset;

                            sprites.draw(graphics, null, x, y, 2, board[row][column].kind, 0);

                            // The drop-in phase ends on the first frame in which any tile's offset
                            // passes zero.
                            if (board[row][column].fallOffset > 0) {
                                board[row][column].fallOffset -= board[row][column].fallSpeed;
                                if (board[row][column].fallOffset < 0) {
                                    board[row][column].fallOffset = 0;
                                    done = 1;
                                }
                            }
                        }
                    }

                    sprites.gridMode = false;

                    if (sprites.layerState[5][0] == 0) {
                        paintStatus(graphics);
                    }
                    else
                        paintLives(graphics);

                    if (paintNeeded) sprites.layerState[5][0] = 1;

                    if (done == 1) {
                        moveSpeed = 0;
                        sprites.layerState[5][0] = 0;
                        elapsedMs = System.currentTimeMillis();
                    }
                    break;
                }

            default:
                break;
        }

        graphics.setClip(0, 0, 176, 208);

        graphics.setColor(0xff0000);
    }

    public final void paintOverlay(Graphics graphics) {
        sprites.drawPart(graphics, null, 0, 0, 0, 0, 0, 0);
        sprites.drawPart(graphics, null, 0, 0, 0, 0, 0, 2);
        sprites.drawPart(graphics, null, 0, 0, 0, 0, 0, 3);

        graphics.setClip(0, 0, 176, 208);
    }

    public final void paintPause(Graphics graphics) {

        if (hasTarget) { // Clear the screen when we've just come from a game level
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 176, 208);
        }
        sprites.draw(graphics, null, 0, 0, 5, 0, 0);
    }

    public final void paintSplash(Graphics graphics) {

        if (titleImage != null) {
            graphics.setColor(0x000000);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);

            graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER
                    | Graphics.VCENTER);

            // The title image is drawn only once
            titleImage = null;
        }

        // Loading bar
        graphics.setColor(0x000000);
        graphics.fillRect(0, 203, 176, 5);

        graphics.setColor(0xff0000);
        // Bar width follows loadProgress: 50 gives 176 * 50 / 100 - 2 = 86 pixels, and at 0 the
        // width is negative so nothing is filled.
        graphics.fillRect(1, 204, 176 * loadProgress / 100 - 2, 3);
    }

    public final void setLoadProgress(int v) {
        loadProgress = v;
        flushGraphics();
    }

    public final void paintBackground(Graphics graphics) {

        sprites.draw(graphics, null, 0, 0, 1, 0, 0);
    }

    public final void paintGrid(Graphics graphics, boolean autoCursor) {

        int row = 0, col = 0, x = 0, y = 0;

        paintBackground(graphics);

        for (row = 0; row < board.length; row++) {
            for (col = 0; col < board[0].length; col++) {
                x = levelData.header[1] + (levelData.header[3] + targetIndex) * col;

                y = levelData.header[2] + (levelData.header[4] + targetIndex) * row;

                // A cell marked on the previous frame is drawn with picture 1 and removed. In
                // phase 98 the cell picked by updateState is then marked with picture 0.
                if (board[row][col].marked) {
                    sprites.draw(graphics, null, x, y, 2, 15, 1);
                    board[row][col].marked = false;
                    board[row][col].present = false;
                }

                if (board[row][col].present) {
                    sprites.draw(graphics, null, x, y, 2, board[row][col].kind, 0);
                }

                if (!autoCursor && (pieceCount == col && stepCount == row)) {
                    board[row][col].marked = true;
                    sprites.draw(graphics, null, x, y, 2, 15, 0);
                }
            }
        }
    }

    public final void paintStatus(Graphics graphics) {

        paintScoreDigits(graphics);
        paintTimerBar(graphics);

        if (GameScreen.MODE_START < 9) {
            sprites.draw(graphics, null, levelData.startX, levelData.startY, 3, 0, 0);
            sprites.draw(graphics, null, levelData.endX, levelData.endY, 3, 0, GameScreen.MODE_START + 1);
        }
        else {
            sprites.draw(graphics, null, levelData.startX, levelData.startY, 3, 0, 1);
            sprites.draw(graphics, null, levelData.endX, levelData.endY, 3, 0, 0);
        }

        paintSelection(graphics);

        paintLives(graphics);
    }

    public final void paintScorePopups(Graphics graphics) {

        int x = 0, y = 0, yOff = 0;

        String sTmp = null;

        for (int idx = 0; idx < gameData.scoreCount; idx++) {
            if (gameData.effects[idx].ttl > 0) {

                x = levelData.header[1] + (levelData.header[3] + targetIndex) * gameData.effects[idx].column;
                y = levelData.header[2] + (levelData.header[4] + targetIndex) * gameData.effects[idx].row;

                yOff = y + gameData.effects[idx].offsetY;

                // Popups sit at their cell and rise by speed each frame; frame 10 is drawn one
                // digit width before the number.
                sprites.draw(graphics, null, x - levelData.frame, yOff, 13, 0, 10);

                byte[] arr = (sTmp = ("" + gameData.effects[idx].points)).getBytes();

                for (int idx2 = 0; idx2 < arr.length; idx2++) {

                    // points must not be negative, since each character minus '0' is used as a
                    // digit picture.
                    arr[idx2] -= 48;
                    sprites.draw(graphics, null, x + (levelData.frame * idx2), yOff, 13, 0, arr[idx2]);
                }

                gameData.effects[idx].offsetY -= gameData.effects[idx].speed;
                gameData.effects[idx].ttl--;

                // Points are credited once, when ttl reaches 4. Kind 14 gives back a life up to 5;
                // kind 13 starts the bonus clock.
                if (gameData.effects[idx].ttl == 4) {

                    // The score grows only while below 99999, but one addition can still pass it,
                    // and paintScoreDigits then shows the last five digits.
                    if (levelIndex < 99999) levelIndex += gameData.effects[idx].points;

                    if ((gameData.effects[idx].kind == 14) && (startLives < 5)) startLives++;

                    if (gameData.effects[idx].kind == 13) {
                        resetTimer(1);
                        playerRow = 1;
                    }
                    if (!GameScreen.display.isPlaying() && !audioReady) {
                        GameScreen.display.play(5);
                    }
                }
            }
        }
    }

    public final void paintTransition(Graphics graphics) {

        graphics.setClip(0, 0, 176, 280);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 280);
        sprites.draw(graphics, null, 0, 0, 0, 0, 0);
        int x = dragX - levelData.mapWidth;
        int y = dragY - levelData.mapHeight;

        for (int i2 = 5; i2 >= 1; i2--) {
            // Earlier stages are gone; the current stage is drawn at its moving offset and later
            // stages at rest.
            if (i2 >= dragState) {
                if (i2 == dragState) {
                    sprites.drawPart(graphics, null, x, y, 11, 0, i2, 0);
                } else {
                    sprites.drawPart(graphics, null, 0, 0, 11, 0, i2, 0);
                }
            }
        }
    }

    private void paintCountdown(Graphics graphics) {

        sprites.draw(graphics, null, 0, 0, 19, 0, 0);
    }

    public final void paintLives(Graphics graphics) {

        for (int i2 = 0; i2 < startLives; i2++) {
            // levelData.pathX and pathY need an entry for each life, up to 5.
            sprites.draw(graphics, null, levelData.pathX[i2], levelData.pathY[i2], 17, 0, 0);
        }
    }

    private void paintSwap(Graphics graphics) {

        int x = 0;
        int y = 0;

        boolean advance = false;
        boolean drawn = false;

        if (sprites.layerState[2][0] == 0) {
            paintBackground(graphics);
        }
        else {
            // Cursor cell captured in updateState; layerState[2] gets a rectangle covering both
            // cells of the swap.
            x = levelData.header[1] + (levelData.header[3] + targetIndex) * scrollX;
            y = levelData.header[2] + (levelData.header[4] + targetIndex) * maxScore;

            if (pulseTime == 0) {
                // Swap up
                sprites.layerState[2][1] = x;
                sprites.layerState[2][2] = y - levelData.spriteWidth;
                sprites.layerState[2][3] = levelData.spriteHeight;
                sprites.layerState[2][4] = levelData.spriteWidth * 2;

            } else if (pulseTime == 1) {
                // Swap down
                sprites.layerState[2][1] = x;
                sprites.layerState[2][2] = y;
                sprites.layerState[2][3] = levelData.spriteHeight;
                sprites.layerState[2][4] = levelData.spriteWidth * 2;

            } else if (pulseTime == 2) {
                // Swap left
                sprites.layerState[2][1] = (x - levelData.spriteHeight);
                sprites.layerState[2][2] = y;
                sprites.layerState[2][3] = levelData.spriteHeight * 2;
                sprites.layerState[2][4] = levelData.spriteWidth;

            } else if (pulseTime == 3) {
                // Swap right
                sprites.layerState[2][1] = x;
                sprites.layerState[2][2] = y;
                sprites.layerState[2][3] = levelData.spriteHeight * 2;
                sprites.layerState[2][4] = levelData.spriteWidth;
            }

            paintBackground(graphics);
        }

        // Draw the swapping tiles
        for (int row = 0; row < board.length; row++) {
            for (int column = 0; column < board[0].length; column++) {

                // Each moving tile is drawn with the kind stored in the cell it moves toward, so
                // when the offset reaches one tile the picture matches the board. Offsets change
                // by mode pixels per frame, and the swap needs a neighbour in its direction.
                switch (pulseTime) {
                case 0:
                    if (row == maxScore && column == scrollX) {
                        drawn = true;

                        x = levelData.header[1] + (levelData.header[3] + targetIndex) * column;
                        y = levelData.header[2] + (levelData.header[4] + targetIndex) * row + board[row][column].swapOffset;

                        sprites.draw(graphics, null, x, y, 2, board[row - 1][column].kind, 0);

                        board[row][column].swapOffset -= mode;

                    }
                    else if (row == maxScore - 1 && column == scrollX) {
                        drawn = true;

                        x = levelData.header[1] + (levelData.header[3] + targetIndex) * column;
                        y = levelData.header[2] + (levelData.header[4] + targetIndex) * row + board[row][column].swapOffset;

                        sprites.draw(graphics, null, x, y, 2, board[row + 1][column].kind, 0);

                        board[row][column].swapOffset += mode;

                        if (board[row][column].swapOffset >= levelData.header[4]) {
                            advance = true;
                        }
                    }

                    break;

                case 1:
                    if (row == maxScore && column == scrollX) {
                        drawn = true;

                        x = levelData.header[1] + (levelData.header[3] + targetIndex) * column;
                        y = levelData.header[2] + (levelData.header[4] + targetIndex) * row + board[row][column].swapOffset;

                        sprites.draw(graphics, null, x, y, 2, board[row + 1][column].kind, 0);

                        board[row][column].swapOffset += mode;

                        if (board[row][column].swapOffset >= levelData.header[4]) {
                            advance = true;
                        }
                    }
                    else if (row == maxScore + 1 && column == scrollX) {
                        drawn = true;

                        x = levelData.header[1] + (levelData.header[3] + targetIndex) * column;
                        y = levelData.header[2] + (levelData.header[4] + targetIndex) * row + board[row][column].swapOffset;

                        sprites.draw(graphics, null, x, y, 2, board[row - 1][column].kind, 0);

                        board[row][column].swapOffset -= mode;
                    }

                    break;

                case 2:
                    if (row == maxScore && column == scrollX) {
                        drawn = true;

                        x = levelData.header[1] + (levelData.header[3] + targetIndex) * column + board[row][column].swapOffset;
                        y = levelData.header[2] + (levelData.header[4] + targetIndex) * row;

                        sprites.draw(graphics, null, x, y, 2, board[row][column - 1].kind, 0);

                        board[row][column].swapOffset -= mode;
                    }
                    else if (row == maxScore && column == scrollX - 1) {
                        drawn = true;

                        x = levelData.header[1] + (levelData.header[3] + targetIndex) * column + board[row][column].swapOffset;
                        y = levelData.header[2] + (levelData.header[4] + targetIndex) * row;

                        sprites.draw(graphics, null, x, y, 2, board[row][column + 1].kind, 0);

                        board[row][column].swapOffset += mode;

                        if (board[row][column].swapOffset >= levelData.header[3]) {
                            advance = true;
                        }
                    }

                    break;

                case 3:
                    if (row == maxScore && column == scrollX) {
                        drawn = true;

                        x = levelData.header[1] + (levelData.header[3] + targetIndex) * column + board[row][column].swapOffset;
                        y = levelData.header[2] + (levelData.header[4] + targetIndex) * row;

                        sprites.draw(graphics, null, x, y, 2, board[row][column + 1].kind, 0);

                        board[row][column].swapOffset += mode;

                        if (board[row][column].swapOffset >= levelData.header[3]) {
                            advance = true;
                        }
                    }
                    else if (row == maxScore && column == scrollX + 1) {
                        drawn = true;

                        x = levelData.header[1] + (levelData.header[3] + targetIndex) * column + board[row][column].swapOffset;
                        y = levelData.header[2] + (levelData.header[4] + targetIndex) * row;

                        sprites.draw(graphics, null, x, y, 2, board[row][column - 1].kind, 0);

                        board[row][column].swapOffset -= mode;
                    }
                    break;
                }

                if (!drawn) {
                    x = levelData.header[1] + (levelData.header[3] + targetIndex) * column;
                    y = levelData.header[2] + (levelData.header[4] + targetIndex) * row;
                    sprites.draw(graphics, null, x, y, 2, board[row][column].kind, 0);
                }
                drawn = false;
            }
        }

        if (sprites.layerState[2][0] == 0) {
            paintStatus(graphics);
        }

        // The swap has covered a full tile. Back to play, with inputBlocked delaying match
        // handling by one update.
        if (advance) {

            sprites.layerState[2][0] = 0;
            sprites.layerState[0][0] = 0;
            sprites.layerState[3][0] = 0;
            sprites.gridMode = true;

            moveSpeed = 0;
            inputBlocked = true;
        }
    }

    private void paintTimerBar(Graphics graphics) {

        int barWidth = 0;

        // Bar length is the remaining time capped at offsetY.
        if (score <= levelData.offsetY) {
            barWidth = score;
        }
        else {
            barWidth = levelData.offsetY;
        }

        // The bar blinks when time is running low
        if (score <= lastKey)
            if (!quitRequested)
                quitRequested = true;
            else
                quitRequested = false;

        // In the last lastKey units the bar is hidden on every other frame. lastKey is three
        // ticks' worth; timer 300 and tileData 10 give 30 per second and a warning from 90.
        if (!quitRequested) {

            sprites.cropEnabled = true;

            sprites.crop[0] = 0;
            sprites.crop[1] = 0;

            sprites.crop[2] = 0;

            // The first lastKey units use picture 1 and the rest picture 0. With resetNeeded
            // false, start and length move from crop[1] and crop[3] to crop[0] and crop[2].
            if (barWidth >= lastKey)
                sprites.crop[3] = lastKey;
            else
                sprites.crop[3] = barWidth;

            if (!resetNeeded) {

                sprites.crop[2] = sprites.crop[3];
                sprites.crop[3] = 0;

            }

            sprites.draw(graphics, null, 0, 0, 16, 2, 1);

            if (barWidth > lastKey) {
                sprites.crop[0] = 0;
                sprites.crop[1] = lastKey;

                sprites.crop[2] = 0;
                sprites.crop[3] = barWidth - lastKey;

                if (!resetNeeded) {

                    sprites.crop[0] = sprites.crop[1];
                    sprites.crop[2] = sprites.crop[3];

                    sprites.crop[1] = 0;
                    sprites.crop[3] = 0;

                }

                sprites.draw(graphics, null, 0, 0, 16, 2, 0);
            }

            sprites.cropEnabled = false;
        }
    }

    public final void paintScoreDigits(Graphics graphics) {

        String sTmp = null;

        // Draw the score right-aligned in five digit slots
        byte arr[] = (sTmp = ("" + levelIndex)).getBytes();
        int idx = arr.length - 1;

        // Slots fill from the right and missing leading digits show 0. Only the last five digits
        // of a longer score appear.
        for (int slot = 4; slot >= 0; --slot) {

            if (idx >= 0) {

                arr[idx] -= 48;
                sprites.draw(graphics, null, levelData.spawnX[slot], levelData.spawnY[slot], 3, arr[idx], 0);
            }
            else
                sprites.draw(graphics, null, levelData.spawnX[slot], levelData.spawnY[slot], 3, 0, 0);

            --idx;
        }
    }

    private void resetTimer(int mode) {

        if (mode == 0) {
            // The per-second loss is timer divided by the level's entry in tileData (normal) or
            // levelCodes (bonus clock); that entry must not be 0.
            frameIndex = timer / tileData[GameScreen.MODE_START];
        }
        else {
            frameIndex = timer / levelCodes[GameScreen.MODE_START];
        }

        quitRequested = false;
        score = timer;

        lastKey = frameIndex * 3;
    }

    private void resetState(int mode) {

        switch (mode) {

            case 0:

                sprites.layerState[0][0] = 0;
                sprites.layerState[2][0] = 0;
                sprites.layerState[3][0] = 0;
                sprites.layerState[4][0] = 1;

                sprites.layerState[5][0] = 0;

                difficulty = 0;

                break;
        }
    }

    private void paintSelection(Graphics graphics) {

        String sTmp = null;

        if (!loaded && (lastMove == 0)) {
            sprites.draw(graphics, null, 0, 0, 15, 0, 0);
            return;
        }

        if (loaded) {
            // Draw the collected count for each tile kind
            sprites.draw(graphics, null, 0, 0, 15, 0, 1);

            // Each of the 15 kinds gets two digit slots, filled right to left. A blank slot uses
            // picture 10, the same as digit 0, and counts above 99 show their last two digits.
            // Example: 7 gives pictures 17 and 10.
            for (int i2 = 0; i2 < 15; i2++) {

                sprites.draw(graphics, null, 0, 0, 15, 1, i2);

                byte[] arr = (sTmp = ("" + gameData.tileCounts[i2])).getBytes();
                int digitIndex = arr.length - 1;

                for (int sz = 1; sz >= 0; sz--) {

                    if (digitIndex < 0) {
                        sprites.draw(graphics, null, levelData.slotKeys[i2][sz], levelData.slotValues[i2][sz], 3, 10, 0);
                    }
                    else {
                        arr[digitIndex] -= 48;
                        sprites.draw(graphics, null, levelData.slotKeys[i2][sz], levelData.slotValues[i2][sz], 3, 10 + arr[digitIndex], 0);
                    }

                    digitIndex--;
                }
            }
        }
        else {
            if (lastMove == 1) {

                sprites.draw(graphics, null, 0, 0, 15, 0, 3);
                drawClippedList(graphics, menuItems, menuValues, false);
            }
            else if (lastMove == 2) {
                sprites.draw(graphics, null, 0, 0, 15, 0, 2);
            }
        }
    }

    private void paintLevelHeader(Graphics graphics) {

        // Levels 2, 3, 7 and 9 are the ones followed by a password, each with its own background.
        if (GameScreen.MODE_START == 2) {
            sprites.draw(graphics, null, 0, 0, 1, 1, 0);

        } else if (GameScreen.MODE_START == 3) {
            sprites.draw(graphics, null, 0, 0, 1, 2, 0);

        }

        if (GameScreen.MODE_START == 7) {
            sprites.draw(graphics, null, 0, 0, 1, 3, 0);

        }

        if (GameScreen.MODE_START == 9) {
            sprites.draw(graphics, null, 0, 0, 1, 4, 0);

        }
        // Model strings containing S670 type the password out; others scroll it across.
        // updateState case 2 uses the matching end test.
        if (deviceModel.indexOf("S670") == -1) {

            paintScrollText(graphics);

        } else {

            paintTypewriter(graphics);

        }
    }

    private void paintScrollText(Graphics graphics) {

        graphics.setColor(0xffffff);

        if (deviceModel.indexOf("G7") == -1)
            graphics.setClip(levelData.flags[1], levelData.flags[2], levelData.flags[3], levelData.flags[4]);
        else
            graphics.setClip(0, 0, 174, 208);

        graphics.drawString(password, fadeStep, fadeMax, Graphics.LEFT
                | Graphics.TOP);

        fadeStep -= keyHold;
    }

    private void paintTypewriter(Graphics graphics) {

        String substr2 = "";

        substr2 = password;

        if (textOffset != 0) {
            substr2 = password.substring(textOffset, password.length());
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);

        graphics.drawString(substr2, fadeStep, fadeMax, Graphics.LEFT
                | Graphics.TOP);

        // The text slides in from the right until x 0. After that one leading character is dropped
        // every fourth frame (blinkDelay counts 3 down to 0), and updateState moves on once all
        // are gone.
        if (fadeStep > 0) {
            fadeStep -= keyHold;
        }

        // Once the text has reached the left edge, drop one leading character every few frames
        if (!(fadeStep > 0) && (textOffset < password.length())) {

            if (blinkDelay == 0) {
                blinkDelay = 3;
                textOffset++;
            } else {
                blinkDelay--;
            }
        }
    }
}
