package net.alromex.engine.board;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import net.alromex.sgf.BoardPosition;

/**
 * Board with the rules of Go: captures, suicide and ko. Its history alternates black and white;
 * a stone played out of turn is preceded by a pass.
 */
public class GroupBoard {
    /**
     * Length of the history.
     */
    public int moves;
    @Getter
    private final int xSize;
    @Getter
    private final int ySize;
    private final int[] colors;
    private final List<BoardPosition> history;
    private int koIndex = -1;
    @Getter
    @Setter
    private RuleSet ruleSet = RuleSet.JAPANESE;

    public GroupBoard(int xSize, int ySize) {
        this.xSize = xSize;
        this.ySize = ySize;
        colors = new int[xSize * ySize];
        history = new ArrayList<>();
    }

    public GroupBoard(GroupBoard o) {
        xSize = o.xSize;
        ySize = o.ySize;
        colors = o.colors.clone();
        history = new ArrayList<>(o.history);
        moves = o.moves;
        koIndex = o.koIndex;
        ruleSet = o.ruleSet;
    }

    /**
     * @return colour of history entry i: 1 (black) for even i, 2 (white) for odd
     */
    public static int getHistoryColor(int i) {
        return i % 2 == 0 ? 1 : 2;
    }

    public BoardPosition getHistoryPosition(int i) {
        return history.get(i);
    }

    /**
     * @return index of the point, -1 when it is not on the board
     */
    public int getIndex(BoardPosition pos) {
        if (!pos.isBoard() || pos.getX() >= xSize || pos.getY() >= ySize) {
            return -1;
        }
        return pos.getY() * xSize + pos.getX();
    }

    private BoardPosition getPosition(int index) {
        return BoardPosition.getPosition(index % xSize, index / xSize);
    }

    public int getMoveColor(int index) {
        return index < 0 ? -1 : colors[index];
    }

    public int getMoveColor(int x, int y) {
        return colors[y * xSize + x];
    }

    private List<Integer> neighbours(int index) {
        List<Integer> n = new ArrayList<>(4);
        int x = index % xSize;
        if (x > 0) n.add(index - 1);
        if (x < xSize - 1) n.add(index + 1);
        if (index >= xSize) n.add(index - xSize);
        if (index < colors.length - xSize) n.add(index + xSize);
        return n;
    }

    /**
     * @param libs filled with the group's liberties, when not null
     * @return stones of the group at index
     */
    private List<Integer> group(int index, List<Integer> libs) {
        int color = colors[index];
        boolean[] seen = new boolean[colors.length];
        List<Integer> stones = new ArrayList<>();
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(index);
        seen[index] = true;
        while (!todo.isEmpty()) {
            int c = todo.poll();
            stones.add(c);
            for (int n : neighbours(c)) {
                if (seen[n]) {
                    continue;
                }
                seen[n] = true;
                if (colors[n] == color) {
                    todo.add(n);
                } else if (colors[n] == 0 && libs != null) {
                    libs.add(n);
                }
            }
        }
        return stones;
    }

    private int liberties(int index) {
        List<Integer> libs = new ArrayList<>();
        group(index, libs);
        return libs.size();
    }

    /**
     * Plays a stone or a pass, removing the opponent's groups left without liberties.
     */
    public void play(int color, BoardPosition pos) {
        if (color != getHistoryColor(moves)) {
            history.add(BoardPosition.PASS);
            moves++;
        }
        koIndex = -1;
        int index = getIndex(pos);
        if (index >= 0) {
            colors[index] = color;
            List<Integer> captured = new ArrayList<>();
            for (int n : neighbours(index)) {
                if (colors[n] == 3 - color) {
                    List<Integer> enemyLibs = new ArrayList<>();
                    List<Integer> enemy = group(n, enemyLibs);
                    if (enemyLibs.isEmpty()) {
                        enemy.forEach(s -> colors[s] = 0);
                        captured.addAll(enemy);
                    }
                }
            }
            List<Integer> libs = new ArrayList<>();
            List<Integer> own = group(index, libs);
            if (captured.size() == 1 && own.size() == 1 && libs.size() == 1) {
                koIndex = captured.get(0);
            } else if (libs.isEmpty()) {
                for (int s : own) {
                    colors[s] = 0;
                }
            }
        }
        history.add(pos);
        moves++;
    }

    /**
     * @return true when the point is on the board and empty
     */
    public boolean isValidMove(int index) {
        return index >= 0 && index < colors.length && colors[index] == 0;
    }

    /**
     * @return true when the colour to move may play at index: empty, not suicide, not the ko point
     */
    public boolean isLegalMove(int index) {
        if (!isValidMove(index) || index == koIndex) {
            return false;
        }
        int color = getHistoryColor(moves);
        colors[index] = color;
        try {
            for (int n : neighbours(index)) {
                if (colors[n] == 0 || colors[n] == 3 - color && liberties(n) == 0) {
                    return true;
                }
            }
            return liberties(index) > 0;
        } finally {
            colors[index] = 0;
        }
    }

    public boolean isLegalMove(BoardPosition pos) {
        return !pos.isBoard() || isLegalMove(getIndex(pos));
    }

    public ArrayList<BoardPosition> getAllLegal() {
        ArrayList<BoardPosition> legal = new ArrayList<>();
        for (int ct = 0; ct < colors.length; ct++) {
            if (isLegalMove(ct)) {
                legal.add(getPosition(ct));
            }
        }
        return legal;
    }

    /**
     * Prints the board from the top row, X for black, O for white, * for the marked point.
     */
    public void printBoard(PrintStream out, BoardPosition mark) {
        int markIndex = mark != null ? getIndex(mark) : -1;
        for (int y = ySize - 1; y >= 0; y--) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < xSize; x++) {
                int index = y * xSize + x;
                sb.append(index == markIndex ? '*' : ".XO".charAt(colors[index])).append(' ');
            }
            out.println(sb);
        }
    }
}
