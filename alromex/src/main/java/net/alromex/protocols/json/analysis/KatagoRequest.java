package net.alromex.protocols.json.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import net.alromex.engine.board.GroupBoard;
import net.alromex.gtp.GtpChannel;
import net.alromex.sgf.BoardPosition;

/**
 * Query of KataGo's analysis engine, one JSON line; unset fields are left out.
 */
@Getter
@Builder
public class KatagoRequest {
    private String id;
    private String action;
    private String terminateId;
    private List<List<String>> moves;
    private String rules;
    private Integer boardXSize;
    private Integer boardYSize;
    private Integer maxVisits;
    private Boolean includeOwnership;
    private Boolean includePolicy;
    private Boolean includePVVisits;
    private Float reportDuringSearchEvery;
    private Map<String, Object> overrideSettings;
    private List<FutureMoves> avoidMoves;
    private List<FutureMoves> allowMoves;

    /**
     * Vertices of points.
     */
    public static class PositionList extends ArrayList<String> {
    }

    /**
     * Points that a player's moves avoid, or keep to, until the given depth.
     */
    @Getter
    @AllArgsConstructor
    public static class FutureMoves {
        private String player;
        private PositionList moves;
        private int untilDepth;
    }

    /**
     * @return search of the board's position, with a new id and the board's history as moves
     */
    public static KatagoRequestBuilder createSearchRequest(GroupBoard gb, int iters) {
        List<List<String>> moves = new ArrayList<>();
        for (int ct = 0; ct < gb.moves; ct++) {
            moves.add(List.of(GroupBoard.getHistoryColor(ct) == 1 ? "B" : "W",
                    GtpChannel.getPosition(gb.getHistoryPosition(ct))));
        }
        return builder()
                .id(UUID.randomUUID().toString())
                .moves(moves)
                .boardXSize(gb.getXSize())
                .boardYSize(gb.getYSize())
                .maxVisits(iters);
    }

    /**
     * @return every point of the board that is not permitted
     */
    public static PositionList createInvPositionList(GroupBoard gb, Collection<BoardPosition> permitted) {
        PositionList list = new PositionList();
        for (int x = 0; x < gb.getXSize(); x++) {
            for (int y = 0; y < gb.getYSize(); y++) {
                BoardPosition pos = BoardPosition.getPosition(x, y);
                if (!permitted.contains(pos)) {
                    list.add(GtpChannel.getPosition(pos));
                }
            }
        }
        return list;
    }
}
