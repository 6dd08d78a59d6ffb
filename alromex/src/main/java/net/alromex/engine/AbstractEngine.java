package net.alromex.engine;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import net.alromex.engine.board.GroupBoard;
import net.alromex.gtp.GtpTimeSettings;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Variation;

/**
 * Engine's view of a game: its boards, komi and time, and the listener that gets its moves.
 */
public abstract class AbstractEngine {
    /**
     * Current position, after the main line's moves and every move since.
     */
    protected GroupBoard board;
    protected GroupBoard startBoard;
    protected double currentKomi;
    protected GtpTimeSettings engineTimeSettings;
    protected boolean engineInitNeeded;
    /**
     * Number of the last move sent to the engine, 0 when none is known.
     */
    protected int lastMoveNro;
    @Getter
    @Setter
    private EngineSessionListener listener;

    /**
     * Takes the game's start and its main line's last position, komi and the setting
     * {@code time} = "MAIN BYOYOMI STONES".
     */
    public void setState(Game game, Map<String, String> settings) {
        startBoard = game.getStartBoard();
        Variation root = game.getRoot();
        board = game.getBoard(root.getNodeAt(root.getChildCount() - 1));
        currentKomi = game.getKomi();
        String time = settings != null ? settings.get("time") : null;
        engineTimeSettings = time != null ? new GtpTimeSettings(time) : null;
        engineInitNeeded = true;
        lastMoveNro = 0;
        initGameCurrentState(game);
    }

    protected boolean initEngineNeeded() {
        return engineInitNeeded;
    }

    /**
     * @return true when nro is 0 or the board holds nro-1 moves
     */
    protected boolean isNextMove(int color, BoardPosition pos, int nro) {
        return nro == 0 || board.moves == nro - 1;
    }

    protected void moveToBoard(int color, BoardPosition pos) {
        board.play(color, pos);
    }

    public void computerPlay(EngineMoveResponseInfo state) {
        if (listener != null) {
            listener.engineMove(state);
        }
    }

    public void close(int code) {
        if (listener != null) {
            listener.engineClosed(code);
        }
    }

    protected abstract void initGameCurrentState(Game game);

    protected abstract void engineInitGameStart(GroupBoard start, GroupBoard current) throws IOException;

    protected abstract void engineSendHandicap(Collection<BoardPosition> positions) throws IOException;

    protected abstract void engineSendMove(int col, BoardPosition pos) throws IOException;

    protected abstract void engineInitGameEnd(GroupBoard start, GroupBoard current) throws IOException;

    protected abstract void opponentMove(int color, BoardPosition pos, int nro) throws IOException;

    protected abstract void computerMove(int color, BoardPosition pos, int nro) throws IOException;
}
