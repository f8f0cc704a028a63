import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen driven by two codes. screenState picks what update() advances, what render() paints
 * and which key handler runs; 17 shows one frame and then runs the action queued in transitionTarget.
 * playState is the phase of the board screen (5). The 176 by 208 screen size is hard-coded
 * throughout.
 */
public final class BananaGame extends GameScreen {

    boolean code1476Entered = false;
    SpriteRenderer sprites;
    public static final String[] soundPaths = { "/snd/banana1", "/snd/fall", "/snd/pass", "/snd/banana2", "/snd/end", "/snd/del" };
    Font font;
    cylalio.mobile.AppStorage store;
    Image titleImage;
    boolean directionsLocked = false;
    int helpLayout[];
    int aboutLayout[];
    Vector menuItems;
    int scoreLayout[];
    String[] scoreLabels;

    int screenState = 0;

    int selectedIndex;
    int itemCount;
    int visibleRows;
    int firstVisibleRow;

    int loadProgress;

    int creditsLayout[];
    int dropDelay;
    int textOffset = 0;

    public BananaGame(MIDlet midlet) {
        super(midlet);
        dropDelay = 1;
    }

    // Ends the level once enough tiles of each kind have been collected
    private void checkLevelGoal() {
        // Called once per finished turn. Setting playState to 98 starts the level-clear phase;
        // nothing here resets it, so repeated assignments in a loop do no harm.
        int satisfied = 0, type = 0;

        // Code 1476 ends every level at its first finished turn.
        if (code1476Entered)
            playState = 98;

        // The index into tileCounts is the tile kind. Each case needs a number of kinds at a
        // threshold. From level 2 on, kinds 12, 13 and 14 are left out of that count and have
        // their own strict (>) limits. With code 1478 (code1478Entered) every threshold drops to 5.
        // Example, level 3 without cheats: ten other kinds at 30 or more, kind 12 above 15, and
        // kinds 13 and 14 above 10.
        switch (GameScreen.levelIndex) {
        case 0:
            for (type = 0; type < gameData.tileCounts.length; ++type) {
                int plainNeed = code1478Entered ? 5 : 30;
                if (gameData.tileCounts[type] >= plainNeed) {
                    ++satisfied;
                    if (satisfied >= 2)
                        playState = 98;
                }
            }
            break;

        case 1:
            for (type = 0; type < gameData.tileCounts.length; ++type) {
                int plainNeed = code1478Entered ? 5 : 30;
                if (gameData.tileCounts[type] >= plainNeed) {
                    ++satisfied;
                    if (satisfied >= 4)
                        playState = 98;
                }
            }
            break;

        case 2:
            for (type = 0; type < gameData.tileCounts.length; ++type) {
                int plainNeed = code1478Entered ? 5 : 30;
                int kind12Limit = code1478Entered ? 5 : 10;
                if (gameData.tileCounts[type] >= plainNeed) {
                    if (type != 12 && type != 13 && type != 14)
                        ++satisfied;
                    // This test runs only on a type that met the threshold, so the level ends as
                    // soon as enough kinds have been seen, not only after the loop.
                    if (satisfied >= 6)
                        if (gameData.tileCounts[12] > kind12Limit)
                            playState = 98;
                }
            }
            break;

        case 3:
            int plainNeed3 = code1478Entered ? 5 : 30;
            int kind12Limit3 = code1478Entered ? 5 : 15;
            int kind13Limit3 = code1478Entered ? 5 : 10;
            int kind14Limit3 = code1478Entered ? 5 : 10;
            for (type = 0; type < gameData.tileCounts.length; ++type) {
                if (gameData.tileCounts[type] >= plainNeed3) {
                    if (type != 12 && type != 13 && type != 14)
                        ++satisfied;
                    if (satisfied >= 10)
                        if (
                                gameData.tileCounts[12] > kind12Limit3 &&
                                gameData.tileCounts[13] > kind13Limit3 &&
                                gameData.tileCounts[14] > kind14Limit3
                                )
                            playState = 98;
                }
            }
            break;

        case 4:
            int plainNeed4 = code1478Entered ? 5 : 30;
            int kind12Limit4 = code1478Entered ? 5 : 30;
            int kind13Limit4 = code1478Entered ? 5 : 20;
            int kind14Limit4 = code1478Entered ? 5 : 20;

            for (type = 0; type < gameData.tileCounts.length; ++type) {
                if (gameData.tileCounts[type] >= plainNeed4) {
                    if (type != 12 && type != 13 && type != 14)
                        ++satisfied;
                    if (satisfied >= 12)
                        if (
                                gameData.tileCounts[12] > kind12Limit4 &&
                                gameData.tileCounts[13] > kind13Limit4 &&
                                gameData.tileCounts[14] > kind14Limit4
                                )
                            playState = 98;
                }
            }
            break;

        case 5:
            int plainNeed5 = code1478Entered ? 5 : 60;
            int kind12Limit5 = code1478Entered ? 5 : 40;
            int kind13Limit5 = code1478Entered ? 5 : 30;
            int kind14Limit5 = code1478Entered ? 5 : 30;

            for (type = 0; type < gameData.tileCounts.length; ++type) {
                if (gameData.tileCounts[type] >= plainNeed5) {
                    if (type != 12 && type != 13 && type != 14)
                        ++satisfied;
                    if (satisfied >= 2)
                        if (
                                gameData.tileCounts[12] > kind12Limit5 &&
                                gameData.tileCounts[13] > kind13Limit5 &&
                                gameData.tileCounts[14] > kind14Limit5
                                )
                            playState = 98;
                }
            }
            break;

        case 6:
            int plainNeed6 = code1478Entered ? 5 : 60;
            int kind12Limit6 = code1478Entered ? 5 : 50;
            int kind13And14Limit6 = code1478Entered ? 5 : 40;

            for (type = 0; type < gameData.tileCounts.length; type++) {
                if (gameData.tileCounts[type] >= plainNeed6) {
                    if (type != 12 && type != 13 && type != 14)
                        satisfied++;

                    if (satisfied >= 4) {
                        if (gameData.tileCounts[12] > kind12Limit6 &&
                            gameData.tileCounts[13] > kind13And14Limit6 &&
                            gameData.tileCounts[14] > kind13And14Limit6) {
                            playState = 98;
                        }
                    }
                }
            }
            break;

        case 7:
            int plainNeed7 = code1478Entered ? 5 : 60;
            int kind12Limit7 = code1478Entered ? 5 : 60;
            int kind13And14Limit7 = code1478Entered ? 5 : 60;

            for (type = 0; type < gameData.tileCounts.length; type++) {
                if (gameData.tileCounts[type] >= plainNeed7) {
                    if (type != 12 && type != 13 && type != 14)
                        satisfied++;

                    if (satisfied >= 6) {
                        if (gameData.tileCounts[12] > kind12Limit7 &&
                            gameData.tileCounts[13] > kind13And14Limit7 &&
                            gameData.tileCounts[14] > kind13And14Limit7) {
                            playState = 98;
                        }
                    }
                }
            }
            break;

        case 8:
            int plainNeed8 = code1478Entered ? 5 : 60;
            int kind12Limit8 = code1478Entered ? 5 : 80;
            int kind13And14Limit8 = code1478Entered ? 5 : 80;

            for (type = 0; type < gameData.tileCounts.length; type++) {
                if (gameData.tileCounts[type] >= plainNeed8) {
                    if (type != 12 && type != 13 && type != 14)
                        satisfied++;

                    if (satisfied >= 12) {
                        if (gameData.tileCounts[12] > kind12Limit8 &&
                            gameData.tileCounts[13] > kind13And14Limit8 &&
                            gameData.tileCounts[14] > kind13And14Limit8) {
                            playState = 98;
                        }
                    }
                }
            }
            break;

        // The last level counts every kind, 12 to 14 included, and needs fifteen of them at 99.
        // With fewer than fifteen entries in tileCounts it cannot be finished.
        case 9:
            int plainNeed9 = code1478Entered ? 5 : 99;

            for (type = 0; type < gameData.tileCounts.length; type++) {
                if (gameData.tileCounts[type] >= plainNeed9) {
                    satisfied++;

                    if (satisfied >= 15) {
                        playState = 98;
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
    public final void appendDigit(int keyCode) {
        String code1476 = "1476";
        String code1478 = "1478";
        String code1479 = "1479";
        int chr = 0;
        // Canvas.KEY_NUM0 to KEY_NUM9 equal the character codes '0' to '9', so digits 1, 4, 6, 7,
        // 8 and 9 are kept as they are. Any other key leaves chr at 0 and appends a NUL character
        // to typedDigits.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                chr = 49;
                break;
            case Canvas.KEY_NUM4:
                chr = 52;
                break;
            case Canvas.KEY_NUM6:
                chr = 54;
                break;
            case Canvas.KEY_NUM7:
                chr = 55;
                break;
            case Canvas.KEY_NUM8:
                chr = 56;
                break;
            case Canvas.KEY_NUM9:
                chr = 57;
                break;
        }

        // Digits are appended while at least one of the three codes is still missing from typedDigits.
        if ((typedDigits.indexOf(code1478) == -1) || (typedDigits.indexOf(code1479) == -1) || (typedDigits.indexOf(code1476) == -1)) {
            typedDigits = typedDigits + (char) (chr);

            if ((code1478.indexOf(typedDigits) == 1) && (code1479.indexOf(typedDigits) == 1) && (code1476.indexOf(typedDigits) == 1)) {
                typedDigits = "";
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
            scoreLayout = null;
        } catch (Exception e) {
        }
    }

    public final String formatToggle(String s, boolean flag) {
        // texts[0][6] is appended when flag is on and texts[0][7] when off; paintIconMenu looks
        // for texts[0][7] to pick the off picture.
        return s + " " + (flag ? sprites.texts[0][6] : sprites.texts[0][7]);
    }

    public final void buildScoreLabels() {

        scoreLabels = new String[5];

        // Scores come from storage only on the first build. After that ranksLoaded is true and the
        // in-memory highScores, kept current by recordScore, are used. A score of 0 shows the
        // label alone.
        for (int i = 0; i < 5; i++) {
            if (!ranksLoaded) {
                highScores[i] = store.getInt("bbrank" + i, 0);
                if (highScores[i] > 0) {
                    scoreLabels[i] = sprites.texts[21][i] + " " + highScores[i];
                } else {
                    scoreLabels[i] = sprites.texts[21][i];
                }
            } else {
                if (highScores[i] > 0)
                    scoreLabels[i] = sprites.texts[21][i] + " " + highScores[i];
                else
                    scoreLabels[i] = sprites.texts[21][i];
            }
        }

        scoreLayout = computePageLayout(font, scoreLabels, 176, 208);

        ranksLoaded = true;
    }

    public final int[] computePageLayout(Font font, String[] items, int maxWidth, int maxHeight) {
        int maxItemWidth = 0;
        for (int i = 0; i < items.length; i++) {
            int width = font.stringWidth(items[i]);
            if (width > maxItemWidth) maxItemWidth = width;
        }

        int totalItems = items.length;
        // Font height must not be zero. Example: 208 / 16 = 13 rows, menuHeight 208, info[7] 0.
        // With 20 items, info[2] = 7 is the largest scroll offset and info[9] = 19 / 13 + 1 = 2
        // pages. With fewer items than rows, info[2] is negative and scrollForward never moves.
        int rowsPerPage = maxHeight / font.getHeight();
        int menuHeight = rowsPerPage * font.getHeight();

        // [0] selected item, [1]/[2] scroll bounds, [5] row height, [6]/[7] position, [11] scroll offset
        int[] info = new int[12];
        info[0] = 0;
        info[11] = 0;
        info[1] = 0;
        info[2] = totalItems - rowsPerPage;
        // [3] widest item, [4] height of the visible block, [8] item count, [9] page count, [10]
        // rows per page.
        info[8] = totalItems;
        info[3] = maxItemWidth;
        info[4] = menuHeight;
        info[6] = (maxWidth - maxItemWidth) / 2;
        info[7] = (maxHeight - menuHeight) / 2;
        info[9] = ((totalItems - 1) / rowsPerPage) + 1;
        info[10] = rowsPerPage;
        info[5] = font.getHeight();

        return info;
    }

    public final void drawSelectableList(Graphics g, String[] items, int[] info, boolean highlight) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);

        g.setColor(0x000000);
        int yPos = info[7];
        // Rows start at scroll offset info[11]. At most info[10] rows are drawn, and the loop
        // stops early at the end of items. The grey bar is drawn only when highlight is true and the
        // row is info[0].
        for (int i = 0; i < info[10] && (i + info[11]) < items.length; i++) {
            if (highlight && (i + info[11]) == info[0]) {
                g.setColor(0x808080); // Grey background for selected item
                g.fillRect(0, yPos, 176, font.getHeight());
                g.setColor(0x000000);
            }
            g.drawString(items[i + info[11]], info[6], yPos, Graphics.LEFT | Graphics.TOP);
            yPos += info[5];
        }
    }

    public final void drawDescription(Graphics g, String[] items, int[] info, boolean highlight) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);

        // Position comes from levelData.introTextRect, not from info[6] and info[7]. Nothing is cleared
        // first, so the caller paints the background.
        int yPos = levelData.introTextRect[2];
        for (int i = 0; i < info[10] && (i + info[11]) < items.length; i++) {
            g.drawString(items[i + info[11]], levelData.introTextRect[1], yPos, Graphics.LEFT | Graphics.TOP);
            yPos += info[5];
        }

        // Level name above the text box
        g.drawString(sprites.texts[17][GameScreen.levelIndex], titleX, levelData.introTextRect[2] - (font.getHeight() + lineGap), Graphics.LEFT | Graphics.TOP);
    }

    public final void drawClippedList(Graphics graphics, String[] items, int[] info, boolean highlight) {
        graphics.setClip(levelData.levelTextRect[1], levelData.levelTextRect[2], levelData.levelTextRect[3],
                         levelData.levelTextRect[4]);
        graphics.setColor(0xffffff);

        int currentY = levelData.levelTextRect[2];
        // Uses the descTopLine and pageSize fields rather than info[11] and info[10]. descTopLine is
        // moved by handleScrollKey; pageSize is the number of rows that fit in the levelTextRect box, set
        // in init.
        for (int idx = descTopLine; idx < descTopLine + pageSize && idx < items.length; idx++) {
            graphics.drawString(items[idx], levelData.levelTextRect[1], currentY,
                                javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            currentY += info[5];
        }
    }

    public final void drawMenuListLeft(Graphics g, String[] items, int[] info, boolean highlight) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x000000);

        int yPos = info[7];
        for (int i = 0; i < info[10] && (i + info[11]) < items.length; i++) {
            if (highlight && (i + info[11]) == info[0]) {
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

    public final String[] wrapText(Font font, String[] lines, int maxWidth) {

        Vector vecStrings = new Vector();

        for (int i = 0; i < lines.length; i++) {

            String currentLine = lines[i];
            String piece = "";
            int k = 0;

            // Lines break by pixel width at any character, not at spaces, and an empty input
            // string adds no line. maxWidth must be at least as wide as every character, otherwise
            // no character is taken and this loop does not end. Example: 8-pixel characters and
            // maxWidth 176 give 22 characters per line.
            while (k < currentLine.length()) {

                int wordWidth = 0;

                piece = "";

                for (; k < currentLine.length(); k++) {

                    char ch = currentLine.charAt(k);

                    int charWidth = font.charWidth(ch);

                    if ((wordWidth + charWidth) > maxWidth) break;

                    wordWidth += charWidth;

                    piece += ch;
                }

                vecStrings.addElement(new String(piece));
            }
        }

        String[] strArr = new String[vecStrings.size()];

        for (int i = 0; i < strArr.length; i++) {
            strArr[i] = new String((String) vecStrings.elementAt(i));
        }

        return strArr;
    }

    private void collapseColumn(int column) {
        byte landedKinds[] = null;
        int i = 0, j = 0;

        // 99 marks a row the column pass leaves alone; paintBoard also treats kind 99 as an empty
        // cell.
        landedKinds = new byte[8];
        for (i = 0; i < landedKinds.length; i++) landedKinds[i] = 99;

        // Work out where each falling tile of the column ends up
        for (j = 0; j < 8; j++) {
            // Tiles still at their grid cell (targetY 999) move down by dropCount, so row 2 with
            // dropCount 3 lands in row 5. The others land at columnCounts[column] - dropCount. Either
            // result must stay within 0..7.
            if (board[j][column].dropCount != 0) {
                if (board[j][column].targetY == 999) {
                    landedKinds[j + board[j][column].dropCount] = board[j][column].kind;
                } else {
                    landedKinds[gameData.columnCounts[column] - board[j][column].dropCount] = board[j][column].kind;
                }
            }
        }

        // After the kinds are placed, every cell of the column loses its fall state and
        // columnCounts[column] is cleared for the next collapse.
        for (j = 0; j < 8; j++) {
            if (landedKinds[j] != 99) board[j][column].kind = landedKinds[j];
            board[j][column].targetY = 999;
            board[j][column].dropCount = 0;
            board[j][column].fallOffset = 0;
            board[j][column].settled = false;
            gameData.columnCounts[column] = 0;
        }

        // The end of turn in updateState waits while any markedColumns entry is true, so this keeps
        // the turn open for the column.
        gameData.markedColumns[column] = true;
    }

    public final void refreshFrame() {
        flushGraphics();
    }

    public final void refreshAbout() {
        flushGraphics();
    }

    public final void updateSound() {
        // Restarts sound 0 whenever it has stopped, so the menu music loops.
        if (!GameScreen.soundPlayer.isPlaying()) {
            GameScreen.soundPlayer.play(0);
        }
        flushGraphics();
    }

    public final void toggleBlink() {
        // entryHidden flips on every update while entry 0 or 1 is being edited, and paintHud hides
        // that entry on alternate frames.
        if (editedEntry < 2) {
            if (!entryHidden) {
                entryHidden = true;
            } else {
                entryHidden = false;
            }
        }
    }

    public final void updateState() {

        boolean searching = false;
        int k = 0;

        int popupIndex = 0;
        // Same phase codes as paintBoard. This side does the timing and turn logic; paintBoard
        // does the animation and ends several phases itself.
        switch (playState) {

        case 0:

            // While no tile is selected and neither overlay (key 9 or 7) is open, cursorHidden flips
            // every update. paintBoard skips the cursor tile while it is set, so the tile blinks.
            if ((moveState == 0) && !statsOpen && (descPanel == 0)) {
                if (!cursorHidden) {
                    cursorHidden = true;
                }
                else {
                    cursorHidden = false;
                }

                // Once per second the remaining time (timer) drops by timerStep. Either cheat,
                // 1478 or 1479, stops the clock, and below zero the game is over. Returning here
                // defers any pending swap to the next update.
                if (!code1479Entered && !code1478Entered && (System.currentTimeMillis() - lastTickTime >= 1000L)) {
                    timer -= timerStep;
                    if (timer < 0) {
                        playState = 96;
                        GameScreen.soundPlayer.play(4);
                    }
                    lastTickTime = System.currentTimeMillis();
                    return;
                }
            }
            // paintSwap sets swapEnded when the swap animation ends. The first update
            // afterwards only clears it, so match handling starts one update later.
            if (!swapEnded) {
                if (moveState == 2) {
                    // The cursor and direction are copied to slideRow, slideCol and slideDirection for
                    // paintSwap before the board is swapped. If gameData.matched stays false, the
                    // selection is dropped and no animation runs. Otherwise phase 95 animates and
                    // turnState 1 takes over.
                    slideRow = cursorRow;
                    slideCol = cursorCol;
                    slideDirection = swapDirection;
                    gameData.comboMultiplier = 1;
                    gameData.swapTiles(cursorCol, cursorRow, swapDirection);
                    moveState = 99;
                    if (!gameData.matched) {
                        sprites.clipRects[2][0] = 0;
                        sprites.clipRects[0][0] = 0;
                        moveState = 0;
                        return;
                    }
                    else {
                        // bonusRateState tracks the bonus clock started by a kind-13 popup (1). The
                        // turn that earned it moves it to 2, the next swap to 3, and the end of
                        // that turn to 0, which goes back to the normal rate through
                        // resetTimer(0). So the bonus rate lasts for one move.
                        if (bonusRateState == 2) {
                            bonusRateState = 3;
                        }
                        swapEnded = false;
                        playState = 95;
                        turnState = 1;
                        return;
                    }
                }

                else if ((turnState == 2) && !exploding) {

                    // Wait until the last score popup has finished
                    if (gameData.scoreCount > 0) {
                        // With no popups popupIndex is 0, and effects[0] is still read before
                        // scoreCount is tested, so that element must exist.
                        popupIndex = gameData.scoreCount - 1;
                    }
                    else {
                        popupIndex = gameData.scoreCount;
                    }
                    if (gameData.effects[popupIndex].ttl != 0 && gameData.scoreCount != 0) {
                        break;
                    }
                    // Only reached once no popup is running and no matched tile is blinking (exploding).
                    gameData.resolveMarked();
                    columnSettled = false;
                    turnState = 1;
                    return;
                }
                else if ((turnState == 1) && !gameData.matched && !exploding) {

                    // Check whether any column is still collapsing
                    for (k = 0;
                    (k < gameData.markedColumns.length) && !gameData.markedColumns[k]; ++k) ;

                    // k reaches the length only when no column is dirty. The turn then ends: the
                    // clock restarts from a full timer, the cursor and overlays reset, and
                    // checkLevelGoal checks whether the level is done.
                    if (k >= gameData.markedColumns.length) {
                        lastTickTime = System.currentTimeMillis();
                        timer = timeLimit;
                        sprites.clipRects[2][0] = 0;
                        sprites.clipRects[0][0] = 0;
                        moveState = 0;
                        cursorHidden = false;
                        turnState = 0;
                        barHidden = false;
                        if (bonusRateState == 1) {
                            bonusRateState = 2;
                        }
                        else if (bonusRateState == 3) {
                            bonusRateState = 0;
                            resetTimer(0);
                        }
                        checkLevelGoal();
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
                swapEnded = false;
                return;
            }

        case 1:

            // Waits for the level-end sound unless a key set waitSkipped, then lets waitCount count to
            // step updates before moving on.
            if (GameScreen.soundPlayer.isPlaying() && !waitSkipped) {
                break;
            }

            if (waitCount >= step) {
                waitSkipped = false;

                // levelIndex is still the level just finished. After levels 2, 3, 7 and 9 a
                // banner screen comes first (phase 2 via transitionTarget 3); otherwise the next level
                // starts directly.
                if ((GameScreen.levelIndex != 2) && (GameScreen.levelIndex != 3) && (GameScreen.levelIndex != 7) && (GameScreen.levelIndex != 9)) {
                    startLevel();
                }
                else {
                    transitionTarget = 3;
                    screenState = 17;
                }
                waitCount = 0;
                return;
            }
            waitCount++;
            return;

        case 2:

            if (!GameScreen.soundPlayer.isPlaying()) {
                GameScreen.soundPlayer.play(3);
            }
            // Compares references. It matches because runPendingAction case 3 assigns the same
            // interned literal "". That first update picks the text for the finished level and
            // lays it out.
            if (bannerText == "") {
                if (GameScreen.levelIndex == 2) {
                    bannerText = sprites.texts[3][0];
                } else if (GameScreen.levelIndex == 3) {
                    bannerText = sprites.texts[4][0];
                } else if (GameScreen.levelIndex == 7) {
                    bannerText = sprites.texts[5][0];
                } else if (GameScreen.levelIndex == 9) {
                    bannerText = sprites.texts[6][0];
                }
                prepareText();
                return;
            }
            else {
                if (deviceModel.indexOf("S670") == -1) {
                    // Continue once the scrolling banner has left the screen or fire was pressed
                    if (bannerX < bannerEndX || bannerSkipped) {
                        textOffset = 0;

                        transitionTarget = 4;
                        screenState = 17;
                        return;
                    }
                }
                else {
                    // Continue once the banner has been typed out or fire was pressed
                    if (textOffset >= bannerText.length() || bannerSkipped) {
                        textOffset = 0;

                        transitionTarget = 4;
                        screenState = 17;
                        return;
                    }
                }
            }
            break;

        case 94:
            return;

        case 96:

            if (GameScreen.soundPlayer.isPlaying() && !waitSkipped)
                break;

            if (waitCount >= step) {
                waitSkipped = false;

                transitionTarget = 6;
                screenState = 17;
                return;
            }
            waitCount++;
            return;

        case 98:
            // Pick a random occupied cell
            searching = true;
            // Picks a random cell whose present flag is set. paintGrid marks it and removes it on
            // the next frame, so the board empties one tile at a time. If no cell is present this
            // loop does not end.
            while (searching) {
                blinkRow = cylalio.mobile.Rng.nextInt(board.length);
                blinkCol = cylalio.mobile.Rng.nextInt(board[0].length);

                if (!board[blinkRow][blinkCol].present) {
                    continue;
                }

                searching = false;
            }
            return;

        case 99:
            // directionsLocked makes handleGameKey ignore the direction keys while tiles drop in.
            // paintBoard clears it again in phases 0, 1, 2 and 96.
            directionsLocked = true;
            break;
        }
    }

    public final void updateStartScreen() {

        if (!GameScreen.soundPlayer.isPlaying()) {
            GameScreen.soundPlayer.play(0);
        }

        // startPressed is set by the fire key on screen 8. levelIndex -1 and a zero score make
        // startLevel begin again at level 0.
        if (startPressed) {
            GameScreen.levelIndex = -1;
            collectGarbage();
            screenState = 5;
            totalScore = 0;
            GameScreen.soundPlayer.stop();
            startLevel();
        }
    }

    private void runPendingAction() {
        // Sprite resources are freed before every queued action.
        collectGarbage();
        switch (transitionTarget) {
            case 0:
                setFrameDelay(GameScreen.defaultFrameDelay);
                GameScreen.soundPlayer.play(0);
                showMainMenu();
                break;
            case 1:
                // Case 1 is a new game. tileTally is cleared, and levelIndex goes one below level
                // 0 because startLevel increments it.
                for (int idx = 0; idx < tileTally.length; idx++) {
                    tileTally[idx] = 0;
                }
                GameScreen.levelIndex = -1;

                // maxFps is the highest frame rate seen on the main menu. Faster devices get a
                // longer frame delay: 35 gives 100, 25 gives 50, and 20 or less keeps the current
                // delay.
                if (deviceModel.indexOf("S670") == -1) {
                    if (maxFps > 30L)
                        setFrameDelay(100);
                    else if (maxFps > 20L)
                        setFrameDelay(50);
                }

                screenState = 5;
                totalScore = 0;
                GameScreen.soundPlayer.stop();
                playState = 94;

                startLevel();
                break;
            case 2:
                // Case 2 resumes a paused game: the clock restarts from now and the screen saved
                // in resumeScreen comes back.
                lastTickTime = System.currentTimeMillis();

                GameScreen.soundPlayer.stop();

                if (deviceModel.indexOf("S670") == -1) {
                    if (maxFps > 30L)
                        setFrameDelay(100);
                    else if (maxFps > 20L)
                        setFrameDelay(50);
                }

                screenState = GameScreen.resumeScreen;
                break;
            case 3:
                // Case 3 enters the banner phase; bannerText is reset so updateState picks the new
                // one.
                GameScreen.soundPlayer.play(3);
                playState = 2;
                bannerText = "";
                screenState = 5;
                break;
            case 4:
                // Case 4 follows the banner screen. After level 9 there is no next level, so the
                // score is recorded instead.
                if (GameScreen.levelIndex == 9) {
                    GameScreen.canContinue = false;
                    recordScore(totalScore);
                    showMainMenu();
                }
                else {
                    startLevel();
                    screenState = 5;
                }
                break;
            case 6:
                // Case 6 follows game over (phase 96).
                waitCount = 0;
                GameScreen.canContinue = false;
                recordScore(totalScore);
                setFrameDelay(GameScreen.defaultFrameDelay);
                GameScreen.soundPlayer.play(0);
                showMainMenu();
                break;
            case 7:
                screenState = 5;
                break;
        }
    }

    public final void updateSlide() {

        // Five stages. Each moves partX and partY by its own step until the point leaves the
        // screen, then resets them to the map size and moves on. Stage 4 moves x at twice the
        // step, and the last stage opens the main menu.
        switch (slidePart) {
        case 1:
            partX -= slideSpeeds[0];
            partY -= slideSpeeds[0];

            if (!(partX < 0 || partY < 0)) {
                return;
            }

            partX = levelData.slideStartX;
            partY = levelData.slideStartY;

            slidePart++;

            return;

        case 2:
            partX += slideSpeeds[1];
            partY += slideSpeeds[1];

            if (!(partX > 176 || partY > 208)) {
                return;
            }

            partX = levelData.slideStartX;
            partY = levelData.slideStartY;

            slidePart++;

            return;

        case 3:
            partX += slideSpeeds[2];
            partY -= slideSpeeds[2];

            if (!(partX > 176 || partY < 0)) {
                return;
            }

            partX = levelData.slideStartX;
            partY = levelData.slideStartY;

            slidePart++;

            return;

        case 4:
            partX -= slideSpeeds[3] * 2;
            partY += slideSpeeds[3];

            if (!(partX < 0 || partY > 208)) {
                return;
            }

            partX = levelData.slideStartX;
            partY = levelData.slideStartY;

            slidePart++;

            return;

        case 5:
            partX -= slideSpeeds[4];
            partY += slideSpeeds[4];

            if (!(partX < 0 || partY > 208)) {
                return;
            }

            partX = levelData.slideStartX;
            partY = levelData.slideStartY;

            slidePart++;

            showMainMenu();

            return;
        }
    }

    private void prepareText() {

        bannerEndX = 0;

        char bannerChars[] = bannerText.toCharArray();

        // Text starts at the right edge (x 176) and is done once bannerX passes minus its width;
        // a 120-pixel banner ends below -120.
        bannerEndX = 0 - font.charsWidth(bannerChars, 0, bannerChars.length);
        bannerX = 176;

        // If two thirds of the bannerRect box is taller than the font, the text sits a third of the way
        // down; otherwise it sits 3 pixels below the top. Example: height 30 gives 20 > 14, so y
        // is bannerRect[2] + 10.
        int twoThirdsHeight = (levelData.bannerRect[4] - (levelData.bannerRect[4] / 3));

        if (twoThirdsHeight > font.getHeight()) {
            bannerY = levelData.bannerRect[2] + levelData.bannerRect[4] / 3;
        }
        else {
            bannerY = levelData.bannerRect[2] + 3;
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
                if (fps > maxFps) maxFps = fps;
            } else if (screenState == 5) {
                updateState();
                flushGraphics();
            } else if (screenState == 2) {
                refreshAbout();
            } else if (screenState == 3) {
                refreshFrame();
            } else if (screenState == 6) {
                flushGraphics();
            } else if (screenState == 8) {
                updateStartScreen();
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

            lastTickTime = System.currentTimeMillis();
            timer = timeLimit;
            moveState = 0;
            cursorHidden = false;
            turnState = 0;
            barHidden = false;
        }
    }

    public final void resume() {
        if (screenState == 5) {
            // Only the board can be paused. The screen is kept in resumeScreen for handlePauseKey and
            // runPendingAction case 2, and clearOnPause makes paintPause clear the screen.
            GameScreen.resumeScreen = screenState;
            screenState = 13;
            clearOnPause = true;
            GameScreen.soundPlayer.stop();
        }
    }

    public final void showHelp() {
        screenState = 3;

        aboutLayout[0] = 0;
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
                GameScreen.soundPlayer.loadSounds(soundPaths);
            }
            else if (i == 20) {

                // Read user settings
                store = getStorage();

                GameScreen.soundPlayer.setVolume(GameScreen.soundVolume);

                GameScreen.soundPlayer.setEnabled(store.getBoolean("snd", true));
                cylalio.mobile.nokia.n7610.CylaLioCanvas.vibrationEnabled = store.getBoolean("vab", true);

            } else if (i == 40) {

                sprites = new SpriteRenderer(this);

                sprites.loadAnimation("/png/176x208.jAni");
                levelData = new LevelData(sprites, flippedLayout);
                levelData.load();
            } else if (i == 80) {

                // font is set by render from the Graphics on its first paint.
                sprites.texts[20] = wrapText(font, sprites.texts[20], 176);

                sprites.texts[1] = wrapText(font, sprites.texts[1], 176);

                sprites.texts[2] = wrapText(font, sprites.texts[2], 176);

            }
            else if (i == 90) {

                creditsLayout = computePageLayout(font, sprites.texts[1], 176, 208);

                this.aboutLayout = computePageLayout(font, sprites.texts[1], 176, 208);

                helpLayout = computePageLayout(font, sprites.texts[2], 176, 208);

            }
        }

        // Busy wait: the thread spins until the three seconds are up, and falls straight through
        // if loading took longer.
        while (time > System.currentTimeMillis()) {
        }

        setFrameDelay(GameScreen.defaultFrameDelay);

        partX = levelData.slideStartX;
        partY = levelData.slideStartY;

        // Build labels for high scores
        buildScoreLabels();

        // Rows of the level text that fit in the box used by drawClippedList.
        pageSize = levelData.levelTextRect[4] / font.getHeight();

        sprites.clipRects[0][3] = levelData.cellWidth;
        sprites.clipRects[0][4] = levelData.cellHeight;

        sprites.clipRects[1][1] = levelData.statusRect[1];
        sprites.clipRects[1][2] = levelData.statusRect[2];
        sprites.clipRects[1][3] = levelData.statusRect[3];
        sprites.clipRects[1][4] = levelData.statusRect[4];

        sprites.clipRects[3][1] = levelData.boardRect[1];
        sprites.clipRects[3][2] = levelData.boardRect[2];
        sprites.clipRects[3][3] = levelData.boardRect[3];
        sprites.clipRects[3][4] = levelData.boardRect[4];

        if (deviceModel.indexOf("SERIES60") != -1) {
            sprites.preloadAll();
        }

        showMainMenu();

        titleImage = null;
    }

    public final void showAbout() {
        screenState = 2;

        aboutLayout[0] = 0;
    }

    public final void showMainMenu() {

        resetState(0);
        screenState = 1;

        menuItems = null;

        if (menuItems == null) {
            menuItems = new Vector();
        }

        // texts[0][15] is offered only after the player left a running game with the left soft
        // key, which sets canContinue.
        if (GameScreen.canContinue) {
            menuItems.addElement(new String(sprites.texts[0][0]));
            menuItems.addElement(new String(sprites.texts[0][15]));
        } else {
            menuItems.addElement(new String(sprites.texts[0][0]));
        }

        // Item order is fixed. paintIconMenu reads the first two characters of each item as a
        // two-digit number to pick its picture, so every label must begin with two ASCII digits.
        menuItems.addElement(new String(formatToggle(sprites.texts[0][1], GameScreen.soundPlayer.isEnabled())));

        menuItems.addElement(new String(sprites.texts[0][13]));

        menuItems.addElement(new String(sprites.texts[0][3]));
        menuItems.addElement(new String(sprites.texts[0][4]));
        menuItems.addElement(new String(sprites.texts[0][5]));

        visibleRows = 208 / font.getHeight();
        itemCount = menuItems.size();
        selectedIndex = 0;
        firstVisibleRow = 0;

        short[] palette = sprites.getRecord(9, 0, 0, 0);

        String firstItem = (String) menuItems.elementAt(0);

        if (firstItem.length() >= 4) {

            char firstChars[] = firstItem.toCharArray();

            // Arrow positions around the screen centre (88) come from the first item's first four
            // characters, 3 pixels clear of the text. A shorter first item leaves the previous
            // values.
            leftArrowX = (88 - (font.charWidth(firstChars[0]) + font.charWidth(firstChars[1]) + palette[6]));
            leftArrowX -= 3;

            rightArrowX = 88 + (font.charWidth(firstChars[2]) + font.charWidth(firstChars[3]));
            rightArrowX += 3;

        }

        // Starts on the entry added for an interrupted game.
        if (GameScreen.canContinue) selectedIndex = 1;
    }

    public final void showScores() {
        screenState = 6;
    }

    public final void startLevel() {
        String levelName = null;

        GameScreen.soundPlayer.stop();
        // reshuffling is set by key 0 in play. The same level is rebuilt with a fresh board and
        // phase 99 starts at once, with no intro text, no lives reset and no level step.
        if (!reshuffling) {
            lastTickTime = System.currentTimeMillis();
            lives = 5;
            bonusRateState = 0;
            GameScreen.levelIndex++;
            resetTimer(0);
            descLines = null;
            descLayout = null;
            // texts[17] is read before the level check below, so it needs an entry for levelIndex
            // 10 too.
            levelName = sprites.texts[17][GameScreen.levelIndex];
            char nameChars[] = levelName.toCharArray();
            // Centre of the introTextRect box, shifted left by the width of the level name's first
            // character.
            titleX = (levelData.introTextRect[1] + levelData.introTextRect[3]) / 2 - font.charWidth(nameChars[0]);
            descLines = wrapText(font, sprites.texts[GameScreen.levelIndex + 7], levelData.introTextRect[3]);
            // Compute some relevant page information
            descLayout = computePageLayout(font, descLines, levelData.introTextRect[3], levelData.introTextRect[4]);
            playState = 94;
            closingSequence = null;
            closingSequence = sprites.createSequence(0, 0, 6, 0, 1, 0, -1, 0);

        }
        else {
            playState = 99;
        }

        // Is this level playable?
        if (GameScreen.levelIndex <= 9) {
            moveState = 0;
            cursorRow = 0;
            cursorCol = 0;

            board = null;

            board = new GameState[8][8];

            for (int row = 0; row < board.length; row++) {
                for (int column = 0; column < board[0].length; column++) {

                    board[row][column] = new GameState();
                    // Tiles start raised by the board top plus seven cell pitches, and phase 99
                    // lowers them to zero. Example: grid[2] 20, grid[4] 18 and cellGap 2
                    // give 20 + 20 * 7 = 160 pixels.
                    board[row][column].fallOffset = levelData.grid[2] + (levelData.grid[4] + cellGap) * 7;

                }
            }

            turnState = 0;

            gameData = null;

            gameData = new GameBoard(board, null, GameScreen.levelIndex, levelData, cellGap, tileTally);

            gameData.fillBoard(GameScreen.levelIndex);

            dropping = false;
            columnSettled = false;
            reshuffling = false;
            waitCount = 0;
        }
        else {
            // No more levels, record the score
            GameScreen.canContinue = false;

            recordScore(totalScore);

            showMainMenu();
        }
        bannerSkipped = false;
        statsOpen = false;
        descPanel = 0;
    }

    public final void handleHelpKey(int keyCode, int actionCode) {

        if (keyCode == leftSoftKey) {
            showMainMenu();
        }
        else if (keyCode == rightSoftKey) {
            showMainMenu();
        }
        else if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(helpLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(helpLayout);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {

            showMainMenu();

        }
    }

    public final void handleLevelKey(int keyCode, int actionCode) {
        if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(descLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(descLayout);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {
            playState = 97;
        }
    }

    public final void handleAboutKey(int keyCode, int actionCode) {

        if (keyCode == leftSoftKey) {
            showMainMenu();
        }
        else if (keyCode == rightSoftKey) {
            showMainMenu();
        }
        else if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(this.aboutLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(this.aboutLayout);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {

            showMainMenu();

        }
    }

    public final void handleMainMenuKey(int keyCode, int actionCode) {

        String item = null;
        // Cheat digits are collected only while none of the three codes is active, and before the
        // key is handled as a menu key.
        if (!code1478Entered && !code1479Entered && !code1476Entered) {
            appendDigit(keyCode);
            if (typedDigits.indexOf("1478") != -1) {
                code1478Entered = true;
            }
            else if (typedDigits.indexOf("1479") != -1) {
                code1479Entered = true;
            }
            else if (typedDigits.indexOf("1476") != -1) {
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

                item = (String) menuItems.elementAt(selectedIndex);

                if (item.equals(sprites.texts[0][5])) {

                    exit();

                }
                else if (item.equals(sprites.texts[0][4])) {

                    showHelp();

                }
                else if (item.equals(sprites.texts[0][3])) {

                    showAbout();

                }
                else if (item.equals(sprites.texts[0][0])) {

                    transitionTarget = 1;
                    screenState = 17;

                }
                else if (item.equals(sprites.texts[0][17])) {

                    transitionTarget = 1;
                    screenState = 17;

                }
                else if (item.equals(sprites.texts[0][15])) {

                    transitionTarget = 2;
                    screenState = 17;

                }

                else if (item.equals(sprites.texts[0][20])) {

                    screenState = 15;

                }

                else if (item.substring(0, sprites.texts[0][1].length()).equals(sprites.texts[0][1])) {

                    // Matched by prefix because the item ends with the on/off text from
                    // formatToggle. substring throws for an item shorter than the label, and the
                    // Throwable catch below absorbs it.
                    GameScreen.soundPlayer.setEnabled(!GameScreen.soundPlayer.isEnabled());
                    store.setBoolean("snd", GameScreen.soundPlayer.isEnabled());

                    menuItems.setElementAt(new String(
                            formatToggle(sprites.texts[0][1],
                            GameScreen.soundPlayer.isEnabled())), selectedIndex);

                    if (GameScreen.soundPlayer.isEnabled()) {
                        GameScreen.soundPlayer.play(0);
                    }

                }
                else if (item.substring(0, sprites.texts[0][2].length()).equals(sprites.texts[0][2])) {

                    cylalio.mobile.nokia.n7610.CylaLioCanvas.vibrationEnabled = !cylalio.mobile.nokia.n7610.CylaLioCanvas.vibrationEnabled;
                    store.setBoolean("vab", cylalio.mobile.nokia.n7610.CylaLioCanvas.vibrationEnabled);

                    menuItems.setElementAt(new String(
                            formatToggle(sprites.texts[0][2],
                            cylalio.mobile.nokia.n7610.CylaLioCanvas.vibrationEnabled)), selectedIndex);

                }
                else if (item.equals(sprites.texts[7][0])) {

                    screenState = 8;

                }

                else if (item.equals(sprites.texts[0][13])) {

                    showScores();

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
                handleAboutKey(keyCode, actionCode);
            } else if (screenState == 3) {
                handleHelpKey(keyCode, actionCode);
            } else if (screenState == 6) {
                handleScoreKey(keyCode, actionCode);
            } else if (screenState == 8) {
                if (!inputLocked) handleStartKey(keyCode, actionCode);
            } else if (screenState == 5) {
                if (!inputLocked) handleGameKey(keyCode, actionCode);
            } else if (screenState == 13) {
                handlePauseKey(keyCode, actionCode);
            } else if (screenState == 14) {
                handleSelectKey(keyCode, actionCode);
            } else if (screenState == 16) {
                handleCreditsKey(keyCode, actionCode);
            }

        } catch (Exception e) {

            lastTickTime = System.currentTimeMillis();
            timer = timeLimit;
            moveState = 0;
            cursorHidden = false;
            turnState = 0;
            barHidden = false;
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

            scrollBack(scoreLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(scoreLayout);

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

        switch (playState) {

        case 0:

            if (keyCode == leftSoftKey) {
                GameScreen.resumeScreen = screenState;
                GameScreen.canContinue = true;
                GameScreen.soundPlayer.stop();
                transitionTarget = 0;
                screenState = 17;
            } else if (keyCode == rightSoftKey) {
                GameScreen.resumeScreen = screenState;
                screenState = 13;
                GameScreen.soundPlayer.stop();
            }

            if (moveState == 0) {

                if (!statsOpen && (descPanel == 0)) {

                    // Key 0 restarts the level at the cost of a life, needing at least one left;
                    // with either cheat active no life is taken. It goes through phase 98, whose
                    // end calls startLevel because reshuffling is set.
                    if (keyCode == Canvas.KEY_NUM0 && (lives >= 1)) {

                        resetState(0);

                        sprites.gridMode = false;

                        reshuffling = true;

                        if (!code1478Entered && !code1479Entered) {
                            lives--;
                        }

                        playState = 98;

                    } else if (((actionCode == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6)) && !directionsLocked) {

                        // The cursor stays inside the 8 by 8 board; cursorCol is the column and
                        // cursorRow the row.
                        if (cursorCol < 7) {
                            cursorCol++;
                        }

                    } else if (((actionCode == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4)) && !directionsLocked) {

                        if (cursorCol > 0) {
                            cursorCol--;
                        }

                    } else if (((actionCode == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) && !directionsLocked) {

                        if (cursorRow > 0) {
                            cursorRow--;
                        }

                    } else if (((actionCode == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) && !directionsLocked) {

                        if (cursorRow < 7) {
                            cursorRow++;
                        }

                    } else if (actionCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 && !directionsLocked) {
                        // && binds tighter than ||, so the FIRE action is taken even while
                        // directionsLocked is set; only key 5 is blocked.
                        cursorHidden = false;
                        moveState = 1;
                        swapDirection = -1;
                    }

                }

                // Key 9 toggles the tile-count overlay (statsOpen), during which the clock does not
                // tick. Closing it restarts the one-second tick from now. panelState 2 paints the
                // overlay once; 0 returns to normal board painting.
                if (keyCode == Canvas.KEY_NUM9 && (descPanel == 0)) {

                    if (returnToGame) {
                        screenState = 17;
                        transitionTarget = 7;
                    }

                    resetState(0);

                    if (statsOpen) {
                        lastTickTime = System.currentTimeMillis();
                        cursorHidden = false;
                        statsOpen = false;
                        panelState = 0;
                    }
                    else {
                        statsOpen = true;
                        panelState = 2;
                    }

                } else if ((keyCode == Canvas.KEY_NUM7) && !statsOpen) {

                    if (returnToGame) {
                        screenState = 17;
                        transitionTarget = 7;
                    }

                    resetState(0);

                    // Key 7 cycles the text overlay: 1 shows the scrollable level text from the
                    // top, 2 a fixed picture, then it closes.
                    if (descPanel == 0) {
                        descTopLine = 0;
                        descPanel = 1;
                        panelState = 2;
                    }
                    else if (descPanel == 1) {
                        descPanel = 2;
                        panelState = 2;
                    }
                    else if (descPanel == 2) {
                        lastTickTime = System.currentTimeMillis();
                        descPanel = 0;
                        panelState = 0;
                    }

                }

                // While the text overlay is open, up and down scroll it instead of moving the
                // cursor.
                if (descPanel == 1) {
                    handleScrollKey(keyCode, actionCode);
                    return;
                }

            }

            else if (moveState == 1) {
                // Choose the swap direction for the selected tile
                moveState = 2;
                // Any key moves on to the swap; a key that is not a direction leaves swapDirection at
                // -1 for gameData.swapTiles.
                if ((actionCode == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6)) {
                    sprites.clipRects[2][0] = 1;
                    swapDirection = swapRight;

                } else if ((actionCode == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4)) {
                    sprites.clipRects[2][0] = 1;
                    swapDirection = swapLeft;

                } else if ((actionCode == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
                    sprites.clipRects[2][0] = 1;
                    swapDirection = swapUp;

                } else if ((actionCode == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
                    sprites.clipRects[2][0] = 1;
                    swapDirection = swapDown;

                }
            }

            break;

        case 1:
            waitSkipped = true;
            break;

        case 2:
            if ((actionCode == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5)) {
                bannerSkipped = true;
            }
            break;

        case 94:
            handleLevelKey(keyCode, actionCode);
            break;

        case 96:
            waitSkipped = true;
            break;
        }
    }

    public final void handleStartKey(int keyCode, int actionCode) {

        if ((actionCode == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5)) {

            startPressed = true;

        }
    }

    public final void handlePauseKey(int keyCode, int actionCode) {
        // Leaving pause restarts the one-second tick from now, so paused time is not charged.
        if (keyCode == rightSoftKey) {
            resetState(0);
            clearOnPause = false;
            lastTickTime = System.currentTimeMillis();
            screenState = GameScreen.resumeScreen;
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

            String item = (String) menuItems.elementAt(selectedIndex);

            if (item.equals(sprites.texts[7][2])) {

                // levelIndex is set one below the chosen level because startLevel increments it.
                GameScreen.levelIndex = -1;

            } else if (item.equals(sprites.texts[7][3])) {

                GameScreen.levelIndex = 0;

            }

            if (item.equals(sprites.texts[7][4])) {

                GameScreen.levelIndex = 1;

            } else if (item.equals(sprites.texts[7][5])) {

                GameScreen.levelIndex = 2;

            }

            startLevel();

            screenState = 5;

        }
    }

    private void handleScrollKey(int keyCode, int actionCode) {

        if ((actionCode == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
            panelState = 2;
            if (descTopLine > 0) {
                descTopLine--;
            }
        } else if ((actionCode == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
            panelState = 2;
            // descTopLine stops where the last pageSize rows are on screen.
            if ((descTopLine + pageSize) < descLines.length) {
                descTopLine++;
            }
        }
    }

    public final void handleCreditsKey(int keyCode, int actionCode) {

        if (keyCode == leftSoftKey) {
            screenState = 15;
        }
        else if (keyCode == rightSoftKey) {
            screenState = 15;
        }
        else if ((keyCode == Canvas.KEY_NUM2) || (actionCode == Canvas.UP)) {

            scrollBack(this.aboutLayout);

        } else if ((keyCode == Canvas.KEY_NUM8) || (actionCode == Canvas.DOWN)) {

            scrollForward(this.aboutLayout);

        } else if ((keyCode == Canvas.KEY_NUM5) || (actionCode == Canvas.FIRE)) {

            screenState = 15;

        }
    }

    public final void paintHelp(Graphics graphics) {
        drawSelectableList(graphics, sprites.texts[2], helpLayout, false);
    }

    public final void render(Graphics graphics) {

        try {
            if (font == null) {
                font = graphics.getFont();
            }
            if (screenState == 0) {
                paintSplash(graphics);

            } else if (screenState == 1) {
                if (!labelMenu) {
                    paintIconMenu(graphics);
                }
                else {
                    paintLabelMenu(graphics);
                }
            } else if (screenState == 5) {
                paintBoard(graphics);
            } else if (screenState == 2) {
                paintAbout(graphics);
            } else if (screenState == 6) {

                paintScores(graphics);
            } else if (screenState == 3) {

                paintHelp(graphics);
            } else if (screenState == 13) {

                paintPause(graphics);
            } else if (screenState == 8) {

                paintStartScreen(graphics);
            } else if (screenState == 14) {

                if (deviceModel.indexOf("SERIES40") == -1) {
                    paintIconMenu(graphics);
                } else {
                    paintLabelMenu(graphics);
                }

            } else if (screenState == 9) {

                paintTransition(graphics);
            } else if (screenState == 15) {
                paintHud(graphics);
            } else if (screenState == 16) {
                paintCredits(graphics);
            } else if (screenState == 17) {
                paintTransitionStep(graphics);
            }
        } catch (Exception e) {
            // An exception while painting frees the sprite resources and skips the rest of the
            // frame.
            sprites.freeResources();
            System.gc();
        }
    }

    public final void paintAbout(Graphics graphics) {
        drawSelectableList(graphics, sprites.texts[1], aboutLayout, false);
    }

    public final void paintIconMenu(Graphics graphics) {
        String item = null;

        sprites.draw(graphics, null, 0, 0, 0, 0, 0);

        sprites.draw(graphics, null, 0, 0, 0, 1, 0);

        // The first two characters of the selected item pick its caption frame
        item = (String) menuItems.elementAt(selectedIndex);

        // Subtracting '0' turns the first two characters into digits, so "02" gives case 2; the
        // item needs at least two characters.
        byte arr[] = item.getBytes();

        arr[0] -= 48;
        arr[1] -= 48;

        switch (arr[0] * 10 + arr[1]) {

            case 1:
                sprites.draw(graphics, null, 0, 0, 0, 1, 1);
                break;
            case 2:
                // The sound item shows picture 7 when it carries the off label, 6 otherwise.
                if (item.indexOf(sprites.texts[0][7]) != -1)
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

    public final void paintLabelMenu(Graphics graphics) {
        int startX = 0;

        String item = null;

        sprites.draw(graphics, null, 0, 0, 0, 0, 0);

        if (deviceModel.indexOf("G7") == -1) {
            sprites.drawPart(graphics, null, leftArrowX, 104, 9, 0, 0, 0);
            sprites.drawPart(graphics, null, rightArrowX, 104, 9, 0, 0, 1);
        }
        else
        {
            sprites.drawPart(graphics, null, leftArrowX, 119, 9, 0, 0, 0);
            sprites.drawPart(graphics, null, rightArrowX, 119, 9, 0, 0, 1);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffff00);

        // Centre the selected item's text
        item = (String) menuItems.elementAt(selectedIndex);

        char itemChars[] = item.toCharArray();

        int len = item.length();

        if (len == 4) {
            if (item.indexOf(" ") != -1)
                startX = 88 - (font.charWidth(itemChars[0]) + font.charWidth(itemChars[1]) / 2 + 2);
            else
                startX = 88 - (font.charWidth(itemChars[0]) + font.charWidth(itemChars[1]) - 1);
        }
        else if (len == 3) {
            startX = 88 - (font.charWidth(itemChars[0]) + font.charWidth(itemChars[1]) / 2);
        }
        else if (len == 2) {
            startX = 88 - (font.charWidth(itemChars[0]));
        }

        len = item.length();

        if (deviceModel.indexOf("G7") == -1)
            graphics.drawString(item, startX, 104, Graphics.LEFT
                    | Graphics.TOP);
        else
            graphics.drawString(item, startX, 119, Graphics.LEFT
                    | Graphics.TOP);
    }

    public final void paintScores(Graphics graphics) {

        // scoreLayout is null at first and after recordScore, so labels are rebuilt only when
        // scores may have changed.
        if (scoreLayout == null) {
            buildScoreLabels();
        }

        drawMenuListLeft(graphics, scoreLabels, scoreLayout, false);
    }

    public final void paintHud(Graphics graphics) {

        drawBackground(graphics);

        graphics.setClip(0, 0, 176, 208);

        graphics.setColor(0x000000);

        graphics.drawString(firstLabel, 0, 0, Graphics.LEFT | Graphics.TOP);

        // The entry being edited blinks
        if (editedEntry == 0 && !entryHidden) {
            graphics.drawString("" + firstValue, firstValueX, 0, Graphics.LEFT
                    | Graphics.TOP);
        }
        else if (editedEntry != 0) {
            graphics.drawString("" + firstValue, firstValueX, 0, Graphics.LEFT
                    | Graphics.TOP);
        }

        graphics.drawString(secondLabel, 0, entryHeight, Graphics.LEFT
                | Graphics.TOP);

        if (editedEntry == 1 && !entryHidden) {
            graphics.drawString("" + secondValue, secondValueX, entryHeight, Graphics.LEFT
                    | Graphics.TOP);
        }
        else if (editedEntry != 1) {
            graphics.drawString("" + secondValue, secondValueX, entryHeight, Graphics.LEFT
                    | Graphics.TOP);
        }

        // Entries 2 to 5 turn yellow when selected. Rows sit entryHeight pixels apart, from 208 - 4 *
        // entryHeight down to 208 - entryHeight.
        if (editedEntry == 2) {
            graphics.setColor(0xffff00);
        }

        graphics.drawString(sprites.texts[19][3], lowerEntryX, 208 - (entryHeight * 4), Graphics.LEFT
                | Graphics.TOP);

        if (editedEntry != 3) {
            graphics.setColor(0x000000);
        }
        else {
            graphics.setColor(0xffff00);
        }

        graphics.drawString(sprites.texts[19][4], lowerEntryX, 208 - (entryHeight * 3), Graphics.LEFT
                | Graphics.TOP);

        if (editedEntry != 4) {
            graphics.setColor(0x000000);
        }
        else {
            graphics.setColor(0xffff00);
        }

        graphics.drawString(sprites.texts[19][5], lowerEntryX, 208 - (entryHeight * 2), Graphics.LEFT
                | Graphics.TOP);

        if (editedEntry != 5) {
            graphics.setColor(0x000000);
        }
        else {
            graphics.setColor(0xffff00);
        }

        graphics.drawString(sprites.texts[19][6], lowerEntryX, 208 - (entryHeight), Graphics.LEFT
                | Graphics.TOP);
    }

    public final void paintCredits(Graphics graphics) {

        drawSelectableList(graphics, sprites.texts[20], creditsLayout, false);
    }

    public final void paintBoard(Graphics graphics)
    {

        int landed = 0;
        int moving = 0;

        int row = 0, column = 0, x = 0, y = 0;

        int startDropping = 0;
        int refilled = 0;

        // playState is the board phase shared with updateState and handleGameKey: 0 play, 1 wait
        // after the level-clear sound, 2 banner text, 94 level intro text, 95 swap animation, 96
        // game over, 97 intro sequence, 98 level clear, 99 tiles dropping in. Painting moves
        // several phases on by itself, so the switches must stay in step.
        switch (playState) {

            case 0:

                // panelState 0 repaints the board each frame. 2 paints the overlay once and
                // becomes 99. 1 and 99 paint nothing, which leaves the overlay on screen.
                if (panelState == 0) {

                    // grid[1] and grid[2] are the board's top-left, grid[3] and grid[4]
                    // the tile size, and cellGap the gap. Example: grid[1] 4, grid[3] 20
                    // and cellGap 1 put column 3 at x = 4 + 21 * 3 = 67.
                    x = levelData.grid[1] + ((levelData.grid[3] + cellGap) * cursorCol);
                    y = levelData.grid[2] + ((levelData.grid[4] + cellGap) * cursorRow);

                    // Cursor position of the previous frame
                    int x1 = levelData.grid[1] + ((levelData.grid[3] + cellGap) * prevCursorCol);
                    int y1 = levelData.grid[2] + ((levelData.grid[4] + cellGap) * prevCursorRow);

                    // prevCursorCol and prevCursorRow hold the cursor of the previous frame. When the cursor
                    // moved, the old cell is painted once more in its old place before they are
                    // updated.
                    if (sprites.clipRects[2][0] == 0) {

                        if (sprites.clipRects[0][0] == 1) {

                            sprites.clipRects[0][1] = x1;
                            sprites.clipRects[0][2] = y1;

                            if (prevCursorCol != cursorCol || cursorRow != prevCursorRow) {
                                paintBackground(graphics);
                                sprites.draw(graphics, null, x1, y1, 2, board[prevCursorRow][prevCursorCol].kind, 0);
                            }

                            prevCursorCol = cursorCol;
                            prevCursorRow = cursorRow;

                            sprites.clipRects[0][1] = x;
                            sprites.clipRects[0][2] = y;

                            paintBackground(graphics);

                            if (!cursorHidden) {
                                sprites.draw(graphics, null, x, y, 2, board[cursorRow][cursorCol].kind, 0);
                            }

                        }
                        else {
                            paintBackground(graphics);
                        }

                    }
                    if (sprites.clipRects[0][0] != 1) {

                        sprites.gridMode = true;
                        exploding = false;

                        for (column = 0; column < board[0].length; column++) {
                            for (row = 0; row < board.length; row++) {

                                board[row][column].swapOffset = 0;
                                x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column;

                                // A tile falls by fallSpeed per frame until it has covered
                                // dropCount rows (tiles still in their cell) or columnCounts rows
                                // (tiles with a target).
                                if (board[row][column].present && (board[row][column].dropCount > 0) && dropping && !board[row][column].settled) {

                                    moveState = 99; // Prevent further swapping while board is animating
                                    turnState = 1;
                                    board[row][column].fallOffset += board[row][column].fallSpeed;
                                    moving = 1;

                                    if (board[row][column].targetY == 999) {
                                        if (board[row][column].fallOffset >= (levelData.grid[4] * board[row][column].dropCount)) {
                                            board[row][column].settled = true;
                                            landed = 1;
                                        }
                                    }
                                    else {
                                        y = levelData.grid[2] + (levelData.grid[4] * row) + board[row][column].fallOffset;
                                        if (board[row][column].fallOffset >= (levelData.grid[4] * gameData.columnCounts[column])) {
                                            board[row][column].settled = true;
                                            landed = 1;
                                        }
                                    }
                                }

                                // The column is collapsed once the tile whose dropCount equals the
                                // column's count has landed. columnSettled then lets the turn advance
                                // below.
                                if (dropping && landed == 1 && board[row][column].dropCount != 0 && board[row][column].settled &&
                                        board[row][column].dropCount == gameData.columnCounts[column]) {

                                    collapseColumn(column);
                                    columnSettled = true;
                                }

                                if (board[row][column].targetY != 999 && board[row][column].present) {
                                    if (board[row][column].targetY != 999) {
                                        y = board[row][column].targetY + board[row][column].fallOffset;
                                    }
                                }
                                else {
                                    y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row + board[row][column].fallOffset;
                                }

                                if (board[row][column].kind != 99) {

                                    if (board[row][column].targetY == 999) {

                                        if (moveState == 0) {

                                            if (cursorHidden) {
                                                // The selected tile blinks while cursorHidden is set
                                                if ((column != cursorCol) || (row != cursorRow)) {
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
                                    // dropping so the refill can fall. exploding stays true during
                                    // both.
                                    if (!board[row][column].present) {

                                        sprites.gridMode = false;

                                        if (!board[row][column].marked) {

                                            sprites.draw(graphics, null, x, y, 2, 15, 0);

                                            board[row][column].marked = true;
                                            exploding = true;

                                        } else {
                                            exploding = true;
                                            sprites.draw(graphics, null, x, y, 2, 15, 1);
                                            board[row][column].marked = false;

                                            startDropping = 1;
                                            refilled = 1;

                                            board[row][column].present = true;

                                            gameData.randomizeCell(column, row);
                                        }
                                    }
                                }
                            }
                        }

                        sprites.gridMode = false;

                    }

                    x = levelData.grid[1] + (levelData.grid[3] + cellGap) * cursorCol;
                    y = levelData.grid[2] + (levelData.grid[4] + cellGap) * cursorRow;

                    sprites.draw(graphics, null, x, y, 7, 0, 0);

                    paintScorePopups(graphics);

                    paintStatus(graphics);

                    if (startDropping == 1) {
                        dropping = true;
                    }

                    // All tiles have settled
                    if (dropping && (moving == 0) && (refilled == 0) && (turnState == 1) && columnSettled) {
                        turnState = 2;

                        dropping = false;
                    }

                    if (moveState == 0 && sprites.clipRects[0][0] != 1) {
                        sprites.clipRects[0][0] = 1;
                    }

                    if (statsOpen || descPanel > 0) {
                        panelState = 1;
                    }
                } else if (panelState == 2) {
                    paintPanel(graphics);
                    panelState = 99;
                }

                directionsLocked = false;

                break;

            case 1:

                paintBackground(graphics);
                sprites.draw(graphics, null, 0, 0, 1, 0, 0);
                sprites.draw(graphics, null, 0, 0, 10, 0, 0);
                paintStatus(graphics);

                directionsLocked = false;

                break;

            case 2:

                paintBanner(graphics);

                directionsLocked = false;

                break;

            case 94:

                if (descLines != null) {
                    sprites.gridMode = false;

                    paintBackground(graphics);
                    sprites.draw(graphics, null, 0, 0, 1, 0, 1);
                    drawDescription(graphics, descLines, descLayout, false);
                    paintStatus(graphics);
                }
                break;

            case 95:

                paintSwap(graphics);

                break;

            case 96:

                sprites.clipRects[5][0] = 0;
                paintGrid(graphics, true);
                paintStatus(graphics);

                sprites.draw(graphics, null, 0, 0, 8, 0, 0);

                directionsLocked = false;

                break;

            case 97:

                paintBackground(graphics);

                sprites.drawSequence(graphics, closingSequence);

                paintStatus(graphics);

                // When the intro sequence ends, the level text is laid out again for the levelTextRect
                // box used by drawClippedList, and the tiles drop in.
                if (SpriteRenderer.isSequenceDone(closingSequence)) {
                    playState = 99;

                    descLines = wrapText(font, sprites.texts[GameScreen.levelIndex + 7], levelData.levelTextRect[3]);
                    descLayout = computePageLayout(font, descLines, levelData.levelTextRect[3], levelData.levelTextRect[4]);

                }

                break;

            case 98:

                paintGrid(graphics, false);

                if (sprites.clipRects[5][0] == 0) {
                    paintStatus(graphics);
                }
                else
                    paintLives(graphics);

                if (paintNeeded) sprites.clipRects[5][0] = 1;

                // blinkOutFrame counts level-clear frames up to blinkOutFrames. A key-0 restart then
                // rebuilds the level; otherwise sound 2 plays and phase 1 waits for it.
                if (blinkOutFrame == blinkOutFrames) {
                    blinkOutFrame = 0;
                    if (reshuffling)
                        startLevel();
                    else {

                        GameScreen.soundPlayer.play(2);
                        playState = 1;
                    }
                    sprites.clipRects[5][0] = 0;
                }
                else blinkOutFrame++;

                break;

            case 99:
                {
                    // Tiles drop into place at the start of a level
                    int done = 0;

                    paintBackground(graphics);

                    sprites.gridMode = true;

                    for (row = 0; row < board.length; row++) {
                        for (column = 0; column < board[0].length; column++) {
                            x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column;
                            y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row - board[row][column].fallOffset;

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

                    if (sprites.clipRects[5][0] == 0) {
                        paintStatus(graphics);
                    }
                    else
                        paintLives(graphics);

                    if (paintNeeded) sprites.clipRects[5][0] = 1;

                    if (done == 1) {
                        playState = 0;
                        sprites.clipRects[5][0] = 0;
                        lastTickTime = System.currentTimeMillis();
                    }
                    break;
                }

            default:
                break;
        }

        graphics.setClip(0, 0, 176, 208);

        graphics.setColor(0xff0000);
    }

    public final void paintStartScreen(Graphics graphics) {
        sprites.drawPart(graphics, null, 0, 0, 0, 0, 0, 0);
        sprites.drawPart(graphics, null, 0, 0, 0, 0, 0, 2);
        sprites.drawPart(graphics, null, 0, 0, 0, 0, 0, 3);

        graphics.setClip(0, 0, 176, 208);
    }

    public final void paintPause(Graphics graphics) {

        if (clearOnPause) { // Clear the screen when we've just come from a game level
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

    public final void paintGrid(Graphics graphics, boolean hideMarker) {

        int row = 0, col = 0, x = 0, y = 0;

        paintBackground(graphics);

        for (row = 0; row < board.length; row++) {
            for (col = 0; col < board[0].length; col++) {
                x = levelData.grid[1] + (levelData.grid[3] + cellGap) * col;

                y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row;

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

                if (!hideMarker && (blinkCol == col && blinkRow == row)) {
                    board[row][col].marked = true;
                    sprites.draw(graphics, null, x, y, 2, 15, 0);
                }
            }
        }
    }

    public final void paintStatus(Graphics graphics) {

        paintScoreDigits(graphics);
        paintTimerBar(graphics);

        if (GameScreen.levelIndex < 9) {
            sprites.draw(graphics, null, levelData.levelTensX, levelData.levelTensY, 3, 0, 0);
            sprites.draw(graphics, null, levelData.levelUnitsX, levelData.levelUnitsY, 3, 0, GameScreen.levelIndex + 1);
        }
        else {
            sprites.draw(graphics, null, levelData.levelTensX, levelData.levelTensY, 3, 0, 1);
            sprites.draw(graphics, null, levelData.levelUnitsX, levelData.levelUnitsY, 3, 0, 0);
        }

        paintPanel(graphics);

        paintLives(graphics);
    }

    public final void paintScorePopups(Graphics graphics) {

        int x = 0, y = 0, yOff = 0;

        for (int idx = 0; idx < gameData.scoreCount; idx++) {
            if (gameData.effects[idx].ttl > 0) {

                x = levelData.grid[1] + (levelData.grid[3] + cellGap) * gameData.effects[idx].column;
                y = levelData.grid[2] + (levelData.grid[4] + cellGap) * gameData.effects[idx].row;

                yOff = y + gameData.effects[idx].offsetY;

                // Popups sit at their cell and rise by speed each frame; frame 10 is drawn one
                // digit width before the number.
                sprites.draw(graphics, null, x - levelData.digitWidth, yOff, 13, 0, 10);

                byte[] arr = ("" + gameData.effects[idx].points).getBytes();

                for (int idx2 = 0; idx2 < arr.length; idx2++) {

                    // points must not be negative, since each character minus '0' is used as a
                    // digit picture.
                    arr[idx2] -= 48;
                    sprites.draw(graphics, null, x + (levelData.digitWidth * idx2), yOff, 13, 0, arr[idx2]);
                }

                gameData.effects[idx].offsetY -= gameData.effects[idx].speed;
                gameData.effects[idx].ttl--;

                // Points are credited once, when ttl reaches 4. Kind 14 gives back a life up to 5;
                // kind 13 starts the bonus clock.
                if (gameData.effects[idx].ttl == 4) {

                    // The score grows only while below 99999, but one addition can still pass it,
                    // and paintScoreDigits then shows the last five digits.
                    if (totalScore < 99999) totalScore += gameData.effects[idx].points;

                    if ((gameData.effects[idx].kind == 14) && (lives < 5)) lives++;

                    if (gameData.effects[idx].kind == 13) {
                        resetTimer(1);
                        bonusRateState = 1;
                    }
                    if (!GameScreen.soundPlayer.isPlaying() && !effectsMuted) {
                        GameScreen.soundPlayer.play(5);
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
        int x = partX - levelData.slideStartX;
        int y = partY - levelData.slideStartY;

        for (int part = 5; part >= 1; part--) {
            // Earlier stages are gone; the current stage is drawn at its moving offset and later
            // stages at rest.
            if (part >= slidePart) {
                if (part == slidePart) {
                    sprites.drawPart(graphics, null, x, y, 11, 0, part, 0);
                } else {
                    sprites.drawPart(graphics, null, 0, 0, 11, 0, part, 0);
                }
            }
        }
    }

    private void paintTransitionStep(Graphics graphics) {

        sprites.draw(graphics, null, 0, 0, 19, 0, 0);
    }

    public final void paintLives(Graphics graphics) {

        for (int life = 0; life < lives; life++) {
            // levelData.lifeX and lifeY need an entry for each life, up to 5.
            sprites.draw(graphics, null, levelData.lifeX[life], levelData.lifeY[life], 17, 0, 0);
        }
    }

    private void paintSwap(Graphics graphics) {

        int x = 0;
        int y = 0;

        boolean advance = false;
        boolean drawn = false;

        if (sprites.clipRects[2][0] == 0) {
            paintBackground(graphics);
        }
        else {
            // Cursor cell captured in updateState; clipRects[2] gets a rectangle covering both
            // cells of the swap.
            x = levelData.grid[1] + (levelData.grid[3] + cellGap) * slideCol;
            y = levelData.grid[2] + (levelData.grid[4] + cellGap) * slideRow;

            if (slideDirection == 0) {
                // Swap up
                sprites.clipRects[2][1] = x;
                sprites.clipRects[2][2] = y - levelData.cellHeight;
                sprites.clipRects[2][3] = levelData.cellWidth;
                sprites.clipRects[2][4] = levelData.cellHeight * 2;

            } else if (slideDirection == 1) {
                // Swap down
                sprites.clipRects[2][1] = x;
                sprites.clipRects[2][2] = y;
                sprites.clipRects[2][3] = levelData.cellWidth;
                sprites.clipRects[2][4] = levelData.cellHeight * 2;

            } else if (slideDirection == 2) {
                // Swap left
                sprites.clipRects[2][1] = (x - levelData.cellWidth);
                sprites.clipRects[2][2] = y;
                sprites.clipRects[2][3] = levelData.cellWidth * 2;
                sprites.clipRects[2][4] = levelData.cellHeight;

            } else if (slideDirection == 3) {
                // Swap right
                sprites.clipRects[2][1] = x;
                sprites.clipRects[2][2] = y;
                sprites.clipRects[2][3] = levelData.cellWidth * 2;
                sprites.clipRects[2][4] = levelData.cellHeight;
            }

            paintBackground(graphics);
        }

        // Draw the swapping tiles
        for (int row = 0; row < board.length; row++) {
            for (int column = 0; column < board[0].length; column++) {

                // Each moving tile is drawn with the kind stored in the cell it moves toward, so
                // when the offset reaches one tile the picture matches the board. Offsets change
                // by slideStep pixels per frame, and the swap needs a neighbour in its direction.
                switch (slideDirection) {
                case 0:
                    if (row == slideRow && column == slideCol) {
                        drawn = true;

                        x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column;
                        y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row + board[row][column].swapOffset;

                        sprites.draw(graphics, null, x, y, 2, board[row - 1][column].kind, 0);

                        board[row][column].swapOffset -= slideStep;

                    }
                    else if (row == slideRow - 1 && column == slideCol) {
                        drawn = true;

                        x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column;
                        y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row + board[row][column].swapOffset;

                        sprites.draw(graphics, null, x, y, 2, board[row + 1][column].kind, 0);

                        board[row][column].swapOffset += slideStep;

                        if (board[row][column].swapOffset >= levelData.grid[4]) {
                            advance = true;
                        }
                    }

                    break;

                case 1:
                    if (row == slideRow && column == slideCol) {
                        drawn = true;

                        x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column;
                        y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row + board[row][column].swapOffset;

                        sprites.draw(graphics, null, x, y, 2, board[row + 1][column].kind, 0);

                        board[row][column].swapOffset += slideStep;

                        if (board[row][column].swapOffset >= levelData.grid[4]) {
                            advance = true;
                        }
                    }
                    else if (row == slideRow + 1 && column == slideCol) {
                        drawn = true;

                        x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column;
                        y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row + board[row][column].swapOffset;

                        sprites.draw(graphics, null, x, y, 2, board[row - 1][column].kind, 0);

                        board[row][column].swapOffset -= slideStep;
                    }

                    break;

                case 2:
                    if (row == slideRow && column == slideCol) {
                        drawn = true;

                        x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column + board[row][column].swapOffset;
                        y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row;

                        sprites.draw(graphics, null, x, y, 2, board[row][column - 1].kind, 0);

                        board[row][column].swapOffset -= slideStep;
                    }
                    else if (row == slideRow && column == slideCol - 1) {
                        drawn = true;

                        x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column + board[row][column].swapOffset;
                        y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row;

                        sprites.draw(graphics, null, x, y, 2, board[row][column + 1].kind, 0);

                        board[row][column].swapOffset += slideStep;

                        if (board[row][column].swapOffset >= levelData.grid[3]) {
                            advance = true;
                        }
                    }

                    break;

                case 3:
                    if (row == slideRow && column == slideCol) {
                        drawn = true;

                        x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column + board[row][column].swapOffset;
                        y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row;

                        sprites.draw(graphics, null, x, y, 2, board[row][column + 1].kind, 0);

                        board[row][column].swapOffset += slideStep;

                        if (board[row][column].swapOffset >= levelData.grid[3]) {
                            advance = true;
                        }
                    }
                    else if (row == slideRow && column == slideCol + 1) {
                        drawn = true;

                        x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column + board[row][column].swapOffset;
                        y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row;

                        sprites.draw(graphics, null, x, y, 2, board[row][column - 1].kind, 0);

                        board[row][column].swapOffset -= slideStep;
                    }
                    break;
                }

                if (!drawn) {
                    x = levelData.grid[1] + (levelData.grid[3] + cellGap) * column;
                    y = levelData.grid[2] + (levelData.grid[4] + cellGap) * row;
                    sprites.draw(graphics, null, x, y, 2, board[row][column].kind, 0);
                }
                drawn = false;
            }
        }

        if (sprites.clipRects[2][0] == 0) {
            paintStatus(graphics);
        }

        // The swap has covered a full tile. Back to play, with swapEnded delaying match
        // handling by one update.
        if (advance) {

            sprites.clipRects[2][0] = 0;
            sprites.clipRects[0][0] = 0;
            sprites.clipRects[3][0] = 0;
            sprites.gridMode = true;

            playState = 0;
            swapEnded = true;
        }
    }

    private void paintTimerBar(Graphics graphics) {

        int barWidth = 0;

        // Bar length is the remaining time capped at barLength.
        if (timer <= levelData.barLength) {
            barWidth = timer;
        }
        else {
            barWidth = levelData.barLength;
        }

        // The bar blinks when time is running low
        if (timer <= timerWarning)
            if (!barHidden)
                barHidden = true;
            else
                barHidden = false;

        // In the last timerWarning units the bar is hidden on every other frame. timerWarning is three
        // ticks' worth; timeLimit 300 and timeSteps 10 give 30 per second and a warning from 90.
        if (!barHidden) {

            sprites.cropEnabled = true;

            sprites.crop[0] = 0;
            sprites.crop[1] = 0;

            sprites.crop[2] = 0;

            // The first timerWarning units use picture 1 and the rest picture 0. With flippedLayout
            // false, start and length move from crop[1] and crop[3] to crop[0] and crop[2].
            if (barWidth >= timerWarning)
                sprites.crop[3] = timerWarning;
            else
                sprites.crop[3] = barWidth;

            if (!flippedLayout) {

                sprites.crop[2] = sprites.crop[3];
                sprites.crop[3] = 0;

            }

            sprites.draw(graphics, null, 0, 0, 16, 2, 1);

            if (barWidth > timerWarning) {
                sprites.crop[0] = 0;
                sprites.crop[1] = timerWarning;

                sprites.crop[2] = 0;
                sprites.crop[3] = barWidth - timerWarning;

                if (!flippedLayout) {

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

        // Draw the score right-aligned in five digit slots
        byte arr[] = ("" + totalScore).getBytes();
        int idx = arr.length - 1;

        // Slots fill from the right and missing leading digits show 0. Only the last five digits
        // of a longer score appear.
        for (int slot = 4; slot >= 0; --slot) {

            if (idx >= 0) {

                arr[idx] -= 48;
                sprites.draw(graphics, null, levelData.scoreX[slot], levelData.scoreY[slot], 3, arr[idx], 0);
            }
            else
                sprites.draw(graphics, null, levelData.scoreX[slot], levelData.scoreY[slot], 3, 0, 0);

            --idx;
        }
    }

    private void resetTimer(int mode) {

        if (mode == 0) {
            // The per-second loss is timeLimit divided by the level's entry in timeSteps (normal) or
            // bonusTimeSteps (bonus clock); that entry must not be 0.
            timerStep = timeLimit / timeSteps[GameScreen.levelIndex];
        }
        else {
            timerStep = timeLimit / bonusTimeSteps[GameScreen.levelIndex];
        }

        barHidden = false;
        timer = timeLimit;

        timerWarning = timerStep * 3;
    }

    private void resetState(int mode) {

        switch (mode) {

            case 0:

                sprites.clipRects[0][0] = 0;
                sprites.clipRects[2][0] = 0;
                sprites.clipRects[3][0] = 0;
                sprites.clipRects[4][0] = 1;

                sprites.clipRects[5][0] = 0;

                panelState = 0;

                break;
        }
    }

    private void paintPanel(Graphics graphics) {

        if (!statsOpen && (descPanel == 0)) {
            sprites.draw(graphics, null, 0, 0, 15, 0, 0);
            return;
        }

        if (statsOpen) {
            // Draw the collected count for each tile kind
            sprites.draw(graphics, null, 0, 0, 15, 0, 1);

            // Each of the 15 kinds gets two digit slots, filled right to left. A blank slot uses
            // picture 10, the same as digit 0, and counts above 99 show their last two digits.
            // Example: 7 gives pictures 17 and 10.
            for (int tileKind = 0; tileKind < 15; tileKind++) {

                sprites.draw(graphics, null, 0, 0, 15, 1, tileKind);

                byte[] arr = ("" + gameData.tileCounts[tileKind]).getBytes();
                int digitIndex = arr.length - 1;

                for (int slot = 1; slot >= 0; slot--) {

                    if (digitIndex < 0) {
                        sprites.draw(graphics, null, levelData.countX[tileKind][slot], levelData.countY[tileKind][slot], 3, 10, 0);
                    }
                    else {
                        arr[digitIndex] -= 48;
                        sprites.draw(graphics, null, levelData.countX[tileKind][slot], levelData.countY[tileKind][slot], 3, 10 + arr[digitIndex], 0);
                    }

                    digitIndex--;
                }
            }
        }
        else {
            if (descPanel == 1) {

                sprites.draw(graphics, null, 0, 0, 15, 0, 3);
                drawClippedList(graphics, descLines, descLayout, false);
            }
            else if (descPanel == 2) {
                sprites.draw(graphics, null, 0, 0, 15, 0, 2);
            }
        }
    }

    private void paintBanner(Graphics graphics) {

        // Levels 2, 3, 7 and 9 are the ones followed by a banner, each with its own background.
        if (GameScreen.levelIndex == 2) {
            sprites.draw(graphics, null, 0, 0, 1, 1, 0);

        } else if (GameScreen.levelIndex == 3) {
            sprites.draw(graphics, null, 0, 0, 1, 2, 0);

        }

        if (GameScreen.levelIndex == 7) {
            sprites.draw(graphics, null, 0, 0, 1, 3, 0);

        }

        if (GameScreen.levelIndex == 9) {
            sprites.draw(graphics, null, 0, 0, 1, 4, 0);

        }
        // Model strings containing S670 type the banner out; others scroll it across.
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
            graphics.setClip(levelData.bannerRect[1], levelData.bannerRect[2], levelData.bannerRect[3], levelData.bannerRect[4]);
        else
            graphics.setClip(0, 0, 174, 208);

        graphics.drawString(bannerText, bannerX, bannerY, Graphics.LEFT
                | Graphics.TOP);

        bannerX -= step;
    }

    private void paintTypewriter(Graphics graphics) {

        String shownText = "";

        shownText = bannerText;

        if (textOffset != 0) {
            shownText = bannerText.substring(textOffset, bannerText.length());
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);

        graphics.drawString(shownText, bannerX, bannerY, Graphics.LEFT
                | Graphics.TOP);

        // The text slides in from the right until x 0. After that one leading character is dropped
        // every fourth frame (dropDelay counts 3 down to 0), and updateState moves on once all
        // are gone.
        if (bannerX > 0) {
            bannerX -= step;
        }

        // Once the text has reached the left edge, drop one leading character every few frames
        if (!(bannerX > 0) && (textOffset < bannerText.length())) {

            if (dropDelay == 0) {
                dropDelay = 3;
                textOffset++;
            } else {
                dropDelay--;
            }
        }
    }
}
