/*
 * A Swing board panel that mirrors whatever a GameView currently shows and redraws as it changes.
 * One inner listener is attached to the view, and the panel registers itself on the view's game.
 * Cursor moves, game swaps, generation, option and edit-mode changes each lead to updateBoard
 * and/or updateEditMode. setGameView is the entry point: it moves listeners from the old view to
 * the new one, resyncs selection and game, redraws, then fires a property change. getNewDiagram
 * supplies the view's current diagram, and tooltips and extra items add analysis data from the
 * current node.
 */
package alromex.gui.view;

import alromex.gui.GameView;
import alromex.gui.GameViewChangeListener;

import javax.swing.GroupLayout;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeEvent;
import net.alromex.sgf.GameChangeListener;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.view.BoardExtra;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.sgf.view.GameCursorListener;

public class CurrentBoard extends Board implements GameChangeListener {
    
    public static final String PROPERTY_GAMEVIEW = "gameView";
    
    protected GameView gameView;
    protected Game game;

    /**
     * One instance serves both listener roles: it is added with addGameViewChangeListener and with
     * addChangeListener.
     */
    class GameViewListener extends GameCursorListener implements GameViewChangeListener {

        @Override
        public void currentNodeChanged(Node oldNode, Node newNode) {
            updateBoard();
            updateEditMode();
        }

        @Override
        public void gameChanged(Game game) {
            // The game is read back from gameView rather than taken from the argument, so the
            // game-listener registration follows the view's own game.
            setGame(gameView.getGame());
            updateBoard();
            updateEditMode();
        }

        @Override
        public void generationChanged(DiagramGeneration gen) {
            updateBoard();
        }

        @Override
        public void nextColorChanged(int newColor) {
            updateEditMode();
        }

        @Override
        public void boardOptionsChanged() {
            updateBoard();
        }

        @Override
        public void boardEditModeChanged(int newBoardEditMode) {
            updateEditMode();
        }
        
    }
    
    /**
     * Kept in a field so the exact instance that was added can be removed when the view is
     * replaced.
     */
    private final GameViewListener gameViewListener = new GameViewListener();
    
    @Override
    public void gameModified(GameChangeEvent evt) {
        // Only modifications flagged as board changes cause a redraw; other edits are ignored
        // here.
        if( evt.isBoardChanged() ) {
            updateBoard();
        }
    }

    /** Creates new form CurrentBoard */
    public CurrentBoard() {
        initComponents();
    }
    
    private void initComponents() {
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }
    
    protected void gameViewChanged(GameView view) {
        
    }

    public GameView getGameView() {
        return gameView;
    }

    public void setGameView(GameView gameView) {
        GameView oldGameView = this.gameView;
        this.gameView = gameView;
        if( oldGameView != null ) {
            oldGameView.removeGameViewChangeListener(gameViewListener);
            oldGameView.removeChangeListener(gameViewListener);
        }
        // Selection is cleared first so that a null view leaves no selection from the previous
        // view.
        setSelection(null);
        if( gameView != null ) {
            setSelection(gameView.getSelection());
            gameView.addGameViewChangeListener(gameViewListener);
            gameView.addChangeListener(gameViewListener);
        }
        gameViewChanged(gameView);
        // setGame detaches this panel from the previous game before attaching it to the new one,
        // or to nothing when the view is null.
        setGame(gameView != null ? gameView.getGame() : null);
        updateBoard();
        firePropertyChange(PROPERTY_GAMEVIEW, oldGameView, gameView);
    }
    
    private void setGame(Game newGame) {
        // Detach before replacing so the old game stops notifying this panel.
        if( game != null ) {
            game.removeGameChangeListener(this);
        }
        game = newGame;
        if( game != null ) {
            game.addGameChangeListener(this);
        }
    }

    @Override
    protected Diagram getNewDiagram() {
        GameView gv = getGameView();
        if( gv == null ) return null;
        else return gv.getCurrentDiagram();
    }

    @Override
    protected boolean hasTooltip(BoardPosition pos) {
        // True when the base board has a tooltip, or when the generation is move analysis and the
        // current node's evaluation has an entry at pos.
        if( super.hasTooltip(pos) ) return true;
        ValueMark vm = gameView.getCurrentNode().getValueMark();
        if( vm == null || vm.getEvaluation() == null ) return false;
        else if( !gameView.getGeneration().isMoveAnalysis() ) return false;
        else return vm.getEvaluation().get(pos) != null;
    }
 
    @Override
    protected void findExtraItems(Diagram d, BoardExtra extra) {
        super.findExtraItems(d, extra);
        this.gameView.findVariationMarkers(d, extra);
        // An analysis sequence is added only for the position that currently has a tooltip.
        BoardPosition tpos = getTooltipPosition();
        if( tpos != null ) {
            GameView.findAnalysisSeq(d, extra, this.gameView.getCurrentNode(), tpos);
        }
    }

}
