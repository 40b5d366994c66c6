/*
 * Runs the full-screen front end: a title image with a pop-up menu, a typed story text, five help
 * pages and a level list. paint draws the subtitle, title, help and level layers, each switched by
 * its own boolean flag, in that order, so a later layer can paint over an earlier one. keyPressed
 * routes each key to one screen by checking the flags, changes indices and flags, and then
 * repaints at once. Reaching the level list passes through activateMenuItem and the story screens,
 * and from there game.startGame runs. The rendering helpers and data come from the game object.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends FullCanvas {

    /**
     * The screen size is read once here. started begins true, so the first-key branch in
     * keyPressed is skipped.
     */
    public MenuCanvas(game gameInstance) {
        index = 0;
        game = gameInstance;
        phase = 0;
        started = true;
        showHelp = false;
        showLevels = false;
        showTitle = true;
        menuY = 40;
        menuX = 2;
        menuWidth = 60;
        itemHeight = 20;
        screenWidth = getWidth();
        screenHeight = getHeight();
        menuOpen = false;
        menuItems = new String[4];
        menuItems[0] = "\u5f00\u59cb\u6e38\u620f";
        menuItems[1] = "\u7ee7\u7eed\u6e38\u620f";
        menuItems[2] = "\u6e38\u620f\u8bf4\u660e";
        menuItems[3] = "\u9000\u51fa\u6e38\u620f";
        menuIndex = 0;
        helpPage = 0;
        scrollPos = 0;
        pageTexts = new String[5];
        buttonLabels = new String[4];
        extraLabels = new String[3];
        textCursor = 0;
        pad = 0;
        showDetail = false;
        currentLine = "";
        textX = 0;
        textY = 0;
        needsClear = true;
        stageIndex = 0;
        captions = new String[5];
        levelIndex = 0;
    }

    /**
     * After the story ends, showDetail and showLevels are both true. The level list then fills the
     * screen black and covers the subtitle.
     */
    public void paint(Graphics g) {
        if (showDetail)
            drawSubtitle(g);
        if (showTitle)
            drawTitle(g);
        if (showHelp)
            drawHelpPage(g, helpPage);

        if (showLevels == true)
            drawLevelSelect(g);
    }

    /**
     * Lines are drawn 15 pixels apart from y = 7. Only indices 0 to 4 set the lines, and
     * keyPressed wraps helpPage inside that range.
     */
    public void drawHelpPage(Graphics g, int pageIndex) {
        g.setColor(115, 115, 0);
        g.fillRect(4, 4, 120, 122);
        g.setColor(255, 255, 0);
        g.drawRect(4, 4, 120, 122);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int startX = 0;

        g.setColor(255, 255, 255);
        String lines[] = new String[8];

        switch (pageIndex) {
        case 0:
            lines[0] = "【游戏简介】  ";
            lines[1] = "";
            lines[2] = "";
            lines[3] = "";
            lines[4] = "";
            lines[5] = "";
            lines[6] = "";
            lines[7] = "";
            break;
        case 1:
            lines[0] = "【使用规则】  ";
            lines[1] = "";
            lines[2] = "";
            lines[3] = "";
            lines[4] = "";
            lines[5] = "";
            lines[6] = "";
            lines[7] = "";
            break;
        case 2:
            lines[0] = "【操作方法】  ";
            lines[1] = "";
            lines[2] = "";
            lines[3] = "";
            lines[4] = "";
            lines[5] = "";
            lines[6] = "";
            lines[7] = "";
            break;
        case 3:
            lines[0] = "【关于发行】";
            lines[1] = "";
            lines[2] = "";
            lines[3] = "";
            lines[4] = "";
            lines[5] = "";
            lines[6] = "";
            lines[7] = "";
            break;
        case 4:
            lines[0] = "【关于开发】";
            lines[1] = "";
            lines[2] = "";
            lines[3] = "";
            lines[4] = "";
            lines[5] = "";
            lines[6] = "";
            lines[7] = "";
            break;
        }

        for (int i = 0; i < 8; i++) {
            g.drawString(lines[i], startX + 8, 2 + 5 + i * 15, 0);
        }

        g.setColor(255, 255, 255);
        g.drawRect(117, 6, 6, 118);
        // The scroll thumb is 23 pixels tall at y = 8 + 23 * page, so page 4 runs from 100 to 123
        // and stays inside the track, which ends at 124.
        g.fillRect(119, 8 + 23 * pageIndex, 3, 23);
    }

    public void drawTitle(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The title image is fetched through game.loadImage on every paint.
        g.drawImage(game.loadImage("/firstP.png"), 0, 0, Graphics.LEFT | Graphics.TOP);

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.drawString("菜单", 8, 110, Graphics.LEFT | Graphics.TOP);

        if (menuOpen) {
            drawMenu(g);
        }

    }

    public void drawMenu(Graphics g) {
        game.drawList(g, menuItems, menuY, menuX, menuWidth, itemHeight, menuIndex);
    }

    public void drawLevelSelect(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        // With no level names the index is set to -1, and the highlight is not drawn.
        if (game.levelNames.length > 0) {
            drawLevelList(g);
            drawLevelHighlight(g);
        } else {
            g.drawString("\u65e0\u6570\u636e!", 10, 50, 0);
            levelIndex = -1;
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.drawString("开始", 2, 113, 0);

        g.setColor(255, 255, 255);
        g.drawString("返回", 103, 113, 0);
    }

    public void drawLevelList(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < game.levelNames.length; i++) {
            graphics.drawString(game.levelNames[i], 32, 5 + i * 20, 0);

        }
    }

    /**
     * The bar is 17 pixels tall and sits behind the selected name, with rows 20 pixels apart.
     * levelIndex must be a valid index into levelNames.
     */
    public void drawLevelHighlight(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(67, 151, 214);
        graphics.fillRect(2, 3 + levelIndex * 20, 124, 17);

        graphics.setColor(0x000000);
        graphics.drawString(game.levelNames[levelIndex], 32, 5 + levelIndex * 20, 0);
    }

    public void keyPressed(int keyCode) {
        if (started == false) {
            started = true;
            showTitle = true;

            repaint();
            serviceRepaints();
            return;
        }

        // Arrows and FIRE are matched by game action, while -6 and -7 are matched as raw key
        // codes.
        int key = getGameAction(keyCode);

        // The first flag that matches wins. Because showLevels is tested before showDetail, the
        // level list takes the keys while both flags are set.
        if (showHelp == false && showLevels == false && showDetail == false) {
            if (key == Canvas.DOWN) {
                menuIndex++;
                if (menuIndex == 4)
                    menuIndex = 0;
            }

            if (key == Canvas.UP) {
                menuIndex--;
                if (menuIndex == -1)
                    menuIndex = 3;
            }

            // FIRE activates the highlighted item even when the pop-up menu is closed.
            if (key == Canvas.FIRE) {
                activateMenuItem();
                menuOpen = false;
            }

            // The first -6 opens the menu with item 0 selected. A second -6 activates the
            // highlighted item.
            if (keyCode == -6) {
                if (menuOpen == false) {
                    menuOpen = true;
                    menuIndex = 0;
                } else {
                    activateMenuItem();
                    menuOpen = false;
                }
            }

            if (keyCode == -7)
                menuOpen = false;
        } else if (showHelp == true) {
            if (key == Canvas.UP) {
                helpPage--;
                if (helpPage == -1)
                    helpPage = 4;
            }

            if (key == Canvas.DOWN) {
                helpPage++;
                if (helpPage == 5)
                    helpPage = 0;
            }

            if (keyCode == -7 || keyCode == -6 || key == Canvas.FIRE)
                showHelp = false;
        } else if (showLevels == true) {
            if (key == Canvas.UP) {
                levelIndex--;
                if (levelIndex == -1) {
                    levelIndex = game.levelNames.length - 1;
                }
            }
            if (key == Canvas.DOWN) {
                levelIndex++;
                if (levelIndex == game.levelNames.length) {
                    levelIndex = 0;
                }
            }

            // Code -7 leaves the list and brings the title screen back.
            if (keyCode == -7) {
                showLevels = false;
                showTitle = true;
                showDetail = false;
            }

            if (keyCode == -6) {
                showDetail = false;
                showLevels = false;
                // Only index 0 starts a level. Any other index only shows a message, and the list
                // is back once it is dismissed.
                if (levelIndex == 0) {
                    game.currentLevel = levelIndex;
                    game.startGame();

                } else {
                    showLevels = true;
                    game.showAlert("试玩版仅提供游戏第一关");
                }
            }

        } else if (showDetail == true) {
            if (keyCode == -6 || key == Canvas.FIRE) {
                // Each press types the next entry of game.storyTexts. After the last entry the
                // level list opens and stageIndex goes back to 0, while showDetail stays set.
                if (stageIndex < game.storyTexts.length - 1) {
                    stageIndex++;

                    showDetail = true;
                    showTitle = false;
                    showText(game.storyTexts[stageIndex], 4, -8, 9);
                } else {
                    stageIndex = 0;
                    showLevels = true;
                    stageIndex = 0;
                }

            }
            // Code -7 skips the rest of the story and goes straight to the level list.
            if (keyCode == -7) {
                showLevels = true;
                stageIndex = 0;
            }
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Item 0 calls showText, which returns only after the whole story entry has been typed.
     */
    public void activateMenuItem() {
        switch (menuIndex) {
        case 0: // start: show the story text
        {
            menuOpen = false;
            showTitle = false;
            showHelp = false;
            showLevels = false;
            showDetail = true;

            showText(game.storyTexts[stageIndex], 4, -8, 9);
            break;
        }
        case 1: // continue game
        {
            game.showAlert("试玩版不提供游戏保存！");
            break;
        }
        case 2: // display help screen
        {
            menuOpen = false;
            showTitle = false;
            showHelp = true;
            showLevels = false;
            showDetail = false;
            break;
        }
        case 3: // exit game
        {
            game.exitGame();
            break;
        }
        }
    }

    /**
     * needsClear is set by showText, so only the first paint of a text clears the screen and draws
     * the two labels. Later paints draw only the newest character, so the text builds up on what
     * is already on screen.
     */
    public void drawSubtitle(Graphics g) {
        if (needsClear) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            needsClear = false;

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.drawString("继续", 6, 110, 0);

            g.drawString("跳过", 98, 110, 0);
        }
        // display subtitle
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        game.drawOutlined(g, currentLine, textX, textY);
    }

    /**
     * Each character is placed in turn, and a repaint is forced before sleeping. The line-break
     * check runs after x has advanced. With startX 4, startY -8 and a count of 9, character 0 goes
     * to (4, 5), character 1 to (17, 5), and character 9 starts a new line at (4, 18). This blocks
     * the thread that calls it, which is the key handler.
     */
    public void showText(String text, int startX, int startY, int lineBreakCharCount) {
        needsClear = true;

        int fontSize = 13;
        textX = startX;
        textY = startY;
        int charIndex = 0;

        for (int i = 0; i < text.length(); i++) {
            currentLine = text.substring(i, i + 1);

            textX += fontSize;
            if (charIndex % lineBreakCharCount == 0) {
                textY += fontSize;
                textX = startX;
            }

            charIndex++;

            repaint();
            serviceRepaints();
            // The pause of about 6 ms per character sets the typing speed.
            delay(6);
        }
    }

    /**
     * An interrupted sleep is ignored, and the method simply returns.
     */
    private void delay(int delayTime) {
        try {
            Thread.sleep(delayTime);
        } catch (Exception e) {
        }
    }

   

    public game game;
    public int phase;
    public boolean started;
    public boolean menuOpen;

    public boolean showTitle;
    public boolean showHelp;
    public boolean showLevels;
    public String menuItems[];
    public int menuY;
    public int menuX;
    public int menuWidth;
    public int itemHeight;
    public int menuIndex;

    public int screenWidth;
    public int screenHeight;

    public int helpPage;
    public int scrollPos;
    public String pageTexts[];
    public String buttonLabels[];
    public String extraLabels[];

    public int textCursor;
    public int pad;
    public int index;

    /**
     * While set, keyPressed steps through the story, and paint draws the typed text.
     */
    public boolean showDetail;
    public String currentLine;
    /**
     * These hold the position of the newest character, as showText sets it.
     */
    public int textX;
    public int textY;
    public boolean needsClear;
    /**
     * This is the index of the entry of game.storyTexts that is being typed.
     */
    public int stageIndex;
    public String captions[];
    /**
     * This is the selected row in the level list, which keyPressed wraps at both ends of
     * game.levelNames.
     */
    public int levelIndex;
}
