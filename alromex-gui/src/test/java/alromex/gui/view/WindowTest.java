/*
 * Exercises the board and the analysis panel without showing a window: components get a size
 * directly and synthetic MouseEvents through dispatchEvent, and results are read from the shared
 * Game and GameView. JUnit creates a new instance for each test, so every test starts with an
 * empty 9x9 game whose cursor is the root's first node. Positions are written as GTP coordinates.
 */
package alromex.gui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

import alromex.gui.GameView;
import alromex.gui.editor.AnalysisGraph;
import alromex.gui.editor.AnalysisPanel;
import net.alromex.gtp.GtpChannel;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.Evaluation;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.NodeEvaluation;
import net.alromex.sgf.property.ValueMark;

public class WindowTest {
    private final Game game = new Game(9);
    private final GameView view = new GameView(game);

    private static BoardPosition pos(String v) {
        return GtpChannel.getPosition(v);
    }

    private CurrentBoard board() {
        CurrentBoard board = new CurrentBoard();
        // A 400x400 panel gives 40-pixel cells on the 9x9 board.
        board.setSize(400, 400);
        board.setGameView(view);
        return board;
    }

    /**
     * Mouse event over a point; the 400x400 board has 40 pixels a line, row 9 at the top.
     */
    private static void mouse(Component c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false));
    }

    private static <T> T find(Component[] cs, Class<T> type) {
        // Returns the first component of the type; a missing one throws NoSuchElementException and
        // fails the test.
        return type.cast(Arrays.stream(cs).filter(type::isInstance).findFirst().orElseThrow());
    }

    @Test
    public void clickPlaysBlackMove() {
        CurrentBoard board = board();
        // (200, 200) maps to x = 4, y = 4, which is E5.
        mouse(board, MouseEvent.MOUSE_CLICKED, 200, 200);
        BoardMove m = view.getCurrentNode().getBoardMove();
        assertEquals(1, m.getColor());
        assertEquals(pos("E5"), m.getPosition());
        assertEquals(1, board.diagram.getBoard().getMoveColor(4, 4));
        // an occupied point is no legal move
        mouse(board, MouseEvent.MOUSE_CLICKED, 200, 200);
        // The root holds the start node plus Black's E5; the second click on the occupied point
        // added nothing.
        assertEquals(1, game.getRoot().getChildCount() - 1);
    }

    @Test
    public void analysisGraphFollowsEvaluations() {
        AnalysisPanel panel = new AnalysisPanel();
        panel.setGameView(view);
        panel.setSize(300, 100);
        panel.doLayout();
        // The panel is expected hidden while no node has a value mark, and visible once one has.
        assertFalse(panel.isVisible());

        Node first = game.addMove(game.getRoot().getNodeAt(0), new BoardMove(1, pos("E5")));
        Node second = game.addMove(first, new BoardMove(2, pos("C3")));
        game.setValueMark(first, new ValueMark(new NodeEvaluation(new Evaluation(1.5f, 0.567f), 10), Map.of()));
        game.setValueMark(second, new ValueMark(new NodeEvaluation(new Evaluation(-2f, 0.4f), 10), Map.of()));
        assertTrue(panel.isVisible());
        view.setCurrentLocation(first);
        JLabel label = find(panel.getComponents(), JLabel.class);
        // The winrate 0.567 is expected as 56%, cut off rather than rounded.
        assertEquals("move: 1 score: 1.5, winrate: 56% ", label.getText());

        AnalysisGraph graph = find(panel.getComponents(), AnalysisGraph.class);
        // A click at three quarters of the graph's width is expected to select the second of the
        // two moves and update the label.
        mouse(graph, MouseEvent.MOUSE_CLICKED, graph.getWidth() * 3 / 4, 10);
        assertSame(second, view.getCurrentNode());
        assertEquals("move: 2 score: -2.0, winrate: 40% ", label.getText());

        JButton size = find(panel.getComponents(), JButton.class);
        size.doClick();
        // Each click of the size button toggles the graph's preferred height between 200 and 50.
        assertEquals(200, graph.getPreferredSize().height);
        size.doClick();
        assertEquals(50, graph.getPreferredSize().height);

        // detached, the panel no longer follows the view
        panel.setGameView(null);
        view.setCurrentLocation(first);
        assertEquals("move: 2 score: -2.0, winrate: 40% ", label.getText());
    }

    @Test
    public void boardLabelsVariationsAndAnalysisSequence() {
        Node start = view.getCurrentNode();
        game.addMove(start, new BoardMove(1, pos("E5")));
        game.addMove(start, new BoardMove(1, pos("C3")));
        CurrentBoard board = board();
        // The board is built after both moves exist: E5 continues the main line and gets A, C3
        // starts a variation and gets B.
        assertEquals(Map.of(pos("E5"), "A", pos("C3"), "B"), board.extra.getLabels());

        MoveEvaluation me = new MoveEvaluation(new Evaluation(1, 0.6f), 10, List.of(pos("D4"), pos("E4"), pos("F4")), false);
        // The mark sits on the cursor node and holds only an evaluation for D4, with principal
        // variation D4, E4, F4.
        game.setValueMark(start, new ValueMark(null, Map.of(pos("D4"), me)));
        // D4 is line 4 from the left and line 6 from the top
        mouse(board, MouseEvent.MOUSE_MOVED, 160, 240);
        assertEquals(pos("D4"), board.getTooltipPosition());
        assertEquals("1", board.extra.getLabels().get(pos("D4")));
        assertEquals("3", board.extra.getLabels().get(pos("F4")));
        // (40, 40) maps to x = 0, y = 9 - 1 = 8, which is A9, a point with no evaluation, so the
        // tooltip is cleared and the sequence labels go with it.
        mouse(board, MouseEvent.MOUSE_MOVED, 40, 40);
        assertNull(board.getTooltipPosition());
        assertNull(board.extra.getLabels().get(pos("D4")));
    }
}
