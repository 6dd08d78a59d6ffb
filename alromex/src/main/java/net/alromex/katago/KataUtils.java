/*
 * Builds KataGo analysis requests and turns their response streams into Scoring and SearchAnalysis
 * values. createAnalysisSearch fills a search request with ownership, PV visits, rules and root
 * noise, and it can limit the first move to chosen points. createAnalysisSearchPair makes a normal
 * request and, when asked, a wider one limited to chosen points. searchBoard maps each response to
 * a SearchAnalysis; its list form merges the latest results of several requests into one, while
 * searchBoards interleaves separate streams without combining them.
 */
package net.alromex.katago;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.alromex.analysis.Scoring;
import net.alromex.analysis.SearchAnalysis;
import net.alromex.engine.board.GroupBoard;
import net.alromex.engine.board.RuleSet;
import net.alromex.protocols.json.analysis.KatagoRequest;
import net.alromex.protocols.json.analysis.KatagoResponse;
import net.alromex.protocols.json.analysis.ScoreAreas;
import net.alromex.protocols.json.analysis.ScoreRequest;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.property.GameRule;

public class KataUtils {

    /**
     * Passed as the wideRootNoise override; the wide value is used for the extra search limited to
     * chosen points.
     */
    public static final float ROOT_WIDTH_DEFAULT = 0.06f;
    public static final float ROOT_WIDTH_WIDE = 0.12f;

    public static KatagoRequest.KatagoRequestBuilder createAnalysisSearch(GroupBoard gb, GameRule gr,
            float rootWidth, int iters, Collection<BoardPosition> permittedFirst,
            Float updateFreq) {
        return createAnalysisSearch(gb, gr, rootWidth, iters, permittedFirst, updateFreq, null);
    }

    public static KatagoRequest.KatagoRequestBuilder createAnalysisSearch(GroupBoard gb, GameRule gr,
            float rootWidth, int iters, Collection<BoardPosition> permittedFirst,
            Float updateFreq, Float maxTime) {        
        // The given game rule wins; if it is null or RuleSet.getRuleSet returns null, the board's
        // own rule set is used.
        RuleSet rule = gr != null ? RuleSet.getRuleSet(gr) : null;
        if (rule == null) {
            rule = gb.getRuleSet();
        }
        // Map.of gives an immutable map, so it is copied into a HashMap to allow adding maxTime.
        Map<String,Object> override = new HashMap<>(Map.of("wideRootNoise", rootWidth));
        if (maxTime != null) {
            override.put("maxTime", maxTime);
        }
        KatagoRequest.KatagoRequestBuilder builder = KatagoRequest.createSearchRequest(gb, iters);
        builder.includeOwnership(true)
                .includePVVisits(true)
                .rules(rule.getName().toLowerCase())
                .overrideSettings(override);
        if (updateFreq != null) {
            builder.reportDuringSearchEvery(updateFreq);
        }
        if (permittedFirst != null) {
            // Avoid every other point for the first move of either color
            KatagoRequest.PositionList posList = KatagoRequest.createInvPositionList(gb, permittedFirst);
            KatagoRequest.FutureMoves fmovesb = new KatagoRequest.FutureMoves("B", posList, 1);
            KatagoRequest.FutureMoves fmovesw = new KatagoRequest.FutureMoves("W", posList, 1);
            List<KatagoRequest.FutureMoves> avoidMoves = new ArrayList<>();
            avoidMoves.add(fmovesb);
            avoidMoves.add(fmovesw);
            builder.avoidMoves(avoidMoves);
        }
        return builder;
    }

    public static Observable<Scoring> scoreBoard(AbstractKata kata, ScoreRequest sreq, int iters) {
        GroupBoard gb = sreq.getGame();
        // Only ownership is added here; every other setting is whatever createSearchRequest sets.
        KatagoRequest.KatagoRequestBuilder builder = KatagoRequest.createSearchRequest(gb, iters).includeOwnership(true);
        
        return kata.doKatagoAnalysis(builder.build()).map(res -> res.getScoring(gb));
    }

    public static Observable<ScoreAreas> scoreBoardArea(AbstractKata kata, ScoreRequest sreq, int iters) {
        return scoreBoard(kata, sreq, iters).map(scoring -> scoring.getScoreAreas());
    }

    public static Observable<SearchAnalysis> searchBoard(AbstractKata kata, GroupBoard gb,
            KatagoRequest req) {

        // Requests with avoid or allow lists count as manual for getMoveEvaluations. maxVisits
        // above 10 passes 2 instead of 1, so 11 gives 2 and 10 gives 1.
        boolean manual = req.getAvoidMoves() != null || req.getAllowMoves() != null;
        Observable<KatagoResponse> resp = kata.doKatagoAnalysis(req);
        return resp.map(t -> {
            return new SearchAnalysis(t.getRootEvaluation(gb),
                    t.getMoveEvaluations(gb, manual, req.getMaxVisits() > 10 ? 2 : 1));
        });
    }

    public static Observable<SearchAnalysis> searchBoard(AbstractKata kata, List<KatagoRequest> reqs,
            GroupBoard gb) {
        List<Observable<SearchAnalysis>> obs = 
                reqs.stream().map(req -> searchBoard(kata,gb,req).startWithItem(new SearchAnalysis())).collect(Collectors.toList());
        if (obs.size() == 1) {
            // A single request skips combineLatest; the filter drops the empty starting item.
            return obs.get(0).filter((sa)->sa.getRoot()!= null);
        }
        // Each combination folds the others into the first element's object through merge, and
        // results without a root are dropped.
        return Observable.combineLatest(obs, (sas) -> {
            SearchAnalysis sa = null;
            for(Object obj : sas) {
                SearchAnalysis s = (SearchAnalysis)obj;
                if (sa == null) {
                    sa = s;
                } else {
                     sa.merge(s);
                }
            }
            return sa;
            }).filter((sa)->sa.getRoot()!= null);
    }

    public static List<KatagoRequest> createAnalysisSearchPair(GroupBoard gb, GameRule gr,
            int iters, Collection<BoardPosition> permittedFirst, int itersExtra, 
            Float updateFreq, Float maxTime, boolean incPolicy) {
        List<KatagoRequest> requests = new ArrayList<>();
        // Counts of zero or less skip a request, so the list may hold none, one or both requests.
        if (iters > 0) {
            var builder = createAnalysisSearch(gb, gr, KataUtils.ROOT_WIDTH_DEFAULT, iters, null, updateFreq, maxTime);
            builder.includePolicy(incPolicy);
            requests.add(builder.build());
        }
        // The extra search needs a non-empty set of permitted points, uses the wider noise and
        // does not set includePolicy.
        if (itersExtra > 0 && permittedFirst != null && permittedFirst.size() > 0) {
            var builder = createAnalysisSearch(gb, gr, KataUtils.ROOT_WIDTH_WIDE, itersExtra, permittedFirst, updateFreq, maxTime);
            requests.add(builder.build());
        }
        return requests;
    }
    /**
     * Each board's results are emitted separately, interleaved as they arrive; a single entry
     * returns its stream directly.
     */
    public static Observable<SearchAnalysis> searchBoards(AbstractKata kata, Map<KatagoRequest,GroupBoard> reqs) {
        List<Observable<SearchAnalysis>> obs = 
                reqs.entrySet().stream().map(entry -> 
                        searchBoard(kata,entry.getValue(),entry.getKey())).collect(Collectors.toList());
        if (obs.size() == 1) {
            return obs.get(0);
        }
        return Observable.merge(obs);
    }
}
