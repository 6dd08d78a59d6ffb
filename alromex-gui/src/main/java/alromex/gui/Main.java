/*
 * Wires a Swing window to a GTP engine session and, when a KataGo command is given, to a KataGo
 * process. Every cursor move of the shared GameView goes through one listener that first hands a
 * Black move at the end of the main line to the engine and then asks KataGo to analyse the new
 * node. Engine reports arrive through the EngineSessionListener methods, which move their work
 * onto the Swing event thread with invokeLater; an engine move is appended to the main line and
 * becomes the cursor, which sends it back through the same listener.
 */
package alromex.gui;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import alromex.gui.editor.AnalysisPanel;
import alromex.gui.view.CurrentBoard;
import net.alromex.engine.EngineExtraResponseInfo;
import net.alromex.engine.EngineMoveRequestInfo;
import net.alromex.engine.EngineMoveResponseInfo;
import net.alromex.engine.EngineResultInfo;
import net.alromex.engine.EngineSessionListener;
import net.alromex.engine.EngineSetRequestInfo;
import net.alromex.engine.board.GroupBoard;
import net.alromex.gtp.EngineType;
import net.alromex.gtp.engine.EngineInstance;
import net.alromex.gtp.engine.GtpGameSession;
import net.alromex.gtp.presets.EnginePachi;
import net.alromex.katago.KataProcess;
import net.alromex.katago.KataUtils;
import net.alromex.protocols.json.analysis.KatagoRequest;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.view.GameCursorListener;

/**
 * The start: a window with the board over the analysis graph. The user plays Black by clicking;
 * the GTP engine given by the arguments plays White. System properties: size (9), komi (6.5),
 * katago (command line of KataGo's analysis engine, which analyses each new position) and
 * visits (100).
 */
public class Main implements EngineSessionListener {
    private static final Logger log = Logger.getLogger(Main.class.getName());

    private final JFrame frame = new JFrame("alromex");
    private final Game game = new Game(Integer.getInteger("size", 9));
    private final GameView view = new GameView(game);
    private final GtpGameSession session = new GtpGameSession();
    private KataProcess kata;

    Main(String[] engineCmd, String kataCmd) throws IOException {
        game.setKomi(Double.parseDouble(System.getProperty("komi", "6.5")));
        EngineInstance instance = new EngineInstance(
                new EnginePachi(EngineType.GTP_PROCESS, "engine", engineCmd, new String[0], new String[3]), null);
        // The session reports moves, resignations, scores and closing to this object, so it is set
        // before the session starts.
        session.setListener(this);
        session.startSession(instance, (Writer) null);
        session.configureEngine(instance, session.getChannel());
        session.sessionInit(game, Map.of());
        if (kataCmd != null) {
            // The command is trimmed and split on runs of whitespace, so no argument can itself
            // contain a space; for example "katago analysis -config a.cfg" gives four tokens.
            kata = new KataProcess(Arrays.asList(kataCmd.trim().split("\\s+")));
            kata.start();
        }
        // Inside the listener, played sends any engine request before analyse starts a search;
        // gameChanged is ignored.
        view.addChangeListener(new GameCursorListener() {
            @Override
            public void gameChanged(Game g) {
            }

            @Override
            public void currentNodeChanged(Node oldNode, Node newNode) {
                played(newNode);
                analyse(newNode);
            }
        });

        CurrentBoard board = new CurrentBoard();
        board.setGameView(view);
        AnalysisPanel panel = new AnalysisPanel();
        panel.setGameView(view);
        frame.add(board, BorderLayout.CENTER);
        frame.add(panel, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(500, 600);
    }

    /**
     * The last node of the root variation: engine moves are appended here, and a Black move must
     * be this node to be sent.
     */
    private Node lastMainNode() {
        Variation root = game.getRoot();
        return root.getNodeAt(root.getChildCount() - 1);
    }

    /**
     * Sends the user's black move at the end of the main line and asks for White's answer.
     */
    private void played(Node n) {
        // Only a Black move (colour 1) at the end of the main line goes to the engine; non-Black
        // moves, cursor moves back in the tree and moves in side variations are ignored.
        if (n.getBoardMove() == null || n.getBoardMove().getColor() != 1 || n != lastMainNode()) {
            return;
        }
        // moves counts the history after n, passes included; after Black's first move it is 1, so
        // the engine is told of move 1 and asked for White's move 2.
        int nro = game.getBoard(n).moves;
        try {
            session.sessionSetMoveRequest(new EngineSetRequestInfo(1, n.getBoardMove().getPosition(), nro),
                    new EngineMoveRequestInfo(2, nro + 1));
        } catch (IOException e) {
            // On failure the move stays in the game and the error shows in the window title.
            log.log(Level.WARNING, "Engine move request failed", e);
            frame.setTitle("alromex: " + e.getMessage());
        }
    }

    /**
     * Stores KataGo's last result for the node's position as its value mark.
     */
    private void analyse(Node n) {
        // Nodes that already have a value mark are not searched again; the mark is set only when a
        // result arrives, so returning to a node before then starts another search.
        if (kata == null || n.getValueMark() != null) {
            return;
        }
        GroupBoard gb = game.getBoard(n);
        List<KatagoRequest> reqs = KataUtils.createAnalysisSearchPair(gb, game.getRule(),
                Integer.getInteger("visits", 100), null, 0, null, null, false);
        // Only the last result of the search is kept, and it is stored on the Swing event thread,
        // where the game and views are changed.
        KataUtils.searchBoard(kata, reqs, gb).lastElement().subscribe(
                sa -> SwingUtilities.invokeLater(() -> game.setValueMark(n, new ValueMark(sa.getRoot(), sa.getMoves()))),
                e -> log.log(Level.WARNING, "Analysis failed", e));
    }

    @Override
    public void engineMove(EngineMoveResponseInfo move) {
        // The game, the view and the title are touched only on the Swing event thread. The new
        // node becomes the cursor, which reaches played (ignoring this non-Black move) and
        // analyse.
        SwingUtilities.invokeLater(() -> {
            Node n = game.addMove(lastMainNode(), move.move);
            if (move.lastState != null) {
                n.setEngineState(move.lastState.toString());
            }
            view.setCurrentLocation(n);
            // A move that is not a board point, such as a pass, is followed by a request for the
            // result.
            if (!move.move.getPosition().isBoard()) {
                try {
                    session.sessionResultRequest();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Result request failed", e);
                }
            }
        });
    }

    @Override
    public void engineResign(int color) {
        // Colour 1 is Black; any other value is reported as White.
        SwingUtilities.invokeLater(() -> frame.setTitle("alromex: " + (color == 1 ? "Black" : "White") + " resigns"));
    }

    @Override
    public void engineScore(EngineResultInfo result) {
        SwingUtilities.invokeLater(() -> frame.setTitle("alromex: result " + result.getScore()));
    }

    @Override
    public void engineOther(EngineExtraResponseInfo info) {
    }

    @Override
    public void engineClosed(int code) {
        SwingUtilities.invokeLater(() -> frame.setTitle("alromex: engine closed (" + code + ")"));
    }

    public static void main(String[] args) {
        // All arguments form the engine command line; with none, usage is printed and the exit
        // status is 2, while a failed engine start exits with status 1.
        if (args.length == 0) {
            System.err.println("usage: java [-Dsize=9] [-Dkomi=6.5] [-Dkatago=\"CMD\"] -jar alromex-gui.jar ENGINE [ARGS...]");
            System.exit(2);
        }
        // The window and the session are built on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            try {
                new Main(args, System.getProperty("katago")).frame.setVisible(true);
            } catch (IOException e) {
                System.err.println("Engine start failed: " + e.getMessage());
                System.exit(1);
            }
        });
    }
}
