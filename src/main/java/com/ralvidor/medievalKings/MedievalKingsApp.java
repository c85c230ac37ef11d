/*
 * MIDlet entry point that owns the display, menu screen, board canvas, game and network session.
 * The first startApp starts run on a new thread. run plays the intro, builds the menu screen,
 * game, canvas and every menu vector, then shows the main menu. onItemSelected tells menus apart
 * by which vector an item came from. Most show methods refresh the Continue entry, reset the menu
 * stack and take the board canvas off the screen stack. Network messages pass through handle to
 * the game.
 */
package com.ralvidor.medievalKings;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

import game.net.Listener;
import game.net.NetworkSession;
import app.ui.IntroScreen;
import app.ui.MenuListener;
import app.ui.MenuScreen;
import app.ui.Screen;

public final class MedievalKingsApp extends MIDlet implements MenuListener, Runnable, CommandListener,
        ItemStateListener, Listener
{
    /**
     * The single canvas that everything draws on; pushScreen and removeScreen choose which Screen
     * it currently shows.
     */
    private final app.ui.GameScreen display = new app.ui.GameScreen();
    /**
     * The run thread writes this and lifecycle callbacks on other threads read it, hence volatile;
     * it is null before run creates the game and after destroyApp.
     */
    public volatile Game         game;
    /**
     * onItemSelected matches a menu by the identity of these vectors, so they must stay the same
     * instances that run builds.
     */
    private Vector menuItems,
            inGameMenuItems,
            onlineGameMenuItems,
            loadGameMenuItems,
            onlineMenuItems,
            saveGameMenuItems,
            gameOverMenuItems;
    final Random random = new Random();
    MenuScreen screen;
    public BoardCanvas         ui;
    NetworkSession network;
    Image       splashImage;
    /**
     * Set by the first startApp, so later calls, such as after a pause, are treated as resumes.
     */
    private boolean     started;
    /**
     * Screens shown on the display; the last element is the current one.
     */
    private final Vector     screenStack = new Vector();


    /**
     * The game is shut down before references are dropped; the unconditional flag is not
     * consulted.
     */
    protected final void destroyApp(final boolean b)
    {
        if (game != null)
        {
            game.shutdown();
        }
        game = null;
        ui = null;
        network = null;
    }

    protected final void pauseApp()
    {
        if (game == null)
        {
            return;
        }
        // Only the player whose turn it is gets told about the pause.
        final GameState active = game.getActivePlayer();
        if (active != null)
        {
            active.onPause();
        }
    }

    protected final void startApp()
    {
        // The first call starts run on a new thread and returns at once, so the intro and setup
        // never block the lifecycle call.
        if (!started)
        {
            new Thread(this).start();
            started = true;
            return;
        }
        // still in the intro: the screen and game are not made yet
        if (game == null)
        {
            return;
        }
        // On a resume the menu is redrawn and the active player re-arms its timeout; a MoveAction,
        // for example, restarts network polling 15 s ahead.
        screen.refresh();
        final GameAction active = game.getActivePlayer();
        if (active != null)
        {
            active.scheduleTimeout();
        }
    }

    public final void showMainMenu()
    {
        screen.popToRoot();
        updateContinueItem(game != null && game.isGameInProgress());
        // Any exception while taking the board canvas off the screen stack is swallowed, so the
        // menu refresh still runs.
        try
        {
            removeScreen(ui);
        }
        catch (Exception ex)
        {
        }
        screen.refresh();
    }

    public final void showLoadMenu()
    {
        // Polling stops before the board is left for a menu.
        network.stopPolling();
        updateContinueItem(game != null && game.isGameInProgress());
        screen.resetTo(loadGameMenuItems);
        try
        {
            removeScreen(ui);
        }
        catch (Exception ex)
        {
        }
        screen.refresh();
    }

    public final void showOnlineMenu()
    {
        network.stopPolling();
        updateContinueItem(game != null && game.isGameInProgress());
        screen.resetTo(onlineMenuItems);
        try
        {
            removeScreen(ui);
        }
        catch (Exception ex)
        {
        }
        screen.refresh();
    }

    public final void showInGameMenu()
    {
        network.stopPolling();
        screen.popToRoot();
        updateContinueItem(game != null && game.isGameInProgress());
        try
        {
            removeScreen(ui);
        }
        catch (Exception ex)
        {
        }
        // A MoveAction on either side marks an online game, so the online menu is pushed with the
        // online game menu on top of it; otherwise only the local in-game menu is pushed.
        if (game.firstPlayer instanceof MoveAction || game.secondPlayer instanceof MoveAction) 
        {
            screen.push(onlineMenuItems);
            screen.push(onlineGameMenuItems);
        }
        else
        {
            screen.push(inGameMenuItems);
        }
        screen.refresh();
    }

    public final void showGameOverMenu()
    {
        updateContinueItem(game != null && game.isGameInProgress());
        screen.resetTo(gameOverMenuItems);
        try
        {
            removeScreen(ui);
        }
        catch (Exception ex)
        {
        }
        screen.refresh();
    }

    public final void showOnlineGameMenu()
    {
        updateContinueItem(game != null && game.isGameInProgress());
        screen.resetTo(onlineMenuItems);
        screen.push(onlineGameMenuItems);
        try
        {
            removeScreen(ui);
        }
        catch (Exception ex)
        {
        }
        // Here polling stops after the menus are set, unlike the other show methods, which stop it
        // first.
        network.stopPolling();
        screen.refresh();
    }

    /**
     * Code 2 also calls onHidden on the canvas first. Every code refreshes the canvas, and pushes
     * it only when it is not already the top screen, so back-to-back calls push it once.
     */
    public final void switchScreen(int i)
    {
        switch (i)
        {
            case 2:
                ui.onHidden();
        }
        ui.refresh();
        if (ui != currentScreen())
        {
            pushScreen(ui);
            ui.refresh();
        }
    }

    public final void commandAction(final Command command, final Displayable displayable)
    {
    }

    public final void itemStateChanged(final Item item)
    {
    }

    /**
     * Command 0 steps back one menu level unless the main menu is on top. If that lands on the
     * online menu during a network game, polling restarts with a time 15000 ms from now, and the
     * network error is shown if polling cannot start.
     */
    public final void onCommand(final int command, final MenuScreen menu)
    {
        switch (command)
        {
            case 0:
                if (menu.peek() != menuItems)
                {
                    menu.pop();
                }
                if (menu.peek() == onlineMenuItems && this.game.isNetworkGame())
                {
                    network.stopPolling();
                    if (!network.tryStartPolling(System.currentTimeMillis() + 15000L))
                    {
                        this.showNetworkError();
                    }
                }
                break;
        }
    }

    public final void showTimedMessage(final String s, final int code)
    {
        // Uses the default duration of 7000 ms.
        this.showTimedMessage(7000L, s, code);
    }

    /**
     * The canvas switches to screen 9 holding the notification and is then shown with code 1, so
     * onHidden is not called.
     */
    public final void showTimedMessage(final long duration, final String s, final int code)
    {
        ui.setScreen(9);
        ui.showNotification(duration, s, code);
        ui.refresh();
        switchScreen(1);
    }

    public final void showNotice(final String s)
    {
        ui.setScreen(9);
        ui.showMessage(7000L, s);
        ui.refresh();
        switchScreen(1);
    }

    /**
     * Some branches compare labels with ==. String literals are interned, so this matches when s
     * is the same literal that run stored in the vector; the later branches use compareTo instead.
     */
    public final void onItemSelected(String s, final Vector vector, final MenuScreen menu)
    {
        if (vector == inGameMenuItems)
        {
            if (s == "Continue")
            {
                ui.setScreen(1);
                switchScreen(2);
            }
            else if (s == "Undo")
            {
                game.undo();
                ui.setScreen(1);
                switchScreen(2);
            }
            else if (s == "Save")
            {
                screen.push(saveGameMenuItems);
                screen.refresh();
            }
            else if (s == "Show Move")
            {
                ui.startWorker();
                ui.setScreen(1);
                switchScreen(2);
            }
            else if (s.startsWith("Last Move: "))
            {
                // Toggles the label between On and Off and stores 1 or 0 in settings[8], the value
                // run reads to build the first label. It also turns the canvas's last-move markers
                // on or off.
                if (s.endsWith("On"))
                {
                    screen.updateItem(inGameMenuItems, "Last Move: ", "Off");
                    game.settings[8] = 0;
                    ui.setShowMarkers(false);
                }
                else
                {
                    screen.updateItem(inGameMenuItems, "Last Move: ", "On");
                    game.settings[8] = 1;
                    ui.setShowMarkers(true);
                }
            }
        }
        else if (vector == saveGameMenuItems)
        {
            // With no game there is nothing to save, and the menu stays as it is.
            if (game == null)
            {
                return;
            }
            ui.setScreen(1);
            switchScreen(2);
            game.requestSave(s);
        }
        else if (vector == loadGameMenuItems)
        {
            // Shows a loading alert and clears the game before the load is requested.
            ui.showAlert("Loading");
            switchScreen(1);
            game.clear();
            game.requestLoad(s);
        }
        else if (vector == onlineMenuItems && s == "Resume Game")
        {
            // "Resume Game" asks the server for the game list; any other online item opens canvas
            // screen 12.
            network.listGames();
        }
        else if (vector == onlineMenuItems)
        {
            ui.setScreen(12);
            switchScreen(1);
        }
        else if (vector == onlineGameMenuItems)
        {
            // "Message" opens canvas screen 20 without onHidden, while "Continue" returns to the
            // board with code 2. Both restart polling from the current time.
            ui.setScreen(s == "Message" ? 20 : 1);
            switchScreen(s == "Message" ? 1 : 2);
            network.startPolling(System.currentTimeMillis());
        }
        else if (s.compareTo("Online") == 0)
        {
            // A registered session goes straight to the online menu; otherwise canvas screen 2 is
            // shown.
            if (network.getSession().isRegistered())
            {
                showOnlineMenu();
            }
            else
            {
                ui.setScreen(2);
                switchScreen(1);
            }
        }
        else if (s.compareTo("New Game") == 0)
        {
            game.clear();
            ui.setScreen(8);
            switchScreen(1);
            ui.refresh();
        }
        else if (s.compareTo("Load") == 0)
        {
            screen.push(loadGameMenuItems);
            screen.refresh();
        }
        else if (s.compareTo("Continue") == 0)
        {
            ui.setScreen(1);
            switchScreen(2);
        }
        else if ("Exit" == s)
        {
            // Stops the canvas and pops the menus down through the root, as the key-30 path in
            // GameScreen does.
            ui.stopRunning();
            screen.popToRoot();
            screen.pop();
        }
    }

    public final void onResume()
    {
    }

    public final void quit()
    {
        // The game is shut down before the platform is told that the MIDlet is finished.
        game.shutdown();
        super.notifyDestroyed();
    }

    public final void showNetworkError()
    {
        // Uses a duration of -1 instead of the 7000 ms default, with notification code -3.
        showTimedMessage(-1L, "Network unavailable.", -3);
    }

    public final void handle(final long time, final int type, final int value, final Object data, final Object extra)
    {
        // Listener callback: the time and extra values are dropped, and only type, value and data
        // reach the game.
        game.onNetworkMessage(type, value, data);
    }

    public final Screen topScreen()
    {
        try
        {
            // On an empty stack, elementAt(-1) throws, so the catch turns that case into null.
            return (Screen)screenStack.elementAt(screenStack.size() - 1);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private final void removeScreen(final Screen target)
    {
        // Does nothing when target is not stacked. Otherwise it removes target and shows the new
        // top screen, and leaves the display unchanged if the stack is now empty.
        if (screenStack.contains(target))
        {
            screenStack.removeElement(target);
            final Screen topScreen = topScreen();
            if (topScreen != null)
            {
                display.setCurrentScreen(topScreen);
            }
        }
    }

    private final void pushScreen(final Screen target)
    {
        screenStack.addElement(target);
        display.setCurrentScreen(target);
    }

    public final Screen currentScreen()
    {
        return topScreen();
    }

    /**
     * Removes any Continue entry and reinserts it at index 1, after the first element, only while
     * a game is in progress, so repeated calls keep a single entry.
     */
    private final void updateContinueItem(final boolean b)
    {
        menuItems.removeElement("Continue");
        if (b)
        {
            menuItems.insertElementAt("Continue", 1);
        }
    }

    public final void run()
    {
        // The network session is made first, so it exists before any menu can use it.
        network = new NetworkSession(this, 1);
        // The gateway address comes from the application property "Gateway-URL".
        network.getSession().setUrl(getAppProperty("Gateway-URL"));

        final IntroScreen intro = IntroScreen.create(display);
        // The intro draws into an offscreen image the size of the display.
        intro.setBuffer(Image.createImage(display.getWidth(), display.getHeight()));
        Display.getDisplay(this).setCurrent(display);
        // intro.run is called directly, so the menu is built only after it returns.
        intro.run();
        screen = new GameScreen(this, display, this);
        screen.imageAnchor = Graphics.TOP | Graphics.HCENTER;
        screen.alpha = 255;
        splashImage = app.ui.GameScreen.loadImage("/splash.png");
        screen.setBackground(splashImage);
        // The menu screen is pushed before the game and canvas exist; startApp checks game for
        // null to cover this window.
        pushScreen(screen);
        this.game = new Game(this);
        this.ui = new BoardCanvas(this.display, this);
        (this.menuItems = new Vector(7)).addElement("- Main Menu -");
        menuItems.addElement("New Game");
        menuItems.addElement("Load");
        menuItems.addElement("Online");
        menuItems.addElement("Exit");
        // With a game in progress, Continue goes between "- Main Menu -" and "New Game".
        updateContinueItem(this.game.isGameInProgress());
        (this.loadGameMenuItems = new Vector(5)).addElement("Load");
        this.loadGameMenuItems.addElement("Auto_SAVE");
        this.loadGameMenuItems.addElement("File 1");
        this.loadGameMenuItems.addElement("File 2");
        this.loadGameMenuItems.addElement("File 3");
        (this.saveGameMenuItems = new Vector(4)).addElement("Save");
        this.saveGameMenuItems.addElement("File 1");
        this.saveGameMenuItems.addElement("File 2");
        this.saveGameMenuItems.addElement("File 3");
        (this.inGameMenuItems = new Vector()).addElement("- InGame Menu -");
        this.inGameMenuItems.addElement("Continue");
        this.inGameMenuItems.addElement("Undo");
        this.inGameMenuItems.addElement("Show Move");
        this.inGameMenuItems.addElement("Save");
        // The initial label reflects settings[8] from the newly made Game: On only for 1.
        this.inGameMenuItems.addElement(new StringBuffer().append("Last Move: ").append((this.game.settings[8] == 1) ? "On" : "Off").toString());
        (this.gameOverMenuItems = new Vector(4)).addElement("- Game Over -");
        this.gameOverMenuItems.addElement("New Game");
        this.gameOverMenuItems.addElement("Load");
        this.gameOverMenuItems.addElement("Exit");
        (this.onlineMenuItems = new Vector(3)).addElement("- Online -");
        this.onlineMenuItems.addElement("Private Game");
        this.onlineMenuItems.addElement("Resume Game");
        (this.onlineGameMenuItems = new Vector(3)).addElement("- Online Game -");
        this.onlineGameMenuItems.addElement("Continue");
        this.onlineGameMenuItems.addElement("Message");
        // The main menu is pushed last, after every vector it may lead to exists.
        screen.setListener(this);
        screen.push(menuItems);
        screen.refresh();
    }

    static final Vector getMainMenu(final MedievalKingsApp medievalKingsApp)
    {
        // Static accessor so GameScreen can compare its top menu with the main menu.
        return medievalKingsApp.menuItems;
    }
}
