package pieces;

// Promotion choices, in the order BoardCanvas.askPromotion maps them to kinds 3, 2, 4, 5
public final class PieceNames {
    public static final String[] NAMES = {"Bishop", "Knight", "Rook", "Queen"};
}
