/*
 * Draws a strip chart of per-move evaluations and is fed by AnalysisPanel through setAnalysis and
 * setCurrentPos, each of which repaints. Each entry gets a full-height column split at its scaled
 * score, black above and white below, with the colours swapped for the current entry. Over the
 * columns go a red win-rate polyline, grey reference lines at scores 0 and ±10, and yellow markers
 * every 50 entries.
 */
package alromex.gui.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import lombok.Data;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.NodeEvaluation;

public class AnalysisGraph extends JPanel {

	/**
	 * Index into analysisNodes of the highlighted column; a value such as -1 matches no column, so
	 * nothing is highlighted.
	 */
	private int currentNode;

	@Data
	static class EData {
		Node node;
		NodeEvaluation eval;

		public EData(Node node, NodeEvaluation eval) {
			this.node = node;
			this.eval = eval;
		}

	}

	private List<EData> analysisNodes = new ArrayList<>();
	
	private Dimension minimumSize = new Dimension(50,50);
	private Dimension preferredSize = new Dimension(50,50);	

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		var g2 = (Graphics2D) g;

		var w = getWidth();
		var h = getHeight();

		int nodes = analysisNodes.size();

		// With an empty list this is infinity, but no column loop runs; only the grey reference
		// lines are drawn.
		var wid = w/(double)nodes;
		for (int ct=0;ct<nodes;ct++) {
			EData nodeEval = analysisNodes.get(ct);
			boolean painted = false;
			var x = wid*ct;
			if (nodeEval!=null && nodeEval.getEval()!=null) {
				var eval = nodeEval.getEval().getEvaluation();
				if (eval!=null) {
					// Height of the upper band; for example score 10 with h=100 gives
					// 100*(0.5+10/40)=75.
					var pnt = h*scaleScore(eval.getScore());
					g2.setColor(ct!=currentNode ? Color.BLACK : Color.WHITE );
					g2.fill(new Rectangle2D.Double(x, 0, wid, pnt));

					g2.setColor(ct!=currentNode ? Color.WHITE : Color.BLACK );
					g2.fill(new Rectangle2D.Double(x, pnt, wid, h-pnt));
					painted = true;
				}
			}

			// A current entry without an evaluation still gets a full green column so the position
			// stays visible.
			if (!painted && ct==currentNode) {
				g2.setColor(Color.GREEN);
				g2.fill(new Rectangle2D.Double(x, 0, wid, h));
			}
		}

		g2.setColor(Color.RED);
		// The line starts at the left edge, mid-height; entries without an evaluation are skipped,
		// so the line joins their neighbours directly.
		Point2D last = new Point2D.Double(0, h/2.0);
		for (int ct=0;ct<nodes;ct++) {
			EData nodeEval = analysisNodes.get(ct);
			if (nodeEval!=null && nodeEval.getEval()!=null) {
				var eval = nodeEval.getEval().getEvaluation();
				if (eval!=null) {
					// x is the column centre; y is the win rate times (h-0.5), so win rate 0.8 at
					// h=100 gives 79.6.
					var pnt = new Point2D.Double(wid*(ct+0.5), (h-0.5)*eval.getWinRate());
					g2.draw(new Line2D.Double(last, pnt));
					last = pnt;
				}
			}
		}

		g2.setPaint(new Color(0.5f, 0.5f, 0.5f, .5f));
		g2.draw(new Line2D.Double(0, h*scaleScore(0), w, h*scaleScore(0)));
		g2.setPaint(new Color(0.5f, 0.5f, 0.5f, .5f));
		g2.draw(new Line2D.Double(0, h*scaleScore(10), w, h*scaleScore(+10)));
		g2.setPaint(new Color(0.5f, 0.5f, 0.5f, .5f));
		g2.draw(new Line2D.Double(0, h*scaleScore(-10), w, h*scaleScore(-10)));

		g2.setPaint(new Color(1, 1, 0, 0.5f));
		for (int ct=0;ct<nodes;ct+=50) {
			g2.draw(new Line2D.Double(wid*ct, 0, wid*ct, h));
		}
	}

	/**
	 * Linear map where 0 gives 0.5, +20 gives 1.0 and -20 gives 0.0; scores beyond ±20 fall
	 * outside that range, so the band runs past the panel edge.
	 */
	double scaleScore(float score) {
		return 0.5+score/40.0f;
	}

	/**
	 * Keeps the caller's list itself, so later in-place edits to it show up on the next repaint.
	 */
	public void setAnalysis(List<EData> analysis) {
		analysisNodes = analysis;
		repaint();
	}

	public void setCurrentPos(int n) {
		currentNode = n;
		repaint();
	}

	public List<EData> getAnalysisNodes() {
		return analysisNodes;
	}
	
	@Override
	public Dimension getMinimumSize() {
		return minimumSize;
	}
	
	@Override
	public void setMinimumSize(Dimension minimumSize) {
		this.minimumSize = minimumSize;
	}
	
	@Override
	public Dimension getPreferredSize() {
		return preferredSize;
	}
	
	/**
	 * Only stores the value; callers must revalidate for the layout to pick up the new size.
	 */
	@Override
	public void setPreferredSize(Dimension preferredSize) {
		this.preferredSize = preferredSize;
	}
}
