/*
 * Runs the chess board screen and the menus around it on one object. An integer state picks what
 * paint draws and how onKey reads keys. The board states are 1 (play) and 14 (move animation),
 * which draw a 128-pixel board of 16-pixel squares. The other states cover notification, alert,
 * chat, promotion and the various menu screens. setScreen switches state, clears the message and
 * the shared multi-tap text buffer, and pushes the matching menu. A worker thread started in the
 * constructor advances the overlay animations about every 30 ms, but only while a board state is
 * active. askPromotion polls until onItemSelected leaves state 16.
 */
package com.ralvidor.medievalKings;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.GameScreen;
import app.ui.GameSnapshot;
import app.ui.MenuListener;
import app.ui.MenuScreen;
import app.ui.Rect;
import game.anim.Animation;
import game.anim.PathFollower;
import game.anim.SpriteMover;
import pieces.PieceNames;
import util.ArrayUtil;

/**
 * Acts as the menu renderer and also as its own menu listener, so item selections and raw keys
 * both arrive here.
 */
public final class BoardCanvas extends MenuScreen implements Runnable, MenuListener
{
   /**
    * RGB colour used for the outline of the message box.
    */
   private final int accentColor                            = 0x00FFD73C;
   
   /**
    * Position in the saved-game id and name arrays. setScreen(6) resets it to 0, and each non-OK
    * pick in the resume menu advances it modulo the name count.
    */
   private int savedIndex;
   
   /**
    * One row per keypad digit, indexed by the digit. Repeated presses of the same digit step
    * through its row, so pressing 2 three times quickly gives 'c'.
    */
   private final char multiTapChars[][]=                 { {' ', '0', '_'},          /*0*/
                                                            {'.', '-', ',','1','@'},   /*1 */
                                                            {'a', 'b', 'c', '2'},       /*2*/
                                                            {'d', 'e', 'f', '3'},       /*3*/
                                                            {'g', 'h', 'i', '4'},       /*4*/
                                                            {'j', 'k', 'l','5'},        /*5*/
                                                            {'m', 'n', 'o','6'},        /*6*/
                                                            {'p', 'q', 'r', 's','7'},   /*7*/
                                                            {'t', 'u', 'v','8'},        /*8*/
                                                            {'w', 'x', 'y', 'z','9'},   /*9*/
                                                            };
   
   /**
    * Every text field (login, account, private game, chat) shares this one buffer. textLength
    * counts the valid chars, and setScreen resets it to 0.
    */
   protected final int maxTextLength                        = 32;
   protected char[] textBuffer=new char[maxTextLength];
   protected int textLength;
   /**
    * Row of multiTapChars being cycled, with -1 meaning the next digit starts a new character.
    * setScreen sets it to 2 so that UP/DOWN have a valid row.
    */
   private int lastKey                                      = -1;
   /**
    * Index within the lastKey row of the character currently shown last in the buffer.
    */
   private int cycleIndex;
   /**
    * Time of the last digit press; a repeat of the same digit within 1000 ms replaces the last
    * char instead of appending.
    */
   private long lastKeyTime;
   /**
    * Time of the last RIGHT press, which gives RIGHT its own 1000 ms window for stepping rows.
    */
   private long lastCycleTime;

   /**
    * Reused for every move animation: animateLastMove starts it, registers it with addOverlay and
    * then calls await before the next step.
    */
   final SpriteMover mover                                  = new SpriteMover(this);
   /**
    * Fixed pool of ten overlay slots. addOverlay fills the first null slot, and updateAnimations
    * nulls a slot once its animation finishes.
    */
   Animation[] animations                                   = new Animation[10];

   public Rect dirtyRect                                    = new Rect();

   /**
    * Current screen id. The values used here are 1 board, 14 animating, 9 notification, 17 alert,
    * 20 chat, 16 promotion, 8 new game, 2 login, 10 create account, 12 private game and 6 resume.
    */
   private int state;
   /**
    * Screen code that handleSoftKey acts on when a notification is dismissed. Positive values go
    * to setScreen, negative values open app menus, and 0 means no follow-up.
    */
   private int pendingAction;

   /**
    * The message fields below are set together by layoutMessage; messageWidth is fixed in the
    * constructor.
    */
   private String messageText;
   private int messageWidth;
   private int messageHeight;
   private int[] messageLines;
   private boolean messageShown;

   /**
    * Set only at the end of the constructor; paint draws nothing until then.
    */
   boolean ready;
   /**
    * Loop flag for run. stopRunning clears it, after which run falls through to app.quit.
    */
   private boolean running;
   private Image whitePieceImage;
   private Image blackPieceImage;
   /**
    * Index of the chosen promotion entry, read by askPromotion once state 16 ends.
    */
   private int promotionChoice;
   private boolean dimBackground;

   private final MedievalKingsApp app;

   /**
    * Runs this object's run loop. Its monitor is also what setScreen(9) notifies to wake the loop
    * from its idle wait.
    */
   final Thread workerThread                                 = new Thread(this);

   /**
    * Visibility per piece index 0..31 (the same index as board.kind). paintPieces skips hidden
    * pieces, so during castling a highlight can stand in for a piece.
    */
   private final boolean[] squareVisible                    = new boolean[32];
   /**
    * Extra sprites drawn before the board pieces. Each entry is an int[3] of {kind, square, side}.
    */
   private final Vector highlightList                       = new Vector(4);

   /**
    * Font handle copied from GameScreen and used for all message, chat and check text.
    */
   int font;
   
   /**
    * Labels in these menus are matched by exact text or prefix in onItemSelected, and field labels
    * are rewritten in place through updateItem.
    */
   private final Vector newGameMenu=new Vector();
   private final Vector loginMenu=new Vector();
   private final Vector createAccountMenu=new Vector();
   private final Vector resumeMenu=new Vector();
   private final Vector privateGameMenu=new Vector();
   
   /**
    * Filled only when FIRE ends editing of the field named by currentField. They stay null until
    * then, which the null checks in onItemSelected rely on.
    */
   private String userName;
   private String gameName;
   private String gamePassword;
   private String password;
   private String email;
   private String currentField;
   private boolean editing;
   private boolean showMarkers;
   
   /**
    * Builds the static menus, loads both piece sprite strips, sizes the message box and marks
    * every piece visible. The worker thread is started only as the last step, so run never sees a
    * half-built screen.
    */
   BoardCanvas(GameScreen canvas, MedievalKingsApp app)
   {
    super(canvas);    
   
    //static menu strings.
    newGameMenu.addElement("Create New Game");
    newGameMenu.addElement("Mode:EASY");
    newGameMenu.addElement("Colour:White");
    newGameMenu.addElement("Begin Game");    

    loginMenu.addElement("Login");
    loginMenu.addElement("User:");
    loginMenu.addElement("Pass:");
    loginMenu.addElement("Login");
    
    createAccountMenu.addElement("Create Account");
    createAccountMenu.addElement("User:");
    createAccountMenu.addElement("Pass:");
    createAccountMenu.addElement("Email");
    createAccountMenu.addElement("Create");
    
    privateGameMenu.addElement("Private Game");
    privateGameMenu.addElement("Game:");
    privateGameMenu.addElement("Pass:");
    privateGameMenu.addElement("Create Private");
    privateGameMenu.addElement("Join Private Game");
    
    resumeMenu.addElement("- Resume Game -");
   
    imageAnchor = Graphics.TOP | Graphics.HCENTER;
    alpha = 0xFF;
    this.app = app;
    this.whitePieceImage = GameScreen.loadImage("WDefault.png");
    this.blackPieceImage = GameScreen.loadImage("BDefault.png");
    // With the box centred, this leaves a 5-pixel margin at each side of the screen.
    this.messageWidth = getScreenWidth() - 10;

    this.font = GameScreen.font;    

    ArrayUtil.fill(squareVisible, true);

    // Draws only when a game exists and is not over; otherwise the first paint waits for a later
    // refresh.
    redrawIfInProgress();
    ready = true;
    
    //Ensure that Menu and Board Canvas are using the same listener.
    this.setListener(this);
    
    workerThread.start();   
   
   }

  /**
   * Replays the most recent move as an animation, then shows check paths, then returns to state 1.
   * Each stage waits for the previous one, so the call blocks for the length of the whole
   * animation.
   */
  public final void animateLastMove()
  {

      // Works on a copy of the board, so the move data read below cannot change while the
      // animation runs.
      BoardState board = new BoardState(app.game.board);
      if(board.getMoveCount()==0) return; // no move to animate

      // State 14 keeps the worker loop animating while onKey ignores every key.
      setScreen(14);

      // Fields used from the last-move record: 0 side, 1 piece index, 2 kind, 3 from-square, 4
      // to-square, 5 captured side, 7 captured kind, 8 captured square, 9 special-move code.
      int[] lastMove = board.getLastMove();

      int turn = lastMove[0];
      int pieceIndex = lastMove[1];
      int movingPiece = lastMove[2];
      int startColumn = BoardState.columnOf[lastMove[3]];
      int startRow = BoardState.rowOf[lastMove[3]];
      int endColumn = BoardState.columnOf[lastMove[4]];
      int endRow = BoardState.rowOf[lastMove[4]];
      int capturedSide = lastMove[5];
      int capturedPiece = lastMove[7];
      
      int capturedX = BoardState.columnOf[lastMove[8]];
      int capturedY = BoardState.rowOf[lastMove[8]];
      int specialMove = lastMove[9];

      int[] castleMove = null;
      int castleRook = -1;
      // Codes 4 and 2 take the castling path. The piece from getKingRookIndex or getQueenRookIndex
      // is hidden, and a static highlight of kind 4 is drawn on its home square instead: 63 or 56
      // for side 2, 7 or 0 otherwise.
      if (specialMove == 4)
      {
              castleRook = board.getKingRookIndex(turn);

              castleMove = new int[3];
              if (turn == 2)
              {
                  castleMove[0] = 4;
                  castleMove[1] = 63;
                  castleMove[2] = 2;
              }
              else
              {
                  castleMove[0] = 4;
                  castleMove[1] = 7;
                  castleMove[2] = 1;
              }

              addHighlight(castleMove);
              setSquareVisible(castleRook, false);
      }
      else if (specialMove == 2)
      {
          castleRook = board.getQueenRookIndex(turn);
          castleMove = new int[3];
          if (turn == 2)
          {
              castleMove[0] = 4;
              castleMove[1] = 56;
              castleMove[2] = 2;
          }
          else
          {
              castleMove[0] = 4;
              castleMove[1] = 0;
              castleMove[2] = 1;
          }

          addHighlight(castleMove);
          setSquareVisible(castleRook, false);
      }

      // The mover is given the moving side's sprite strip, the kind, the start and end column and
      // row, and the piece index, with 800L as the final argument.
      mover.start(getPieceImage(turn), -1, movingPiece, startColumn, startRow, endColumn, endRow, pieceIndex, 800L);
      
      // Squares are numbered column + row * 8, so a capture at column 3, row 6 is highlighted on
      // square 51.
      int[] capturedPieceHighlight = new int[3];
      
      if(capturedPiece!=0)
      {
          capturedPieceHighlight[2] = capturedSide;      
          capturedPieceHighlight[0] = capturedPiece;
          capturedPieceHighlight[1] = capturedX + (capturedY * 8);
          addHighlight(capturedPieceHighlight);  
      }
      
      addOverlay(mover);
      mover.await();
      
      // The captured piece stays drawn as a highlight until the moving piece has arrived.
      if(capturedPiece!=0)
      removeHighlight(capturedPieceHighlight);
      
      refresh();

     // animate the castle again
      if (specialMove == 4)
      {
          removeHighlight(castleMove);
          setSquareVisible(castleRook, true);


          if (turn == 2)
          mover.start(getPieceImage(2), -1, castleMove[0], BoardState.columnOf[castleMove[1]],
                      BoardState.rowOf[castleMove[1]], 5, 7, castleRook);
          else
          mover.start(getPieceImage(1), -1, castleMove[0], BoardState.columnOf[castleMove[1]],
                      BoardState.rowOf[castleMove[1]], 5, 0, castleRook);

          addOverlay(mover);
      }
      else if (specialMove == 2)
      {

          removeHighlight(castleMove);
          setSquareVisible(castleRook, true);

          if (turn == 2)
          mover.start(getPieceImage(2), -1, castleMove[0], BoardState.columnOf[castleMove[1]],
                      BoardState.rowOf[castleMove[1]], 3, 7, castleRook);
          else
          mover.start(getPieceImage(1), -1, castleMove[0], BoardState.columnOf[castleMove[1]],
                      BoardState.rowOf[castleMove[1]], 3, 0, castleRook);

          addOverlay(mover);
      }

      if (specialMove == 4 || specialMove == 2)
      {
          mover.await();
          refresh();
      }
      
      // Checks are looked up for the side that did not just move.
      showCheckPaths(board, ((turn == 2) ? 1 : 2));           

      setScreen(1);

  }

  /**
   * When the board reports a status for this side, it runs one PathFollower animation from each
   * piece that canCapture the king's index to the king's square. The animations play one after
   * another because each is awaited before the next piece is tested.
   */
  public final void showCheckPaths(BoardState board, int turn)
  {
      // find which pieces can capture the king

      if (board.hasStatus(turn))
      {        
          // Side 2 occupies piece indices 16..31 and the other side 0..15; only that block of
          // sixteen is scanned.
          int offset = (turn == 2) ? 16 : 0;          
          int kingIndex = board.getKingIndex(board.getStatus());          

          PathFollower pathFollower = new PathFollower(mover.host);

          for (int sq = offset; sq < 16 + offset; sq++)
          {
            if (board.canCapture(kingIndex, sq))
            {
                 //activate the piece...
                 byte sx = BoardState.columnOf[board.square[sq]];
                 byte sy = BoardState.rowOf[board.square[sq]];

                 byte dx = BoardState.columnOf[board.square[kingIndex]];
                 byte dy = BoardState.rowOf[board.square[kingIndex]];
                 pathFollower.start(board.getStatus(), sx, sy, dx, dy);

                 addOverlay(pathFollower);
                 pathFollower.await();
            }

          }
      }


  }

  /**
   * Each call starts a new WorkerThread bound to this screen.
   */
  public final void startWorker()
  {
      WorkerThread tr=new WorkerThread(this);
      tr.start();
  }

    /*
     * Redraws the board while the current game is not over.
     */
    public final void redrawIfInProgress()
    {
        if(this.app!=null && this.app.game!=null)
        {
          if (this.app.game.isGameOver() == false)
            this.refresh();
        }

    }
  
  /**
   * Toggles the markers for the previous move.
   * @param displayMarkers
   */
  public final void setShowMarkers(boolean displayMarkers)
  {
      showMarkers = displayMarkers;
      refresh();
  }

  /**
   * removeHighlight finds entries through Vector equality, which for int arrays means the same
   * array instance, so callers must keep the array they added.
   */
  public final void addHighlight(int[] highlight)
  {
      highlightList.addElement(highlight);
  }

  public final void removeHighlight(int[] highlight)
  {
      highlightList.removeElement(highlight);
  }

  /**
   * -1 is treated as 'no piece' and ignored, which keeps it from indexing the array.
   */
  public final void setSquareVisible(int square, boolean visible)
  {
      if (square == -1)
          return;

      squareVisible[square]=visible;
  }
  
 
   /**
    * Returns false only when action is 0. Otherwise a positive code becomes the next screen, and a
    * negative code opens an app menu chosen by session and game state. For example, -2 with a
    * registered session and a finished game opens the online menu. Unknown negative codes are
    * still reported as handled.
    */
   private final boolean handleSoftKey(int action)
   {
          if (action > 0)
          {
              setScreen(action);
              return true;
          }
          else if (action < 0)
          {
              switch (action)
              {
                  case -5:
                      { app.showLoadMenu(); break; }
                  case -4:
                      if (this.app.network.getSession().isRegistered())
                          app.showOnlineMenu();
                      else
                          app.showMainMenu(); 
                      break;
                  case -3:
                      { app.showMainMenu(); break; }
                  case -2:                   
                      if (this.app.network.getSession().isRegistered())
                      {
                          if (app.game.isGameOver())
                              app.showOnlineMenu();
                          else
                              app.showOnlineGameMenu();
                      }
                      else
                          app.showMainMenu(); 
                      break;
                  case -1:
                      { app.showGameOverMenu(); break; }
                  default:
                      break;
              }
              
              return true;
          }
          
          return false;
   }

   /**
    * In this class, mapped key 30 acts as back, 31 as delete and Canvas.FIRE as confirm; what a
    * key does also depends on the current state.
    */
   public final void onKey(int key)
   {
       // translate the raw key code
       int mappedKey=mapKey(key);

       
       switch (state)
       {
           case 1:
           {
               if (app.game == null)
               {
                   app.showMainMenu();
                   return;
               }
               // While a message is up on the board, any key only dismisses it and is not passed
               // to the player.
               if (messageShown)
               {
                   messageShown = false;
                   refresh();
                   return;
               }
               GameAction player = app.game.getActivePlayer();
               if (player != null)
               {
                   // Back is handed to the active player as code 29.
                   if (mappedKey == 30)
                   {
                       player.onKey(29);
                       break;
                   }
                   player.onKey(mappedKey);
               }
               break;
           }

           // Any key closes the notification and runs the pending action. Back returns to the
           // parent menu only when there is no action.
           case 9:
               messageShown = false;
               boolean handled = handleSoftKey(pendingAction);
               if(!handled)
               {
                   // Back on a message without a follow-up action: return to the parent menu.
                   if(mappedKey==30)
                       if (this.app.network.getSession().isRegistered() )
                           app.showOnlineMenu();
                       else
                           app.showMainMenu(); 
               }

               refresh();
               return;

           // Keys are ignored during animations and while an alert is shown.
           case 14:
               return;
           case 17: // alert
               return;
           case 20: // send message            
               // Multi-tap keys edit the chat line. Any other key is checked for FIRE (send the
               // buffer) and for back (leave the chat).
               if(!handleTextKey(key,mappedKey))
               {
                   if (mappedKey == Canvas.FIRE)
                   {                        
                       app.network.sendMessage(new String(textBuffer,0,textLength));                       
                   }

                   if(mappedKey==30)
                       app.showOnlineGameMenu();
               }            
               refresh();
               break;
           default:
           {
               if (messageShown)
               {
                   messageShown = false;
                   refresh();
                   return;
               }
               else if (mappedKey == 30)
               {
                   editing=false;
                   if (this.app.network.getSession().isRegistered() && state!=8  )
                       app.showOnlineMenu();
                   else
                       app.showMainMenu();
               }
               else if (mappedKey == 31)
               {
                   try
                   {
                       this.app.network.deleteGame(this.app.network.getSavedGameIds()[this.savedIndex]);
                   }
                   catch(ArrayIndexOutOfBoundsException e)
                   {
                       //do nothing.
                   }
               }
                           
               if(editing)
               {  
                  // While editing, each handled key rewrites the field's menu label with a leading
                  // space and the current text. FIRE then stores the text in the field's string
                  // and restores the normal highlight colour.
                  if (handleTextKey(key,mappedKey))
                    updateItem(peek(), currentField, " " +  new String(textBuffer, 0, textLength));
                  else if(mappedKey==Canvas.FIRE)
                  {
                      //user hit enter, now we can set the string value
                      editing=false;
                      MenuScreen.highlightColor=0x964B69CD;
                      this.refresh();
                      if(currentField=="User:")
                          userName=new String(textBuffer, 0, textLength);
                      else if(currentField=="Game:")
                          gameName=new String(textBuffer, 0, textLength);
                      else if(currentField=="Pass:" && peek()==privateGameMenu)
                          gamePassword=new String(textBuffer, 0, textLength);
                      else if(currentField=="Pass:")
                          password=new String(textBuffer, 0, textLength);
                      else if(currentField=="Email")
                          email=new String(textBuffer, 0, textLength);
                  }
               }
               else if(!editing)
               {
                    // When not editing, keys go to MenuScreen for normal menu navigation.
                    super.onKey(key);
                    return;
               }
           }
           break;

       }
   }

    public final void onCommand(int id,MenuScreen current )
    {
    }

   /**
    * Dispatches on which menu vector the selection came from, then on the item label. Editable
    * labels start text entry: they set currentField, clear the buffer, blank the label and switch
    * to the red editing highlight.
    */
   public final void onItemSelected(String itemName,Vector currentMenu,MenuScreen menu)
   {  
       
       if(currentMenu==newGameMenu)
       {
           if(itemName=="Begin Game")
           {
               this.app.game.resetBoard();
               this.app.game.startGame();
               popToRoot();
               pop();
           }
           else if(itemName.startsWith("Mode:"))
           {                              
               if( itemName.endsWith("EASY"))
               {
                   this.updateItem(currentMenu,"Mode:","MEDIUM");
                   this.app.game.settings[3]=6;
                   this.app.game.settings[4]=1;
               }
               else if( itemName.endsWith("MEDIUM"))
               {
                   this.updateItem(currentMenu,"Mode:","HARD");
                   this.app.game.settings[3]=6;
                   this.app.game.settings[4]=2;
               }
               else if(itemName.endsWith("HARD"))
               {
                   this.updateItem(currentMenu,"Mode:","Player vs Player");
                   this.app.game.settings[3]=6;
                   this.app.game.settings[4]=6;
               }
               else if(itemName.endsWith("Player vs Player"))
               {
                   this.updateItem(currentMenu,"Mode:","EASY");
                   this.app.game.settings[3]=6;
                   this.app.game.settings[4]=0;
               }
           }
           else if( itemName.startsWith("Colour:"))
           {
                if( itemName.endsWith("White"))
                {
                    this.updateItem(currentMenu,"Colour:","Black");
                    this.app.game.settings[1]=1;
                }
                else if( itemName.endsWith("Black"))
                {
                    this.updateItem(currentMenu,"Colour:","White");
                    this.app.game.settings[1]=2;
                }
           }

       }
       else if(currentMenu==loginMenu)
       {
           if(itemName=="Login")
           {
               if(userName!=null && password!=null)
                app.network.login(3,userName,password);
               else
                showMessageBox(-1, "Invalid Param",true);
               
           }
           else if(itemName.startsWith("User:"))
           {
               currentField="User:";
               this.textLength=0;
               editing=true;
               this.updateItem(currentMenu,currentField,"");
               MenuScreen.highlightColor=0x96FF1B1B;
           }
           else if(itemName.startsWith("Pass:"))
           {
               textLength=0;
               currentField="Pass:";                  
               this.updateItem(currentMenu,currentField,"");              
               editing=true;
               MenuScreen.highlightColor=0x96FF1B1B;
           }
       }
       else if(currentMenu==privateGameMenu)
       {            
            if(itemName.startsWith("Game:"))
            {
                    currentField="Game:";
                    this.updateItem(currentMenu,currentField,"");
                    this.textLength=0;
                    editing=true;
                    MenuScreen.highlightColor=0x96FF1B1B;
            }
            else if(itemName.startsWith("Pass:"))
            {
                textLength=0;
                currentField="Pass:";
                editing=true;
                this.updateItem(currentMenu,currentField,"");
                MenuScreen.highlightColor=0x96FF1B1B;
            }
            else if(itemName=="Create Private")
            {

                if(gameName!=null && gamePassword!=null)
                 app.network.createPrivateGame(false,2,gameName,gamePassword);
                else
                 showMessageBox(-1, gameName==null ? "Invalid Game Name" : "Invalid Pass",true);

                refresh();
            }
            else if(itemName=="Join Private Game")
            {
                if(gameName!=null && gamePassword!=null)
                 app.network.joinPrivateGame(gameName,gamePassword);
                else
                 showMessageBox(-1, gameName==null ? "Invalid Game Name" : "Invalid Pass",true);

                refresh();

            }         

       }
       else if(currentMenu==createAccountMenu)
       {
            if(itemName=="Create")
            {
                //create account,using user , pass and email.
                if(userName!=null && userName.length()>=3 && password !=null && password.length()>=3 && email!=null && email.length()>=3)
                 app.network.createAccount(3 ,userName,password,email);
                else
                 showMessageBox(-1, "Invalid Param",true);

            }
            else if(itemName.startsWith("User:"))
            {
               currentField="User:";
               this.textLength=0;
               editing=true;
               this.updateItem(currentMenu,currentField,"");
               MenuScreen.highlightColor=0x96FF1B1B;
            }
            else if(itemName.startsWith("Pass:"))
            {
               textLength=0;
               currentField="Pass:";
               editing=true;
               this.updateItem(currentMenu,currentField,"");
               MenuScreen.highlightColor=0x96FF1B1B;
            }
            else if(itemName.startsWith("Email"))
            {
               textLength=0;
               currentField="Email";
               editing=true;
               this.updateItem(currentMenu,currentField,"");
               MenuScreen.highlightColor=0x96FF1B1B;
            }
       }
       else if(currentMenu==resumeMenu)
       {
            if(itemName=="OK")
            {
                if(this.savedIndex < this.app.network.getSavedGameIds().length)
                    app.network.resumeGame(this.app.network.getSavedGameIds()[this.savedIndex]);
            }
            else
            {
                int maxRange=this.app.network.getSavedGameNames().length;
                this.savedIndex=(this.savedIndex + 1) % maxRange;
                this.resumeMenu.setElementAt((this.savedIndex + 1) + " " + this.app.network.getSavedGameNames()[savedIndex],1);
               
            }
       }
       else if(state==16)
       {
           promotionChoice=this.selectedIndex-1;
           pop();
           this.setScreen(1);
       }
   }


   /**
    * Square outlines are drawn 15x15 at 16-pixel steps, so they sit inside each square. The
    * selected-path outline sets no colour of its own and uses whichever colour was set last.
    */
   private final void paintSelection(Graphics g)
   {
       if (showMarkers)
       {
           // The previous-move bytes at 2 and 3 are used directly as squares, whereas the cursor
           // value below is a piece index that goes through board.square first.
           byte[] previousMove = app.game.getLastMove();
           if (previousMove != null)
           {
               g.setColor(0x0000ED27);
               g.drawRect(0 + (BoardState.columnOf[previousMove[2]] * 16), 
                       0 + (BoardState.rowOf[previousMove[2]] * 16),
                       15, 15);

               g.drawRect(0 + (BoardState.columnOf[previousMove[3]] * 16), 
                       0 + (BoardState.rowOf[previousMove[3]] * 16),
                       15, 15);
           }
       }
     
       if (app.game.getActivePlayer() instanceof BoardMoveHandler &&  app.game.isBusy() == false)
       {
        int cursorPosition = ((BoardMoveHandler)app.game.getActivePlayer()).findValidCursor();
        if (cursorPosition != -1)
        {        
            byte dx = BoardState.columnOf[app.game.board.square[cursorPosition]];
            byte dy = BoardState.rowOf[app.game.board.square[cursorPosition]];
            g.setColor(0x000000FF);
            g.drawRect(0 + (dx * 16), 0 + (dy * 16), 15, 15);
        }
       }
       
       if (app.game.getActivePlayer() instanceof BoardMoveHandler && app.game.isGameOver() == false)
       {
           BoardMoveHandler moveHandler = ((BoardMoveHandler)app.game.getActivePlayer());
           if (moveHandler.isPieceSelected() == true)
           {
               g.drawRect(BoardState.columnOf[moveHandler.getPath().values[moveHandler.getPathIndex()]] * 16 + 0, 
                          BoardState.rowOf[moveHandler.getPath().values[moveHandler.getPathIndex()]] * 16 + 0,
                          15, 15);                                                                                       
           }
       }
        
   }


   /**
    * value becomes the alpha byte, so 0x5F gives the ARGB fill 0x5F080808 over the whole screen.
    */
   private final void dimScreen(Graphics g, int value)
   {
       GameScreen.fillColorRect(g, 0, 0, getScreenWidth(), getScreenHeight(), (value << 24) | 0x00080808);
   }

   /**
    * Draws the centred box from the size computed in layoutMessage, then draws the wrapped lines
    * from 4 pixels below its top edge.
    */
   private final void paintMessage(Graphics g)
   {

       if (messageShown)
       {
           if (dimBackground)
               dimScreen(g, 0x5F);

           GameScreen.fillColorRect(g, (getScreenWidth() / 2) - (messageWidth / 2), (getScreenHeight() / 2) - (messageHeight / 2), messageWidth, messageHeight, 0xD24B69CD);
           g.setColor(accentColor);
           g.drawRect((getScreenWidth() / 2) - (messageWidth / 2), (getScreenHeight() / 2) - (messageHeight / 2), messageWidth, messageHeight);

           GameSnapshot.drawLines(g, font, messageText,messageLines,getScreenWidth() / 2, (getScreenHeight() / 2) - (messageHeight / 2) + 4, Graphics.HCENTER);

       }
   }

   /**
    * switchColor flips once per column and once per square. Eight flips in a row cancel out, so
    * each column starts on the opposite colour to the one before, which gives the checkerboard.
    * Column 0 starts white and column 1 starts dark.
    */
   private final void paintBoard(Graphics g)
   {
       boolean switchColor = false;
       for (int i = 0; i < 8; i++)
       {
           if (switchColor == true)
               switchColor = false;
           else
               switchColor = true;
           for (int j = 0; j < 8; j++)
           {
               if (switchColor == true)
               {
                   g.setColor(0x00FFFFFF);
                   switchColor = false;
               }
               else
               {
                   g.setColor(0x00656178);
                   switchColor = true;
               }
                g.fillRect(0 + i * 16, 0 + j * 16, 16, 16);

           }
       }
   }

   /**
    * Colour 1 gives the black strip and 2 the white strip; any other value gives null.
    */
   public final Image getPieceImage(int color)
   {
       switch(color)
       {
           case 1:
               return this.blackPieceImage;
           case 2:
               return this.whitePieceImage;

       }

       return null;
   }

   /**
    * Dims the board whenever the game is over, but prints text only for result 2 (Checkmate) or 1
    * (Stalemate).
    */
   private final void paintCheckmate(Graphics g)
   {
       if (app.game.isGameOver() == true)
       {              
            dimScreen(g, 0x5F);
            String checkmate = null;
            if (app.game.getResult() == 2)
                   checkmate = "Checkmate";
            else if (app.game.getResult() == 1)
                   checkmate = "Stalemate";

            if (checkmate != null)
                GameSnapshot.drawString(g, font, checkmate, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.TOP | Graphics.HCENTER);
       }
   }


   /**
    * Sprites come from a horizontal strip: kind 3 becomes frame 2, so it is cut from x = 32.
    * Highlights are drawn first and the visible board pieces on top of them.
    */
   private final void paintPieces(Graphics g)
   {
          for (int i = 0; i < highlightList.size(); i++)
          {
                    int[] highlights = (int[])highlightList.elementAt(i);
                    if (highlights[0] == 0)
                        continue;

                    int spriteFrame = kindToFrame(highlights[0]);

                    GameScreen.drawSprite(g, getPieceImage(highlights[2]), 0 + 
                                        (BoardState.columnOf[highlights[1]])*16, 0 + (BoardState.rowOf[highlights[1]]*16),
                                        16, 16, spriteFrame*16, 0);

          }

          BoardState board =app.game.board;

          for (int i = 0; i < 32; i++)
          {
                if (board.kind[i] == 0)
                    continue;
    
                if (!squareVisible[i])
                    continue;
    
                int spriteFrame = kindToFrame(board.kind[i]);
    
                GameScreen.drawSprite(g, board.side[i] == 2 ? this.whitePieceImage : this.blackPieceImage, 0 +
                (BoardState.columnOf[board.square[i]])*16, 0 + (BoardState.rowOf[board.square[i]])*16,
                16, 16, spriteFrame*16, 0);            
          }

   }


   /**
    * The board states redraw the board, the waiting animations, the pieces, the markers, the
    * game-over overlay and the message, in that order, so later layers cover earlier ones. Chat
    * shows the history lines from the top and an input line at the bottom, and the other states
    * show the splash image with the top menu.
    */
   public final void paint(Graphics g)
   {
        int currentHeight = this.getScreenHeight();
        int currentWidth = getScreenWidth();

       if (ready == false || app.game == null)
           return;

       switch (state)
       {           
           case 1:
           case 14:

                //clear the area around the board.
                g.setColor(0);
                g.fillRect(0,0,currentWidth, 0);
                g.fillRect(0,0,0,currentHeight);
                g.fillRect(0,128,currentWidth,currentHeight-128);
                g.fillRect(128,0,currentWidth-128,currentHeight);

                paintBoard(g);

                // Animations are drawn before paintPieces, so board pieces paint over them.
                for (int i = 0; i < animations.length; i++)
                {
                    if (animations[i] == null)
                        continue;

                    if (animations[i].waiting)
                        animations[i].draw(g);
                }
                            
                paintPieces(g);
                paintSelection(g);
                paintCheckmate(g);                            
                paintMessage(g);
                break;

           case 17: // Alert
               paintMessage(g);               
               break;
           case 20: // send message  
            {
                g.setColor(0x0);
                g.fillRect(0, 0, currentWidth, currentHeight);
                String[] history=this.app.network.getMessageHistory();
                // One extra pixel of spacing between chat history lines.
                int fontHeight = GameSnapshot.getFontHeight(this.font)+1;
                for(int i=0; i<history.length;i++)
                    GameSnapshot.drawString(g, font, history[i], 5, fontHeight*i , 0);
                
                //Draw message text box
                g.setColor(0x00FFFFFF);
                g.fillRect(0,getScreenHeight()-fontHeight,getScreenWidth(),fontHeight);
                GameSnapshot.drawString(g, font,"Message:",0,getScreenHeight(), Graphics.BOTTOM );
                GameSnapshot.drawChars(g, font,textBuffer,0,textLength,GameSnapshot.getStringWidth(font,"Message:")+5,getScreenHeight(), Graphics.BOTTOM );

            }
            break;

           default:
           {
                g.setColor(0);
                g.fillRect(0, 0, currentWidth, currentHeight);
                // Splash position follows the anchor flags in imageAnchor, which the constructor
                // sets to TOP | HCENTER.
                if (app.splashImage != null)
                {
                    int x = 0;
                    int y = 0;
                    if ((imageAnchor & Graphics.HCENTER) != 0)
                        x = getScreenWidth()/2;

                    if ((imageAnchor & Graphics.VCENTER) != 0)
                        y = getScreenWidth()/2;
                    else if ((imageAnchor & Graphics.BOTTOM) != 0)
                        y = getScreenWidth();

                    g.drawImage(app.splashImage, x, y, imageAnchor);
                }


                if(stack.size()!=0)
               paintMenu(g,(Vector)stack.peek());

               paintMessage(g);

           }
           break;
       }
   }

    /**
     * Every state not listed draws 'Menu' at the bottom left, and state 6 also draws 'Delete' at
     * the bottom right; states 1, 9, 14, 17, 19 and 20 draw no labels.
     */
    protected final void paintOverlay(Graphics g)
    {
        String text = null;
      
        switch (state)
        {
            case 1:
                break;
            case 9:
                break;
            default:
                {
                    if (state == 6)
                        GameSnapshot.drawString( g, GameScreen.font, "Delete", this.getScreenWidth(), this.getScreenHeight(), Graphics.RIGHT| Graphics.BOTTOM);
                    text = "Menu";
                }
                break;

            case 14:
                break;
            case 17:
                break;
            case 19:
                break;
            case 20:
                break;
        }

        if(text!=null)
        GameSnapshot.drawString( g, GameScreen.font, text, 0, this.getScreenHeight(), Graphics.BOTTOM);
    }

    /**
     * Frame loop with a 30 ms target. Outside the board states it idles on the workerThread
     * monitor for up to 60 ms per pass. In the board states it advances the animations into a
     * per-frame dirty rectangle, flushes that rectangle if it is non-empty, and waits out the rest
     * of the frame; an update taking 12 ms leads to an 18 ms wait.
     */
    public final void run()
    {
        running = true;
        final long wait = 30;

        Rect temp = new Rect();
        while (running)
        {
            long start = System.currentTimeMillis();
            
            // The rectangle is reset every frame so that only this frame's changes get flushed.
            temp.setPosition(0,0);
            temp.setSize(0,0);

            if (state != 1 && state != 14)
            {
                try
                {
                    synchronized (workerThread)
                    {                                          
                        workerThread.wait(2 * wait);                    
                    }
                }
                catch (Exception e)
                {
                }

                continue;
            }

            if (state == 1 || state == 14)
             {
                        
                updateAnimations(temp);               
             }


               long finish = System.currentTimeMillis();

                if(temp.width>0 && temp.height>0)
                flushRect(temp);

               long duration = finish - start;

               if (duration < wait)
               {
                   try
                   {
                       synchronized (this)
                       {
                        wait(wait - duration);
                       }                    
                   }
                   catch (Exception e)
                   {
                   }
               }
         }

        // Ending the loop through stopRunning also shuts the application down.
        this.app.quit();

    }



   final void showMessage(long tag, String message)
   {
       showMessageBox(tag, message,false);
   }
   
   /**
    * Wraps at the box width minus 8 and adds 8 pixels of padding to the height, so three lines of
    * a 10-pixel font give a 38-pixel box.
    */
   final void layoutMessage(final String message){
           messageText = message;

           messageLines = GameSnapshot.wrapText(messageText, font, messageWidth - 8, true);
           messageHeight = (messageLines.length * GameSnapshot.getFontHeight(font)) + 8;
   }

   /**
    * Only lays out and flags the message; the caller is responsible for a repaint.
    */
   final void showMessageBox(long tag, String message, boolean dim)
   {
       dimBackground = dim;

       layoutMessage(message);
       messageShown = true;
   }

   /**
    * The state has to be set before the message, because setScreen clears messageShown and would
    * otherwise hide it right away.
    */
   public final void showNotification(long tag, String message, int nextScreen)
   {
       pendingAction = nextScreen;
       setScreen(9);
       showMessage(tag, message);
       refresh();
   }

   /**
    * setScreen(17) pops the current menu, and the message is flagged after that so the reset in
    * setScreen does not clear it.
    */
   public final void showAlert(String message)
   {
       this.setScreen(17);
       dimBackground = true;
       layoutMessage(message);
       messageShown = true;
       refresh();
   }


   /**
    * Pushes a menu of four piece names and blocks the calling thread, polling every 100 ms, until
    * onItemSelected leaves state 16. Choices 0..3 map to kinds 3, 2, 4 and 5, and any other value
    * gives 5.
    */
   final int askPromotion()
   {
       Vector promotionMenu=new Vector(5);
       promotionMenu.addElement("Select Promotion:");
       promotionMenu.addElement(PieceNames.NAMES[0]);
       promotionMenu.addElement(PieceNames.NAMES[1]);
       promotionMenu.addElement(PieceNames.NAMES[2]);
       promotionMenu.addElement(PieceNames.NAMES[3]); 
       push(promotionMenu);

       setScreen(16);
       refresh();
       while (state == 16)
       {
           try
           {
            Thread.sleep(100);
           }catch(Exception e){}
       }
       
       switch(promotionChoice)
       {
           case 0: return 3;
           case 1: return 2;
           case 2: return 4;
           case 3: return 5;
           default:return 5;
       }

     
   }

   public final void releaseKey(int key)
   {
       setKeyState(key, true);
   }

   public final void setKeyState(int key, boolean keyDown)
   {
   }

    public final void onHidden()
    {

    }

    public final void onVisibilityChanged(boolean visible)
    {

    }


   /**
    * Kinds 1..6 map to sprite frames 0..5, and any other kind gives -1.
    */
   public final int kindToFrame(int kind)
   {

       switch (kind)
       {
           case 1: return 0;
           case 2: return 1;
           case 3: return 2;
           case 4: return 3;
           case 5: return 4;
           case 6: return 5;
       }

       return -1;
   }
   
   

   /**
    * Every switch clears the message and the text-entry state, with lastKey reset to row 2. Some
    * states also push their menu, and state 8 syncs the Mode and Colour labels with the current
    * settings.
    */
   final void setScreen(int nextState)
   {
     
      int oldState = state;
      state=nextState;

      messageShown = false;
      position=0;
      lastKey=2;
      cycleIndex=0;
      textLength=0;     

      switch(nextState)
      {
          // Wakes the run loop from its idle wait on the workerThread monitor.
          case 9: // message
              synchronized (workerThread)
              {
                  workerThread.notify(); // wake the worker thread
              }
              
              break;          
              
          case 16: // promotion choice
              refresh();
              break;
          case 17: // alert
              this.pop();
              refresh();
              break;
          case 12:
              push(this.privateGameMenu);
              refresh();
             break;
          case 10:
              push(this.createAccountMenu);
              refresh();
              break;
          case 2:
              push(loginMenu);
              refresh();
              break;
          case 8:
             {
              push(newGameMenu);
              String mode="";
              switch(this.app.game.settings[4])
              {
                  case 0: mode="EASY"; break;
                  case 1: mode="MEDIUM"; break;
                  case 2: mode="HARD"; break;
                  default: mode="Player vs Player"; break;
              }

              updateItem(newGameMenu,"Mode:",mode);
              updateItem(newGameMenu,"Colour:",this.app.game.settings[1]==2 ? "White" : "Black");
              refresh();

              break;
             }
          // Rebuilds the resume menu as a heading, the first saved game if there is one, and OK.
          case 6:
              this.resumeMenu.removeAllElements();
              resumeMenu.addElement("- Resume Game -");
              this.savedIndex=0;
              if(this.app.network.getSavedGameNames().length>0 )
                resumeMenu.addElement((savedIndex + 1) + " " + this.app.network.getSavedGameNames()[savedIndex]);               
              resumeMenu.addElement("OK");
              push(resumeMenu);
              break;
          default:
              break;

      }
   }


    public final int getDefaultState()
    {
        return 0;
    }

    final void stopRunning()
    {
        running = false;
    }

    
   /**
    * Returns false, without registering the overlay, when all ten slots are taken.
    */
   public final boolean addOverlay(Animation overlay)
   {       
       for (int i = 0; i < animations.length; i++)
        {
            if (animations[i] == null)
            {
                animations[i] = overlay;
                return true;
            }
        }

       return false;
   }

   /**
    * Only animations flagged waiting are advanced, each adding its changed area to dirty; a
    * finished animation frees its slot for addOverlay.
    */
   public final void updateAnimations(Rect dirty)
   {        
        for (int i = 0; i < animations.length; i++)
        {
            if (animations[i] == null)
                continue;

            if (animations[i].waiting)
            {
                animations[i].update(dirty);

                if (animations[i].isFinished())
                {
                    animations[i] = null;
                }
            }
        }
   }
   
   /**
    * Maps keypad codes to 0..9, or -1 for any other key, so that handleTextKey can tell digit
    * presses apart.
    */
   private static final int keyToDigit(int key)
    {
        switch(key)
        {
            case Canvas.KEY_NUM0: return 0;
            case Canvas.KEY_NUM1: return 1;
            case Canvas.KEY_NUM2: return 2;
            case Canvas.KEY_NUM3: return 3;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM5: return 5;
            case Canvas.KEY_NUM6: return 6;
            case Canvas.KEY_NUM7: return 7;
            case Canvas.KEY_NUM8: return 8;
            case Canvas.KEY_NUM9: return 9;
            default: 
                return -1;
        }
    }
   /**
    * Returns true when the key edited the buffer, so callers test FIRE and back only on false.
    * Digit keys always return true, even when the buffer is full.
    */
   private final boolean handleTextKey(int key,int mappedKey) {
    int digit = keyToDigit(key);
    //Digit pressed to edit text
    if (digit != -1) {

        // After 1000 ms without a digit, the next digit always starts a new character, even if it
        // is the same digit.
        long currDelta = System.currentTimeMillis() - lastKeyTime;
        if (currDelta >= 1000) {
            lastKey = -1;
        }

        // A repeat inside the window replaces the last char with the next one in the row: 2 then 2
        // quickly gives 'b', while 2 then 3 gives 'ad'.
        if (lastKey !=-1 && lastKey == digit) {
            if (lastKey == digit) {
                cycleIndex++;
                if (cycleIndex >= multiTapChars[lastKey].length) {
                    cycleIndex = 0;
                }
                // A repeat on an empty buffer writes at position 0.
                if (textLength == 0) {
                    textLength++;
                }
                lastKeyTime = System.currentTimeMillis();
                if (textLength <= maxTextLength) {
                    textBuffer[textLength - 1] = multiTapChars[lastKey][cycleIndex];
                }
            }
        } else {
            lastKey = digit;
            cycleIndex = 0;
            lastKeyTime = System.currentTimeMillis();
            if (textLength < maxTextLength) {
                textBuffer[textLength++] = multiTapChars[lastKey][cycleIndex];
            }
        }

        return true;
    }
    switch (mappedKey) {
        // UP and DOWN step forward or back through the current row, wrapping at either end, and do
        // nothing on an empty buffer.
        case Canvas.UP: // cycle chars next
            if (textLength == 0) {
                return false;
            }
            cycleIndex++;
            if (cycleIndex >= multiTapChars[lastKey].length) {
                cycleIndex = 0;
            }
            textBuffer[textLength - 1] = multiTapChars[lastKey][cycleIndex];
            return true;
        case Canvas.LEFT: // delete last char
            if (textLength > 0) {
                textLength--;
            }
            return true;
        // A second RIGHT within 1000 ms replaces the last char with the first char of the next
        // row, wrapping after row 9 to row 0. Otherwise RIGHT appends 'A' (65) and resets the row
        // to 2. On a full buffer it returns false.
        case Canvas.RIGHT: // select capitals

            if (textLength >= maxTextLength) {
                break;//Don't check current ch.
            }
            
            if (System.currentTimeMillis() - lastCycleTime <= 1000) {
                lastKey++;
                if (lastKey >= multiTapChars.length) {
                    lastKey = 0;
                }
                textBuffer[textLength - 1] = multiTapChars[lastKey][0];
                cycleIndex = 0;
            } else {
                if (textLength < maxTextLength) {
                    textBuffer[textLength++] = 65; //base capital
                }
                lastKey = 2;
                cycleIndex = 0;
            }
            lastCycleTime = System.currentTimeMillis();
            return true;
        case Canvas.DOWN: // cycle chars previous
            if (textLength == 0) {
                return false;
            }
            cycleIndex--;
            if (cycleIndex < 0) {
                cycleIndex = multiTapChars[lastKey].length-1;
            }
            textBuffer[textLength - 1] = multiTapChars[lastKey][cycleIndex];
            return true;
    }
    return false;
}
}
