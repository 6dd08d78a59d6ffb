/*
 * Abstract Swing panel that draws a Go diagram and maps mouse positions back to board points. A
 * subclass supplies the diagram through getNewDiagram and may add labels in findExtraItems and
 * tooltips through hasTooltip; updateBoard rebuilds diagram and labels together and repaints.
 * Lines sit one cell apart with a one-cell margin, column x at x+1 cells from the left and row y
 * at ySize-y cells from the top, so row 0 is at the bottom; drawing and click mapping use the same
 * cell size.
 */
package alromex.gui.view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JPanel;

import net.alromex.engine.board.GroupBoard;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.view.BoardExtra;
import net.alromex.sgf.view.Diagram;

/**
 * Draws a diagram: grid, stones and labels. Clicked points go to the selection; the point under
 * the mouse is the tooltip position while it has a tooltip.
 */
@SuppressWarnings("serial")
public abstract class Board extends JPanel {
    protected Diagram diagram;
    protected BoardExtra extra = new BoardExtra();
    private Consumer<BoardPosition> selection;
    private BoardPosition tooltipPosition;

    protected Board() {
        // One adapter serves as both mouse and motion listener: clicks go to the selection, moves
        // and exits update the tooltip point.
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                BoardPosition pos = toPosition(e.getX(), e.getY());
                if (pos != null && selection != null) {
                    selection.accept(pos);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                BoardPosition pos = toPosition(e.getX(), e.getY());
                // A point without a tooltip counts as no point, so the board changes only on
                // entering or leaving a tooltip point.
                showTooltip(pos != null && hasTooltip(pos) ? pos : null);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                showTooltip(null);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    protected abstract Diagram getNewDiagram();

    protected boolean hasTooltip(BoardPosition pos) {
        return false;
    }

    /**
     * Marks the last move.
     */
    protected void findExtraItems(Diagram d, BoardExtra extra) {
        GroupBoard gb = d.getBoard();
        // Only a last history entry that is a board point is marked; with no moves, or a pass
        // last, nothing is.
        if (gb.moves > 0 && gb.getHistoryPosition(gb.moves - 1).isBoard()) {
            extra.setLabel(gb.getHistoryPosition(gb.moves - 1), "\u25CB");
        }
    }

    public BoardPosition getTooltipPosition() {
        return tooltipPosition;
    }

    private void showTooltip(BoardPosition pos) {
        // Rebuilding only on a change keeps motion within one point from recomputing the diagram;
        // the rebuild lets subclasses draw labels that depend on the tooltip point.
        if (!Objects.equals(pos, tooltipPosition)) {
            tooltipPosition = pos;
            updateBoard();
        }
    }

    public void setSelection(Consumer<BoardPosition> selection) {
        this.selection = selection;
        // The cursor shows a hand only while clicks have a selection to go to.
        updateEditMode();
    }

    public void updateBoard() {
        diagram = getNewDiagram();
        // A fresh BoardExtra drops the previous diagram's labels before findExtraItems adds new
        // ones.
        extra = new BoardExtra();
        if (diagram != null) {
            findExtraItems(diagram, extra);
        }
        repaint();
    }

    public void updateEditMode() {
        setCursor(Cursor.getPredefinedCursor(selection != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /**
     * The largest square cell that fits xSize+1 columns and ySize+1 rows; a 400x400 panel with a
     * 9x9 board gives min(400/10, 400/10) = 40. It is 0 when the panel has fewer pixels than lines
     * plus one, and then nothing is drawn or mapped.
     */
    private int cell() {
        GroupBoard gb = diagram.getBoard();
        return Math.min(getWidth() / (gb.getXSize() + 1), getHeight() / (gb.getYSize() + 1));
    }

    private BoardPosition toPosition(int px, int py) {
        if (diagram == null || cell() == 0) {
            return null;
        }
        GroupBoard gb = diagram.getBoard();
        // Rounding picks the nearest line. For a click at (200, 200) with cell 40, x = round(5) -
        // 1 = 4 and y = 9 - round(5) = 4, the point E5; a click at (10, 10) gives x = round(0.25)
        // - 1 = -1, off the board, so null.
        int x = Math.round(px / (float) cell()) - 1;
        int y = gb.getYSize() - Math.round(py / (float) cell());
        return x >= 0 && y >= 0 && x < gb.getXSize() && y < gb.getYSize() ? BoardPosition.getPosition(x, y) : null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (diagram == null || cell() == 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        GroupBoard gb = diagram.getBoard();
        int c = cell();
        g2.setColor(new Color(220, 180, 100));
        // The background covers the grid and its one-cell margin.
        g2.fillRect(0, 0, c * (gb.getXSize() + 1), c * (gb.getYSize() + 1));
        g2.setColor(Color.BLACK);
        for (int x = 1; x <= gb.getXSize(); x++) {
            g2.drawLine(x * c, c, x * c, gb.getYSize() * c);
        }
        for (int y = 1; y <= gb.getYSize(); y++) {
            g2.drawLine(c, y * c, gb.getXSize() * c, y * c);
        }
        for (int x = 0; x < gb.getXSize(); x++) {
            for (int y = 0; y < gb.getYSize(); y++) {
                int color = gb.getMoveColor(x, y);
                if (color != 0) {
                    g2.setColor(color == 1 ? Color.BLACK : Color.WHITE);
                    // Each stone is a circle one cell across, centred on its intersection; colour
                    // 1 is black, any other non-zero colour white.
                    g2.fillOval((x + 1) * c - c / 2, (gb.getYSize() - y) * c - c / 2, c, c);
                }
            }
        }
        for (Map.Entry<BoardPosition, String> e : extra.getLabels().entrySet()) {
            BoardPosition p = e.getKey();
            int px = (p.getX() + 1) * c;
            int py = (gb.getYSize() - p.getY()) * c;
            // Labels are white on black stones and red elsewhere, centred horizontally on the
            // point and lowered by half the ascent to sit near its middle.
            g2.setColor(gb.getMoveColor(p.getX(), p.getY()) == 1 ? Color.WHITE : Color.RED);
            int w = g2.getFontMetrics().stringWidth(e.getValue());
            g2.drawString(e.getValue(), px - w / 2, py + g2.getFontMetrics().getAscent() / 2 - 1);
        }
    }
}
