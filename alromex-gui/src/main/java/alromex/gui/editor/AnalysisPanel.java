/*
 * Shows the evaluation graph for the game's main line together with a label giving move number,
 * score and win rate, and keeps both in step with a GameView. setGameView registers a cursor
 * listener and passes the view's game to setGame, which subscribes to game changes and rebuilds
 * the content. updateContent builds one EData per root-level move plus an index map, and
 * updatePosition uses that map to turn the cursor into a graph column. Clicking or left-dragging
 * on the graph moves the view's cursor, and the panel hides itself while no move carries an
 * evaluation.
 */
package alromex.gui.editor;

import alromex.gui.GameView;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JPanel;

import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeEvent;
import net.alromex.sgf.GameChangeListener;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.view.GameCursorListener;

@SuppressWarnings("serial")
public class AnalysisPanel extends JPanel implements GameChangeListener {

	private GameView gameView;
	private Game game;
	/**
	 * Same list instance the graph holds after setAnalysis; updateContent clears and refills it in
	 * place.
	 */
	private List<AnalysisGraph.EData> analysisNodes = new ArrayList<>();
	/**
	 * Maps a child index under the root to the analysisNodes index of the last move at or before
	 * it, or 0 if there is none yet.
	 */
	private TreeMap<Integer, Integer> nodeMap = new TreeMap<>();
	
	/** Creates new form AnalysisPanel */
	public AnalysisPanel() {
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		graph = new AnalysisGraph();
		changeSizeButton = new javax.swing.JButton();
		nodeInfoLabel = new javax.swing.JLabel();

		var formListener = new FormListener();

		setBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0,
				new java.awt.Color(0, 0, 0)));

		graph.addMouseMotionListener(formListener);
		graph.addMouseListener(formListener);

		javax.swing.GroupLayout graphLayout = new javax.swing.GroupLayout(graph);
		graph.setLayout(graphLayout);
		graphLayout.setHorizontalGroup(graphLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 0,
				Short.MAX_VALUE));
		graphLayout.setVerticalGroup(graphLayout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 50,
				Short.MAX_VALUE));

		changeSizeButton.setText("+");
		changeSizeButton.setFocusable(false);
		changeSizeButton.addActionListener(formListener);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(graph, javax.swing.GroupLayout.DEFAULT_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(
						layout.createSequentialGroup()
								.addComponent(nodeInfoLabel,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(changeSizeButton)
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addComponent(graph,
										javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(
														nodeInfoLabel,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														22,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(changeSizeButton))));
	}

	private void graphMouseClicked(MouseEvent evt) {
		// Events with no node under the pointer leave the cursor unchanged but are still consumed.
		var n = getNodeFromX(evt.getX());
		if (n!=null) {
			gameView.setCurrentLocation(n);
		}
		evt.consume();
	}

	/**
	 * Toggles the graph between 50 and 200 pixels high, using the button text as the state.
	 */
	private void changeSizeButtonActionPerformed(ActionEvent evt) {
		if (changeSizeButton.getText().equals("+")) {
			graph.setPreferredSize(new Dimension(200, 200));
			changeSizeButton.setText("-");
		} else {
			graph.setPreferredSize(new Dimension(50, 50));
			changeSizeButton.setText("+");
		}
		// Needed because AnalysisGraph.setPreferredSize does not trigger a new layout on its own.
		revalidate();
	}

	private void graphMouseExited(MouseEvent evt) {
		// Resets the label to the node under the view's cursor.
		showLocation(gameView.getCurrentNode());
	}

	private void graphMouseDragged(MouseEvent evt) {
		// Only drags with the left button held move the cursor.
		if ((evt.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
			Node n = getNodeFromX(evt.getX());
			if (n!=null) {
				gameView.setCurrentLocation(n);
			}
			evt.consume();
		}
	}

	private Node getNodeFromX(int x) {
		// Proportional mapping: with 120 entries and width 600, x=301 gives index 60.
		int inx = analysisNodes.size()*x/graph.getWidth();
		// dragging beyond the graph edges yields positions without a node
		if (inx<0 || inx>=analysisNodes.size()) {
			return null;
		}
		return analysisNodes.get(inx).node;
	}
	
	/**
	 * A null argument means the view's current node; the label shows the move number only for
	 * board moves and the score and win rate only when an evaluation exists.
	 */
	void showLocation(Node n) {
		String msg = "";

		if (n==null) {
			n = gameView.getCurrentNode();
		}

		var vm = n.getValueMark();
		var move = n.getBoardMove();
		
		msg += move!=null ? "move: "+Integer.toString(move.getCachedNumber())+" " : "";
		
		if (vm!=null && vm.getNodeEval()!=null) {
			var eval = vm.getNodeEval().getEvaluation();
			if (eval!=null) {
				// For example score -2.0 and win rate 0.617 give "score: -2.0, winrate: 61% ",
				// since the percentage is truncated.
				msg += String.format("score: %.1f, winrate: %d%%", eval.getScore(), (int)(100*eval.getWinRate()))+" ";
			}
		}
		
		nodeInfoLabel.setText(msg);
	}

	public void setGameView(GameView view) {
		// Detaches from the previous view before attaching, so a view never notifies this panel
		// twice.
		if (gameView != null) {
			gameView.removeChangeListener(listener);
		}
		gameView = view;
		if (gameView != null) {
			gameView.addChangeListener(listener);
		}
		setGame(gameView != null ? gameView.getGame() : null);
	}

	/**
	 * With a null game the old content stays in the graph, because no rebuild happens.
	 */
	public void setGame(Game g) {
		if (game != null) {
			game.removeGameChangeListener(this);
		}
		game = g;
		if (game != null) {
			game.addGameChangeListener(this);
			updateContent();
		}
	}

	public void gameModified(GameChangeEvent evt) {
		updateContent();
	}

	void updateContent() {

		analysisNodes.clear();
		nodeMap.clear();
		
		// Reads the game through gameView rather than the game field, so a view must be set first.
		Variation root = gameView.getGame().getRoot();
		var makeVisible = false;
		
		// Walks only the direct children of the root; nodes without a board move get no entry but
		// still get a map key, so children setup, move, move map to 0, 0, 1.
		for (int ct=0;ct<root.getChildCount();ct++) {
			var n = root.getNodeAt(ct);
			if (n.getBoardMove()!=null) {
				var vm = n.getValueMark();
				if (vm!=null) {
					// The panel becomes visible as soon as any move has an evaluation.
					makeVisible |= vm.getNodeEval()!=null;
				}
				
				analysisNodes.add(new AnalysisGraph.EData(n, vm!=null ? vm.getNodeEval() : null));
			}
			nodeMap.put(ct, Math.max(0, analysisNodes.size()-1));			
		}
		
		graph.setAnalysis(analysisNodes);
		setVisible(makeVisible);
		updatePosition();
	}

	void updatePosition() {
		var root = gameView.getGame().getRoot();
		var n = gameView.getCurrentNode();
		// Climbs from the cursor until reaching a node whose parent is the root, so that cursors
		// inside side variations map to their main-line ancestor.
		while (n.getParent()!=root) {
			n = n.getGrandParentNode();
		}
		
		// floorKey returns null only when no key is less than or equal to the index, and -1 then
		// highlights no column.
		var mapped = nodeMap.floorKey(root.getIndex(n));
		if (mapped!=null) {
			graph.setCurrentPos(nodeMap.get(mapped));
		} else {
			graph.setCurrentPos(-1);
		}
		
		showLocation(null);
	}

	private javax.swing.JButton changeSizeButton;
	private AnalysisGraph graph;
	private javax.swing.JLabel nodeInfoLabel;

	/** Listens for game and current node changes */
	GameCursorListener listener = new GameCursorListener() {
		public void gameChanged(Game g) {
			AnalysisPanel.this.setGame(g);
		}

		public void currentNodeChanged(Node oldNode, Node newNode) {
			AnalysisPanel.this.updatePosition();
		}

	};

	/**
	 * Getter for property gameView.
	 * 
	 * @return Value of property gameView.
	 */
	public GameView getGameView() {
		return gameView;
	}

	/**
	 * A single listener for the button and the graph, which routes each event by its source.
	 */
	private class FormListener implements java.awt.event.ActionListener,
			java.awt.event.MouseListener, java.awt.event.MouseMotionListener {
		FormListener() {
		}

		public void actionPerformed(java.awt.event.ActionEvent evt) {
			if (evt.getSource() == changeSizeButton) {
				AnalysisPanel.this.changeSizeButtonActionPerformed(evt);
			}
		}

		public void mouseClicked(java.awt.event.MouseEvent evt) {
			if (evt.getSource() == graph) {
				AnalysisPanel.this.graphMouseClicked(evt);
			}
		}

		public void mouseEntered(java.awt.event.MouseEvent evt) {
		}

		public void mouseExited(java.awt.event.MouseEvent evt) {
			if (evt.getSource() == graph) {
				AnalysisPanel.this.graphMouseExited(evt);
			}
		}

		public void mousePressed(java.awt.event.MouseEvent evt) {
		}

		public void mouseReleased(java.awt.event.MouseEvent evt) {
		}

		public void mouseDragged(java.awt.event.MouseEvent evt) {
			if (evt.getSource() == graph) {
				AnalysisPanel.this.graphMouseDragged(evt);
			}
		}

		public void mouseMoved(java.awt.event.MouseEvent evt) {
		}
	}
}
