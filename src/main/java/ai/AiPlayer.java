/*
 * Plays one side of the board game by running a fixed-depth alpha-beta search on a BoardState
 * built from the game board and then applying the best root move. create sets the depth from the
 * difficulty name and loads twelve 64-byte square tables from a resource. execute calls
 * searchRoot, which recurses through searchMoves, ends each line in searchCaptures, and scores
 * leaves with evaluate. The per-ply boards and move lists are shared fields, so each level
 * restores its board from that ply's snapshot after every move it tries. The aborted flag makes
 * every level return at once, while paused only stops the search from expanding further, so lines
 * end at evaluation.
 */
package ai;

import com.ralvidor.medievalKings.BoardState;
import com.ralvidor.medievalKings.GameAction;
import com.ralvidor.medievalKings.Game;
import com.ralvidor.medievalKings.TripleIntArray;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Computer opponent that picks its moves with an alpha-beta search.
 */
public final class AiPlayer extends GameAction {
  private TripleIntArray smallList = new TripleIntArray(11);

  /**
   * The square tables are indexed by board square 0..63 and filled by loadRanks in the order these
   * fields are declared; evaluate adds the signed byte for each piece of the scored side.
   */
  private byte[] firstPawnRank = new byte[64];

  private byte[] secondPawnRank = new byte[64];

  private byte[] bishopRank = new byte[64];

  private byte[] secondRookRank = new byte[64];

  private byte[] firstRookRank = new byte[64];

  private byte[] secondKnightRank = new byte[64];

  private byte[] firstKnightRank = new byte[64];

  private byte[] secondQueenRank = new byte[64];

  private byte[] firstQueenRank = new byte[64];

  private byte[] secondKingRank = new byte[64];

  private byte[] firstKingRank = new byte[64];

  private byte[] extraRank = new byte[64];
  /**
   * Set only for HARD; in evaluate it turns on the attacked-piece penalties at even plies when
   * oddDepth is also set.
   */
  private boolean hardMode;
  private boolean resultPending;
  /**
   * True when depth plus baseDepth is odd: with baseDepth 0, EASY (2) gives false and MEDIUM or
   * HARD (3) give true.
   */
  private boolean oddDepth;
  /**
   * Extra plies handed to searchCaptures and added into mate scores; setDepth sets it to 0.
   */
  private int baseDepth;

  /** Current search horizon. */
  private int searchDepth;

  /** Search scratch board per ply. */
  private BoardState[] depthStates;

  /** Saved board snapshots per ply. */
  private BoardState[] savedStates;

  /** Generated move lists per ply. */
  private TripleIntArray[] moveLists;

  /** Capture move lists per ply. */
  private TripleIntArray[] captureLists;
  /**
   * Shared buffer that orderMoves and filterMoves fill with every generated move before copying
   * them into a ply's own list.
   */
  private TripleIntArray scratchMoves = new TripleIntArray(250);

  private final TripleIntArray spareBuffer = new TripleIntArray(29);
  /**
   * Together with the next two fields, these hold the target square, flag and piece of the best
   * root move found by searchRoot; execute passes them to applyMove.
   */
  protected int bestSquare;
  protected int bestFlag;
  protected int bestPiece;
  /**
   * Set by pause from the FIRE key, so searchMoves stops expanding and goes straight to
   * searchCaptures.
   */
  private boolean paused = false;
  /**
   * Set by onPause; every search level then returns at once, and execute does not apply any move.
   */
  private boolean aborted = false;

  /**
   * Builds a difficulty-specific AI player.
   *
   * Loads the {@code /pRank} piece-square tables.
   * @param hint the difficulty name: EASY, MEDIUM or HARD.
   */
  public static final AiPlayer create(Game game, int side, String hint) {
    // The constructor already calls setDepth(2, 0), so a hint matching no branch keeps EASY's
    // depth without hardMode.
    final AiPlayer player = new AiPlayer(game, side, hint);
    player.hint = hint;
    if (hint.compareTo("EASY") == 0) {
      player.setDepth(2, 0);
    } else if (hint.compareTo("MEDIUM") == 0) {
      player.setDepth(3, 0);
    } else if (hint.compareTo("HARD") == 0) {
      // HARD searches no deeper than MEDIUM; it differs only through hardMode in evaluate.
      player.setDepth(3, 0);
      player.hardMode = true;
    }
    // Tables are loaded after the depth is set; if reading fails, the exception is swallowed
    // inside loadRanks and any unread tables keep zero entries.
    player.loadRanks(game.app.getClass().getResourceAsStream("/pRank"));
    return player;
  }

  private AiPlayer(Game game, int side, String hint) {
    super(game, side, hint);
    setDepth(2, 0);
  }

  /**
   * Returns this player's type code.
   */
  public final int getStage() {
    return 5;
  }

  /**
   * Reads twelve blocks of 64 bytes in a fixed order, so the resource layout must match the field
   * order; any exception, including a null stream, is ignored.
   */
  private final void loadRanks(final InputStream stream) {
    final DataInputStream input = new DataInputStream(stream);
    try {
      input.readFully(firstPawnRank);
      input.readFully(secondPawnRank);
      input.readFully(bishopRank);
      input.readFully(secondRookRank);
      input.readFully(firstRookRank);
      input.readFully(secondKnightRank);
      input.readFully(firstKnightRank);
      input.readFully(secondQueenRank);
      input.readFully(firstQueenRank);
      input.readFully(secondKingRank);
      input.readFully(firstKingRank);
      input.readFully(extraRank);
      input.close();
      stream.close();
    } catch (final Exception exception) {
    }
  }

  /**
   * Runs the AI search.
   *
   * Copies the current game board, searches it, and applies the
   * chosen move.
   */
  public final void execute() {
    if (game.isGameOver())
      return;
    // Clears both flags so that a stop request from an earlier turn cannot cut this search short.
    paused = false;
    aborted = false;
    // game.busy is true only while searchRoot runs.
    game.busy = true;
    final boolean acquiredMove = searchRoot(new BoardState(game.board));
    game.busy = false;
    resultPending = false;
    // Nothing is played if the search was aborted, or if no root move scored above the starting
    // alpha.
    if (!aborted && acquiredMove)
      game.applyMove(bestPiece, bestSquare, bestFlag);
    System.gc();
  }

  /**
   * Clears the pause and abort flags.
   */
  public final void reset() {
    aborted = false;
    paused = false;
  }

  /**
   * Aborts the running search.
   */
  public final void onPause() {
    aborted = true;
  }

  /**
   * Stops the search from going any deeper.
   */
  public final void pause() {
    paused = true;
  }

  /**
   * Caps the horizon at 3 because only three per-ply boards and move lists exist; they are
   * allocated on the first call only. The second argument is ignored.
   */
  private final void setDepth(final int depth, @SuppressWarnings("unused") final int quiescence) {
    searchDepth = (depth < 3) ? depth : 3;
    if (depthStates == null) {
      depthStates = new BoardState[3];
      moveLists = new TripleIntArray[3];
      for (int i = 0; i < 3; i++) {
        depthStates[i] = new BoardState();
        moveLists[i] = new TripleIntArray(250);
      }
      baseDepth = 0;
      savedStates = null;
      captureLists = null;
    }
    // Addition binds tighter than &, so this tests (depth + baseDepth) & 1; for example,
    // setDepth(3, 0) gives oddDepth true.
    oddDepth = (depth + baseDepth & 0x1) == 1;
  }

  // Keeps only the generated moves that land on an enemy piece.
  private final void filterMoves(final int ply, final BoardState state) {
    final int base = (state.getTurn() == 2) ? 0 : 16;
    scratchMoves.count = 0;
    for (byte i = 15; i >= 0; i--) {
      if (game.board.kind[i] != 0)
        state.generateMoves(i + base, scratchMoves, scratchMoves.count);
    }
    final int[] moves = captureLists[ply - 1].values;
    final int[] flags = captureLists[ply - 1].flags;
    final int[] pieces = captureLists[ply - 1].keys;
    int filtered = 0;
    // A move counts as a capture when its target bit is set in the occupancy of the side not on
    // turn.
    final long enemyMask = state.getOccupancy((state.getTurn() == 1) ? 2 : 1);
    for (int j = 0; j < scratchMoves.count; j++) {
      if ((enemyMask >> scratchMoves.values[j] & 0x1L) != 0L) {
        moves[filtered] = scratchMoves.values[j];
        flags[filtered] = scratchMoves.flags[j];
        pieces[filtered] = scratchMoves.keys[j];
        filtered++;
      }
    }
    captureLists[ply - 1].count = filtered;
  }

  // Puts captures at the front of the list and quiet moves at the back.
  private final void orderMoves(final int ply, final BoardState state) {
    final int base = (state.getTurn() == 2) ? 0 : 16;
    scratchMoves.count = 0;
    for (byte i = 15; i >= 0; i--) {
      if (game.board.kind[base + i] != 0)
        state.generateMoves(base + i, scratchMoves, scratchMoves.count);
    }
    final int[] moves = moveLists[ply - 1].values;
    final int[] flags = moveLists[ply - 1].flags;
    final int[] pieces = moveLists[ply - 1].keys;
    moveLists[ply - 1].count = scratchMoves.count;
    int forward = 0;
    int backward = scratchMoves.count - 1;
    // Turn 1 masks side 2's pieces and any other turn masks side 1's, so bit n is set when square
    // n holds an enemy piece.
    final long enemyMask = state.getOccupancy((state.getTurn() == 1) ? 2 : 1);
    for (int i = 0; i < scratchMoves.count; i++) {
      if ((enemyMask >> scratchMoves.values[i] & 0x1L) != 0L) {
        moves[forward] = scratchMoves.values[i];
        flags[forward] = scratchMoves.flags[i];
        pieces[forward] = scratchMoves.keys[i];
        forward++;
      } else {
        moves[backward] = scratchMoves.values[i];
        flags[backward] = scratchMoves.flags[i];
        pieces[backward] = scratchMoves.keys[i];
        backward--;
      }
    }
  }

  /**
   * Only alpha narrows here, while beta stays at its widest; children get flag 1, so the
   * opponent's replies lower beta and no root move is cut off.
   */
  private final boolean searchRoot(final BoardState root) {
    int alpha = -9999999;
    final int beta = 9999999;
    // The root position is saved in the top ply's slot and restored after every move that was
    // made.
    depthStates[searchDepth - 1].copyFrom(root);
    orderMoves(searchDepth, root);
    final TripleIntArray moves = moveLists[searchDepth - 1];
    boolean hasMove = false;
    if (moves.count == 0)
      return false;
    for (int i = 0; i < moves.count; i++) {
      if (aborted)
        return false;
      // Only moves that makeMove accepts are searched and then undone.
      if (root.makeMove(moves.keys[i], moves.values[i], moves.flags[i])) {
        // Flag 5 changes the moved piece's kind to 5, which evaluate counts as 90 material.
        if (moves.flags[i] == 5)
          root.setPieceKind(moves.keys[i], 5);
        final int result = searchMoves(root, searchDepth - 1, alpha, beta, 1);
        // The strict comparison keeps the earliest of equally scored moves, so captures, which
        // orderMoves puts first, win ties.
        if (result > alpha) {
          hasMove = true;
          alpha = result;
          bestSquare = moves.values[i];
          bestFlag = moves.flags[i];
          bestPiece = moves.keys[i];
        }
        root.copyFrom(depthStates[searchDepth - 1]);
      }
    }
    return hasMove;
  }

  /**
   * Recursive alpha-beta step in which ply counts the plies left and indexes that ply's snapshot
   * and move list; flag 0 makes the node raise alpha, flag 1 makes it lower beta, and children get
   * the opposite flag.
   */
  private final int searchMoves(final BoardState state, final int ply, int alpha, int beta, final int maximizing) {
    final int result = 0;
    if (aborted)
      return result;
    if (ply == 0 || paused || aborted)
      return searchCaptures(state, baseDepth, alpha, beta, maximizing);
    depthStates[ply - 1].copyFrom(state);
    final int status = state.getStatus();
    // Must come after the snapshot copy, because ordering reuses moveLists[ply - 1], which deeper
    // calls overwrite only at lower indices.
    orderMoves(ply, state);
    final TripleIntArray moves = moveLists[ply - 1];
    final int forward = 0;
    byte anyLegal = 0;
    final int i = moves.count;
    if (maximizing == 0) {
      for (int j = 0; j < i; j++) {
        if (state.makeMove(moves.keys[j], moves.values[j], moves.flags[j])) {
          if (moves.flags[j] == 5)
            state.setPieceKind(moves.keys[j], 5);
          anyLegal = 1;
          final int move = searchMoves(state, ply - 1, alpha, beta, 1);
          // Restoring straight after the recursive call gives the next move the same starting
          // board.
          state.copyFrom(depthStates[ply - 1]);
          if (move > alpha)
            alpha = move;
          // Fail-hard cutoff: the node returns the bound itself rather than the better score.
          if (alpha >= beta)
            return beta;
        }
      }
    } else {
      for (int j = 0; j < i; j++) {
        if (state.makeMove(moves.keys[j], moves.values[j], moves.flags[j])) {
          if (moves.flags[j] == 5)
            state.setPieceKind(moves.keys[j], 5);
          anyLegal = 1;
          final int move = searchMoves(state, ply - 1, alpha, beta, 0);
          state.copyFrom(depthStates[ply - 1]);
          if (move < beta)
            beta = move;
          if (beta <= alpha)
            return alpha;
        }
      }
    }
    // No legal move: mate when the status is unchanged, otherwise a draw-like score.
    if (status == state.getTurn() && anyLegal == 0)
      return (side == status) ? (-5000 * (ply + baseDepth + 1))
          : (5000 * (ply + baseDepth + 1));
    // Reached with no legal move and a changed status: it scores 4000 when countPieces(side) is
    // below 3, otherwise forward, which is 0. In the mate score above, ply is larger nearer the
    // root, so with baseDepth 0 a mate with 2 plies left scores ±15000 against ±10000 with 1 left,
    // which favours quicker mates.
    if (anyLegal == 0)
      return (state.countPieces(side) < 3) ? 4000 : forward;
    // Returns the bound this node was narrowing: alpha for flag 0, beta for flag 1.
    return (maximizing == 0) ? alpha : beta;
  }

  // Continues the search over captures only, until the position is quiet.
  private final int searchCaptures(final BoardState state, final int ply, int alpha, int beta, final int maximizing) {
    if (aborted)
      return 0;
    final int status = state.getStatus();
    if ((ply <= 0 || paused || aborted) && status == 0)
      return evaluate(state, 0, side);
    final int color = state.getTurn();
    if (state.isCheckmated(color))
      return (side == color) ? (-5000 * (ply + 1)) : (5000 * (ply + 1));
    if (ply <= 0)
      return evaluate(state, 0, side);
    filterMoves(ply, state);
    final TripleIntArray moves = captureLists[ply - 1];
    final int i = moves.count;
    if (i == 0)
      return evaluate(state, 0, side);
    byte anyLegal = 0;
    // The snapshot is taken after filterMoves, so every capture is undone back to the same
    // position.
    savedStates[ply - 1].copyFrom(state);
    if (maximizing == 0) {
      for (int j = 0; j < i; j++) {
        if (state.makeMove(moves.keys[j], moves.values[j], moves.flags[j])) {
          if (moves.flags[j] == 5)
            state.setPieceKind(moves.keys[j], 5);
          final int move = searchCaptures(state, ply - 1, alpha, beta, 1);
          state.copyFrom(savedStates[ply - 1]);
          if (move > alpha)
            alpha = move;
          if (alpha >= beta)
            return beta;
        }
      }
    } else {
      for (int j = 0; j < i; j++) {
        if (state.makeMove(moves.keys[j], moves.values[j], moves.flags[j])) {
          if (moves.flags[j] == 5)
            state.setPieceKind(moves.keys[j], 5);
          final int move = searchCaptures(state, ply - 1, alpha, beta, 0);
          state.copyFrom(savedStates[ply - 1]);
          if (move < beta)
            beta = move;
          if (beta <= alpha)
            return alpha;
        }
      }
    }
    return (maximizing == 0) ? alpha : beta;
  }

  /**
   * Handles a key press while this player is on turn.
   * @param key the key code.
   */
  public final void onKey(int key) {
    if (game.isGameOver()) {
      if (key == Canvas.FIRE)
        game.app.showInGameMenu();
      return;
    }
    if (key == Canvas.FIRE)
      pause();
    else if (key == 29)
      game.app.showInGameMenu();
  }

  /**
   * Evaluates a board snapshot from the AI perspective.
   *
   * Combines material, piece-square tables, and penalties for attacked pieces.
   * @param state the board to evaluate.
   * @param ply the current search ply.
   * @param maximizingSide the side to score for.
   * @return the score.
   */
  public final int evaluate(final BoardState state, int ply, final int maximizingSide) {
    int result = 0;
    int bonuses = 0;
    int ownMaterial = 0;
    int enemyMaterial = 0;
    // Side 2 owns indices 0..15 and the first* tables, side 1 owns 16..31 and the second* tables,
    // and bishopRank is shared by both.
    if (maximizingSide == 2) {
      // Adds 30 when the piece at index 0 has not moved and another 30 once side 2 has castled;
      // the else branch does the same with index 16 for side 1.
      if (!state.moved[0])
        bonuses += 30;
      if (state.hasSide2Castled())
        bonuses += 30;
      for (int i = 0; i < 16; i++) {
        switch (state.kind[i]) {
          case 1 -> {
            result += firstPawnRank[state.square[i]];
            ownMaterial += 10;
          }

          case 5 -> {
            result += firstQueenRank[state.square[i]];
            ownMaterial += 90;
          }

          case 6 -> result += firstKingRank[state.square[i]];

          case 4 -> {
            result += firstRookRank[state.square[i]];
            ownMaterial += 50;
          }

          case 3 -> {
            result += bishopRank[state.square[i]];
            ownMaterial += 35;
          }

          case 2 -> {
            result += firstKnightRank[state.square[i]];
            ownMaterial += 30;
          }
        }
      }
      for (int i = 16; i < 32; i++) {
        switch (state.kind[i]) {
          case 1: {
            enemyMaterial += 10;
            break;
          }

          case 5: {
            enemyMaterial += 90;
            break;
          }

          case 4: {
            enemyMaterial += 50;
            break;
          }

          case 3: {
            enemyMaterial += 35;
            break;
          }

          case 2: {
            enemyMaterial += 30;
            break;
          }
        }
      }
    } else {
      if (!state.moved[16])
        bonuses += 30;
      if (state.hasSide1Castled())
        bonuses += 30;
      for (int i = 16; i < 32; i++) {
        switch (state.kind[i]) {
          case 1 -> {
            result += secondPawnRank[state.square[i]];
            ownMaterial += 10;
          }

          case 5 -> {
            result += secondQueenRank[state.square[i]];
            ownMaterial += 90;
          }

          case 6 -> result += secondKingRank[state.square[i]];

          case 4 -> {
            result += secondRookRank[state.square[i]];
            ownMaterial += 50;
          }

          case 3 -> {
            result += bishopRank[state.square[i]];
            ownMaterial += 35;
          }

          case 2 -> {
            result += secondKnightRank[state.square[i]];
            ownMaterial += 30;
          }
        }
      }
      for (int i = 0; i < 16; i++) {
        switch (state.kind[i]) {
          case 1: {
            enemyMaterial += 10;
            break;
          }

          case 5: {
            enemyMaterial += 90;
            break;
          }

          case 4: {
            enemyMaterial += 50;
            break;
          }

          case 3: {
            enemyMaterial += 35;
            break;
          }

          case 2: {
            enemyMaterial += 30;
            break;
          }
        }
      }
    }
    // && binds tighter than ||, so hardMode only guards the first clause; the penalties use the
    // field side, not maximizingSide. searchCaptures passes ply 0, so with baseDepth 0 only HARD,
    // whose oddDepth is true, gets penalties from the search.
    if ((hardMode && oddDepth && (ply & 0x1) == 0) || (!oddDepth && (ply & 0x1) == 1))
      if (side == 2) {
        // Penalties by attacked index: 0 costs 90, 1 or 2 cost 35, 3 or 4 cost 30, and 5 or 6 cost
        // 50, with each pair charged at most once.
        if (state.isAttacked(0))
          bonuses -= 90;
        if (state.isAttacked(2) || state.isAttacked(1))
          bonuses -= 35;
        if (state.isAttacked(4) || state.isAttacked(3))
          bonuses -= 30;
        if (state.isAttacked(6) || state.isAttacked(5))
          bonuses -= 50;
      } else if (side == 1) {
        if (state.isAttacked(16))
          bonuses -= 90;
        if (state.isAttacked(18) || state.isAttacked(17))
          bonuses -= 35;
        if (state.isAttacked(20) || state.isAttacked(19))
          bonuses -= 30;
        if (state.isAttacked(22) || state.isAttacked(21))
          bonuses -= 50;
      }
    ply = 2 * (ownMaterial - enemyMaterial);
    result += bonuses + ply;
    return result;
  }

  /**
   * Passes this player to the game to take its turn.
   */
  public final void scheduleTimeout() {
    // Hands this player to the game so it takes its turn.
    this.game.startPlayer(this);
  }

  public final void refreshBoard(final int size) {
    this.game.update();
  }
}
